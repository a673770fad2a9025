/*
 * Float equality within GeoMath's tolerance, and integer vector length.
 */
package com.nhn.android.maps.maplib;

public class MathUtils {

	public static boolean isEqual(float a, float b) {
		return GeoMath.almostEqual(a, b);
	}

	public static float length(int dx, int dy) {
		// Squaring in double keeps large offsets from overflowing int.
		return (float) Math.sqrt((double) dx * dx + (double) dy * dy);
	}
}
