package com.nhn.android.maps;

import android.os.Handler;
import android.view.MotionEvent;

/**
 * Turns single-pointer touches into map pans and taps. Multi-touch is handled by ScaleController,
 * which calls cancelPendingEvents when it takes over a touch.
 */
final class MapGestureDetector {
	// Manhattan distance in pixels beyond which a touch counts as a pan
	private static final int PAN_SLOP = 5;

	private final NMapView mapView;
	private final NMapController mapController;
	private final MapTouchTracker tracker;
	private boolean gestureHandled;
	private boolean cancelled;
	private float downX;
	private float downY;

	MapGestureDetector(NMapView mapView, NMapController mapController) {
		this.mapView = mapView;
		this.mapController = mapController;
		this.tracker = new MapTouchTracker(new Handler());
	}

	/**
	 * consumedByOverlay: an overlay took this event, so the map does not pan or tap with it.
	 */
	void onTouchEvent(MotionEvent event, boolean consumedByOverlay) {
		// The tracker sees every event, even consumed or cancelled ones, so its tap detection
		// follows the whole touch.
		tracker.onTouchEvent(event);
		MapStateListener reporter = mapView.getMapStateReporter();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Both flags start fresh for each new touch.
			gestureHandled = false;
			cancelled = false;
			downX = event.getX();
			downY = event.getY();
			reporter.dispatchTouchDown(event);
			if (!consumedByOverlay) {
				mapController.onTouchDown(event);
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (consumedByOverlay || cancelled) {
				break;
			}
			// A touch an overlay held on its down event pans from where the overlay let it go.
			if (!mapController.isTouchActive()) {
				// This only starts the pan, and the event moves nothing.
				mapController.onTouchDown(event);
				break;
			}
			// Example: a move of 3 px across and 3 px down sums to 6, which is over PAN_SLOP, so
			// the touch no longer ends as a tap.
			if (Math.abs(event.getX() - downX) + Math.abs(event.getY() - downY) > PAN_SLOP) {
				gestureHandled = true;
			}
			mapController.onTouchMove(event);
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The up is reported even for a cancelled or overlay-held touch, matching the down
			// report.
			reporter.dispatchTouchUp(event);
			if (!cancelled) {
				mapController.onTouchUp(event);
				if (!consumedByOverlay && !gestureHandled && tracker.isTapDetected()) {
					mapView.onSingleTap(event);
				}
			}
			break;
		}
	}

	/**
	 * Drops the pan in progress; the rest of this touch is ignored.
	 */
	void cancelPendingEvents() {
		// Stays set until the next ACTION_DOWN clears it.
		cancelled = true;
		mapController.resetTouchState();
	}

	/**
	 * True once the current touch has panned the map.
	 */
	boolean isGestureHandled() {
		return gestureHandled;
	}

	void onTouchEnd() {
		mapController.resetTouchState();
	}

	/**
	 * Pans stop with the finger, so there is never a pan animation left running.
	 */
	boolean isAnimating() {
		return false;
	}
}
