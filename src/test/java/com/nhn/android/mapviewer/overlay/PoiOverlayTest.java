package com.nhn.android.mapviewer.overlay;

import static com.nhn.android.maps.MapTestViews.CITY_HALL;
import static com.nhn.android.maps.MapTestViews.record;
import static com.nhn.android.maps.MapTestViews.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;

import com.lorsavan.martmanSunmart01.NMapViewerResourceProvider;
import com.lorsavan.martmanSunmart01.R;
import com.nhn.android.maps.MapTestViews;
import com.nhn.android.maps.NMapOverlay;
import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.maps.overlay.NMapPOIdata;
import com.nhn.android.maps.overlay.NMapPOIitem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PoiOverlayTest {
    private static final PointF CENTRE = new PointF(240, 400);

    private NMapView view;
    private Bitmap pin;
    private Bitmap pinFocused;
    private Bitmap balloon;
    private NMapPOIdataOverlay overlay;
    private NMapPOIitem cityHall;
    private NMapPOIitem focused;
    private NMapPOIitem clicked;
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
        cityHall = data.addPOIitem(CITY_HALL.longitude, CITY_HALL.latitude, "서울시청", 257, 0);
        data.addPOIitem(east.longitude, east.latitude, "첫째", 4096 + 1, 0);
        data.endPOIdata();
        overlay = manager.createPOIdataOverlay(data, null);
        overlay.setOnStateChangeListener(new NMapPOIdataOverlay.OnStateChangeListener() {
            @Override public void onCalloutClick(NMapPOIdataOverlay o, NMapPOIitem item) { clicked = item; }
            @Override public void onFocusChanged(NMapPOIdataOverlay o, NMapPOIitem item) { focused = item; focusChanges++; }
        });
    }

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
        assertEquals(CENTRE, map.of(pin).get(0).anchor);
        boolean numbered = false;
        for (MapTestViews.Recorder.Op op : map.of("bitmap")) {
            numbered |= op.anchor.equals(340, 400) && op.bitmap.getWidth() == 24;
        }
        assertTrue(numbered);

        tap(view, 240, 385);
        assertSame(cityHall, focused);
        assertTrue(callout() != null);
        map = record(view);
        assertTrue(map.of(pin).isEmpty());
        assertEquals(CENTRE, map.of(pinFocused).get(0).anchor);
        // the callout balloon stands on the top of the pin (24 x 32 px, bottom-centred)
        assertEquals(1, map.of(balloon).size());
        Rect callout = callout().getBounds(view);
        assertEquals(369, callout.bottom);
        assertEquals(240, callout.centerX(), 1);

        tap(view, (int) callout.centerX(), (int) callout.centerY());
        assertSame(cityHall, clicked);

        // a tap on empty map drops the selection and the callout
        tap(view, 60, 700);
        assertNull(focused);
        assertNull(callout());
        map = record(view);
        assertTrue(map.of(balloon).isEmpty());
        assertEquals(CENTRE, map.of(pin).get(0).anchor);
    }

    @Test
    public void aTapHitsAMarkerOnlyInsideItsBounds() {
        // ic_pin_01 is 24 x 32 px, bottom-centred: x 228..251, y 369..400
        tap(view, 254, 385);
        assertEquals(0, focusChanges);
        assertFalse(overlay.isFocusedBySelectItem());
        tap(view, 250, 370);
        assertSame(cityHall, focused);
        // tapping the focused marker again unfocuses it
        tap(view, 240, 385);
        assertNull(focused);
    }
}
