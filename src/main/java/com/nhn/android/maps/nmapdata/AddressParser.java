/*
 * Parses an XML stream with a namespace-aware SAX reader and returns whatever the content handler
 * chosen by parserType built. The handler class comes from handlerClasses, where type 1 maps to
 * VersionXmlHandler, and a new instance is created by reflection for each parse.
 */
package com.nhn.android.maps.nmapdata;

import com.nhn.android.util.Assertion;

import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class AddressParser {

	/**
	 * Another handler type is added by putting its class here; it needs an accessible no-argument
	 * constructor because SaxHandlerFactory calls newInstance on it.
	 */
	protected static HashMap<Integer, Class<?>> handlerClasses = new HashMap<Integer, Class<?>>();
	static {
	    handlerClasses.put(1, VersionXmlHandler.class);
	}
	
	private final InputStream stream;
	
	int parserType;
	
	public AddressParser(InputStream stream, int parserType) {
		super();
		this.stream = stream;
		this.parserType = parserType;
	}

	public Object parse() {
		Object result = null;
		
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// The handlers match on local names, which only a namespace-aware reader fills in.
		factory.setNamespaceAware(true);
		SAXParser parser;
		SaxBaseHandler handler;
		try {
			parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			// external entities resolve to empty content
			reader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			
			handler = SaxHandlerFactory.createHandler(parserType);
			reader.setContentHandler(handler);
			InputSource source = new InputSource(stream);
			reader.parse(source);
		} catch (Exception e) {
			// Any configuration, I/O or SAX failure, including one thrown by the handler, surfaces
			// as a RuntimeException wrapping the cause, so no partial result is returned.
			throw new RuntimeException(e);
		}
		if (handler != null) {
			result = handler.getResult();
		}
		
		return result;
	}
	
	static class SaxHandlerFactory {
        public static SaxBaseHandler createHandler(int parserType) {
            SaxBaseHandler handler = null;
            try {
                // A type with no registered class, or a class that cannot be instantiated, leaves
                // handler null when it reaches the assertion.
                Class<?> handlerCls = handlerClasses.get(parserType);
                if (handlerCls != null) {
                    handler = (SaxBaseHandler) handlerCls.newInstance();
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }

            Assertion.checkNotNull(handler);
            return handler;
        }
	}
}
