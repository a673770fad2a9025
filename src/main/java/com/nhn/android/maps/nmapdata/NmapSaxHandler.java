package com.nhn.android.maps.nmapdata;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX 파서를 이용한 핸들러<p>
 * 
 *
 * @param <E> 스트림에서 생성하는 결과객체 타입
 */
public class NmapSaxHandler <E> extends SaxBaseHandler {
	
	/**
	 * Per-element handler. The object is the shared result, and the return value of startElement
	 * controls text collection.
	 */
	public interface XmlEnum<E> {
		// 엘리먼트에 대한 동작수행
		/**
		 * 
		 * @param object 결과 객체
		 * @param attrs 시작된 엘리먼트의 속성정보
		 * @return true를 반환하면 엘리먼트의 텍스트를 모은다.
		 */
		public boolean startElement(E object, Attributes attrs);
		// 모든 데이터가 처리된 후 종료될 엘리먼트에 대한 동작수행
		public void endElement(E object, String text);
		}
	
    ElementListener listener;

    /**
     * If no handler exists for the element itself, ancestors are tried from depth 1 up to
     * getSearchDepth()-1, so with the default of 2 only the direct parent is checked.
     */
    private XmlEnum<E> findXmlEnum(String element) {
    	XmlEnum<E> xmlEnum = lookupXmlEnum(element);
		
		if (xmlEnum == null && listener != null) {
			// 부모엘리먼트 중에 처리 가능한 객체가 있으면...
			// 리스너에서 이름을 가져와서 처리할 수 없으면 그 부모를...
			for (int i = 1, depth = getSearchDepth(); i < depth; i++){
				String ename = listener.getElementName(i);
				xmlEnum = lookupXmlEnum(ename);
				if (xmlEnum != null) {
					break;
				}
			}
		}
		return xmlEnum;
    }
    
	/**
	 * The base version handles nothing; subclasses map element names to handlers.
	 */
	public XmlEnum<E> lookupXmlEnum(String element) {
		return null;
	}

    /**
     * @return 생성된 결과객체
     */
	protected E result = null;
	
	@Override
	public Object getResult() {
		return result;
	}
	
    /**
	 * 상위 몇단계 엘리먼트까지 파싱할 건지 반환한다.
	 * 1을 반환하면 현재 엘리먼트만 해석한다.<p>
	 * E 객체를 위한 엘리먼트를 여러개 해석하는 경우는 좀더 큰 값을 반환한다.
	 * @return 기본값 {@code 2}
	 */
    int getSearchDepth() {
    	return 2;
    }

	// char 데이터를 버퍼에 모으는 역할
	private StringBuilder textBuffer = null;
	
	// 시작 엘리먼트의 startElement 에서 true 이면 char 를 모은다.(현재 엘리먼트의 엔드에서 초기화한다.)
	// startElement() 가 항상 endElement 전에 실행된다고 가정한다.
	private boolean collecting = false;
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Only text from elements whose handler asked for it is buffered.
		super.characters(ch, start, length);
		
		if (collecting) {
			// if this elementListener require character data
			textBuffer.append(ch, start, length);
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		
		super.endElement(uri, localName, qName);
		
		XmlEnum<E> xe = findXmlEnum(localName);

		if (xe != null) {
			try {
				// The buffer holds the text collected since the last end tag. A handler's failure
				// is turned into a RuntimeException, which stops parsing.
				xe.endElement(result,  textBuffer.toString());
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
					
		}

		// Always reset here, even with no handler, so text never carries over into the next
		// element.
		collecting = false;
		textBuffer.setLength(0);; // clear text buffer
		
		if (listener != null) listener.onEndElement(); // notify the end of element
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// Created only at document start; characters or endElement before startDocument would hit
		// a null buffer.
		textBuffer = new StringBuilder();
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		
		if (listener != null) listener.onStartElement(localName); // notify the start of element

		XmlEnum<E> xe = findXmlEnum(localName);

		if (xe == null) {
			collecting = false;
			return;
		}

		try {
			// Collection starts only when the handler returns true.
			collecting = xe.startElement(result, attributes);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
}
