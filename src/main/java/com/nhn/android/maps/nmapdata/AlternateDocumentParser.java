package com.nhn.android.maps.nmapdata;

import com.nhn.android.maps.nmapmodel.NMapPlacemark;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads the reverse-geocoding answer into an NMapPlacemark:
 * <pre>
 * &lt;placemark&gt;
 *   &lt;doName&gt;..&lt;/doName&gt; &lt;siName&gt;..&lt;/siName&gt; &lt;dongName&gt;..&lt;/dongName&gt;
 *   &lt;longitude&gt;..&lt;/longitude&gt; &lt;latitude&gt;..&lt;/latitude&gt;
 * &lt;/placemark&gt;
 * </pre>
 * An answer with an error or error_code element, or without any of the three names, gives a
 * placemark whose errInfo holds the error (1125 when the answer names none).
 */
public class AlternateDocumentParser extends DocumentParser {
	private NMapPlacemark placemark;

	public AlternateDocumentParser() {
	}

	@Override
	public void parseDocument(Document doc) {
		// A fresh placemark per document, so an earlier result is never changed by a later parse.
		placemark = new NMapPlacemark();
		Element root = doc.getDocumentElement();

		Element doName = findElement(root, "doName");
		Element siName = findElement(root, "siName");
		Element dongName = findElement(root, "dongName");
		// findElement searches all descendants, so an error element anywhere in the answer counts.
		boolean isError = findElement(root, "error") != null || findElement(root, "error_code") != null;
		if (isError || (doName == null && siName == null && dongName == null)) {
			placemark.errInfo = PlacemarkParser.ErrorInfoParser.parse(root, this);
			// Names and coordinates stay unset on the error placemark.
			return;
		}

		// A missing name gives null here while the others are still read.
		placemark.doName = getText(doName);
		placemark.siName = getText(siName);
		placemark.dongName = getText(dongName);
		placemark.longitude = PlacemarkParser.parseDoubleOrZero(getText(findElement(root, "longitude")));
		placemark.latitude = PlacemarkParser.parseDoubleOrZero(getText(findElement(root, "latitude")));
	}

	@Override
	public Object getResult() {
		return placemark;
	}
}
