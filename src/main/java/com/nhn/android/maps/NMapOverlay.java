package com.nhn.android.maps;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

/**
 * A layer drawn over the map tiles by NMapView, in the order of NMapView.getOverlays(). Touches
 * are offered to the top-most overlay first.
 */
public abstract class NMapOverlay {

	/**
	 * True when the overlay is part of the bitmap the zoom animation scales; it is then not drawn
	 * again on top while the animation runs.
	 */
	protected boolean mIsDrawnOnSnapshot = false;

	/**
	 * True only while ZoomAnimator draws this overlay into its snapshot.
	 */
	protected boolean mIsDrawingOnSanpshot = false;

	protected boolean mHasPathData = false;

	/**
	 * Persistent overlays survive NMapOverlayManager.clearOverlays().
	 */
	protected boolean mIsPersistent = false;

	private boolean hidden = false;

	/**
	 * The sort key used by NMapOverlayManager.
	 */
	private int zPosition = 0;

	public void draw(Canvas canvas, NMapView mapView, boolean shadow) {
	}

	/**
	 * Returns true when another frame is needed, for example while the overlay animates.
	 */
	public boolean draw(Canvas canvas, NMapView mapView, boolean shadow, long when) {
		// By default this forwards to the three-argument draw and asks for no further frame.
		// Animating overlays override this form.
		draw(canvas, mapView, shadow);
		return false;
	}

	/**
	 * Called after every overlay has drawn, so a focused item ends up above all of them.
	 */
	public void drawFocusedItem(Canvas canvas, NMapView mapView, boolean shadow) {
	}

	/**
	 * Draws the drawable with its bounds taken relative to (x, y). The shadow pass draws nothing.
	 */
	public static void drawAt(Canvas canvas, Drawable drawable, int x, int y, boolean shadow) {
		// A null drawable draws nothing.
		if (shadow || drawable == null) {
			return;
		}
		// save and restore undo the translate, so later drawing on the canvas is not offset.
		canvas.save();
		canvas.translate(x, y);
		drawable.draw(canvas);
		canvas.restore();
	}

	protected void onSizeChanged(int w, int h) {
	}

	/**
	 * Returning true stops lower overlays getting the tap. The touch listener still hears it.
	 */
	public boolean onTap(int x, int y, NMapView mapView) {
		return false;
	}

	/**
	 * Returning true stops overlays below getting the event, and the map neither pans nor taps
	 * with it. The pinch controller still sees it.
	 */
	public boolean onTouchEvent(MotionEvent event, NMapView mapView) {
		return false;
	}

	public boolean onTrackballEvent(MotionEvent event, NMapView mapView) {
		return false;
	}

	public boolean isHidden() {
		return hidden;
	}

	/**
	 * Hidden overlays are neither drawn nor offered touches or taps.
	 */
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isDrawnOnSnapshot() {
		return mIsDrawnOnSnapshot;
	}

	public void setDrawingOnSnapshot(boolean drawing) {
		mIsDrawingOnSanpshot = drawing;
	}

	public int getZPosition() {
		return zPosition;
	}

	public void setZPosition(int zPosition) {
		this.zPosition = zPosition;
	}

	public boolean isPersistent() {
		return mIsPersistent;
	}

	public boolean hasPathData() {
		return mHasPathData;
	}
}
