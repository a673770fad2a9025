/*
 * Turns a server response stream into a MapAppInfo of tile server URLs, or into a DataError, and
 * posts exactly one message with the inherited handler and messageWhat. Only a non-null stream
 * with result code 1030 is parsed, through AddressParser and then convertAddress; every other case
 * is reported as an error.
 */
package com.nhn.android.maps.nmapdata;

import android.os.Message;

import com.nhn.android.maps.nmapmodel.AddressModel;
import com.nhn.android.maps.nmapmodel.MapAppInfo;

import java.io.InputStream;

/**
 * Parsing an address model from XML
 */
class AddressCallback extends BaseCallback {

	public AddressCallback() {
	}

	/**
	 *
	 * @param obj 수신 데이터 스트림
	 * @param size
	 * @param resultCode 에러코드
	 */
	@Override
	public void callbackFunc(Object obj, int size, int resultCode) {
		Object data = null;

		// Any other result code, or a null stream, is forwarded as a DataError carrying that code.
		if (obj != null && resultCode == 1030) {
			InputStream is = (InputStream) obj;
			// 성공

			AddressModel addr = null;
			// A parse exception is swallowed and leaves addr null, which is reported as code 1125.
			// The stream is closed in every case.
			try {
				addr = (AddressModel) new AddressParser(is,
						1).parse();
			} catch (Exception ex) {
			} finally {
				try {
					is.close();
				} catch (Exception ex) {
				}
			}

			if (addr != null) {
				// errInfo 가 없으면 변환된 데이터를, 있으면 에러정보를 전달한다.
				if (addr.errInfo == null) {
					data = convertAddress(addr);
				} else {
					data = new DataError(addr);

				}

			} else {

				data = new DataError(1125, null);

			}

		} else {
			data = new DataError(resultCode, null);
		}

		Message msg = Message
				.obtain(handler, messageWhat, data);
		handler.sendMessage(msg);
	}

	/**
	 * When addressData is not valid, this returns an empty MapAppInfo instead of an error.
	 * Otherwise each URL is passed through MapAppInfo.convertUrl before it is stored.
	 */
	private MapAppInfo convertAddress(AddressModel addr) {
		MapAppInfo tileModelData = new MapAppInfo();
		AddressData data = addr.addressData;

		if (data.isValid() == false) {
			return tileModelData;
		}

		tileModelData.tileUrls.vectorUrl = MapAppInfo.convertUrl(data.vectorUrl);
		tileModelData.tileUrls.overlayUrl = MapAppInfo.convertUrl(data.overlayUrl);
		tileModelData.tileUrls.satelliteUrl = MapAppInfo.convertUrl(data.satelliteUrl);
		tileModelData.tileUrls.trafficUrl = MapAppInfo.convertUrl(data.trafficUrl);
		tileModelData.tileUrls.bicycleUrl = MapAppInfo.convertUrl(data.bicycleUrl);
		tileModelData.tileUrls.panoramaUrl = MapAppInfo.convertUrl(data.panoramaUrl);
		tileModelData.tileUrls.oneTileUrl = MapAppInfo.convertUrl(data.oneTileUrl);
		tileModelData.tileUrls.auxiliaryUrl = MapAppInfo.convertUrl(data.auxiliaryUrl);

		return tileModelData;
	}

	
}
