package com.nhn.android.maps.overlay;

import com.nhn.android.maps.NMapView;

/**
 * A run of path vertices drawn with one line type.
 */
public abstract class c {
	/**
	 * The line type given to NMapPathLineStyle.setLineStyle.
	 */
	public abstract int a();

	/**
	 * The number of vertices.
	 */
	public abstract int b();

	/**
	 * Projects the vertices for drawing and marks those that would not change the line.
	 */
	public abstract void a(float lineWidth, NMapView mapView, boolean keepAnchor);

	public abstract PathVertex a(int index);
}
