/*
 * A ScreenSize whose width and height are set in one call.
 */
package com.nhn.android.maps.maplib;

public class MapSize extends ScreenSize {

	public MapSize() {
	}

	public void set(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
