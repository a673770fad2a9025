/*
 * Robolectric tests that drive MartMapActivity with location permissions, an enabled GPS provider
 * and a registered orientation sensor, and wait until the licence check has written its result to
 * the status text. The tests inspect the map view through MapTestViews: record captures draw
 * operations so that markers, callouts and tiles can be matched by bitmap, anchor and rotation,
 * and tap sends touches at projected pixel positions. The proxy system properties are read before
 * the servers start and put back afterwards. The tile test points the map controller at a local
 * tile host and resets it in a finally block.
 */
package com.lorsavan.martmanSunmart01;

import static com.nhn.android.maps.MapTestViews.record;
import static com.nhn.android.maps.MapTestViews.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.lorsavan.martmanSunmart01.server.MapServer;
import com.lorsavan.martmanSunmart01.server.ShopServer;
import com.nhn.android.maps.MapTestViews;
import com.nhn.android.maps.NMapActivity;
import com.nhn.android.maps.NMapOverlay;
import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.mapviewer.overlay.NMapCalloutOverlay;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The map example against the map server stand-in: it refuses the licence check and every keyed request. */
@RunWith(RobolectricTestRunner.class)
public class MartMapTest {
    /**
     * Proxy properties as they were before setUp; finish hands them back to restoreProperty.
     */
    private String proxyHost;
    private String proxyPort;
    /**
     * Registered with the shadow SensorManager before the activity is built; the compass test
     * sends its readings through this sensor.
     */
    private Sensor orientation;
    private ActivityController<MartMapActivity> controller;
    private MartMapActivity map;

    @Before
    public void start() throws Exception {
        // Read before ShopServer.forApp() runs, so finish can restore what this test started with.
        proxyHost = System.getProperty("http.proxyHost");
        proxyPort = System.getProperty("http.proxyPort");
        ShopServer.forApp();
        // Permissions, the provider and the sensor must all exist before buildActivity, because
        // setup() runs create, start and resume, which is when the activity looks for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(orientation);
        controller = Robolectric.buildActivity(MartMapActivity.class).setup();
        map = controller.get();
        // the licence server's answer to the app-information request
        await(() -> status().length() > 0);
    }

    @After
    public void finish() {
        // Some tests destroy the activity themselves, so teardown runs only when it is still
        // alive.
        if (!map.isDestroyed()) controller.pause().stop().destroy();
        MapTestViews.restoreProperty("http.proxyHost", proxyHost);
        MapTestViews.restoreProperty("http.proxyPort", proxyPort);
    }

    private String status() {
        return map.mStatus.getText().toString();
    }

    /**
     * Polls at most 500 times, idling the main looper and sleeping 20 ms each round, about 10 s in
     * all. Idling runs whatever has been posted to the main looper, such as answers from
     * background work. The final assertTrue fails the test if the condition never became true.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Screen position of a geo point under the map's current projection.
     */
    private Point pixels(NGeoPoint point) {
        return map.mMapView.getMapProjection().toPixels(point, null);
    }

    private Bitmap bitmap(int id) {
        return MapTestViews.bitmapOf(map, id);
    }

    /**
     * First callout overlay in the map's overlay list, or null when nothing is selected.
     */
    private NMapCalloutOverlay callout() {
        for (NMapOverlay o : map.mMapView.getOverlays()) {
            if (o instanceof NMapCalloutOverlay) return (NMapCalloutOverlay) o;
        }
        return null;
    }

    @Test
    public void startsWithItsMarkersAndReportsTheRefusedLicenceCheck() {
        // The licence answer is a 401 refusal, and its message and code appear in the status text.
        assertEquals("지도를 쓸 수 없습니다: " + MapServer.REFUSAL_MESSAGE + " (401)", status());
        MapTestViews.Recorder drawn = record(map.mMapView);
        Point mart = pixels(MartMapActivity.MART);
        // Exactly one unselected pin is drawn, and it is anchored at the mart's projected point.
        assertEquals(1, drawn.of(bitmap(R.drawable.ic_pin_01)).size());
        assertEquals(new PointF(mart), drawn.of(bitmap(R.drawable.ic_pin_01)).get(0).anchor);
        // the numbered markers beside it
        int numbered = 0;
        // Numbered markers are counted by matching the size of ic_map_no_01, so any bitmap drawn
        // at that size counts; two are expected.
        for (MapTestViews.Recorder.Op op : drawn.of("bitmap")) {
            if (op.bitmap.getWidth() == bitmap(R.drawable.ic_map_no_01).getWidth() && op.bitmap.getHeight() == bitmap(R.drawable.ic_map_no_01).getHeight()) numbered++;
        }
        assertEquals(2, numbered);
    }

    @Test
    public void aTapSelectsTheMartWithItsCallout() {
        Point mart = pixels(MartMapActivity.MART);
        // 15 px above the anchor lands on the pin body, which is drawn upward from its anchor
        // point.
        tap(map.mMapView, mart.x, mart.y - 15);
        assertEquals("마트", status());
        assertTrue(callout() instanceof NMapCalloutCustomOldOverlay);
        MapTestViews.Recorder drawn = record(map.mMapView);
        // Selection swaps ic_pin_01 for ic_pin_02 at the same x and adds one balloon background.
        assertTrue(drawn.of(bitmap(R.drawable.ic_pin_01)).isEmpty());
        assertEquals(mart.x, drawn.of(bitmap(R.drawable.ic_pin_02)).get(0).anchor.x, 0);
        assertEquals(1, drawn.of(bitmap(R.drawable.pin_ballon_bg)).size());
    }

    @Test
    public void aCalloutTapAsksForTheAddressAndShowsTheRefusal() throws Exception {
        Point mart = pixels(MartMapActivity.MART);
        tap(map.mMapView, mart.x, mart.y - 15);
        // the balloon stands on the pin (32 px high)
        tap(map.mMapView, mart.x, mart.y - 32 - 5);
        // The address request is sent on the callout tap and answers asynchronously, so the test
        // waits for the status to change.
        await(() -> status().startsWith("주소를"));
        assertEquals("주소를 찾지 못했습니다: " + MapServer.REFUSAL_MESSAGE + " (401)", status());
    }

    @Test
    public void myLocationIsShownWithTheCompassHeading() {
        // Uses the geo point under pixel (100, 150), so the expected move to the centre is known.
        NGeoPoint here = map.mMapView.getMapProjection().fromPixels(100, 150);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(here.longitude);
        fix.setLatitude(here.latitude);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        SensorManager sensors = (SensorManager) map.getSystemService(Context.SENSOR_SERVICE);
        // Three identical readings with a 90° heading.
        for (int i = 0; i < 3; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
                    .setValues(new float[] {90f, 0f, 0f}).build());
        }
        // the map moves to my location
        MapTestViews.frames(map.mMapView, 1000);
        // After the animation frames, the location's point must sit at the view's centre.
        Point centre = new Point(map.mMapView.getWidth() / 2, map.mMapView.getHeight() / 2);
        assertEquals(centre, pixels(here));
        MapTestViews.Recorder.Op arrow = record(map.mMapView).of(bitmap(R.drawable.ic_angle)).get(0);
        assertEquals(centre.x, arrow.anchor.x, 1);
        assertEquals(centre.y, arrow.anchor.y, 1);
        // The heading arrow is drawn at the centre and rotated by the 90° sensor value.
        assertEquals(90f, arrow.rotation, 0.01f);
    }

    @Test
    public void withNoLocationProviderOnItAsksForOne() {
        shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Pausing and resuming makes the activity check the providers again, and now finds none
        // enabled.
        controller.pause().resume();
        assertEquals("위치 서비스를 켜 주세요.", status());
    }

    @Test
    public void aDestroyedMapScreenIsNoLongerTheMapActivity() {
        // While the screen is alive, getInstance returns it; once destroyed, it returns null.
        assertSame(map, NMapActivity.getInstance());
        controller.pause().stop().destroy();
        assertNull(NMapActivity.getInstance());
    }

    @Test
    public void behindTheCheckTilesComeFromTheStandInAndAreDrawn() throws Exception {
        MapServer tiles = MapServer.tiles();
        try {
            // the test hands the map its tile host, as map information would
            map.mMapView.getMapController().setMapVersionMerged(tiles.tileUrl());
            map.mMapView.getMapController().reload();
            Set<Integer> drawn = new HashSet<>();
            Set<Integer> served = new HashSet<>();
            RectF covered = new RectF();
            Rect view = new Rect(0, 0, map.mMapView.getWidth(), map.mMapView.getHeight());
            // Each round rebuilds both sets. A tile is identified by the colour of its centre
            // pixel, and blank tiles are skipped. Polling ends when the drawn colours equal the
            // colours of the served tiles and the drawn tiles together cover the whole view.
            await(() -> {
                drawn.clear();
                covered.setEmpty();
                for (MapTestViews.Recorder.Op op : record(map.mMapView).of("bitmap")) {
                    if (op.bitmap.getWidth() == 256 && op.bitmap.getPixel(128, 128) != MapTestViews.BLANK) {
                        drawn.add(op.bitmap.getPixel(128, 128));
                        covered.union(op.rect);
                    }
                }
                served.clear();
                // Locked because the server thread can add to served while this loop reads it.
                synchronized (tiles.served) {
                    for (String tile : tiles.served) {
                        // Served tiles are recorded as "zoom/x/y"; tileColor turns the three
                        // numbers into the colour the server painted.
                        String[] t = tile.split("/");
                        served.add(MapServer.tileColor(Integer.parseInt(t[0]), Integer.parseInt(t[1]), Integer.parseInt(t[2])));
                    }
                }
                return !served.isEmpty() && drawn.equals(served) && covered.contains(new RectF(view));
            });
            assertFalse(tiles.served.isEmpty());
            // Every requested tile is at zoom level 11.
            for (String tile : tiles.served) assertTrue(tile, tile.startsWith("11/"));
        } finally {
            // Runs even when an assertion fails, so the tile host does not carry into other tests.
            map.mMapView.getMapController().setMapVersionMerged("http://unknown.domain/");
        }
    }
}
