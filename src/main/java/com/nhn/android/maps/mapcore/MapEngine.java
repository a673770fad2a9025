package com.nhn.android.maps.mapcore;

import com.nhn.android.maps.maplib.MapRect;
import com.nhn.android.maps.maplib.NGPoint;
import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.maps.maplib.NMapTileType;

/**
 * What NMapProjection needs from the engine: the viewport in map pixels of the current level and
 * the conversions between those pixels, UTM-K and geographic coordinates.
 */
public interface MapEngine {
	int getZoomLevel();

	MapRect getViewport();

	NMapTileType getTileRequestor();

	/**
	 * Sets the viewport size in pixels; see MapTileController.setViewportSize.
	 */
	boolean setViewportSize(int width, int height);

	/**
	 * Takes the viewport movement itself. MapCoreEngine.scrollBy negates a content delta before
	 * calling this.
	 */
	NGPoint moveViewportBy(NGPoint v);

	NGeoPoint toGrs(NGPoint pt);

	NGPoint toUtmk(NGPoint pt);

	NGeoPoint getCenterGrs();
}
