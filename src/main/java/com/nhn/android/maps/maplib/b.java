package com.nhn.android.maps.maplib;

/**
 * Edges of a rectangle in y-up space: d left (min x), e bottom (min y), f right (max x), g top
 * (max y).
 */
public abstract class b {
	public abstract int d();

	public abstract int e();

	public abstract int f();

	public abstract int g();
}
