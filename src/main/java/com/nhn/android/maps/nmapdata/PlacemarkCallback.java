package com.nhn.android.maps.nmapdata;

import android.os.Message;

import com.nhn.android.maps.nmapmodel.NMapPlacemark;

import java.io.InputStream;

/**
 * 기호화된 지도목적물 정보를 생성하는 콜백
 * 
 */
class PlacemarkCallback extends BaseCallback {

	public PlacemarkCallback() {

	}

	@Override
	public void callbackFunc(Object obj, int size, int resultCode) {
		Message msg = null;

		// 1030 is treated as the success code; any other code is passed on as a DataError carrying
		// that code.
		if (obj != null && resultCode == 1030) {
			InputStream is = (InputStream) obj;
			// 성공

			NMapPlacemark data = null;
			try {
				// If parsing throws, data stays null; the stream is closed either way.
				data = (NMapPlacemark) new PlacemarkParser(is,
						2).parse();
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
					DataError errorData = new DataError(data);

					msg = Message.obtain(handler, messageWhat,
							errorData);
				}

			} else {
				// 1125 is reported whenever parsing failed or produced nothing.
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
