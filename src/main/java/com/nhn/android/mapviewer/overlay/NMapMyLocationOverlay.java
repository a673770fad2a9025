package com.nhn.android.mapviewer.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.nhn.android.maps.NMapCompassManager;
import com.nhn.android.maps.NMapLocationManager;
import com.nhn.android.maps.NMapOverlay;
import com.nhn.android.maps.NMapProjection;
import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.util.Assertion;

/**
 * NMapOverlay implementation to display the current location and direction on NMapView.
 * 
 */
public class NMapMyLocationOverlay extends NMapOverlay implements NMapCompassManager.OnCompassChangeListener,
		NMapLocationManager.OnLocationChangeListener {
	private final NMapView mapView;
	private final NMapLocationManager locationManager;
	private final NMapCompassManager compassManager;
	private Location currentLocation;
	private NGeoPoint currentGeoPoint;
	private volatile boolean fixUpdatePending;
	private volatile boolean dotOnScreen;
	private int dotFrame;
	private long lastFixTime;

	private boolean locationPaused = false;
	private int iconRadius;
	private Drawable[] locationDots;
	private Drawable directionArrow;
	private final ResourceProvider resourceProvider;
	private boolean compassHeadingVisible;

	private Paint accuracyFillPaint = null;
	private Paint accuracyStrokePaint = null;
	private Paint headingStrokePaint = null;
	private final Point dotPoint = new Point();
	private final Rect screenRect = new Rect();
	private final Point arrowPoint = new Point();

	/**
	 * Callback interface to provide the resource displaying user's current location.
	 */
	public static interface ResourceProvider {
		/**
		 * @return array of Drawable for user's location
		 */
		public Drawable[] getLocationDot();

		/**
		 * @return a Drawable of the direction arrow (heading)
		 */
		public Drawable getDirectionArrow();
	}

	/**
	 * Creates NMapMyLocationOverlay object.
	 * 
	 * @param context Context
	 * @param mapView NMapView
	 * @param locationManager NMapLocationManager
	 * @param compassManager NMapCompassManager
	 * @param resourceProvider ResourceProvider
	 */
	public NMapMyLocationOverlay(Context context, NMapView mapView, NMapLocationManager locationManager,
			NMapCompassManager compassManager, ResourceProvider resourceProvider) {
		// Persistent overlay; the flag is inherited from NMapOverlay.
		mIsPersistent = true;
		this.mapView = mapView;
		fixUpdatePending = false;
		dotOnScreen = true;
		currentGeoPoint = null;
		currentLocation = null;

		this.locationManager = locationManager;
		// The location manager is required; a null one throws here, before the resource provider
		// check, while the compass manager may be null.
		locationManager.setOnLocationChangeListener(this);
		this.compassManager = compassManager;
		if (compassManager != null) {
			compassManager.setOnCompassChangeListener(this);
		}

		this.resourceProvider = resourceProvider;
		// Dot and arrow drawables are loaded lazily from the provider on first draw, so a missing
		// provider is rejected at construction instead.
		if (this.resourceProvider == null) {
			throw new IllegalArgumentException(
					"NMapMyLocationOverlay.ResourceProvider should be provided on creation of NMapMyLocationOverlay.");
		}

		// icon
		locationDots = null;
		directionArrow = null;
		compassHeadingVisible = false;
	}

	private void updateAnimationFrame(boolean newFix, long now) {
		// while a fix is fresh, alternate between two dot frames every 400 ms
		dotFrame = (!newFix ? 0 : (int) (((now - lastFixTime) / 400) % 2));
	}

	/**
	 * Reuses the shared dotPoint and screenRect fields, so this must not run while drawLocation is
	 * using them.
	 */
	private boolean isPointOnScreen(NMapView mapView, NGeoPoint point) {
		mapView.getMapProjection().toPixels(point, dotPoint);

		screenRect.set(0, 0, mapView.getWidth(), mapView.getHeight());
		Drawable dot = getCurrentDot();
		if (dot != null) {
			int width = dot.getIntrinsicWidth();
			int height = dot.getIntrinsicHeight();
			// A negative inset grows the rectangle by one dot size per side, so a dot partly off
			// the edge still counts as on screen.
			screenRect.inset(-width, -height);
		}

		// With auto-rotate the projected point is mapped into rotated screen space before the
		// bounds test.
		if (mapView.isAutoRotateEnabled()) {
			mapView.mapPointToScreen(dotPoint);
		}

		return screenRect.contains(dotPoint.x, dotPoint.y);
	}

	private Paint getAccuracyFillPaint() {
		if (accuracyFillPaint == null) {
			accuracyFillPaint = new Paint();
			accuracyFillPaint.setColor(0xFF46A6F8);
			accuracyFillPaint.setAlpha(30);
			accuracyFillPaint.setStyle(Paint.Style.FILL);
		}

		return accuracyFillPaint;
	}

	private Paint getAccuracyStrokePaint() {
		if (accuracyStrokePaint == null) {
			accuracyStrokePaint = new Paint();
			accuracyStrokePaint.setColor(0xFF1374E1);
			accuracyStrokePaint.setAlpha(127);
			// Scales the 2-pixel stroke by display density.
			float strokeWidth = 2.0f * NMapResourceProvider.getScaleFactor();
			accuracyStrokePaint.setStrokeWidth(strokeWidth);
			accuracyStrokePaint.setStyle(Paint.Style.STROKE);
			accuracyStrokePaint.setAntiAlias(true);
		}

		return accuracyStrokePaint;
	}

	private Paint getHeadingStrokePaint() {
		if (headingStrokePaint == null) {
			headingStrokePaint = new Paint();
			headingStrokePaint.setColor(0xFFFFFFFF);
			headingStrokePaint.setAlpha(127);
			float strokeWidth = 2.0f * NMapResourceProvider.getScaleFactor();
			headingStrokePaint.setStrokeWidth(strokeWidth);
			headingStrokePaint.setStyle(Paint.Style.STROKE);
			headingStrokePaint.setAntiAlias(true);
		}

		return headingStrokePaint;
	}

	private Drawable getCurrentDot() {
		if (locationDots == null) {
			locationDots = resourceProvider.getLocationDot();
			if (!Assertion.checkNotNull(locationDots)) {
				return null;
			}
			// The icon radius is half the larger side of frame 0; it sets the smallest accuracy
			// circle drawn and the tap hit radius.
			iconRadius = (Math.max(locationDots[0].getIntrinsicWidth(), locationDots[0].getIntrinsicHeight()) / 2);
		}

		// Only frames 0 and 1 are ever selected, so the provider must return at least two
		// drawables.
		return locationDots[dotFrame];
	}

	private Drawable getDirectionArrowDrawable() {
		if (directionArrow == null) {
			directionArrow = resourceProvider.getDirectionArrow();
		}

		return directionArrow;
	}

	/**
	 * Draws direction arrow (heading).
	 * 
	 * @param canvas Canvas
	 * @param heading heading (direction)
	 */
	protected void drawDirectionArrow(Canvas canvas, float heading) {
		final Drawable drawable = getDirectionArrowDrawable();
		if (drawable == null) {
			return;
		}

		canvas.save();
		canvas.translate(arrowPoint.x, arrowPoint.y);
		// When the map auto-rotates to the heading, the arrow is drawn against the map rotation;
		// otherwise it turns by the compass heading.
		canvas.rotate(mapView.isAutoRotateEnabled() ? -mapView.getRoateAngle() : heading);
		drawAt(canvas, drawable, 0, 0, false);
		canvas.restore();
	}

	/**
	 * Draws current location.
	 * 
	 * @param canvas Canvas
	 * @param mapView NMapView
	 * @param location Location
	 * @param geoPoint NGeoPoint
	 * @param compassEnabled whether it displays the direction arrow
	 * @param now time now
	 */
	protected void drawLocation(Canvas canvas, NMapView mapView, Location location, NGeoPoint geoPoint,
			boolean compassEnabled, long now) {
		// Nothing is drawn until a first fix has arrived.
		if (location == null || geoPoint == null) {
			return;
		}

		NMapProjection proj = mapView.getMapProjection();

		// map
		proj.toPixels(geoPoint, dotPoint);
		arrowPoint.set(dotPoint.x, dotPoint.y);

		// location dot
		if (fixUpdatePending) {
			// A fix delivered since the last draw restarts the 4-second animation window.
			lastFixTime = now;
		}

		// Example: a fix drawn at t = 10000 stays fresh until t = 14000.
		boolean fresh = now < (lastFixTime + 4000);
		if (locationPaused) {
			fresh = false;
		}

		updateAnimationFrame(fresh, now);
		Drawable cur = getCurrentDot();

		// When accuracy is missing or updates are paused, no circle is drawn.
		float accRadius = iconRadius;
		if (location.hasAccuracy() && !locationPaused) {
			accRadius = proj.metersToPixels(geoPoint, location.getAccuracy());

			// The accuracy circle is skipped when it would fit inside the dot.
			if (accRadius > iconRadius) {
				// Map view mode 0 uses the blue stroke; any other mode uses the white one.
				Paint accStrokePaint = (mapView.getMapController().getMapViewMode() == 0) ? getAccuracyStrokePaint()
						: getHeadingStrokePaint();
				canvas.drawCircle(dotPoint.x, dotPoint.y, accRadius, getAccuracyFillPaint());
				canvas.drawCircle(dotPoint.x, dotPoint.y, accRadius, accStrokePaint);
			}
		}

		// direction arrow
		if (compassHeadingVisible && compassEnabled) {
			// compassManager is non-null here because draw() passes compassEnabled true only when
			// a compass manager exists.
			drawDirectionArrow(canvas, compassManager.getHeading());
		}

		// dot
		if (cur != null) {
			drawAt(canvas, cur, dotPoint.x, dotPoint.y, false);
		}

		// check if dot is visible
		int width = mapView.getWidth();
		int height = mapView.getHeight();
		screenRect.set(0, 0, width, height);
		// Unlike isPointOnScreen, this test has no dot-sized margin and ignores rotation;
		// onSensorChanged reads the result.
		dotOnScreen = screenRect.contains(dotPoint.x, dotPoint.y);

		// Redraws every 200 ms so the 400 ms frame changes show while the fix is fresh and
		// visible.
		if (dotOnScreen && fresh) {
			// keep updating animation
			this.mapView.postInvalidateDelayed(200);
		} else {
			// One more redraw resets a dot left on frame 1 to the idle frame.
			if (dotFrame != 0) {
				// reset to idle sequence
				this.mapView.postInvalidate();
			}
		}

		// Cleared after drawing so later frames age the fix instead of treating it as new.
		fixUpdatePending = false;
	}

	/**
	 * Whether tapping the location dot is handled by this overlay.
	 * 
	 * @return false
	 */
	protected boolean isTapEnabled() {
		return false;
	}

	/**
	 * Called when location updates start.
	 */
	public void didStartLocationUpdates() {
		locationPaused = false;
	}

	/**
	 * Called when location updates stop; redraws if the last location is on screen.
	 */
	public void didStopLocationUpdates() {
		locationPaused = true;

		// Redraws so the dot drops its accuracy circle and animation once paused.
		if (currentGeoPoint != null && isPointOnScreen(mapView, currentGeoPoint)) {
			mapView.postInvalidate();
		}
	}

	/**
	 * @see NMapOverlay#draw(Canvas, NMapView, boolean, long)
	 */
	@Override
	public boolean draw(Canvas canvas, NMapView mapView, boolean shadow, long when) {
		// Nothing is drawn in the shadow pass.
		if (shadow == true) {
			return false;
		}

		if (compassManager != null && compassManager.isCompassEnabled()) {
			drawLocation(canvas, mapView, currentLocation, currentGeoPoint, compassManager.isHeadingValid(), when);
		} else {
			drawLocation(canvas, mapView, currentLocation, currentGeoPoint, false, when);
		}

		return false;
	}

	/**
	 * @see NMapOverlay#hasPathData()
	 */
	@Override
	public boolean hasPathData() {
		// Reports path data while an accuracy circle can be drawn.
		if (currentLocation != null && currentLocation.hasAccuracy() && !locationPaused) {
			return true;
		} else {
			return mHasPathData;
		}
	}

	/**
	 * True if this overlay can draw direction arrow.
	 * 
	 * @return true if it can draw direction arrow
	 */
	public boolean isCompassHeadingVisible() {
		return compassHeadingVisible;
	}

	/**
	 * @see com.nhn.android.maps.NMapLocationManager.OnLocationChangeListener#onLocationChanged(NMapLocationManager,
	 *      NGeoPoint)
	 */
	@Override
	public boolean onLocationChanged(NMapLocationManager manager, NGeoPoint geoPoint) {
		boolean curOnScreen = false;
		boolean prevOnScreen = false;

		if (geoPoint != null) {
			// Both old and new positions are tested before the fields change, so a dot moving off
			// screen still triggers a redraw.
			curOnScreen = isPointOnScreen(this.mapView, geoPoint);
		}

		if (currentGeoPoint != null) {
			prevOnScreen = isPointOnScreen(this.mapView, currentGeoPoint);
		}

		fixUpdatePending = true;
		currentGeoPoint = geoPoint;
		currentLocation = this.locationManager.getLastLocationFix();

		if (locationPaused) {
			if (curOnScreen || prevOnScreen) {
				// When paused, invalidate() is called directly, so this path expects the UI
				// thread.
				this.mapView.invalidate();
			}
		} else {
			if (curOnScreen || prevOnScreen) {
				this.mapView.postInvalidate();
			}
		}

		return true;
	}

	/**
	 * @see com.nhn.android.maps.NMapLocationManager.OnLocationChangeListener#onLocationUnavailableArea(NMapLocationManager,
	 *      NGeoPoint)
	 */
	@Override
	public void onLocationUnavailableArea(NMapLocationManager manager, NGeoPoint point) {
		// empty implementation to ignore this event.
	}

	/**
	 * @see com.nhn.android.maps.NMapLocationManager.OnLocationChangeListener#onLocationUpdateTimeout(NMapLocationManager)
	 */
	@Override
	public void onLocationUpdateTimeout(NMapLocationManager manager) {
		// empty implementation to ignore this event.
	}

	/**
	 * @see com.nhn.android.maps.NMapCompassManager.OnCompassChangeListener#onSensorChanged(com.nhn.android.maps.NMapCompassManager,
	 *      float)
	 */
	@Override
	public boolean onSensorChanged(NMapCompassManager manager, float heading) {
		// Compass changes are ignored while the dot is off screen.
		if (this.dotOnScreen) {
			if (mapView.isAutoRotateEnabled()) {
				// With auto-rotate the map turns so the heading points up; the rotation itself
				// redraws.
				mapView.setRotateAngle(-heading);
			} else {
				mapView.postInvalidate();
			}
		}

		return true;
	}

	/**
	 * Handles a tap on the location dot.
	 * 
	 * @param geoPoint tapped point
	 * @param mapView NMapView
	 * @return true if the tap hit the location dot
	 */
	public boolean onTap(NGeoPoint geoPoint, NMapView mapView) {
		if (currentGeoPoint == null) {
			return false;
		}

		mapView.getMapProjection().toPixels(currentGeoPoint, dotPoint);
		long sx = dotPoint.x;
		long sy = dotPoint.y;
		mapView.getMapProjection().toPixels(geoPoint, dotPoint);
		// Long arithmetic keeps the squared distance from overflowing int.
		sx = Math.abs(sx - dotPoint.x);
		sy = Math.abs(sy - dotPoint.y);
		// iconRadius stays 0 until the first dot draw, so taps miss until then.
		float radius = iconRadius;

		if ((sx * sx + sy * sy) < (radius * radius)) {
			isTapEnabled();
			return true;
		}

		return false;
	}

	/**
	 * Requests to redraw immediately.
	 */
	public void refresh() {
		this.mapView.postInvalidate();
	}

	/**
	 * Sets whether it should draw direction arrow.
	 * 
	 * @param visible true if it should draw direction arrow
	 */
	public void setCompassHeadingVisible(boolean visible) {
		compassHeadingVisible = visible;
		this.refresh();
	}

}
