/*
 * Tests NMapController centring, zooming, animation, zoom level constraints and zoom-to-bounds on
 * views opened by MapTestViews. It also covers listener reports, a map context used without a
 * view, and the retry of an empty traffic-version answer. Events turns listener callbacks into
 * strings, so tests check that a report was seen without depending on order; MapLicenceTest reuses
 * it for init results. Animations are driven with frames, which advances the shadow clock 20 ms
 * and idles the main looper before each draw.
 */
package com.nhn.android.maps;

import static com.nhn.android.maps.MapTestViews.CITY_HALL;
import static com.nhn.android.maps.MapTestViews.frames;
import static com.nhn.android.maps.MapTestViews.metres;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;

import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.maps.nmapmodel.NMapError;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NMapControllerTest {

    static class Events implements NMapView.OnMapStateChangeListener {
        final List<String> seen = new ArrayList<>();
        /**
         * initialised is read in polling loops, so it is volatile; initError holds whatever
         * onMapInitHandler passed, which may be an error.
         */
        volatile boolean initialised;
        NMapError initError;
        @Override public void onMapInitHandler(NMapView v, NMapError e) { initError = e; initialised = true; }
        @Override public void onMapCenterChange(NMapView v, NGeoPoint c) { seen.add("center"); }
        @Override public void onMapCenterChangeFine(NMapView v) { }
        @Override public void onZoomLevelChange(NMapView v, int level) { seen.add("level " + level); }
        /**
         * Recorded as "anim type,state", e.g. "anim 1,2" is asserted after the zoom animation and
         * "anim 2,2" after the move.
         */
        @Override public void onAnimationStateChange(NMapView v, int type, int state) { seen.add("anim " + type + "," + state); }
    }

    @Test
    public void centresZoomsAndAnimatesTheMap() {
        NMapView view = MapTestViews.open(MapTestViews.activity(), new MapTestViews.Tiles());
        Events events = new Events();
        view.setOnMapStateChangeListener(events);
        NMapController controller = view.getMapController();

        NGeoPoint gangnam = new NGeoPoint(127.0276, 37.4979);
        controller.setMapCenter(gangnam, 10);
        assertEquals(10, controller.getZoomLevel());
        // The distance comes from NMapConverter.distLoLa; the centre must land within 10 m.
        assertTrue(metres(gangnam, controller.getMapCenter()) < 10);
        assertTrue(events.seen.contains("level 10"));

        // zooming in is animated on a snapshot; the level changes at once, the centre stays
        assertTrue(controller.zoomIn());
        assertEquals(11, controller.getZoomLevel());
        assertTrue(controller.isZoomingAnimation());
        // 600 ms of animation time is 30 frames of 20 ms.
        frames(view, 600);
        assertFalse(controller.isZoomingAnimation());
        assertTrue(metres(gangnam, controller.getMapCenter()) < 10);
        assertTrue(events.seen.contains("anim 1,2"));

        controller.animateTo(CITY_HALL);
        // isAnimationSatate is the controller's own spelling, used as it stands.
        assertTrue(controller.isAnimationSatate());
        frames(view, 400);
        assertFalse(controller.isAnimationSatate());
        assertTrue(metres(CITY_HALL, controller.getMapCenter()) < 5);
        assertTrue(events.seen.contains("anim 2,2"));
        assertTrue(events.seen.contains("center"));
    }

    @Test
    public void zoomStaysInsideTheLevelConstraint() {
        NMapView view = MapTestViews.open(MapTestViews.activity(), new MapTestViews.Tiles());
        NMapController controller = view.getMapController();
        controller.setZoomLevelConstraint(9, 12);
        controller.setMapCenter(CITY_HALL, 12);
        assertFalse(controller.canZoomIn());
        assertFalse(controller.zoomIn());
        // Asking for level 3 under a 9 to 12 constraint clamps it to 9.
        controller.setMapCenter(CITY_HALL, 3);
        assertEquals(9, controller.getZoomLevel());

        // a single allowed level leaves nothing to zoom through
        controller.setZoomLevelConstraint(11, 11);
        // Narrowing the constraint to 11..11 moves the current level from 9 up to 11.
        assertEquals(11, controller.getZoomLevel());
        assertFalse(controller.zoomOut());
    }

    @Test
    public void zoomToBoundsPicksTheClosestLevelThatShowsThem() {
        NMapView view = MapTestViews.open(MapTestViews.activity(), new MapTestViews.Tiles());
        NMapController controller = view.getMapController();
        // about 1.8 km x 1.1 km around City Hall: at 2 m/px (level 11) it needs 900 px, at 4 m/px
        // (level 10) 450 px, which fits 480 px less the margins only barely, so level 10 or 9
        Rect e6 = new Rect(126968374, 37572013, 126988374, 37562013);
        controller.zoomToBoundsE6(e6);
        int level = controller.getZoomLevel();
        assertTrue("level " + level, level == 10 || level == 9);
        assertTrue(metres(CITY_HALL, controller.getMapCenter()) < 20);
        Rect screen = view.getMapProjection().getScreenBoundsE6();
        // Latitudes grow northward, so the screen top must be at least e6.top and its bottom at
        // most e6.bottom.
        assertTrue(screen.left <= e6.left && screen.right >= e6.right);
        assertTrue(screen.top >= e6.top && screen.bottom <= e6.bottom);
    }

    @Test
    public void aSimpleListenerAloneHearsOfAMovedCentre() {
        NMapView view = MapTestViews.open(MapTestViews.activity(), new MapTestViews.Tiles());
        List<String> heard = new ArrayList<>();
        view.getMapStateReporter().setSimpleStateListener(new NMapView.OnMapStateChangeSimpleListener() {
            @Override public void didChangeMapCenter(NMapView v) { heard.add("center"); }
            @Override public void didChangeMapLevel(NMapView v) { }
            @Override public void didChangeZoomLevelConstraint(NMapView v) { }
            @Override public void didFinishAnimation(NMapView v) { }
        });
        // Only the simple listener is registered, and setMapCenter alone must reach its
        // didChangeMapCenter.
        view.getMapController().setMapCenter(new NGeoPoint(127.0276, 37.4979), 11);
        assertTrue(heard.contains("center"));
    }

    @Test
    public void aMapContextWithoutAViewResumesAndPauses() {
        // There are no assertions: the test passes as long as this lifecycle without setupMapView
        // throws nothing.
        NMapContext context = new NMapContext(MapTestViews.activity());
        context.onCreate();
        context.onResume();
        context.onPause();
    }

    @Test
    public void anEmptyTrafficVersionAnswerIsCheckedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            // A response length of -1 tells HttpExchange to send no body, giving an empty answer.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // The proxy properties send HTTP through the local server; the old values are kept and
        // restored in finally.
        String proxyHost = System.getProperty("http.proxyHost");
        String proxyPort = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        NMapTrafficVersion traffic = NMapTrafficVersion.getInstance();
        // The same listener instance is needed to stop listening in finally.
        NMapTrafficVersion.OnTrafficVersionListener listener = () -> { };
        try {
            // the first check goes at once; after a failed one the next is due 90 s later
            traffic.startListening(listener);
            // Each round idles 10 s of looper time, so the 90 s retry falls after about nine
            // rounds; 500 rounds bound the wait.
            for (int i = 0; i < 500 && asked.get() < 2; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            }
            // Exactly two requests: the immediate check and one retry after the empty answer.
            assertEquals(2, asked.get());
        } finally {
            traffic.stopListening(listener);
            MapTestViews.restoreProperty("http.proxyHost", proxyHost);
            MapTestViews.restoreProperty("http.proxyPort", proxyPort);
            server.stop(0);
        }
    }
}
