/*
 * Draws a map centred on MART with three markers and tracks the device's location and compass
 * heading. onCreate builds the map, a status line laid over it, the marker overlay and the
 * location overlay. The listeners at the end write to that status line: map start-up errors, the
 * focused marker's title, reverse-geocoded addresses and location problems. Location and compass
 * are turned on in onResume or after a permission grant, and turned off in onPause.
 */
package com.lorsavan.martmanSunmart01;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nhn.android.maps.NMapActivity;
import com.nhn.android.maps.NMapCompassManager;
import com.nhn.android.maps.NMapLocationManager;
import com.nhn.android.maps.NMapOverlay;
import com.nhn.android.maps.NMapOverlayItem;
import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.maps.nmapmodel.NMapError;
import com.nhn.android.maps.nmapmodel.NMapPlacemark;
import com.nhn.android.maps.overlay.NMapPOIdata;
import com.nhn.android.maps.overlay.NMapPOIitem;
import com.nhn.android.mapviewer.overlay.NMapCalloutOverlay;
import com.nhn.android.mapviewer.overlay.NMapMyLocationOverlay;
import com.nhn.android.mapviewer.overlay.NMapOverlayManager;
import com.nhn.android.mapviewer.overlay.NMapPOIdataOverlay;

/**
 * 매장 지도: the mart and the places beside it as markers with their callouts, my location with the
 * compass heading, and the address of a marker whose callout is tapped. The map's API key is the
 * string resource map_api_key; what the map server answers (the map, or why not) is shown on top.
 */
public class MartMapActivity extends NMapActivity {
	/**
	 * NGeoPoint takes longitude first and latitude second, as the marker lines below read it.
	 */
	static final NGeoPoint MART = new NGeoPoint(127.0276, 37.4979);

	NMapView mMapView;
	NMapOverlayManager mOverlayManager;
	NMapPOIdataOverlay mPoiOverlay;
	NMapLocationManager mLocationManager;
	NMapCompassManager mCompassManager;
	NMapMyLocationOverlay mMyLocationOverlay;
	TextView mStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mMapView = new NMapView(this);
		String apiKey = getString(R.string.map_api_key);
		// An empty key is not set, so the map starts with whatever key it already has.
		if (!TextUtils.isEmpty(apiKey)) {
			mMapView.setApiKey(apiKey);
		}
		// Set before setupMapView so the start-up result, error or not, reaches the status line.
		mMapView.setOnMapStateChangeListener(mapStateListener);
		mStatus = new TextView(this);
		// ARGB with alpha 0xCC: a mostly opaque white strip that keeps the text readable over the
		// map.
		mStatus.setBackgroundColor(0xCCFFFFFF);
		FrameLayout frame = new FrameLayout(this);
		frame.addView(mMapView);
		// Added after the map, so the FrameLayout draws the status line on top, across the map's
		// top edge.
		frame.addView(mStatus, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
		setContentView(frame);

		// Must be set before any findPlacemarkAtLocation call, or the reverse-geocoding answer has
		// nowhere to go.
		setMapDataProviderListener(dataProviderListener);
		setupMapView(mMapView);
		// Opens at zoom level 11 on the mart.
		mMapView.getMapController().setMapCenter(MART, 11);

		final NMapViewerResourceProvider resources = new NMapViewerResourceProvider(this);
		mOverlayManager = new NMapOverlayManager(this, mMapView, resources);
		mOverlayManager.setOnCalloutOverlayListener(new NMapOverlayManager.OnCalloutOverlayListener() {
			@Override
			public NMapCalloutOverlay onCreateCalloutOverlay(NMapOverlay itemOverlay, NMapOverlayItem overlayItem, Rect itemBounds) {
				// Every tapped marker gets this custom callout, drawn with the same resource
				// provider as the markers.
				return new NMapCalloutCustomOldOverlay(itemOverlay, overlayItem, itemBounds, resources);
			}
		});

		// Capacity 3 matches the three items added between beginPOIdata and endPOIdata.
		NMapPOIdata poiData = new NMapPOIdata(3, resources);
		poiData.beginPOIdata(3);
		poiData.addPOIitem(MART.longitude, MART.latitude, "마트", 257, 0);
		// A positive longitude offset puts this marker 0.0017 degrees east of the mart; the next
		// one is 0.0012 west and 0.0018 south.
		poiData.addPOIitem(MART.longitude + 0.0017, MART.latitude, "주차장", NMapPOIflagType.NUMBER_BASE + 1, 0);
		poiData.addPOIitem(MART.longitude - 0.0012, MART.latitude - 0.0018, "버스 정류장", NMapPOIflagType.NUMBER_BASE + 2, 0);
		poiData.endPOIdata();
		mPoiOverlay = mOverlayManager.createPOIdataOverlay(poiData, null);
		mPoiOverlay.setOnStateChangeListener(poiStateListener);

		mLocationManager = new NMapLocationManager(this);
		mLocationManager.setOnLocationChangeListener(locationListener);
		mCompassManager = new NMapCompassManager(this);
		// Ties the location and compass managers to one overlay that draws the position and
		// heading.
		mMyLocationOverlay = mOverlayManager.createMyLocationOverlay(mLocationManager, mCompassManager);

		// Asks for fine and coarse location; a grant arrives in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onPause turns location off, so each resume turns it back on, but only while permission
		// is held.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			startMyLocation();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first result, fine location, is checked.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			startMyLocation();
		}
	}

	@Override
	protected void onPause() {
		// Both are stopped while the screen is not visible; onResume restarts them.
		mLocationManager.disableMyLocation();
		mCompassManager.disableCompass();
		super.onPause();
	}

	private void startMyLocation() {
		// A false result means location cannot be turned on, and the status asks for it; the
		// heading shows only if the compass also starts.
		if (mLocationManager.enableMyLocation(true)) {
			mMyLocationOverlay.setCompassHeadingVisible(mCompassManager.enableCompass());
		} else {
			mStatus.setText("위치 서비스를 켜 주세요.");
		}
	}

	private final NMapView.OnMapStateChangeListener mapStateListener = new NMapView.OnMapStateChangeListener() {
		@Override
		public void onMapInitHandler(NMapView mapView, NMapError errorInfo) {
			// A null error means the map started, so any old status is cleared.
			mStatus.setText(errorInfo == null ? "" : "지도를 쓸 수 없습니다: " + errorInfo.message + " (" + errorInfo.code + ")");
		}

		@Override
		public void onMapCenterChange(NMapView mapView, NGeoPoint center) {
		}

		@Override
		public void onMapCenterChangeFine(NMapView mapView) {
		}

		@Override
		public void onZoomLevelChange(NMapView mapView, int level) {
		}

		@Override
		public void onAnimationStateChange(NMapView mapView, int animType, int animState) {
		}
	};

	private final NMapPOIdataOverlay.OnStateChangeListener poiStateListener = new NMapPOIdataOverlay.OnStateChangeListener() {
		@Override
		public void onFocusChanged(NMapPOIdataOverlay poiDataOverlay, NMapPOIitem item) {
			// A null item means focus left every marker, so the title is cleared.
			mStatus.setText(item != null ? item.getTitle() : "");
		}

		@Override
		public void onCalloutClick(NMapPOIdataOverlay poiDataOverlay, NMapPOIitem item) {
			mStatus.setText(item.getTitle() + " 주소를 찾는 중…");
			// The address arrives later, in dataProviderListener.
			findPlacemarkAtLocation(item.getPoint().longitude, item.getPoint().latitude);
		}
	};

	private final OnDataProviderListener dataProviderListener = new OnDataProviderListener() {
		@Override
		public void onReverseGeocoderResponse(NMapPlacemark placemark, NMapError errInfo) {
			// An error shows its message and code; otherwise the placemark's text replaces the
			// searching message.
			mStatus.setText(errInfo != null ? "주소를 찾지 못했습니다: " + errInfo.message + " (" + errInfo.code + ")"
					: placemark.toString());
		}
	};

	private final NMapLocationManager.OnLocationChangeListener locationListener = new NMapLocationManager.OnLocationChangeListener() {
		@Override
		public boolean onLocationChanged(NMapLocationManager locationManager, NGeoPoint myLocation) {
			// The map follows each new fix.
			mMapView.getMapController().animateTo(myLocation);
			return true;
		}

		@Override
		public void onLocationUnavailableArea(NMapLocationManager locationManager, NGeoPoint location) {
			// Reported when the fix lies outside the map's area.
			mStatus.setText("지도 밖의 위치입니다.");
		}

		@Override
		public void onLocationUpdateTimeout(NMapLocationManager locationManager) {
			// Reported when no fix arrives in time; the map stays where it is.
			mStatus.setText("현재 위치를 찾지 못했습니다.");
		}
	};
}
