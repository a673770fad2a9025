/*
 * Supplies marker drawables to map overlays, resolving each marker type and focus state either to
 * an Android resource id or to a drawable built by the subclass, and caching the result.
 * Subclasses implement findResourceIdForMarker and getDrawableForMarker; getDrawable picks the
 * source, caches it, then sets bounds and anchor, and clearCachedDrawable drops both focus states
 * of a type. The density scale factor is static and shared by all instances.
 */
package com.nhn.android.mapviewer.overlay;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.nhn.android.maps.NMapOverlayItem;
import com.nhn.android.maps.overlay.NMapPOIitem;

import java.util.HashMap;

/**
 * NMapPOIitem, CallOutCustomOverlay, NMapMyLocation Overlay, NMapOverlappedPOIdataHandler에 대한 ResourceProvider 구현체이다.
 */
public abstract class NMapResourceProvider implements 
		NMapPOIitem.ResourceProvider,
		NMapCalloutCustomOverlay.ResourceProvider,
		NMapMyLocationOverlay.ResourceProvider,
		NMapOverlappedPOIdataHandler.ResourceProvider {

	/**
	 * Each constructor overwrites this with its context's density; before any provider exists it
	 * is 0, so scaled sizes come out as 0.
	 */
	protected static float mScaleFactor;
	private final HashMap<Integer, Drawable> resourceCache = new HashMap<Integer, Drawable>();
	private final HashMap<Integer, Drawable> markerCache = new HashMap<Integer, Drawable>();
	protected final Context mContext;

	public NMapResourceProvider(Context context) {
		this.mContext = context;

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		mScaleFactor = metrics.density;
	}

	public static float getScaleFactor() {
		return mScaleFactor;
	}
	public static int toPixelFromDIP(float dip) {
		// Rounds to the nearest pixel: 7 dip at density 1.5 gives 10.5 + 0.5, which casts to 11.
		return (int) (dip * mScaleFactor + 0.5f);
	}

	@Override
	public void clearCachedDrawable(int markerType, NMapOverlayItem item) {
		clearCachedEntry(markerType, false);
		clearCachedEntry(markerType, true);
	}

	@Override
	public Drawable getDrawable(int markerType, int state, NMapOverlayItem item) {
		boolean focused = NMapOverlayItem.isFocusedState(state);
		Drawable drawable = null;

		int resId = findResourceIdForMarker(markerType, focused);
		// A positive id uses the resource cache; a null drawable is not stored, so a failed load
		// is tried again on the next call.
		if (resId > 0) {
			if (!resourceCache.containsKey(resId)) {
				drawable = mContext.getResources().getDrawable(resId);
				if (drawable != null) {
					resourceCache.put(resId, drawable);
				}
			}
			else {
				drawable = resourceCache.get(resId);
			}
		}
		else if (isCacheableMarker(markerType)) {
			// 캐시 키: 마커 타입과 포커스 상태를 조합한 값
			resId = markerType * 4;
			// Marker type 3 uses key 12 when unfocused and key 13 when focused.
			if (focused) {
				resId++;
			}

			if (!markerCache.containsKey(resId)) {
				drawable = getDrawableForMarker(markerType, focused, item);
				if (drawable != null) {
					markerCache.put(resId, drawable);
				}
			}
			else {
				drawable = markerCache.get(resId);
			}
		}
		else {
			// Types that isCacheableMarker rejects are rebuilt on every call.
			drawable = getDrawableForMarker(markerType, focused, item);
		}

		if (drawable != null) {
			setBounds(drawable, markerType, item);
		}

		return drawable;
	}

	@Override
	public Drawable getDrawableForInfoLayer(NMapOverlayItem item) {
		return null;
	}

	protected boolean isCacheableMarker(int markerType) {
		return true;
	}

	protected abstract int findResourceIdForMarker(int markerType, boolean focused);

	protected abstract Drawable getDrawableForMarker(int markerType, boolean focused, NMapOverlayItem item);

	protected void setBounds(Drawable drawable, int markerType, NMapOverlayItem item) {
		// A cached drawable comes back as the same instance, so bounds set on the first call are
		// kept; the item's anchor is set on every call to the horizontal centre and bottom edge.
		if (drawable.getBounds().isEmpty()) {
			NMapOverlayItem.boundCenterBottom(drawable);
		}

		if (item != null) {
			item.setAnchorRatio(0.5f, 1f);
		}
	}

	private void clearCachedEntry(int markerType, boolean selected) {
		int resId = findResourceIdForMarker(markerType, selected);
		if (resId > 0) {
			if (resourceCache.containsKey(resId)) {
				resourceCache.remove(resId);
			}
		}
		else if (isCacheableMarker(markerType)) {
			resId = markerType * 4;
			if (selected) {
				resId++;
			}

			if (markerCache.containsKey(resId)) {
				markerCache.remove(resId);
			}
		}
	}

}
