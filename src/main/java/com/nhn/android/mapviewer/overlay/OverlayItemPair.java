/*
 * Pairs a POI item with the data overlay that shows it. The two getters on each side return the
 * same stored field, so callers may use either name.
 */
package com.nhn.android.mapviewer.overlay;

import com.nhn.android.maps.overlay.NMapPOIitem;

/**
 * A POI item together with the overlay that shows it.
 */
public class OverlayItemPair {
	private final NMapPOIdataOverlay overlay;
	private final NMapPOIitem item;

	public OverlayItemPair(NMapPOIdataOverlay overlay, NMapPOIitem item) {
		this.overlay = overlay;
		this.item = item;
	}

	public NMapPOIitem getItem() {
		return item;
	}

	public NMapPOIitem getPoiItem() {
		return item;
	}

	public NMapPOIdataOverlay getOverlay() {
		return overlay;
	}

	public NMapPOIdataOverlay getPoiDataOverlay() {
		return overlay;
	}
}
