package com.nhn.android.maps.maplib;

/**
 * An integer point: UTM-K metres or map pixels, depending on the caller.
 */
public class NGPoint {
	public int px;
	public int py;

	public NGPoint() {
	}

	public NGPoint(int x, int y) {
		set(x, y);
	}

	public void set(int x, int y) {
		this.px = x;
		this.py = y;
	}

	/**
	 * Returns an independent point; changing the copy leaves this one as it is.
	 */
	public NGPoint copy() {
		return new NGPoint(px, py);
	}

	public String toString() {
		return px + "," + py;
	}
}
