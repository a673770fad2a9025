package com.nhn.android.maps.nmapdata;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds one result object from a DOM document, with helpers to find elements and read text.
 */
public abstract class DocumentParser {

	/**
	 * Parses straight away; getResult is meaningful only after this call.
	 */
	public void setDocument(Document doc) {
		parseDocument(doc);
	}

	public abstract void parseDocument(Document doc);

	public abstract Object getResult();

	/**
	 * The first descendant of parent named name, in document order, or null.
	 */
	public Element findElement(Element parent, String name) {
		if (parent == null) {
			return null;
		}
		// getElementsByTagName matches at any depth, not just direct children; use getChildElement
		// for those.
		NodeList list = parent.getElementsByTagName(name);
		return list.getLength() > 0 ? (Element) list.item(0) : null;
	}

	/**
	 * The trimmed text content of the element, or null for no element.
	 */
	public String getText(Element element) {
		if (element == null) {
			return null;
		}
		// Trimming drops surrounding whitespace, so an all-blank element gives an empty string.
		return element.getTextContent().trim();
	}

	/**
	 * The first direct child of parent named name, or null.
	 */
	public Element getChildElement(Element parent, String name) {
		if (parent == null) {
			return null;
		}
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			// Compared with getNodeName, so the name must include any prefix.
			if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
				return (Element) node;
			}
		}
		return null;
	}

	public String getElementText(Element element) {
		return getText(element);
	}
}
