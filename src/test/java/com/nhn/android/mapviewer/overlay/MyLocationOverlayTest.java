/*
 * Tests the my-location overlay and NMapLocationManager's listeners under Robolectric shadows. The
 * first test grants location permissions and enables the GPS provider, simulates a fix at a known
 * screen pixel, and records the drawn dot. It then feeds orientation readings to
 * NMapCompassManager and checks that a rotated arrow appears on the dot. The second test lets the
 * location request time out with two listeners registered, one of which removes itself inside the
 * callback.
 */
package com.nhn.android.mapviewer.overlay;

import static com.nhn.android.maps.MapTestViews.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.lorsavan.martmanSunmart01.NMapViewerResourceProvider;
import com.lorsavan.martmanSunmart01.R;
import com.nhn.android.maps.MapTestViews;
import com.nhn.android.maps.NMapCompassManager;
import com.nhn.android.maps.NMapLocationManager;
import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.maplib.NGeoPoint;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MyLocationOverlayTest {
    @Test
    public void showsTheDeviceLocationWithTheCompassHeading() {
        Activity activity = MapTestViews.activity();
        // Permissions and an enabled GPS provider are set on the shadows before enableMyLocation
        // is called.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager platform = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(platform).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        NMapView view = MapTestViews.open(activity, new MapTestViews.Tiles());
        NMapOverlayManager manager = new NMapOverlayManager(activity, view, new NMapViewerResourceProvider(activity));
        NMapLocationManager locations = new NMapLocationManager(activity);
        NMapCompassManager compass = new NMapCompassManager(activity);
        NMapMyLocationOverlay overlay = manager.createMyLocationOverlay(locations, compass);
        overlay.setCompassHeadingVisible(true);
        Bitmap dotOn = MapTestViews.bitmapOf(activity, R.drawable.pubtrans_ic_mylocation_on);
        Bitmap dotOff = MapTestViews.bitmapOf(activity, R.drawable.pubtrans_ic_mylocation_off);
        Bitmap arrow = MapTestViews.bitmapOf(activity, R.drawable.ic_angle);

        assertTrue(locations.enableMyLocation(true));
        // The fix is placed at the geographic point under pixel (240, 300), so the dot's expected
        // position is known.
        NGeoPoint here = view.getMapProjection().fromPixels(240, 300);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(here.longitude);
        fix.setLatitude(here.latitude);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        // The shadow delivers the fix, and idling the main looper runs the work posted for it
        // before isMyLocationFixed is checked.
        shadowOf(platform).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(locations.isMyLocationFixed());

        MapTestViews.Recorder map = record(view);
        // Exactly one dot must be drawn, whichever of the on or off images the overlay uses,
        // anchored at the fix's pixel.
        List<MapTestViews.Recorder.Op> dots = new ArrayList<>(map.of(dotOn));
        dots.addAll(map.of(dotOff));
        assertEquals(1, dots.size());
        assertEquals(240, dots.get(0).anchor.x, 1);
        assertEquals(300, dots.get(0).anchor.y, 1);
        // Before the compass is enabled no heading arrow is drawn, even though
        // setCompassHeadingVisible(true) was called.
        assertTrue(map.of(arrow).isEmpty());

        // with the compass on, an arrow turned to the heading is drawn on the dot
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // The orientation sensor is registered on the shadow SensorManager before enableCompass
        // looks for it.
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(orientation);
        assertTrue(compass.enableCompass());
        // Three identical 90° readings are delivered; afterwards the heading must be valid and
        // read 90°.
        for (int i = 0; i < 3; i++) {
            compass.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(orientation)
                    .setValues(new float[] {90f, 0f, 0f}).build());
        }
        assertTrue(compass.isHeadingValid());
        assertEquals(90f, compass.getHeading(), 0.01f);
        // The arrow is drawn at the dot's anchor and turned by the heading.
        MapTestViews.Recorder.Op turned = record(view).of(arrow).get(0);
        assertEquals(240, turned.anchor.x, 1);
        assertEquals(300, turned.anchor.y, 1);
        assertEquals(90f, turned.rotation, 0.01f);
    }

    /**
     * A timeout listener that counts onLocationUpdateTimeout calls; when leaves is set, it removes
     * itself from the manager during that call.
     */
    static class Timeouts implements NMapLocationManager.OnLocationChangeListener {
        final boolean leaves;
        int heard;
        Timeouts(boolean leaves) { this.leaves = leaves; }
        @Override public boolean onLocationChanged(NMapLocationManager m, NGeoPoint p) { return true; }
        @Override public void onLocationUnavailableArea(NMapLocationManager m, NGeoPoint p) { }
        @Override public void onLocationUpdateTimeout(NMapLocationManager m) {
            heard++;
            if (leaves) m.removeOnLocationChangeListener(this);
        }
    }

    @Test
    public void aListenerLeavingOnTheTimeoutLetsTheNextOneHearIt() {
        Activity activity = MapTestViews.activity();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        NMapLocationManager locations = new NMapLocationManager(activity);
        Timeouts leaving = new Timeouts(true);
        Timeouts staying = new Timeouts(false);
        // The leaving listener is registered first, so it is removed while the staying one is
        // still to be notified.
        locations.setOnLocationChangeListener(leaving);
        locations.setOnLocationChangeListener(staying);
        assertTrue(locations.enableMyLocation(true));
        // no fix comes within 15 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        // After 16 s of idle time with no fix, each listener must have heard exactly one timeout.
        // Only the staying listener remains, so removal during dispatch did not skip the next
        // listener.
        assertEquals(1, leaving.heard);
        assertEquals(1, staying.heard);
        assertEquals(1, locations.getLocationChangeListenrs().size());
    }
}
