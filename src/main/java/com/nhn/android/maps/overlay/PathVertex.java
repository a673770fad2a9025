package com.nhn.android.maps.overlay;

import android.graphics.Point;

import com.nhn.android.maps.NMapView;

/**
 * A vertex of a path segment as PathOverlayBase draws it.
 */
public abstract class PathVertex {
	/**
	 * True when the vertex falls on the previous drawn one and is left out of the line.
	 */
	public abstract boolean isSkipped();

	/**
	 * The vertex in screen pixels; see NMapPathData.getBoundsOffset for keepAnchor.
	 */
	public abstract Point getScreenPoint(NMapView mapView, boolean keepAnchor);
}
