package com.nhn.android.maps;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Google play service 관련 코드 처리.
 * <ul>
 * <li>Fused location provider - 적당한 location provider 를 자동으로 선택하여 요청함.
 * </ul>
 */
public class FusedLocationManager implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
		LocationListener {
	
	public interface OnLocationListener {
		public void onConnected(FusedLocationManager manager, Location bestLocation);
		public void onDisconnected(FusedLocationManager manager);
		public void onConnectionFailed(FusedLocationManager manager);
		public void onLocationChanged(FusedLocationManager manager, Location location);
	}

	public final static int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

	/*
	 * Constants for location update parameters
	 */
	public final static int MILLISECONDS_PER_SECOND = 1000;

	// The update interval
	public final static int UPDATE_INTERVAL_IN_SECONDS = 1;

	// Update frequency in milliseconds
	public final static long UPDATE_INTERVAL_IN_MILLISECONDS = MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;

	// The fastest update frequency, in seconds
	public final static int FAST_CEILING_IN_SECONDS = 1;

	// A fast frequency ceiling in milliseconds
	public final static long FAST_INTERVAL_CEILING_IN_MILLISECONDS = MILLISECONDS_PER_SECOND * FAST_CEILING_IN_SECONDS;
	
	/**
	 * The smallest displacement is in meters, so updates need at least 1.5 m of movement.
	 */
	public final static float LOCATION_UPDATE_MIN_DISTANCE = 1.5f;

	/**
	 * Only ConnectionResult.SUCCESS counts as available. Any other status, including one the user
	 * could resolve, makes callers behave as if Play services were absent.
	 */
	private static final boolean isPlayServicesAvailable(final Context context) {
		// check play service availability
		int result = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(context);
		if (result == ConnectionResult.SUCCESS) {
			return true;
		}
		return false;
	}
	
	private final Context context;
	private final OnLocationListener listener;

	// A request to connect to Location Services
	private LocationRequest locationRequest;

	// Stores the current instantiation of the location client
	private GoogleApiClient apiClient;

	public FusedLocationManager(Context context, OnLocationListener listener) {
		this.context = context;
		this.listener = listener;

		// Create the LocationRequest object
		locationRequest = LocationRequest.create();
		locationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
		locationRequest.setSmallestDisplacement(LOCATION_UPDATE_MIN_DISTANCE);
		
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		/*
		 * Create a new location client, using the enclosing class to handle
		 * callbacks.
		 */
		apiClient = new GoogleApiClient.Builder(context)
		.addApi(LocationServices.API)
		.addConnectionCallbacks(this)
		.addOnConnectionFailedListener(this)
		.build();
	}

	/**
	 * Requests made while the client is not connected are silently dropped. That is why
	 * onConnected() requests updates again.
	 */
	private void requestLocationUpdates() {
		// Send a request for location updates
		if (apiClient.isConnected()) {
			LocationServices.FusedLocationApi.requestLocationUpdates(
					apiClient, locationRequest, this);
		}
	}

	private void removeLocationUpdates() {
		// Send a request to remove location updates
		if (apiClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
		}
	}

	public Location getLastLocation() {
		if (isPlayServicesAvailable(context)) {
			return LocationServices.FusedLocationApi.getLastLocation(apiClient);
		} else {
			return null;
		}
	}
	
	/**
	 * The listener gets the last known location before updates are requested. That location is
	 * null when Play services are unavailable and may be null otherwise.
	 */
	public void onConnected(Bundle dataBundle) {
		this.listener.onConnected(this, getLastLocation());
		requestLocationUpdates();
	}

	/**
	 * Suspension is not forwarded to the listener.
	 */
	@Override
	public void onConnectionSuspended(int cause) {
		
	}
	/*
	 * Called by Location Services if the attempt to Location Services fails.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		this.listener.onConnectionFailed(this);
	}

	// Define the callback method that receives location updates
	@Override
	public void onLocationChanged(Location location) {
		this.listener.onLocationChanged(this,location);
	}

	/**
	 * This only changes the stored request and does not re-request updates. Follow it with
	 * stopUpdates() and startUpdates() to apply it to an active stream.
	 */
	public void setUpdateFrequency(long interval, float distance) {
		locationRequest.setInterval(interval);
		locationRequest.setSmallestDisplacement(distance);
	}

	public void start() {
		apiClient.connect();
	}
	
	/**
	 * removeLocationUpdates() only works while connected. Call stopUpdates() before stop(), or the
	 * update registration is not removed here.
	 */
	public void stop() {
		apiClient.disconnect();
	}
	
	/**
	 * Calling this before start() has connected the client has no effect. Updates then begin from
	 * onConnected().
	 */
	public void startUpdates() {
		if (isPlayServicesAvailable(context)) {
			requestLocationUpdates();
		}
	}

	public void stopUpdates() {
		if (isPlayServicesAvailable(context)) {
			removeLocationUpdates();
		}		
	}

}
