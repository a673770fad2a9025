package com.nhn.android.data;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Hosts and identity the map requests carry. clientId stays null, so requests go to host over
 * plain http and BaseCallback signs them.
 */
public class HttpHeaders {
	public static String clientId = null;
	public static String secureHost = "map-api.example";
	public static String host = "map-api.example";
	/** The requesting app, "android_{app name}_{version}" once AMSHttpHeaders.setAppInfo ran. */
	public static String caller = "android";
	public static boolean tileCacheEnabled = false;

	/** The app's package name. */
	protected static String appId = "";

	public static String getAppId() {
		return appId;
	}

	public static String getAppUrl() {
		try {
			// The package name is encoded for use in a URL. UTF-8 is always supported, so the
			// fallback only satisfies the checked exception.
			return URLEncoder.encode(appId, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return appId;
		}
	}

	public static String getUserAgent() {
		// For example, "Android 9; " followed by the package name.
		return "Android " + Build.VERSION.RELEASE + "; " + appId;
	}

	public static String getReferer() {
		return "http://" + host + "/";
	}
}
