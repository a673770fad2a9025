package com.nhn.android.maps.overlay;

import android.graphics.Point;

import com.nhn.android.maps.NMapView;

/**
 * A circle of NMapCircleData as CircleOverlayBase draws it.
 */
public abstract class CircleShape {
	/**
	 * The radius in screen pixels at the current level.
	 */
	public abstract float getRadiusInPixels(NMapView mapView);

	/**
	 * The centre in screen pixels; with keepAnchor the position taken for the current anchor is
	 * reused (see NMapCircleData.getBoundsOffset).
	 */
	public abstract Point getScreenPoint(NMapView mapView, boolean keepAnchor);

	/**
	 * The radius as given, in metres.
	 */
	public abstract float getRadius();

	/**
	 * The circle's own style, or null for the data's style.
	 */
	public abstract NMapCircleStyle getCircleStyle();
}
