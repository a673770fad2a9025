package com.nhn.android.maps.maplib;

/**
 * viewModeMapping copies useNewTileUrl once, when this class is initialised; later changes there
 * do not reach it.
 */
public class MapLibConfig {
	/**
	 * The one-tile URL scheme uses view modes 6, 10 and 14; the public modes 0, 1 and 2 are
	 * mapped onto them.
	 */
	public static boolean viewModeMapping = NMapTileType.useNewTileUrl;
}
