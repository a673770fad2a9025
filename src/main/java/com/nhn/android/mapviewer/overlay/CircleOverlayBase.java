/*
 * Culls and draws the circles of one circle-data set on a map canvas: isVisibleIn tells a caller
 * whether the set's bounds can touch the screen, and drawCircles projects each centre, adds the
 * set's bounds offset and draws it with the most specific style available. The screenPoint field
 * is overwritten for every circle.
 */
package com.nhn.android.mapviewer.overlay;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.overlay.CircleShape;
import com.nhn.android.maps.overlay.NMapCircleData;
import com.nhn.android.maps.overlay.NMapCircleStyle;
import com.nhn.android.util.Assertion;

public class CircleOverlayBase {

	private final Point screenPoint = new Point();

	protected CircleOverlayBase() {
	}

	protected static boolean isVisibleIn(NMapCircleData circleData, Rect screenRect) {
		if (circleData.isHidden()) {
			return false;
		}

		if (circleData.isValidBounds()) {
			Rect bounds = circleData.getBounds();

			// The tests take top as the larger y value, so bounds lying wholly left of, below,
			// right of or above the screen are rejected; a set without valid bounds counts as
			// visible.
			if (bounds.right < screenRect.left || bounds.top < screenRect.bottom
					|| bounds.left > screenRect.right || bounds.bottom > screenRect.top) {
				return false;
			}
		}

		return true;
	}

	protected void drawCircles(NMapCircleData circleData, NMapCircleStyle defaultCircleStyle,
			Canvas canvas, NMapView mapView, boolean replace, boolean shadow) {

		if (shadow) {
			return;
		}

		NMapCircleStyle circleStyle = defaultCircleStyle;
		if (circleData.getCircleStyle() != null) {
			circleStyle = circleData.getCircleStyle();
		}

		Point offset = circleData.getBoundsOffset(mapView, replace);

		int cnt = circleData.count();
		for (int i = 0; i < cnt; i++) {
			CircleShape circlePoint = circleData.getCirclePoint(i);

			NMapCircleStyle cs = circlePoint.getCircleStyle();
			if (cs == null) {
				cs = circleStyle;
			}

			// A null style ends the whole loop, so later circles in the set are not drawn.
			if (!Assertion.checkNotNull(cs)) {
				return;
			}

			Point projected = circlePoint.getScreenPoint(mapView, replace);
			screenPoint.set(projected.x + offset.x, projected.y + offset.y);

			float radius = circlePoint.getRadius();
			// Image styles use the stored radius as it is; other styles have it converted to
			// pixels through the map view.
			if (!cs.hasCircleImage()) {
				radius = circlePoint.getRadiusInPixels(mapView);
			}

			cs.drawCircle(canvas, screenPoint.x, screenPoint.y, radius);
		}
	}
}
