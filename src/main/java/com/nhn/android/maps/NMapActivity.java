/*
 * Base activity that owns an NMapContext and forwards each lifecycle step and map request to it,
 * while keeping a static pointer to the latest created instance and an optional touch block.
 * Subclasses call setupMapView and the setters after super.onCreate, because every forwarder does
 * nothing while the context is null, and it stays null when isFinishingOnCreation is already true
 * at onCreate.
 */
package com.nhn.android.maps;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;

import com.nhn.android.maps.mapcore.NMapTileData;
import com.nhn.android.maps.nmapmodel.NMapError;
import com.nhn.android.maps.nmapmodel.NMapPlacemark;

public abstract class NMapActivity extends Activity {
	
	static public interface OnDataProviderListener {
		void onReverseGeocoderResponse(NMapPlacemark placemark, NMapError errInfo);
	}
	
	/**
	 * When true, dispatchTouchEvent reports every event as consumed without passing it to any
	 * view.
	 */
	private boolean touchBlocked = false;
	protected boolean isFinishingOnCreation;

	private NMapContext mapContext;
	
	private static NMapActivity instance;
	public static NMapActivity getInstance(){
		return instance;
	}
	
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (touchBlocked)
			return true;

		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * The store is inverted: enableTouchEvent(false) sets touchBlocked to true.
	 */
	public void enableTouchEvent(boolean enabled) {
		touchBlocked = !enabled;
	}
	
	public void findPlacemarkAtLocation(double longitude, double latitude) {
		if (mapContext != null) {
			mapContext.findPlacemarkAtLocation(longitude, latitude);
		}
	}
	
	protected void initMapLevelAndBounds() {
		if (mapContext != null) {
			mapContext.initMapLevelAndBounds();
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With this flag set no map context is created, so the later forwarders and onDestroy skip
		// all map work.
		if (isFinishingOnCreation) {
			return;
		}

		// setup NMapContext
		mapContext = new NMapContext(this);

		if (mapContext != null) {
			mapContext.onCreate();
		}

		// This is set only after setup, so getInstance() returns the latest activity that created
		// a map context. It returns null before any has, and once that activity is destroyed.
		instance = this ;
	}

	protected void onDestroy() {
		if (isFinishingOnCreation) {
			super.onDestroy();
			return;
		}

		if (mapContext != null) {
			mapContext.onDestroy();
		}

		// Only the instance that is still registered clears it, so destroying an older activity
		// leaves a newer one in place.
		if (instance == this) {
			instance = null;
		}

		super.onDestroy();
	}

	/**
	 * Map work is paused before the activity's own pause, and in onStop it is stopped before
	 * super, mirroring onStart and onResume where the context runs after super.
	 */
	protected void onPause() {
		if (mapContext != null) {
			mapContext.onPause();
		}

		super.onPause();
	}

	protected void onRestart() {
		super.onRestart();
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected void onResume() {
		super.onResume();

		if (mapContext != null) {
			mapContext.onResume();
		}
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	protected void onStart() {
		super.onStart();

		if (mapContext != null) {
			mapContext.onStart();
		}
	}

	protected void onStop() {
		if (mapContext != null) {
			mapContext.onStop();
		}

		super.onStop();
	}
	
	/**
	 * @deprecated No longer has any effect.
	 */
	@Deprecated
	public void setHighestZoomLevelEnabled(boolean enable) {
		// Deprecated.
	}

	public void setMapDataProviderListener(OnDataProviderListener onDataProviderListener) {
		if (mapContext != null) {
			mapContext.setMapDataProviderListener(onDataProviderListener);
		}
	}

	public void setMapTileDataProvider(NMapTileData.Provider tileDataProvider) {
		if (mapContext != null) {
			mapContext.setMapTileDataProvider(tileDataProvider);
		}
	}

	protected void setupMapView(NMapView mapView) {
		if (mapContext != null) {
			mapContext.setupMapView(mapView);
		}
	}
}
