/*
 * Tests how NMapView asks for tiles and draws them, on a 480x800 view opened by MapTestViews and
 * drawn into a Recorder canvas. Each drawn tile is identified by the colour of its centre pixel:
 * either the blank placeholder or the red PNG that a test feeds back through
 * NMapTileData.callbackFunc. The first four tests use the recording Tiles provider and deliver or
 * fail tiles by hand. The last two use the library's own provider against a MapServer and poll
 * until no blank tile is left. MapTileController is reached through getInstance, so tests that
 * change modes or the tile host undo this in finally.
 */
package com.nhn.android.maps;

import static com.nhn.android.maps.MapTestViews.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;

import com.lorsavan.martmanSunmart01.server.MapServer;
import com.nhn.android.data.DataManager;
import com.nhn.android.maps.mapcore.MapTile;
import com.nhn.android.maps.mapcore.MapTileController;
import com.nhn.android.maps.mapcore.NMapTileData;
import com.nhn.android.maps.maplib.NGPoint;
import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.maps.nmapdata.DataRequestFactory;
import com.nhn.android.maps.nmapdata.MapDataRequester;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapTileRenderingTest {
    private static final int RED = 0xFFFF0000;

    /**
     * Keeps the "bitmap" ops whose pixel at (128, 128), the centre of a 256 px tile, has the given
     * colour. Every drawn bitmap must therefore be at least 129 px on each side.
     */
    private static List<MapTestViews.Recorder.Op> tilesOf(MapTestViews.Recorder canvas, int color) {
        List<MapTestViews.Recorder.Op> found = new ArrayList<>();
        for (MapTestViews.Recorder.Op op : canvas.of("bitmap")) {
            if (op.bitmap.getPixel(128, 128) == color) {
                found.add(op);
            }
        }
        return found;
    }

    @Test
    public void requestsTheVisibleTilesAndDrawsThemWhenTheyArrive() {
        MapTestViews.Tiles tiles = new MapTestViews.Tiles();
        NMapView view = MapTestViews.open(MapTestViews.activity(), tiles);

        // without map information the tile hosts are unknown, so nothing is requested
        record(view);
        assertEquals(0, tiles.requested.size());

        // the test hands the map its tile host itself, then reloads as a version change does
        view.getMapController().setMapVersionMerged("http://tiles.test/t");
        view.getMapController().reload();
        MapTestViews.Recorder blank = record(view);
        int count = tiles.requested.size();
        // 480x800 px of 256 px tiles touch at least 2 x 4 of them, at most 3 x 5
        assertTrue("tiles " + count, count >= 8 && count <= 15);
        // Until data arrives, every requested tile is drawn as the blank placeholder, so the blank
        // draws equal the requests.
        assertEquals(count, tilesOf(blank, MapTestViews.BLANK).size());
        for (NMapTileData data : tiles.requested) {
            // The prefix includes level 11, which open set with setMapCenter(CITY_HALL, 11).
            assertTrue(data.getRequestUrl(), data.getRequestUrl().startsWith("http://tiles.test/t/0/0/11/"));
        }

        byte[] red = MapTestViews.png(RED);
        // A copy is iterated because a callback can reach the provider again, which adds to
        // requested or clears it.
        for (NMapTileData data : new ArrayList<>(tiles.requested)) {
            data.callbackFunc(new ByteArrayInputStream(red), red.length, 1030);
        }
        // Decoded tiles reach the view through the main looper, so they are drawn only after this
        // idle.
        shadowOf(Looper.getMainLooper()).idle();
        List<MapTestViews.Recorder.Op> drawn = tilesOf(record(view), RED);
        assertEquals(count, drawn.size());
        // The union starts from the first tile's rect. For example, two aligned 256 px columns
        // give 512 px, enough for 480; an offset grid needs three.
        RectF covered = new RectF(drawn.get(0).rect);
        for (MapTestViews.Recorder.Op op : drawn) {
            assertEquals(256, op.rect.width(), 0);
            covered.union(op.rect);
        }
        assertTrue(covered.toString(), covered.contains(new RectF(new Rect(0, 0, MapTestViews.W, MapTestViews.H))));
    }

    @Test
    public void aTileAskedForAtAnotherLevelIsMadeAndRequestedOnce() {
        MapTestViews.Tiles tiles = new MapTestViews.Tiles();
        NMapView view = MapTestViews.open(MapTestViews.activity(), tiles);
        view.getMapController().setMapVersionMerged("http://tiles.test/t");
        MapTileController engine = MapTileController.getInstance();
        NGPoint first = engine.getFirstTile();
        // Level 12 is one level deeper than the view's level 11, so the tile is created here
        // rather than found among the visible ones.
        MapTile tile = engine.getOrCreateTileAt(first.px, first.py, 12, true);
        assertEquals(12, tile.getLevel());
        assertSame(tile, engine.getOrCreateTileAt(first.px, first.py, 12, true));
        // Two calls for the same place and level yield one tile and exactly one request.
        assertEquals(1, tiles.requested.size());
        assertTrue(tiles.requested.get(0).getRequestUrl(), tiles.requested.get(0).getRequestUrl().contains("/12/"));
    }

    @Test
    public void withTwoOverlaysOnTheBaseMapALoadedTileAsksForTheOverlayLayer() {
        MapTestViews.Tiles tiles = new MapTestViews.Tiles();
        NMapView view = MapTestViews.open(MapTestViews.activity(), tiles);
        NMapController map = view.getMapController();
        map.setMapVersionMerged("http://tiles.test/t");
        try {
            // offline, view mode 0 stays the base map type 0, with traffic and bicycle on
            map.setMapViewTrafficMode(true);
            map.setMapViewBicycleMode(true);
            map.setOfflineViewMode(0, 0, 0);
            record(view);
            NMapTileData base = tiles.requested.get(0);
            assertEquals(0, base.getTileType());
            byte[] red = MapTestViews.png(RED);
            base.callbackFunc(new ByteArrayInputStream(red), red.length, 1030);
            shadowOf(Looper.getMainLooper()).idle();
            // After the base tile (type 0) loads, the newest request is for the same tile key with
            // type 2, the overlay layer for traffic and bicycle together.
            NMapTileData next = tiles.requested.get(tiles.requested.size() - 1);
            assertEquals(base.getTileKey(), next.getTileKey());
            assertEquals(2, next.getTileType());
        } finally {
            // These modes live in the shared engine, so they are switched back even when an
            // assertion fails.
            map.setMapViewTrafficMode(false);
            map.setMapViewBicycleMode(false);
            map.setOnlineViewMode(0);
        }
    }

    /** The visible tiles still blank once they have loaded, or after 5 s. */
    private static int blankAfterLoading(NMapView view) throws InterruptedException {
        // Starting at -1 makes the loop run at least once. It returns 0 as soon as a draw shows no
        // blank tile; otherwise, after 250 rounds of 20 ms, it returns the count from the last
        // draw.
        int blank = -1;
        for (int i = 0; i < 250 && blank != 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            blank = tilesOf(record(view), MapTestViews.BLANK).size();
        }
        return blank;
    }

    @Test
    public void aFailedTileStaysBlankAndIsAskedForAgain() {
        MapTestViews.Tiles tiles = new MapTestViews.Tiles();
        NMapView view = MapTestViews.open(MapTestViews.activity(), tiles);
        view.getMapController().setMapVersionMerged("http://tiles.test/t");
        record(view);
        int count = tiles.requested.size();
        for (NMapTileData data : new ArrayList<>(tiles.requested)) {
            // A null stream with length 0 and code 1024 is delivered to every requested tile,
            // where the red tests passed a PNG with code 1030.
            data.callbackFunc(null, 0, 1024);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // No failed tile is replaced: all count of them are still drawn blank.
        assertEquals(count, tilesOf(record(view), MapTestViews.BLANK).size());
        // the failed tiles expired, so that draw asked for each of them again
        assertEquals(2 * count, tiles.requested.size());
    }

    @Test
    public void tilesStillLoadingWhenAnAnimatedMoveEndsAreDrawn() throws Exception {
        MapServer server = MapServer.tiles();
        // Answers take 1200 ms, longer than the 400 ms of frames per move, so every move ends
        // while its new tiles are still loading.
        server.delay = 1200;
        // the network starts before the view's first reload, as NMapContext.setupMapView starts it
        DataManager.getInstance().initialize(RuntimeEnvironment.getApplication(), DataRequestFactory.getInstance(), null, false);
        // The library's own provider is used here, so tiles really travel through DataManager to
        // the server.
        NMapView view = MapTestViews.open(MapTestViews.activity(), MapDataRequester.getTileDataProvider());
        try {
            view.getMapController().setMapVersionMerged(server.tileUrl());
            // about 300 px a move at level 11, round a square; each move ends with tiles loading
            for (double[] by : new double[][] {{0.007, 0}, {0, -0.005}, {-0.007, 0}, {0, 0.005}}) {
                // Each move starts from the current centre, so the four offsets together go round
                // a square back near the start.
                NGeoPoint at = view.getMapController().getMapCenter();
                view.getMapController().animateTo(new NGeoPoint(at.longitude + by[0], at.latitude + by[1]));
                // 400 ms of animation time is 20 frames of 20 ms.
                MapTestViews.frames(view, 400);
                assertEquals(0, blankAfterLoading(view));
            }
        } finally {
            // The delay and the DataManager are reset in finally, so a failed move still undoes
            // them.
            server.delay = 0;
            DataManager.getInstance().release();
        }
    }

    @Test
    public void aReloadOrAModeSwitchOnAnIdleNetworkDrawsEveryVisibleTile() throws Exception {
        MapServer server = MapServer.tiles();
        DataManager.getInstance().initialize(RuntimeEnvironment.getApplication(), DataRequestFactory.getInstance(), null, false);
        NMapView view = MapTestViews.open(MapTestViews.activity(), MapDataRequester.getTileDataProvider());
        NMapController map = view.getMapController();
        try {
            // as map information hands the map its tile host
            map.setMapVersionMerged(server.tileUrl());
            map.reload();
            assertEquals(0, blankAfterLoading(view));
            // Reload, a switch to view mode 1 and a switch back to 0 each replace the visible
            // tiles, and after each of them every tile must arrive and be drawn.
            for (Runnable step : new Runnable[] {map::reload, () -> map.setMapViewMode(1), () -> map.setMapViewMode(0)}) {
                // the network's threads have nothing left to do when the cancel of the old tiles comes
                Thread.sleep(1000);
                step.run();
                assertEquals(0, blankAfterLoading(view));
            }
        } finally {
            // Puts back the "no tile host yet" address that open set, because the engine is
            // reached through a singleton.
            map.setMapVersionMerged("http://unknown.domain/");
            DataManager.getInstance().release();
        }
    }
}
