package com.nhn.android.maps.nmapmodel;

/**
 * A parsed server answer. errInfo is set when the answer was an error.
 */
public class PlacemarkBase {
	/**
	 * Null for a normal answer; DataError(PlacemarkBase) reads it without a null check.
	 */
	public NMapError errInfo;
}
