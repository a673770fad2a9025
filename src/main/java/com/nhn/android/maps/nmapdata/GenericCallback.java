package com.nhn.android.maps.nmapdata;

import android.os.Message;

/**
 * Posts the answer to the handler under messageWhat: the answer itself on success (1030), a
 * DataError with the result code otherwise.
 */
class GenericCallback extends BaseCallback {

	public GenericCallback() {
	}

	@Override
	public void callbackFunc(Object obj, int size, int resultCode) {
		// Without a handler the answer is dropped.
		if (handler == null) {
			return;
		}
		// Success without an object is also reported as an error, with a null message.
		Object data = (obj != null && resultCode == 1030) ? obj : new DataError(resultCode, null);
		Message.obtain(handler, messageWhat, data).sendToTarget();
	}
}
