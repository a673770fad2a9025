/*
 * Exercises the NMapView projection on a test view that MapTestViews opens with fake tiles. The
 * view opens centred on CITY_HALL. The test round-trips points between screen pixels and
 * longitude/latitude, and it checks the axis directions and the scale. A second test drags the map
 * and checks that the point first under the finger ends up where the finger lifted.
 */
package com.nhn.android.maps;

import static com.nhn.android.maps.MapTestViews.CITY_HALL;
import static com.nhn.android.maps.MapTestViews.metres;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import com.nhn.android.maps.maplib.NGeoPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NMapProjectionTest {

    @Test
    public void convertsBetweenScreenAndGeographicPoints() {
        NMapView view = MapTestViews.open(MapTestViews.activity(), new MapTestViews.Tiles());
        NMapProjection projection = view.getMapProjection();

        // Passing null as the out-parameter means the returned Point is the one read. Because the
        // view opens on CITY_HALL, that point lands on the screen centre within one pixel.
        Point centre = projection.toPixels(CITY_HALL, null);
        assertEquals(MapTestViews.W / 2, centre.x, 1);
        assertEquals(MapTestViews.H / 2, centre.y, 1);

        // An arbitrary pixel is converted to a geographic point and back, and must come back to
        // the same pixel within one pixel.
        NGeoPoint corner = projection.fromPixels(100, 700);
        Point back = projection.toPixels(corner, null);
        assertEquals(100, back.x, 1);
        assertEquals(700, back.y, 1);

        // screen y grows southwards, x eastwards
        NGeoPoint topLeft = projection.fromPixels(0, 0);
        assertTrue(topLeft.longitude < CITY_HALL.longitude && topLeft.latitude > CITY_HALL.latitude);
        // level 11 is 2 m per pixel
        assertEquals(500, projection.metersToPixels(1000f), 5);
        // At 2 m per pixel, metersToPixels(1000) gives 500 px. Keeping City Hall's latitude and
        // taking the left edge's longitude measures the 240 px from the left edge to the centre,
        // which should be 480 m within 5 m.
        assertEquals(2.0 * 240, metres(new NGeoPoint(topLeft.longitude, CITY_HALL.latitude), CITY_HALL), 5);
    }

    @Test
    public void panningMovesTheMapWithTheFinger() {
        NMapView view = MapTestViews.open(MapTestViews.activity(), new MapTestViews.Tiles());
        NMapProjection projection = view.getMapProjection();
        NGeoPoint underFinger = projection.fromPixels(240, 400);
        long t = android.os.SystemClock.uptimeMillis() + 1000;
        // A drag of (+60, +50) goes from (240, 400) to (300, 450), given as down, move and up
        // events with a shared down time.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 240, 400, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_MOVE, 300, 450, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40, android.view.MotionEvent.ACTION_UP, 300, 450, 0));
        // The geographic point that was under the finger at the start must now project to where
        // the finger lifted.
        Point now = projection.toPixels(underFinger, null);
        assertEquals(300, now.x, 1);
        assertEquals(450, now.y, 1);
    }
}
