package com.nhn.android.maps.overlay;

import android.graphics.drawable.Drawable;

import com.nhn.android.maps.NMapOverlayItem;
import com.nhn.android.maps.maplib.NGPoint;
import com.nhn.android.maps.maplib.NGeoPoint;

/**
 * A POI marker of NMapPOIdata. Its drawable comes from the ResourceProvider by marker id and
 * state, unless a Drawable was given.
 */
public class NMapPOIitem extends NMapOverlayItem {

	/**
	 * Supplies POI marker drawables by marker id.
	 */
	public static interface ResourceProvider {
		Drawable getDrawable(int markerId, int state, NMapOverlayItem item);

		void clearCachedDrawable(int markerId, NMapOverlayItem item);

		Drawable getDrawableForInfoLayer(NMapOverlayItem item);
	}

	// floating mode bits, see getFloatingMode
	private static final int FLOATING_TOUCHABLE = 0x2;
	private static final int FLOATING_DISPATCHABLE = 0x4;
	private static final int FLOATING_DRAGGABLE = 0x8;

	private final int markerId;
	private final Object tag;
	/**
	 * id is fixed at construction; orderId can be changed later.
	 */
	private final int id;
	private ResourceProvider resourceProvider;
	private int orderId;
	/**
	 * Items are spreadable unless told otherwise.
	 */
	private boolean spreadable = true;
	/**
	 * Fixed at 0, so isTouchable, isDispatchable and isDraggable always return false.
	 */
	private final int floatingMode = 0;
	private boolean rightButton = false;
	private boolean rightAccessory = false;
	private int rightAccessoryId = 0;

	/**
	 * x and y are UTM-K; id is the markerDataIndex the item was added with.
	 */
	public NMapPOIitem(int x, int y, String title, int markerId, Object tag, int id) {
		// No drawable: getMarker asks the resource provider, which must be set first or the call
		// falls to super.getMarker.
		super(new NGPoint(x, y), title, null, null);
		this.markerId = markerId;
		this.tag = tag;
		this.id = id;
	}

	public NMapPOIitem(int x, int y, String title, Drawable marker, Object tag, int id) {
		super(new NGPoint(x, y), title, null, marker);
		// Marker id 0 keeps the provider out of getMarker and clearMarker.
		this.markerId = 0;
		this.tag = tag;
		this.id = id;
	}

	public NMapPOIitem(NGeoPoint point, String title, int markerId, Object tag, int id) {
		super(point, title, null, null);
		this.markerId = markerId;
		this.tag = tag;
		this.id = id;
	}

	public NMapPOIitem(NGeoPoint point, String title, Drawable marker, Object tag, int id) {
		super(point, title, null, marker);
		this.markerId = 0;
		this.tag = tag;
		this.id = id;
	}

	/**
	 * Items with a marker id take the drawable for the state from the provider.
	 */
	@Override
	public Drawable getMarker(int state) {
		// A given drawable wins; only positive marker ids reach the provider, and its drawable is
		// not stored here.
		if (mMarker == null && resourceProvider != null && markerId > 0) {
			return resourceProvider.getDrawable(markerId, state, this);
		}
		return super.getMarker(state);
	}

	@Override
	protected void clearMarker() {
		// The provider's cached drawable is released first, then the base class clears its own.
		if (resourceProvider != null && markerId > 0) {
			resourceProvider.clearCachedDrawable(markerId, this);
		}
		super.clearMarker();
	}

	@Override
	protected Drawable getInfoLayer() {
		// Kept after the first fetch; a null answer is asked for again on the next call.
		if (mInfoLayer == null && resourceProvider != null) {
			mInfoLayer = resourceProvider.getDrawableForInfoLayer(this);
		}
		return mInfoLayer;
	}

	public int getMarkerId() {
		return markerId;
	}

	public void setResourceProvider(ResourceProvider provider) {
		this.resourceProvider = provider;
	}

	public int getOrderId() {
		return orderId;
	}

	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}

	public boolean isSpreadable() {
		return spreadable;
	}

	public void setSpreadable(boolean spreadable) {
		this.spreadable = spreadable;
	}

	public int getId() {
		return id;
	}

	public Object getTag() {
		return tag;
	}

	/**
	 * Bits: 2 touchable (moved to a tapped point), 4 dispatchable, 8 draggable. Nothing here sets
	 * a mode, so items do not float.
	 */
	public int getFloatingMode() {
		return floatingMode;
	}

	public boolean isTouchable() {
		return (floatingMode & FLOATING_TOUCHABLE) != 0;
	}

	public boolean isDispatchable() {
		return (floatingMode & FLOATING_DISPATCHABLE) != 0;
	}

	public boolean isDraggable() {
		return (floatingMode & FLOATING_DRAGGABLE) != 0;
	}

	/**
	 * A selected item stays focused and shows its callout.
	 */
	public boolean isKeepSelected() {
		return true;
	}

	/**
	 * The callout shows a right button (a "done" button in the app's callout).
	 */
	public void setRightButton(boolean show) {
		this.rightButton = show;
	}

	public boolean showRightButton() {
		return rightButton;
	}

	/**
	 * The callout shows the right accessory image with this id.
	 */
	public void setRightAccessory(boolean show, int accessoryId) {
		this.rightAccessory = show;
		// The id is stored even when show is false.
		this.rightAccessoryId = accessoryId;
	}

	public boolean hasRightAccessory() {
		return rightAccessory;
	}

	public int getRightAccessoryId() {
		return rightAccessoryId;
	}
}
