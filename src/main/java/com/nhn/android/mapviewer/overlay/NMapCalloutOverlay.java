package com.nhn.android.mapviewer.overlay;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.nhn.android.maps.NMapController;
import com.nhn.android.maps.NMapOverlay;
import com.nhn.android.maps.NMapOverlayItem;
import com.nhn.android.maps.NMapView;

/**
 * The balloon shown above a focused item. A tap on it is reported to the OnClickListener with the
 * item and its overlay.
 */
public abstract class NMapCalloutOverlay extends NMapOverlay {

	public static interface OnClickListener {
		void onClick(NMapCalloutOverlay calloutOverlay, NMapOverlay itemOverlay, NMapOverlayItem overlayItem);
	}

	protected final NMapOverlay mItemOverlay;
	protected final NMapOverlayItem mOverlayItem;
	/**
	 * The item's marker bounds relative to its anchor point.
	 */
	protected final Rect mItemBounds;
	protected boolean mPressed = false;

	private OnClickListener onClickListener;
	private boolean adjustToCenter = false;

	protected NMapCalloutOverlay(NMapOverlay itemOverlay, NMapOverlayItem overlayItem, Rect itemBounds) {
		this.mItemOverlay = itemOverlay;
		this.mOverlayItem = overlayItem;
		// Copied, so later changes to the caller's Rect do not move the callout.
		this.mItemBounds = new Rect(itemBounds);
	}

	/**
	 * The callout's rectangle on screen at the current map position.
	 */
	protected abstract Rect getBounds(NMapView mapView);

	public void setOnClickListener(OnClickListener listener) {
		this.onClickListener = listener;
	}

	/**
	 * With true, adjustBounds centres the map on the item instead of scrolling just enough.
	 */
	public void setCalloutAdjustToCenter(boolean center) {
		this.adjustToCenter = center;
	}

	/**
	 * Moves the map so the callout lies inside the controller's visible bounds.
	 */
	public void adjustBounds(NMapView mapView, boolean scroll) {
		if (!scroll) {
			return;
		}
		NMapController controller = mapView.getMapController();
		if (adjustToCenter) {
			// Centring happens even when the callout already fits.
			controller.animateTo(mOverlayItem.getPoint());
			return;
		}
		if (isCalloutInVisibleBounds(mapView)) {
			return;
		}
		Rect bounds = getBounds(mapView);
		Rect visible = controller.getBoundsVisible();
		int dx = 0;
		int dy = 0;
		// Scrolls by the overhang on each axis; a left edge 20 px outside gives dx = -20. When the
		// callout is wider than the visible area, only the left edge is brought in.
		if (bounds.left < visible.left) {
			dx = bounds.left - visible.left;
		} else if (bounds.right > visible.right) {
			dx = bounds.right - visible.right;
		}
		if (bounds.top < visible.top) {
			dy = bounds.top - visible.top;
		} else if (bounds.bottom > visible.bottom) {
			dy = bounds.bottom - visible.bottom;
		}
		controller.scrollByDelta(dx, dy);
	}

	public boolean isCalloutInVisibleBounds(NMapView mapView) {
		return mapView.getMapController().getBoundsVisible().contains(getBounds(mapView));
	}

	/**
	 * A press inside the callout and its release inside make a click.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event, NMapView mapView) {
		// Bounds are recomputed for each event, so the hit area follows the map.
		boolean inside = getBounds(mapView).contains((int) event.getX(), (int) event.getY());
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Only a press that starts inside arms a click.
			mPressed = inside;
			break;
		case MotionEvent.ACTION_MOVE:
			// Moving out cancels the press and returns false, so the map gets the move.
			if (mPressed && !inside) {
				mPressed = false;
				mapView.postInvalidate();
				return false;
			}
			break;
		case MotionEvent.ACTION_UP:
			// Once armed, the release is consumed even outside; the listener fires only inside.
			if (mPressed) {
				mPressed = false;
				if (inside && onClickListener != null) {
					onClickListener.onClick(this, mItemOverlay, mOverlayItem);
				}
				mapView.postInvalidate();
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mPressed = false;
			break;
		}
		if (mPressed) {
			mapView.postInvalidate();
		}
		// While pressed, events are consumed.
		return mPressed;
	}
}
