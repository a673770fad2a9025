package com.nhn.android.maps.nmapdata;

import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that builds one result object from the document.
 */
public abstract class SaxBaseHandler extends DefaultHandler {
	/**
	 * What it returns before parsing has ended is up to the subclass.
	 */
	public abstract Object getResult();
}
