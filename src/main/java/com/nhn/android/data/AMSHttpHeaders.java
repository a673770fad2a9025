package com.nhn.android.data;

/**
 * Request settings the map data provider sets before its first request.
 */
public class AMSHttpHeaders extends HttpHeaders {
	public static final int APP_INFO_CALLER = 3;

	public static String apiKey;

	/**
	 * Only the app identity (type 3) is used: it goes out as the caller parameter.
	 */
	public static void setAppInfo(int type, String value) {
		// Other types and a null value leave caller as it was.
		if (type == APP_INFO_CALLER && value != null) {
			caller = value;
		}
	}

	public static void setPackageName(String packageName) {
		appId = packageName;
	}

	public static void setUseStorageCache(boolean use) {
		tileCacheEnabled = use;
	}
}
