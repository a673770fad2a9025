package com.lorsavan.martmanSunmart01;

/**
 * Marker ids the app uses on the map: 257/258 pins, 513 start, 514 arrive, 4096 + n numbered
 * markers.
 */
public class NMapPOIflagType {
	public static final int NUMBER_BASE = 4096;
	public static final int NUMBER_END = 5096;

	/**
	 * Numbered markers are centred on their point; pins stand on it.
	 */
	public static boolean isBoundsCentered(int markerId) {
		// The range is half-open: ids 4096 through 5095 are numbered markers, so up to 1000
		// numbers fit.
		return markerId >= NUMBER_BASE && markerId < NUMBER_END;
	}
}
