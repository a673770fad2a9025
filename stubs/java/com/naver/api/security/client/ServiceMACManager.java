package com.naver.api.security.client;

/**
 * Stand-in for the URL-signing client library, which no package registry serves. Only the member
 * the map library calls is here. It adds no signature: the URL goes out unsigned, as BaseCallback
 * also does when signing fails.
 */
public class ServiceMACManager {

	public static String getEncryptUrl(String url) throws Exception {
		return url;
	}
}
