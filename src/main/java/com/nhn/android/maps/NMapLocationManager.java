/*
 * Tracks the device position for a map's my-location feature by listening to the platform GPS and
 * network providers, and optionally a fused provider that takes over once it connects.
 * enableMyLocation registers for updates, seeds a first fix from the providers' last known
 * locations, and arms two handler timers: a 15 s timeout and an accuracy fallback. Each incoming
 * fix passes through onLocationChanged, which rejects invalid coordinates and fixes that
 * isBetterLocation rates worse. While waitingForFix is set, it also holds back fixes that
 * isAccurateEnough rejects. Accepted fixes become myLocation and go to the registered listeners.
 * The shared state (enabled, lastFix, lastFixTime, lastLocation, the timer flags) is reset by
 * enableMyLocation and disableMyLocation.
 */
package com.nhn.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.maps.maplib.NMapConverter;
import com.nhn.android.util.LogUtil;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class NMapLocationManager implements LocationListener {

	private static final String LOG_TAG = "NMapLocationManager";

	private final List<OnLocationChangeListener> listeners = new LinkedList<OnLocationChangeListener>();
	private final LocationManager locationManager;

	private FusedLocationManager fusedManager;
	/**
	 * Once the fused provider connects, platform updates are removed a single time, so fixes then
	 * come only from it.
	 */
	private FusedLocationManager.OnLocationListener fusedListener = new FusedLocationManager.OnLocationListener() {
		@Override
		public void onConnected(FusedLocationManager fusedLocationManager, Location location) {
			if (!enabled) {
				return;
			}
			if (!updatesRemoved) {
				updatesRemoved = true;
				locationManager.removeUpdates(NMapLocationManager.this);
			}
			if (location == null) {
				return;
			}
			// A non-null lastLocation means a first fix was already applied, so later fused fixes
			// take the normal path; otherwise the connect-time fix is timed against the current
			// clock.
			if (lastLocation != null) {
				NMapLocationManager.this.onLocationChanged(location);
			} else {
				long time = Calendar.getInstance().getTime().getTime();
				applyFirstFix(location, time);
			}
		}

		@Override
		public void onConnectionFailed(FusedLocationManager fusedLocationManager) {
		}

		@Override
		public void onDisconnected(FusedLocationManager fusedLocationManager) {
		}

		@Override
		public void onLocationChanged(FusedLocationManager fusedLocationManager, Location location) {
			if (!enabled) {
				return;
			}
			
			if (location != null) {
				NMapLocationManager.this.onLocationChanged(location);
			}
		}
	};

	/**
	 * Created with the constructing thread's Looper, so the manager must be built on a Looper
	 * thread, and all three runnables run there.
	 */
	private final Handler handler = new Handler();
	/**
	 * timedOut becomes true when the first fix is accepted, so this notifies listeners only if
	 * nothing was accepted within 15 s of enabling.
	 */
	private final Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			if (!timedOut && enabled) {
				notifyTimeout();
			}
		}
	};

	/**
	 * Stops waiting for an accurate fix and replays lastFix, which isBetterLocation accepted
	 * earlier; with waitingForFix now false, it skips the accuracy check and reaches listeners.
	 */
	private final Runnable fallbackRunnable = new Runnable() {
		@Override
		public void run() {
			if (waitingForFix && enabled) {
				waitingForFix = false;
				replayLastFix();
			}
		}
	};

	/**
	 * Set when the fused path has already removed the platform updates, so disableMyLocation does
	 * not remove them again; cleared before each fused start.
	 */
	private boolean updatesRemoved;

	public static interface OnLocationChangeListener {
		public boolean onLocationChanged(NMapLocationManager locatioManager, NGeoPoint location);

		public void onLocationUnavailableArea(NMapLocationManager locatioManager, NGeoPoint location);

		public void onLocationUpdateTimeout(NMapLocationManager locatioManager);
	}

	private volatile boolean enabled = false;
	private volatile Location lastFix = null;
	private long lastFixTime = 0;
	private volatile NGeoPoint myLocation = null;
	private volatile NGeoPoint previousLocation = null;
	private volatile boolean timedOut = false;
	private volatile boolean waitingForFix = false;
	private long enableTime = 0;

	private long minTime = 1000;
	private float minDistance = 1.5f;
	private long startTimeout = 2000;
	private float startAccuracy = 50.0f;

	private Location lastLocation;
	private boolean usedStaleFix;

	private static boolean preferProviderRule = true;
	private static boolean debugEnabled = false;
	private static boolean loggedHeader = false;

	/**
	 * Orders the last-known fixes by their getTime() stamps for the sort in enableMyLocation.
	 */
	private class LocationTimeComparator implements Comparator
	{
		public int compare(Object object1, Object object2) {
			return compareTime((Location) object1, (Location) object2);
		}

		public int compareTime(Location location1, Location location2) {
			long time1 = location1.getTime();
			final long time2 = location2.getTime();

			return (time1 < time2) ? -1 : (time2 <= time1) ? 0 : 1;
		}
	}

	private void notifyTimeout() {
		// Iterates over a copy so a listener can add or remove listeners during the callback.
		for (OnLocationChangeListener listener : new LinkedList<OnLocationChangeListener>(listeners)) {
			listener.onLocationUpdateTimeout(this);
		}
	}

	/**
	 * Appends one CSV debug row per fix. The status codes are -9 (provider's last known), -8
	 * (candidate), -7 (first fix), -3 (disabled), -2 (invalid), -1 (not better), 0 (not accurate
	 * enough), 1 (delivered).
	 */
	private void logLocation(Location location, int status) {
		if (!debugEnabled) {
			return;
		}
		if (!loggedHeader) {
			loggedHeader = true;
			LogUtil.appendLog("", "===========================");
			LogUtil.appendLog("", "latitude,longitude,accuracy,provider,location time,current time,elapsed time,result");
		}
		double latitude = location.getLatitude();
		double longitude = location.getLongitude();
		float accuracy = location.getAccuracy();
		String provider = location.getProvider();
		String ltime = LogUtil.formatDate(location.getTime(), "MM-dd HH:mm:ss");
		String ctime = LogUtil.formatDate(Calendar.getInstance().getTime().getTime(), "MM-dd HH:mm:ss");
		// Seconds from enabling to the fix time, for example a fix stamped 2500 ms after
		// enableTime gives 2.5.
		double etime = (double) (location.getTime() - enableTime) / 1000;
		LogUtil.appendLog("",
				latitude + "," + longitude + "," + accuracy + "," + provider + "," + ltime + "," + ctime
						+ "," + etime + "," + status);
	}

	/**
	 * Copies the chosen last-known fix into lastLocation; isBetterLocation and isAccurateEnough
	 * test that exact object by identity.
	 */
	private void applyFirstFix(Location location, long currentTime) {
		logLocation(location, -7);

		lastLocation = new Location(location);

		long fixTime = location.getTime();
		long ageMs = currentTime - fixTime;
		long maxAgeMs = 30 * 1000;

		// For example, currentTime 100000 and fix time 60000 give an age of 40000 > 30000, so
		// usedStaleFix stays false. A fix stamped in the future also leaves it false.
		if (ageMs > maxAgeMs || currentTime < fixTime) {
		} else {
			usedStaleFix = true;
		}

		onLocationChanged(lastLocation);
	}

	private final Runnable invalidLocationRunnable = new Runnable() {
		public void run() {
			if (myLocation != null && enabled) {
				notifyUnavailableArea(myLocation);
			}
		}
	};

	private void notifyUnavailableArea(NGeoPoint position) {
		for (OnLocationChangeListener listener : new LinkedList<OnLocationChangeListener>(listeners)) {
			listener.onLocationUnavailableArea(this, position);
		}
	}

	/**
	 * The first-fix copy is never accurate enough unless it was at most 30 s old.
	 */
	private boolean isAccurateEnough(Location location) {
		if (lastLocation == location && !usedStaleFix) {
			return false;
		}

		// Accuracy at or below startAccuracy (50 m by default) passes at once. Fixes up to 200 m
		// pass only once startTimeout has elapsed since enabling, or if the clock went backwards.
		if (location.getAccuracy() > startAccuracy) {
			if (enableTime > 0 && location.getAccuracy() <= 200.0f) {
				long now = Calendar.getInstance().getTime().getTime();
				long elapsed = now - enableTime;
				if (elapsed <= 0 || elapsed >= startTimeout) {
					return true;
				}
				// For example, at 120 m and 500 ms after enabling, the fallback is re-posted for
				// 2000 - 500 = 1500 ms and false is returned. Anything worse than 200 m returns
				// false without scheduling.
				handler.removeCallbacks(fallbackRunnable);
				handler.postDelayed(fallbackRunnable, startTimeout - elapsed);
			}
			return false;
		}
		return true;
	}

	private boolean isBetterLocation(Location location, Location currentBestLocation) {
		if (location == null)
			return false;

		// If the current best is the first-fix copy, it is treated as absent so any newer fix
		// replaces it. Any other comparison clears lastLocation, so this special case applies only
		// until the next fix arrives.
		if (lastLocation != null && currentBestLocation != null) {
			if (lastLocation == currentBestLocation) {
				currentBestLocation = null;
			} else {
				lastLocation = null;
			}
		}
		if (currentBestLocation == null || location == currentBestLocation) {
			return true;
		}

		// GPS fixes always win; a gap over 60 s since the last accepted fix lets anything win. A
		// GPS best younger than 20 s is kept, and a fix more than 200 m less accurate loses.
		if (preferProviderRule) {
			String gps = LocationManager.GPS_PROVIDER;

			if (location.getProvider().equals(gps)) {
				return true;
			}

			if (lastFixTime > 0
					&& Calendar.getInstance().getTime().getTime() - lastFixTime > 60000) {
				return true;
			}

			if (currentBestLocation.getProvider().equals(gps) && lastFixTime > 0
					&& Calendar.getInstance().getTime().getTime() - lastFixTime < 20000) {
				return false;
			}

			float diffAccuracy = location.getAccuracy() - currentBestLocation.getAccuracy();
			if (diffAccuracy > 200.0f) {
				return false;
			}

			// The remaining cases accept a fix from the same provider, or when no fix was accepted
			// before, or after 20 s, or when it is not less accurate. For example, network 80 m
			// against a different provider's 20 m, 10 s after the last fix, gives false.
			return currentBestLocation.getProvider().equals(gps)
					|| (location.getProvider().equals(currentBestLocation.getProvider()))
					|| lastFixTime <= 0
					|| Calendar.getInstance().getTime().getTime() - lastFixTime >= 20000
					|| !(location.getAccuracy() - currentBestLocation.getAccuracy() > 0);
		}

		// Without the provider rule, fixes are compared by age: more than 60 s newer (or 60 s
		// since the last accepted fix) wins, and more than 60 s older loses.
		final long timeDelta = location.getTime() - currentBestLocation.getTime();
		final boolean isSignificantlyNewer = timeDelta > 60000;
		final boolean isSignificantlyOlder = timeDelta < -60000;
		final boolean isNewer = timeDelta > 0;

		boolean isSignificantGapFromNow = false;
		if (lastFixTime > 0) {
			long msPassed = Calendar.getInstance().getTime().getTime() - lastFixTime;
			isSignificantGapFromNow = (msPassed > 60000);
		}

		if (isSignificantlyNewer || isSignificantGapFromNow) {
			return true;
		} else if (isSignificantlyOlder) {
			return false;
		}

		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		final boolean isLessAccurate = accuracyDelta > 0;
		final boolean isMoreAccurate = accuracyDelta < 0;
		final boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		final boolean isFromSameProvider = isSameProvider(location.getProvider(),
				currentBestLocation.getProvider());

		// A more accurate fix wins. A newer one wins if it is equally accurate, or if it is at
		// most 200 m worse and from the same provider.
		if (isMoreAccurate) {
			return true;
		} else if (isNewer && !isLessAccurate) {
			return true;
		} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			return true;
		}
		return false;
	}

	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		if (provider1.equals(provider2)) {
			return true;
		}
		// GPS as the first argument counts as matching any provider.
		if (provider1.equals(LocationManager.GPS_PROVIDER)) {
			return true;
		}
		return false;
	}

	private void replayLastFix() {
		if (lastFix != null) {
			onLocationChanged(lastFix);
		}
	}

	/**
	 * True only if the GPS or network provider is currently enabled; other providers are ignored.
	 */
	public static boolean hasLocationProvider(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		if (manager == null) {
			return false;
		}
		List<String> providers = manager.getAllProviders();
		for (int i = 0, count = providers.size(); i < count; i++) {
			String provider = providers.get(i);
			if (manager.isProviderEnabled(provider)) {
				if (provider.equals(LocationManager.GPS_PROVIDER) || provider.equals(LocationManager.NETWORK_PROVIDER)) {
					return true;
				}
			}
		}
		return false;
	}

	public NMapLocationManager(Context context) {
		this(context, false);
	}

	public NMapLocationManager(Context context, boolean useFusedProvider) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		// The fused provider is used only when requested, on Gingerbread or later, and when the
		// Play services LocationRequest class can be loaded; otherwise only platform providers are
		// used.
		if (useFusedProvider && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			try {
				Class.forName("com.google.android.gms.location.LocationRequest");
				fusedManager = new FusedLocationManager(context, fusedListener);
			} catch (Exception e) {
				Log.w(LOG_TAG, "com.google.android.gms package does not found...");
			}
		}
	}

	/**
	 * Clears the position and both timers but keeps lastFix, which the next enable resets.
	 */
	public synchronized void disableMyLocation() {
		if (!enabled || locationManager == null) {
			return;
		}

		if (!updatesRemoved) {
			locationManager.removeUpdates(this);
		}
		if (fusedManager != null) {
			fusedManager.stop();
		}
		enabled = false;
		myLocation = null;
		previousLocation = null;
		timedOut = false;
		handler.removeCallbacks(timeoutRunnable);
		waitingForFix = false;
		handler.removeCallbacks(fallbackRunnable);
	}

	/**
	 * When skipReplay is true, the providers' last known fixes are not collected, so no first fix
	 * is applied and the first position must come from a live update.
	 */
	public synchronized boolean enableMyLocation(boolean skipReplay) {
		if (!enabled) {
			if (locationManager == null) {
				return false;
			}

			List<String> providers = locationManager.getAllProviders();
			if (providers == null || providers.size() < 1) {
				return false;
			}

			long now = Calendar.getInstance().getTime().getTime();
			Location[] lastKnownLocations = new Location[providers.size()];

			int nLastKnownCount = 0;
			for (String providerName : providers) {
				boolean providerEnabled = locationManager.isProviderEnabled(providerName);
				if (providerName.equals((LocationManager.GPS_PROVIDER))
						|| providerName.equals((LocationManager.NETWORK_PROVIDER))) {
					// Updates are requested from GPS and network even when that provider is
					// disabled, but only enabled providers turn the manager on and supply a
					// last-known fix.
					locationManager.requestLocationUpdates(providerName, minTime, minDistance, this);

					if (!providerEnabled) {
						continue;
					}

					enabled = true;

					Location lastFix = locationManager.getLastKnownLocation(providerName);
					if (lastFix != null) {
						logLocation(lastFix, -9);
					}
					if (lastFix == null || skipReplay) {
						continue;
					}
					try {
						lastKnownLocations[nLastKnownCount++] = lastFix;
					} catch (Exception e) {
						Log.w(LOG_TAG, "enableMyLocation: Couldn't get provider for " + providerName);
					}
				}
			}

			// No enabled GPS or network provider: the registrations made above are withdrawn and
			// false is returned.
			if (!enabled) {
				locationManager.removeUpdates(this);
				Log.w(LOG_TAG, "enableMyLocation: None of the desired Location Providers are available.");
				return enabled;
			}

			enableTime = Calendar.getInstance().getTime().getTime();
			waitingForFix = true;
			if (waitingForFix) {
				// With the default startTimeout the fallback fires 5000 ms after enabling, unless
				// an accurate fix cancels it first.
				handler.postDelayed(fallbackRunnable, startTimeout + 3000L);
			}

			lastFix = null;
			lastFixTime = 0;
			lastLocation = null;
			usedStaleFix = false;

			handler.postDelayed(timeoutRunnable, 15 * 1000);

			Location selectedBestLocation = null;
			if (nLastKnownCount > 0) {
				// Fixes are fed oldest-first into isBetterLocation. now was captured before the
				// provider loop and is used to age the winner.
				Arrays.sort(lastKnownLocations, 0, nLastKnownCount, new LocationTimeComparator());

				for (int j = 0; j < nLastKnownCount; j++) {
					if (lastKnownLocations[j] != null) {
						logLocation(lastKnownLocations[j], -8);
					}

					if (isBetterLocation(lastKnownLocations[j], selectedBestLocation)) {
						selectedBestLocation = lastKnownLocations[j];
					}
				}
			}

			if (selectedBestLocation != null) {
				applyFirstFix(selectedBestLocation, now);
			}

			if (fusedManager != null) {
				updatesRemoved = false;
				fusedManager.start();
			}
		} else {

			// Already enabled: an existing position is re-delivered. lastFix is its own current
			// best, so isBetterLocation accepts it. Otherwise the 15 s timeout restarts unless a
			// fix was already accepted.
			if (isMyLocationFixed() && lastFix != null) {
				onLocationChanged(lastFix);
			} else if (!timedOut) {
				handler.removeCallbacks(timeoutRunnable);
				handler.postDelayed(timeoutRunnable, 15 * 1000);
			}
		}
		return enabled;
	}

	public Location getLastLocationFix() {
		return lastFix;
	}

	/**
	 * Returns the live list; changing it bypasses the duplicate check in
	 * setOnLocationChangeListener.
	 */
	public synchronized final List<OnLocationChangeListener> getLocationChangeListenrs() {
		return listeners;
	}

	public NGeoPoint getMyLocation() {
		return myLocation;
	}

	public NGeoPoint getPreviousLocation() {
		return previousLocation;
	}

	/**
	 * Exact coordinate equality against the first-fix copy, which isBetterLocation clears after
	 * the next comparison.
	 */
	public boolean isLastKnownLocation(NGeoPoint locationInfo) {
		return (lastLocation != null && lastLocation.getLongitude() == locationInfo.longitude && lastLocation
				.getLatitude() == locationInfo.latitude);
	}

	public boolean isMyLocationEnabled() {
		return enabled;
	}

	public boolean isMyLocationFixed() {
		return myLocation != null;
	}

	@Override
	public synchronized void onLocationChanged(Location location) {
		if (!enabled) {
			logLocation(location, -3);
			return;
		}

		// Out-of-range coordinates still set myLocation, so isMyLocationFixed reports true, and
		// listeners get onLocationUnavailableArea through the handler instead of a position.
		if (!NMapConverter.isValidLocation(location.getLongitude(), location.getLatitude())) {
			Log.w(LOG_TAG, "onLocationChanged: Invalid location=" + location.getLongitude() + ", "
					+ location.getLatitude() + ", accuracy=" + location.getAccuracy());

			myLocation = new NGeoPoint(location.getLongitude(), location.getLatitude());
			handler.post(invalidLocationRunnable);
			logLocation(location, -2);
			return;
		}

		if (!isBetterLocation(location, lastFix)) {
			logLocation(location, -1);
			return;
		}
		// lastFix is stored before the accuracy check so the fallback runnable can replay it
		// later.
		lastFix = location;
		lastFixTime = Calendar.getInstance().getTime().getTime();

		if (waitingForFix) {
			if (!isAccurateEnough(location)) {
				logLocation(location, 0);
				return;
			}
			waitingForFix = false;
			handler.removeCallbacks(fallbackRunnable);
		}

		if (!timedOut) {
			timedOut = true;
			handler.removeCallbacks(timeoutRunnable);
		}

		// previousLocation holds the position delivered before this one, or null after the first
		// delivery.
		previousLocation = myLocation;
		myLocation = new NGeoPoint(location.getLongitude(), location.getLatitude());

		// A listener returning false is removed. The loop walks the live list, so listeners must
		// not change it from inside the callback.
		Iterator<OnLocationChangeListener> it = listeners.iterator();
		while (it.hasNext()) {
			boolean exist = it.next().onLocationChanged(this, myLocation);
			if (!exist) {
				it.remove();
			}
		}
		logLocation(location, 1);
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public synchronized void removeOnLocationChangeListener(OnLocationChangeListener listener) {
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	public synchronized void setOnLocationChangeListener(OnLocationChangeListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * Read by isAccurateEnough on each fix while waitingForFix is set.
	 */
	public void setStartAccuracy(float startAccuracy) {
		this.startAccuracy = startAccuracy;
	}

	/**
	 * Also sets the fallback delay (startTimeout + 3000 ms) armed at the next enable.
	 */
	public void setStartTimeout(long startTimeout) {
		this.startTimeout = startTimeout;
	}

	/**
	 * Platform updates pick up these values only at the next enableMyLocation; the fused manager
	 * receives them immediately.
	 */
	public void setUpdateFrequency(long minTime, float minDistance) {
		this.minTime = minTime;
		this.minDistance = minDistance;

		if (this.fusedManager != null) {
			this.fusedManager.setUpdateFrequency(minTime, minDistance);
		}
	}
}
