/*
 * Tests the POI marker overlay on the test view. Before each test, two markers are created: City
 * Hall at the screen centre and a second marker 100 px east, at (340, 400). The focus and
 * callout-click listener records its arguments in fields, which the tests read after simulated
 * taps. The tests cover drawing, selection and its callout, the hit bounds, removing an item
 * before the focused one, the closest-item search, and a tap that follows a pan.
 */
package com.nhn.android.mapviewer.overlay;

import static com.nhn.android.maps.MapTestViews.CITY_HALL;
import static com.nhn.android.maps.MapTestViews.record;
import static com.nhn.android.maps.MapTestViews.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.lorsavan.martmanSunmart01.NMapViewerResourceProvider;
import com.lorsavan.martmanSunmart01.R;
import com.nhn.android.maps.MapTestViews;
import com.nhn.android.maps.NMapOverlay;
import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.maplib.NGPoint;
import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.maps.maplib.NMapConverter;
import com.nhn.android.maps.overlay.NMapPOIdata;
import com.nhn.android.maps.overlay.NMapPOIitem;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class PoiOverlayTest {
    /**
     * CITY_HALL projects here, because the test view opens centred on it.
     */
    private static final PointF CENTRE = new PointF(240, 400);

    private NMapView view;
    private Bitmap pin;
    private Bitmap pinFocused;
    private Bitmap balloon;
    private NMapPOIdataOverlay overlay;
    private NMapPOIitem cityHall;
    private NMapPOIitem focused;
    private NMapPOIitem clicked;
    /**
     * focused, clicked and focusChanges are written only by the state-change listener registered
     * in setup.
     */
    private int focusChanges;

    @Before
    public void showTwoMarkers() {
        Activity activity = MapTestViews.activity();
        view = MapTestViews.open(activity, new MapTestViews.Tiles());
        pin = MapTestViews.bitmapOf(activity, R.drawable.ic_pin_01);
        pinFocused = MapTestViews.bitmapOf(activity, R.drawable.ic_pin_02);
        balloon = MapTestViews.bitmapOf(activity, R.drawable.pin_ballon_bg);
        NMapViewerResourceProvider provider = new NMapViewerResourceProvider(activity);
        NMapOverlayManager manager = new NMapOverlayManager(activity, view, provider);
        NGeoPoint east = view.getMapProjection().fromPixels(340, 400);
        NMapPOIdata data = new NMapPOIdata(2, provider);
        data.beginPOIdata(2);
        // The two items take different ids; the second draws as the numbered marker that the tests
        // look for.
        cityHall = data.addPOIitem(CITY_HALL.longitude, CITY_HALL.latitude, "서울시청", 257, 0);
        data.addPOIitem(east.longitude, east.latitude, "첫째", 4096 + 1, 0);
        data.endPOIdata();
        overlay = manager.createPOIdataOverlay(data, null);
        overlay.setOnStateChangeListener(new NMapPOIdataOverlay.OnStateChangeListener() {
            @Override public void onCalloutClick(NMapPOIdataOverlay o, NMapPOIitem item) { clicked = item; }
            @Override public void onFocusChanged(NMapPOIdataOverlay o, NMapPOIitem item) { focused = item; focusChanges++; }
        });
    }

    /**
     * Returns the first callout overlay in the view's overlay list, or null, so the tests can tell
     * whether a callout is showing.
     */
    private NMapCalloutOverlay callout() {
        for (NMapOverlay o : view.getOverlays()) {
            if (o instanceof NMapCalloutOverlay) {
                return (NMapCalloutOverlay) o;
            }
        }
        return null;
    }

    @Test
    public void markersAreDrawnAndATapSelectsOneAndShowsItsCallout() {
        MapTestViews.Recorder map = record(view);
        // The unfocused pin is anchored at the centre. The second marker is drawn as some other
        // bitmap, 24 px wide, anchored at (340, 400).
        assertEquals(CENTRE, map.of(pin).get(0).anchor);
        boolean numbered = false;
        for (MapTestViews.Recorder.Op op : map.of("bitmap")) {
            numbered |= op.anchor.equals(340, 400) && op.bitmap.getWidth() == 24;
        }
        assertTrue(numbered);

        // (240, 385) lies inside the pin's bounds, so this tap focuses City Hall and opens its
        // callout.
        tap(view, 240, 385);
        assertSame(cityHall, focused);
        assertTrue(callout() != null);
        map = record(view);
        // Once City Hall is focused, the focused pin image replaces the normal one.
        assertTrue(map.of(pin).isEmpty());
        assertEquals(CENTRE, map.of(pinFocused).get(0).anchor);
        // the callout balloon stands on the top of the pin (24 x 32 px, bottom-centred)
        assertEquals(1, map.of(balloon).size());
        Rect callout = callout().getBounds(view);
        // The pin covers rows 369 to 400 (400 − 32 + 1 = 369), so the callout's bottom meets the
        // pin's top row and its centre lines up with the pin's.
        assertEquals(369, callout.bottom);
        assertEquals(240, callout.centerX(), 1);

        // Tapping inside the callout reports onCalloutClick with the focused item.
        tap(view, (int) callout.centerX(), (int) callout.centerY());
        assertSame(cityHall, clicked);

        // a tap on empty map drops the selection and the callout
        tap(view, 60, 700);
        // The listener receives null when the focus is dropped.
        assertNull(focused);
        assertNull(callout());
        map = record(view);
        assertTrue(map.of(balloon).isEmpty());
        // With no focus, the normal pin image returns at the centre.
        assertEquals(CENTRE, map.of(pin).get(0).anchor);
    }

    @Test
    public void aTapHitsAMarkerOnlyInsideItsBounds() {
        // ic_pin_01 is 24 x 32 px, bottom-centred: x 228..251, y 369..400
        tap(view, 254, 385);
        // x 254 is past the pin's right edge at 251, so no focus change is reported.
        assertEquals(0, focusChanges);
        assertFalse(overlay.isFocusedBySelectItem());
        // (250, 370) is just inside the pin's top-right corner, so it still counts as a hit.
        tap(view, 250, 370);
        assertSame(cityHall, focused);
        // tapping the focused marker again unfocuses it
        tap(view, 240, 385);
        assertNull(focused);
    }

    @Test
    public void removingAnItemBeforeTheFocusedOneDropsTheFocus() {
        // the numbered marker is centred on (340, 400)
        tap(view, 340, 400);
        // The tap at the second marker's centre focuses the item at index 1.
        NMapPOIitem east = focused;
        assertSame(overlay.getPOIitemAtIndex(1), east);
        // Removing index 0 shifts the focused item down one place, and the focus is reported as
        // null.
        overlay.removePOIitem(0);
        assertNull(focused);
        // The same item object can be focused again after the removal.
        tap(view, 340, 400);
        assertSame(east, focused);
    }

    @Test
    public void theClosestItemIsFoundAndAnItemShowsItsPoint() {
        // City Hall's own point is closest to the first item, at index 0.
        assertEquals(0, overlay.findClosestPoiIndex(CITY_HALL));
        // an item made from a UTM-K point shows it in longitude and latitude
        NGPoint utmk = NMapConverter.grs2UtmK(CITY_HALL);
        // This constructor takes UTM-K coordinates, yet toString starts with longitude and
        // latitude, which must match CITY_HALL within 1e-4 degrees.
        String[] shown = new NMapPOIitem(utmk.px, utmk.py, "서울시청", 257, null, 0).toString().split(",");
        assertEquals(CITY_HALL.longitude, Double.parseDouble(shown[0]), 1e-4);
        assertEquals(CITY_HALL.latitude, Double.parseDouble(shown[1]), 1e-4);
    }

    @Test
    public void aQuickTapOnTheMapRightAfterAPanDropsTheSelection() {
        tap(view, 240, 385);
        assertSame(cityHall, focused);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        long t = SystemClock.uptimeMillis();
        // a short pan, then a tap on empty map 200 ms after the pan began
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, 700, 0));
        // The pan moves 60 px up over 100 ms. The empty-map tap then lands 200 ms after the pan
        // began, and idling runs any posted work before the focus is checked.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 60, 640, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 60, 640, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 200, t + 200, MotionEvent.ACTION_DOWN, 60, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 200, t + 250, MotionEvent.ACTION_UP, 60, 200, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(focused);
    }
}
