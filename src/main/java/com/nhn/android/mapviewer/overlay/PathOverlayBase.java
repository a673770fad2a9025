/*
 * Culls and draws the line or polygon segments of one path-data set on a map canvas. isVisibleIn
 * tests the set's bounds against the screen rectangle, and drawPaths builds an Android Path for
 * each segment from its projected vertices plus the set's bounds offset, then strokes it.
 */
package com.nhn.android.mapviewer.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.overlay.NMapPathData;
import com.nhn.android.maps.overlay.NMapPathLineStyle;
import com.nhn.android.maps.overlay.PathVertex;
import com.nhn.android.maps.overlay.PathVertexRun;
import com.nhn.android.util.Assertion;

public class PathOverlayBase {

	private final Path path = new Path();
	private final PointF tempPoint = new PointF();

	protected PathOverlayBase() {
	}

	protected static boolean isVisibleIn(NMapPathData pathData, Rect screenRect) {
		if (pathData.isHidden()) {
			return false;
		}

		if (pathData.isValidBounds()) {
			Rect bounds = pathData.getBounds();

			// Top is taken as the larger y value; a set without valid bounds is always treated as
			// visible.
			if (bounds.right < screenRect.left || bounds.top < screenRect.bottom
					|| bounds.left > screenRect.right || bounds.bottom > screenRect.top) {
				return false;
			}
		}

		return true;
	}

	protected void drawPaths(NMapPathData pathData, NMapPathLineStyle defaultPathStyle,
			Canvas canvas, NMapView mapView, boolean replace, boolean shadow) {

		NMapPathLineStyle pathStyle = pathData.getPathLineStyle();
		if (pathStyle == null) {
			pathStyle = defaultPathStyle;
		}

		if (!Assertion.checkNotNull(pathStyle)) {
			return;
		}

		Paint linePaint = pathStyle.getPaint();
		float lineWidthPixels = pathStyle.getLineWidth();

		Point offset = pathData.getBoundsOffset(mapView, replace);

		int cnt = pathData.countOfPathSegments();
		for (int i = 0; i < cnt; i++) {
			PathVertexRun segment = pathData.getPathSegment(i);
			// The line type is written into the shared style for each segment, so after the call
			// the style keeps the last segment's type.
			pathStyle.setLineStyle(segment.getLineType());

			int segmentSize = segment.getVertexCount();
			// Segments with fewer than two vertices draw nothing.
			if (segmentSize > 1) {
				// Projection runs before any screen point or skip flag is read; vertex 0 starts
				// the path even if it is marked skipped, since only later vertices are checked.
				segment.projectVertices(lineWidthPixels, mapView, replace);
				Point current = segment.getVertex(0).getScreenPoint(mapView, replace);

				path.reset();
				tempPoint.set(current.x + offset.x, current.y + offset.y);
				path.moveTo(tempPoint.x, tempPoint.y);

				for (int j = 1; j < segmentSize; j++) {
					PathVertex pathPoint = segment.getVertex(j);
					if (pathPoint.isSkipped() == true) {
						continue;
					}

					current = pathPoint.getScreenPoint(mapView, replace);
					tempPoint.set(current.x + offset.x, current.y + offset.y);
					path.lineTo(tempPoint.x, tempPoint.y);
				}

				// Polygons are closed and filled before the outline is stroked, so the stroke sits
				// on top; the shadow pass strokes without filling.
				if (pathStyle.getPataDataType() == NMapPathLineStyle.DATA_TYPE_POLYGON && !shadow) {
					path.close();

					Paint fillPaint = pathStyle.getFillPaint();
					if (fillPaint != null) {
						canvas.drawPath(path, fillPaint);
					}
				}

				canvas.drawPath(path, linePaint);
			}
		}
	}
}
