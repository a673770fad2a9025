/*
 * A mutable width-and-height pair with public fields.
 */
package com.nhn.android.maps.maplib;

public class ScreenSize {
	public int width;
	public int height;

	public ScreenSize() {
	}

	public ScreenSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
