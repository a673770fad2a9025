/*
 * Holds a circle centre in both UTM-K and longitude/latitude, converting once in the constructor.
 * The pixel radius is taken from the geographic point and the screen position from the UTM-K
 * point. The screen position is cached together with the zoom level it was taken at, and
 * onSizeChanged clears that level so the next call recomputes it.
 */
package com.nhn.android.maps.overlay;

import android.graphics.Point;

import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.maplib.NGPoint;
import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.maps.maplib.NMapConverter;

/**
 * A circle centre with its radius in metres.
 */
public class CirclePoint extends CircleShape {
	private final NGPoint point;
	private final NGeoPoint geoPoint;
	private final float radius;
	private final Point screenPoint = new Point();
	// zoom level the screen point was taken at; 0 means none
	private int screenLevel = 0;

	public CirclePoint(double longitude, double latitude, float radius) {
		this.geoPoint = new NGeoPoint(longitude, latitude);
		this.point = NMapConverter.grs2UtmK(geoPoint);
		this.radius = radius;
	}

	/**
	 * x and y are UTM-K.
	 */
	public CirclePoint(int x, int y, float radius) {
		this.point = new NGPoint(x, y);
		this.geoPoint = NMapConverter.utmK2Grs(point);
		this.radius = radius;
	}

	public NGPoint getPoint() {
		return point;
	}

	public void onSizeChanged(int w, int h) {
		screenLevel = 0;
	}

	@Override
	public float getRadiusInPixels(NMapView mapView) {
		return mapView.getMapProjection().metersToPixels(geoPoint, radius);
	}

	@Override
	public Point getScreenPoint(NMapView mapView, boolean keepAnchor) {
		int level = mapView.getMapController().getZoomLevel();
		// Recomputes when the anchor need not be kept or the zoom has changed; the same Point
		// object is returned each time and is overwritten in place.
		if (!keepAnchor || level != screenLevel) {
			mapView.getMapProjection().toPixels(point, screenPoint);
			screenLevel = level;
		}
		return screenPoint;
	}

	@Override
	public float getRadius() {
		return radius;
	}

	@Override
	public NMapCircleStyle getCircleStyle() {
		// Null makes the circle use its data's style.
		return null;
	}
}
