/*
 * Keeps a run of UTM-K points that share one line type and turns them into screen pixels for the
 * path overlay. Each point caches its projected pixel together with the zoom level it was
 * projected at. getScreenPoint reuses that cache only while keepAnchor is true and the level is
 * unchanged, and onSizeChanged resets every cached level to 0 so the next call reprojects.
 * projectVertices must run before isSkipped is read, because it is the only place that sets each
 * point's skipped flag.
 */
package com.nhn.android.maps.overlay;

import android.graphics.Point;

import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.maplib.NGPoint;

import java.util.ArrayList;

/**
 * Consecutive path vertices in UTM-K sharing one line type.
 */
public class PathSegment extends PathVertexRun {

	private class PathPoint extends PathVertex {
		private final int x;
		private final int y;
		private final Point screenPoint = new Point();
		private int screenLevel = 0;
		private boolean skipped = false;

		PathPoint(int x, int y) {
			this.x = x;
			this.y = y;
		}

		@Override
		public boolean isSkipped() {
			return skipped;
		}

		@Override
		public Point getScreenPoint(NMapView mapView, boolean keepAnchor) {
			int level = mapView.getMapController().getZoomLevel();
			if (!keepAnchor || level != screenLevel) {
				mapView.getMapProjection().toPixels(new NGPoint(x, y), screenPoint);
				screenLevel = level;
			}
			return screenPoint;
		}
	}

	private final int lineType;
	private final ArrayList<PathPoint> points;

	/**
	 * capacity is only a size hint.
	 */
	public PathSegment(int lineType, int capacity) {
		this.lineType = lineType;
		// Clamping the hint to at least 2 keeps a zero or negative capacity from reaching
		// ArrayList, which throws on a negative initial capacity.
		this.points = new ArrayList<PathPoint>(Math.max(capacity, 2));
	}

	public void addPoint(int x, int y) {
		points.add(new PathPoint(x, y));
	}

	public int getPointCount() {
		return points.size();
	}

	public void onSizeChanged(int w, int h) {
		for (PathPoint point : points) {
			point.screenLevel = 0;
		}
	}

	@Override
	public int getLineType() {
		return lineType;
	}

	@Override
	public int getVertexCount() {
		return points.size();
	}

	/**
	 * A vertex on the same pixel as the last drawn one is skipped; the last vertex never is.
	 */
	@Override
	public void projectVertices(float lineWidth, NMapView mapView, boolean keepAnchor) {
		int lastX = Integer.MIN_VALUE;
		int lastY = Integer.MIN_VALUE;
		int count = points.size();
		for (int i = 0; i < count; i++) {
			PathPoint point = points.get(i);
			Point p = point.getScreenPoint(mapView, keepAnchor);
			// The first and last points always stay; a middle point is dropped only if it matches
			// the last kept pixel. For pixels (5,5),(5,5),(5,5),(7,7), points 1 and 2 are skipped
			// and point 3 is kept.
			point.skipped = i > 0 && i < count - 1 && p.x == lastX && p.y == lastY;
			if (!point.skipped) {
				lastX = p.x;
				lastY = p.y;
			}
		}
	}

	@Override
	public PathVertex getVertex(int index) {
		return points.get(index);
	}
}
