package com.nhn.android.maps;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;

/**
 * Pinch detector for the map. getScale() is the span ratio since the last accepted event;
 * getFocusX() and getFocusY() are the x and y of the pinch focus in view pixels, kept
 * inside the view area given at construction. ScaleController uses them as the zoom pivot.
 */
public class ScaleGestureDetector {

	public static class SimpleOnScaleGestureListener {
		/**
		 * Returning false keeps the span of the previous accepted event as the reference.
		 */
		public boolean onScale(ScaleGestureDetector detector) {
			return false;
		}
	}

	private final android.view.ScaleGestureDetector detector;
	private final Rect viewArea;
	/**
	 * 1.0 means no change before the first pinch step.
	 */
	private float scale = 1.0f;
	private float focusX;
	private float focusY;

	public ScaleGestureDetector(Context context, final SimpleOnScaleGestureListener listener, Rect viewArea) {
		this.viewArea = viewArea;
		this.detector = new android.view.ScaleGestureDetector(context,
				new android.view.ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(android.view.ScaleGestureDetector d) {
						// Android's factor is relative to the last event whose onScale returned
						// true, which is why the listener's return value matters.
						scale = d.getScaleFactor();
						focusX = d.getFocusX();
						focusY = d.getFocusY();
						// A null or empty area leaves the focus unclamped. With area (0, 0, 480,
						// 800), a focus of (-12, 900) becomes (0, 800).
						if (ScaleGestureDetector.this.viewArea != null && !ScaleGestureDetector.this.viewArea.isEmpty()) {
							Rect area = ScaleGestureDetector.this.viewArea;
							focusX = Math.max(area.left, Math.min(focusX, area.right));
							focusY = Math.max(area.top, Math.min(focusY, area.bottom));
						}
						return listener.onScale(ScaleGestureDetector.this);
					}
				});
		// Double-tap-and-drag scaling would compete with the map's own tap handling.
		this.detector.setQuickScaleEnabled(false);
	}

	public float getScale() {
		return scale;
	}

	public float getFocusX() {
		return focusX;
	}

	public float getFocusY() {
		return focusY;
	}

	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event);
	}
}
