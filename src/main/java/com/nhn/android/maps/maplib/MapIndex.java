package com.nhn.android.maps.maplib;

/**
 * A position at a zoom level: x and y in UTM-K (or the tile index in a tile URL), the tile holding
 * it and the pixel inside that tile. NMapConverter fills the fields.
 */
public class MapIndex {
	public int level;
	public int x;
	public int y;
	public int tileX;
	public int tileY;
	public int pixelX;
	public int pixelY;
	public String url;

	/**
	 * Leaves the tile and pixel fields 0 until getMapIndexFromUTMK fills them.
	 */
	public MapIndex(int level, int x, int y) {
		set(level, x, y);
	}

	/**
	 * Leaves x and y 0; getUTMKFromMapIndex derives them.
	 */
	public MapIndex(int level, int tileX, int tileY, int pixelX, int pixelY) {
		this.level = level;
		this.tileX = tileX;
		this.tileY = tileY;
		this.pixelX = pixelX;
		this.pixelY = pixelY;
	}

	public void set(int level, int x, int y) {
		this.level = level;
		this.x = x;
		this.y = y;
	}
}
