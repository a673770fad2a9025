package com.nhn.android.maps.maplib;

/**
 * Static switches: a change here applies to every reader in the process.
 */
public class MapConfig {
	/**
	 * No high-density tile set is served, so HD mode stays off.
	 */
	public static boolean hdSupported = false;
}
