package com.nhn.android.maps.maplib;

/**
 * Edges of a rectangle in y-up space: west left (min x), south bottom (min y), east right (max x),
 * north top (max y).
 */
public abstract class MapBounds {
	public abstract int getWest();

	/**
	 * MapRect answers with its min y, so south is the smaller y.
	 */
	public abstract int getSouth();

	public abstract int getEast();

	public abstract int getNorth();
}
