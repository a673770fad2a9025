package com.nhn.android.maps.mapcore;

import com.nhn.android.maps.maplib.NGeoPoint;

/**
 * The map state the animators and the state listener read and move. Implementations are also used
 * as the lock around a centre change.
 */
public interface MapCore {
	NGeoPoint getMapCenter();

	int getZoomLevel();

	/**
	 * Longitude comes before latitude, and the level is set in the same call.
	 */
	void setMapCenter(double longitude, double latitude, int zoomLevel);
}
