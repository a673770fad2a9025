package com.lorsavan.martmanSunmart01;

import android.graphics.Rect;

import com.nhn.android.maps.NMapOverlay;
import com.nhn.android.maps.NMapOverlayItem;
import com.nhn.android.mapviewer.overlay.NMapCalloutCustomOverlay;

/**
 * The app's callout: the library's custom callout drawn with the app's balloon resources.
 */
public class NMapCalloutCustomOldOverlay extends NMapCalloutCustomOverlay {

	/**
	 * The balloon resources NMapViewerResourceProvider supplies.
	 */
	public interface ResourceProvider extends NMapCalloutCustomOverlay.ResourceProvider {
	}

	/**
	 * Passes everything to the library callout unchanged. The provider must be this
	 * ResourceProvider, so the balloon drawables come from the app.
	 */
	public NMapCalloutCustomOldOverlay(NMapOverlay itemOverlay, NMapOverlayItem overlayItem, Rect itemBounds,
			ResourceProvider resourceProvider) {
		super(itemOverlay, overlayItem, itemBounds, resourceProvider);
	}
}
