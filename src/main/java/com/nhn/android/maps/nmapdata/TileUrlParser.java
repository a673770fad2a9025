package com.nhn.android.maps.nmapdata;

import com.nhn.android.maps.maplib.NMapTileType;
import com.nhn.android.maps.nmapmodel.MapAppInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * DOM 문서를 이용한 타일 서버 주소 정보 생성
 * 
 */
public class TileUrlParser extends DocumentParser {
	/**
	 * Reused by every joinUrls call and created again in parseDocument, so joinUrls must not be
	 * called before parsing starts.
	 */
	private StringBuilder urlBuilder = null;
	private MapAppInfo tileModel = null;

	// "url' 태그 리스트에서 텍스트를 추출하여 comma로 구분하여 연결하여 리턴하는 함수 
	private String joinUrls(Element rootElement) {
		// A missing element gives an empty string, not null.
		urlBuilder.setLength(0);

		if (rootElement != null) {
			NodeList children = rootElement.getElementsByTagName("url");
			for (int i = 0; i < children.getLength(); i++) {
				String url = getElementText((Element) children.item(i));
				if (url != null) {
					// A separator goes only between appended URLs, so a null text is skipped cleanly.
					if (urlBuilder.length() > 0) {
						urlBuilder.append(",");
					}
					urlBuilder.append(url);
				}
			}
		}

		return urlBuilder.toString();
	}

	@Override
	public Object getResult() {
		return tileModel;
	}

	/**
	 * 맵 타일 URL 파서 생성자
	 */
	public TileUrlParser() {
	}

	@Override
	public void parseDocument(Document doc) {
		// 파싱된 데이터를 누적할 스트링 버퍼를 생성한다. 
		urlBuilder = new StringBuilder();

		// 생성할 타일 모델 
		tileModel = new MapAppInfo();
		
		// 루트 태그
		Element root = doc.getDocumentElement();

		// "newTileURL" 태그 존재 유무 확인
		Element newTileUrl = getChildElement(root, "newTileURL");
		if (newTileUrl != null) {
			Element childElement;

			childElement = getChildElement(newTileUrl, "vectorURL");
			tileModel.tileUrls.vectorUrl = joinUrls(childElement);

			childElement = getChildElement(newTileUrl, "overlayURL");
			tileModel.tileUrls.overlayUrl = joinUrls(childElement);

			childElement = getChildElement(newTileUrl, "satelliteURL");
			tileModel.tileUrls.satelliteUrl = joinUrls(childElement);

			childElement = getChildElement(newTileUrl, "trafficURL");
			tileModel.tileUrls.trafficUrl =	joinUrls(childElement);

			childElement = getChildElement(newTileUrl, "bicycleURL");
			tileModel.tileUrls.bicycleUrl =	joinUrls(childElement);

			childElement = getChildElement(newTileUrl, "panoramaURL");
			tileModel.tileUrls.panoramaUrl = joinUrls(childElement);

			// The tag name is chosen from the static flags: onetileURL for the one-tile scheme,
			// mergedURL otherwise. Either way the result goes into oneTileUrl.
			if (NMapTileType.useNewTileUrl) {
				String tileTag = NMapTileType.useOneTileUrl ? "onetileURL" : "mergedURL";

				childElement = getChildElement(newTileUrl, tileTag);
				tileModel.tileUrls.oneTileUrl =
					joinUrls(childElement);
			}
		} else {
			// "newTileURL" 태그가 없는 경우 에러 정보를 추출한다.
			tileModel.errInfo = PlacemarkParser.ErrorInfoParser.parse(root, this);
		}
	}
}
