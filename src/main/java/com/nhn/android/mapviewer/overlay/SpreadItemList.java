/*
 * Keeps an ordered list of overlay and POI item pairs, matching entries by reference identity on
 * both the overlay and the item.
 */
package com.nhn.android.mapviewer.overlay;

import com.nhn.android.maps.overlay.NMapPOIitem;

import java.util.ArrayList;

public class SpreadItemList {

	private final ArrayList<OverlayItemPair> items;

	public SpreadItemList() {
		items = new ArrayList<OverlayItemPair>();
	}

	public int size() {
		return items.size();
	}

	/**
	 * Scans from the start and returns the first match, or -1 if there is none.
	 */
	public int indexOf(NMapPOIdataOverlay overlay, NMapPOIitem item) {
		int cnt = items.size();
		for (int i = 0; i < cnt; i++) {
			OverlayItemPair pair = items.get(i);
			if (pair.getItem() == item && pair.getOverlay() == overlay) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * An out-of-range index gives null instead of throwing.
	 */
	public OverlayItemPair get(int index) {
		if (index >= 0 && index < items.size()) {
			return items.get(index);
		}

		return null;
	}

	public void insert(NMapPOIdataOverlay overlay, NMapPOIitem item, int index) {
		OverlayItemPair pair = new OverlayItemPair(overlay, item);
		items.add(index, pair);
	}

	public void clear() {
		items.clear();
	}

	/**
	 * Duplicates are not checked, and remove drops only the first matching pair.
	 */
	public void add(NMapPOIdataOverlay overlay, NMapPOIitem item) {
		OverlayItemPair pair = new OverlayItemPair(overlay, item);
		items.add(pair);
	}

	/**
	 * Unlike get, an out-of-range index throws from ArrayList.
	 */
	public boolean removeAt(int index) {
		return items.remove(index) != null;
	}

	public boolean remove(NMapPOIdataOverlay overlay, NMapPOIitem item) {
		int size = items.size();
		for (int i = 0; i < size; i++) {
			OverlayItemPair pair = items.get(i);
			if (pair.getItem() == item && pair.getOverlay() == overlay) {
				return removeAt(i);
			}
		}

		return false;
	}

}
