package com.nhn.android.data;

import android.os.Handler;

/**
 * A request handed to DataManager. callbackFunc receives the answer (an HttpResponse, or null on
 * failure), its size and a result code: 1030 for success, other codes from 1024 to 1038 for
 * network failures.
 */
public interface IDataObject {
	int getRequestType();

	int getRequestKey();

	int getPriority();

	String getRequestUrl();

	/**
	 * With any code other than 1030 the response is null, so check resultCode before casting it to
	 * HttpResponse.
	 */
	void callbackFunc(Object response, int size, int resultCode);

	String getCookie();

	Handler getUIHandler();

	boolean getValueLcsRequest();

	boolean getValueSendBCookie();

	boolean isCancelRequest();

	boolean isSPLogRequest();

	void setCacheControl(long millis);

	long getCacheControl();
}
