package com.nhn.android.maps.overlay;

import com.nhn.android.maps.NMapView;

/**
 * A run of path vertices drawn with one line type.
 */
public abstract class PathVertexRun {
	/**
	 * The line type given to NMapPathLineStyle.setLineStyle.
	 */
	public abstract int getLineType();

	/**
	 * The number of vertices.
	 */
	public abstract int getVertexCount();

	/**
	 * Projects the vertices for drawing and marks those that would not change the line.
	 */
	public abstract void projectVertices(float lineWidth, NMapView mapView, boolean keepAnchor);

	/**
	 * index runs from 0 to getVertexCount() - 1; skip marks are current only after
	 * projectVertices.
	 */
	public abstract PathVertex getVertex(int index);
}
