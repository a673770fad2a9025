/*
 * Parses an XML stream into a DOM and hands it to a DocumentParser chosen by parserType, returning
 * that parser's result. It also provides lenient number parsing that yields zero instead of
 * failing. It builds an NMapError from either of two error layouts in a document.
 */
package com.nhn.android.maps.nmapdata;

import com.nhn.android.maps.nmapmodel.NMapError;

import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class PlacemarkParser {

	private final InputStream stream;
	
	int parserType;
	
	public PlacemarkParser(InputStream stream, int parserType) {
		super();
		this.stream = stream;
		this.parserType = parserType;
	}

	/**
	 * Reads only the leading run of ASCII digits, with an optional minus directly before it.
	 * "12ab" gives 12 and "-7x" gives -7, while "abc", "-", "+5" and "-x" give 0. A run too long
	 * for an int makes Integer.parseInt throw NumberFormatException.
	 */
	public static int parseIntOrZero(String str) {
		if (str == null) {
			return 0;
		}
		int length = str.length();
		if (length == 0) {
			return 0;
		}
		 
		byte[] bytes = str.getBytes();
		// a leading minus only counts when a digit follows it
		boolean minus = false;
		int start = 0;
		if (bytes.length >= 2 && bytes[0] == '-' && bytes[1] >= '0' && bytes[1] <= '9') {
			minus = true;
			start = 1;
		}
		int end = start;
		while (end < bytes.length && bytes[end] >= '0' && bytes[end] <= '9') {
			end++;
		}

		int result = 0;
		if (end > 0) {
			if (minus) {
				result = 0 - Integer.parseInt(str.substring(start, end));
			} else {
				result = Integer.parseInt(str.substring(start, end));
			}
		}
		return result;
	}

	/**
	 * Null, empty or unparsable text gives 0.0; anything Double.parseDouble accepts, such as "1e3"
	 * or " 2.5 ", is parsed normally.
	 */
	public static double parseDoubleOrZero(String str) {
		if (str == null) {
			return 0.0d;
		}
		
		int length = str.length();
		if (length == 0) {
			return 0.0d;
		}
		
		double result = 0.0d;
		try {
			result = Double.parseDouble(str);
		} catch (Exception e) {
			e.printStackTrace();
			result = 0.0d;
		}
		return result;
	}
	
	public Object parse() {
		return parseDom();
	}

	public Object parseDom() {
		Object result = null;
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		DocumentParser parser;
		try {
			builder = factory.newDocumentBuilder();
			// external entities resolve to empty content
			builder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			Document dom = builder.parse(new InputSource(stream));
			// Merges adjacent text nodes, so text split across several nodes becomes one node.
			dom.getDocumentElement().normalize();
			
			// Types other than 1 and 2 give no parser, so parse returns null rather than failing.
			parser = DocumentHandlerFactory.createHandler(parserType);
			if (parser != null) {
				parser.setDocument(dom);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		if (parser != null) {
			result = parser.getResult();
		}
		
		return result;
	}
	
	static class ErrorInfoParser {
		public static NMapError parse(Element dom, DocumentParser parser) {
			return DocumentHandlerFactory.parseError(dom, parser);
		}
	}

	static class DocumentHandlerFactory {
        public static DocumentParser createHandler(int parserType) {
            DocumentParser parser = null;
            
            switch (parserType) {
            case 1:
            	parser = new TileUrlParser();
            	break;
            case 2:
            	parser = new AlternateDocumentParser();
            	break;
            }
            
            return parser;
        }
        
        /**
         * Starts from code 1125 with a generic message, which is kept when neither layout is
         * found. An error_code element selects the first layout: its text goes through
         * parseIntOrZero and the message comes from a message element. Only without error_code is
         * an error element tried; its code child gives the code, while msg is searched from dom,
         * not inside error.
         */
        public static NMapError parseError(Element dom, DocumentParser parser) {

            NMapError errInfo = new NMapError(1125, "Failed to parse XML data");
            
            // error_code
            Element error = parser.findElement(dom, "error_code");
            if (error != null) {
            	errInfo.code = PlacemarkParser.parseIntOrZero(parser.getText(error));
            	
            	error = parser.findElement(dom, "message");
            	if (error != null) {
            		errInfo.message = parser.getText(error);
            	}
            } else {
            	// error
            	error = parser.findElement(dom, "error");
            	if (error != null) {
            		Element code = parser.findElement(error, "code");
            		if (code != null) {
            			errInfo.code = PlacemarkParser.parseIntOrZero(parser.getText(code));
            		}
            		
            		error = parser.findElement(dom, "msg");
                	if (error != null) {
                		errInfo.message = parser.getText(error);
                	}
            	}
            }
            
            return errInfo;
        }
	}
}
