/*
 * Returns the host name unchanged, and AddressCache passes that result to InetSocketAddress.
 */
package com.nhn.android.data;

public class HostResolver {
	
	private volatile static HostResolver instance;
	private final static Object instanceLock = new Object();
	
	public static String resolve(String host) {
		return host;
	}
	
}
