package com.nhn.android.maps.maplib;

public class GeoMath {
	private static final float EPSILON = 1e-4f;

	public static boolean almostEqual(float a, float b) {
		// Strict comparison, so a difference equal to EPSILON counts as unequal.
		return Math.abs(a - b) < EPSILON;
	}

	public static boolean floatEquals(float a, float b) {
		return almostEqual(a, b);
	}

	/**
	 * Within half a unit, as used to compare pixel sizes.
	 */
	public static boolean nearlyEquals(float a, float b) {
		return Math.abs(a - b) < 0.5f;
	}
}
