/*
 * Parses a response stream into a MapAppInfo using PlacemarkParser in mode 1, then posts exactly
 * one message to the inherited handler with either that model or a DataError.
 */
package com.nhn.android.maps.nmapdata;

import android.os.Message;

import com.nhn.android.maps.nmapmodel.MapAppInfo;

import java.io.InputStream;

/**
 * 맵타일정보 callback
 * 
 */
class TileModelCallback extends BaseCallback {

	public TileModelCallback() {
	}

	@Override
	public void callbackFunc(Object obj, int size, int resultCode) {
		Message msg = null;

		// Only a non-null stream with code 1030 is parsed; every other case sends a DataError
		// carrying resultCode.
		if (obj != null && resultCode == 1030) {
			InputStream is = (InputStream) obj;
			// 성공

			MapAppInfo data = null;
			// The cast sits inside the try, so a parse failure or a result of another type leaves
			// data null, which is reported as code 1125.
			try {
				data = (MapAppInfo) new PlacemarkParser(is,
						1).parse();
			} catch (Exception ex) {
			} finally {
				try {
					is.close();
				} catch (Exception ex) {
				}
			}

			if (data != null) {
				// errInfo 가 없으면 데이터를, 있으면 에러정보를 전달한다.
				if (data.errInfo == null) {
					msg = Message.obtain(handler, messageWhat,
							data);
				} else {
					// When the parsed model carries errInfo, it is wrapped in a DataError instead
					// of being delivered as data.
					DataError errorData = new DataError(data);

					msg = Message.obtain(handler, messageWhat,
							errorData);
				}

			} else {
				DataError errorData = new DataError(1125, null);

				msg = Message.obtain(handler, messageWhat,
						errorData);
			}

		} else {
			DataError errorData = new DataError(resultCode, null);

			msg = Message.obtain(handler, messageWhat, errorData);
		}

		handler.sendMessage(msg);
	}
}
