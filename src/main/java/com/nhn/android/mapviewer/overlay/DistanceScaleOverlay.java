/*
 * Draws a translucent filled circle whose radius is a distance in metres, around a fixed point or
 * the map centre when none was given, with a crosshair and a distance label. Sizes scale from
 * unit, which is twice the display density, and the three paints are built on first use and then
 * kept.
 */
package com.nhn.android.mapviewer.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.nhn.android.maps.NMapOverlay;
import com.nhn.android.maps.NMapProjection;
import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.maplib.NGeoPoint;

public class DistanceScaleOverlay extends NMapOverlay {

	private final NMapView mapView;
	private final Point screenPoint = new Point();
	private final float unit;
	private final Rect textBounds = new Rect();

	private final NGeoPoint center;
	private float distance;
	private Paint fillPaint;
	private Paint strokePaint;
	private Paint textPaint;

	public DistanceScaleOverlay(NMapView mapView, NGeoPoint center) {
		this.mapView = mapView;
		this.center = center;

		distance = 0.0f;

		// For density 2.0, unit is 4, which gives a stroke width of 4, a minimum radius of 20 px
		// and a tick length of 8.
		unit = NMapResourceProvider.getScaleFactor() * 2.0f;

		mHasPathData = true;
	}

	private String formatDistance() {
		// Both branches truncate: 1500 gives "1km" and 999.9 gives "999m".
		if (distance >= 1000.0f) {
			return String.valueOf((int) (distance / 1000.0f)) + "km";
		}

		return String.valueOf((int) distance) + "m";
	}

	private Paint getFillPaint() {
		if (fillPaint == null) {
			fillPaint = new Paint();
			fillPaint.setColor(0xff85c2ff);
			// The alpha set after the colour replaces its 0xff alpha, so the fill is about 15%
			// opaque.
			fillPaint.setAlpha(38);
			fillPaint.setStyle(Paint.Style.FILL);
		}

		return fillPaint;
	}

	private Paint getStrokePaint() {
		if (strokePaint == null) {
			strokePaint = new Paint();
			strokePaint.setColor(0xff1b8efb);
			strokePaint.setStrokeWidth(unit);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setAntiAlias(true);
		}

		return strokePaint;
	}

	public NGeoPoint getCenter() {
		if (center != null) {
			return center;
		}

		return mapView.getMapController().getMapCenter();
	}

	/**
	 * The radius in metres; the overlay draws nothing until it is positive.
	 */
	public void setDistance(float distance) {
		this.distance = distance;
	}

	@Override
	public boolean draw(Canvas canvas, NMapView mapView, boolean shadow, long timestamp) {

		// Nothing draws until setDistance gives a positive distance; it starts at 0.
		if (!shadow && distance > 0) {
			NMapProjection mapProjection = mapView.getMapProjection();

			NGeoPoint point = getCenter();
			mapProjection.toPixels(point, screenPoint);

			float screenDistance = mapProjection.metersToPixels(point, distance);
			// A small radius is raised to five units, so the circle never shrinks below that size.
			if (screenDistance < unit * 5) {
				screenDistance = unit * 5;
			}

			canvas.drawCircle(screenPoint.x, screenPoint.y, screenDistance, getFillPaint());
			canvas.drawCircle(screenPoint.x, screenPoint.y, screenDistance, getStrokePaint());

			float mark = unit * 2;
			// The horizontal line runs from the circle's left edge to one mark past the centre,
			// and the short vertical line crosses it at the centre.
			canvas.drawLine(screenPoint.x - screenDistance, screenPoint.y, screenPoint.x + mark,
				screenPoint.y, getStrokePaint());
			canvas.drawLine(screenPoint.x, screenPoint.y - mark, screenPoint.x,
				screenPoint.y + mark, getStrokePaint());

			// A circle held at the minimum radius gets no label.
			if (screenDistance > unit * 5) {
				if (textPaint == null) {
					textPaint = new Paint();
					textPaint.setAntiAlias(true);
					textPaint.setTypeface(Typeface.DEFAULT);
					textPaint.setTextSize(11.33f * NMapResourceProvider.getScaleFactor());
					textPaint.setColor(0xff1b8efb);
				}

				String text = formatDistance();
				textPaint.getTextBounds(text, 0, text.length(), textBounds);
				// The label starts one mark to the right of the centre, with its baseline one mark
				// plus the text height below it.
				canvas.drawText(formatDistance(), screenPoint.x + mark,
					screenPoint.y + mark + textBounds.height(), textPaint);
			}
		}

		return false;
	}

}
