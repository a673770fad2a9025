package com.nhn.android.maps.nmapmodel;

/**
 * An error from the map server or the network: its code and message.
 */
public class NMapError {
	public int code;
	public String message;

	/**
	 * Leaves code 0 and message null until they are set.
	 */
	public NMapError() {
	}

	public NMapError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	@Override
	public String toString() {
		return "NMapError: code=" + code + ", message=" + message;
	}
}
