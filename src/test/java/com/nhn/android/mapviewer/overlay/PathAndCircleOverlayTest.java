/*
 * Draws a path and circles through NMapOverlayManager on the test view, then inspects the drawing
 * recorded by MapTestViews. Points are made from screen pixels with fromPixels, so the expected
 * rectangles are known in pixels. The first test checks that the shapes sit where their points are
 * and that they follow a scroll. The second test checks that the radius overlay draws nothing
 * until it has a distance.
 */
package com.nhn.android.mapviewer.overlay;

import static com.nhn.android.maps.MapTestViews.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.RectF;

import com.lorsavan.martmanSunmart01.NMapViewerResourceProvider;
import com.nhn.android.maps.MapTestViews;
import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.maps.overlay.NMapCircleData;
import com.nhn.android.maps.overlay.NMapCircleStyle;
import com.nhn.android.maps.overlay.NMapPathData;
import com.nhn.android.maps.overlay.NMapPathLineStyle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PathAndCircleOverlayTest {

    @Test
    public void drawsAPathAndACircleWhereTheirPointsAre() {
        Activity activity = MapTestViews.activity();
        NMapView view = MapTestViews.open(activity, new MapTestViews.Tiles());
        NMapOverlayManager manager = new NMapOverlayManager(activity, view, new NMapViewerResourceProvider(activity));

        // a horizontal line from (100, 200) to (380, 200)
        NGeoPoint from = view.getMapProjection().fromPixels(100, 200);
        NGeoPoint to = view.getMapProjection().fromPixels(380, 200);
        // The path data is sized for two points and filled between initPathData and endPathData.
        NMapPathData path = new NMapPathData(2);
        path.initPathData();
        // Only the first point carries TYPE_SOLID; the second passes 0.
        path.addPathPoint(from.longitude, from.latitude, NMapPathLineStyle.TYPE_SOLID);
        path.addPathPoint(to.longitude, to.latitude, 0);
        path.endPathData();
        NMapPathLineStyle line = new NMapPathLineStyle(activity);
        // Colour and alpha are given as separate arguments here and in the circle style.
        line.setLineColor(0x0000FF, 0xFF);
        line.setLineWidth(8f);
        path.setPathLineStyle(line);
        NMapPathDataOverlay pathOverlay = manager.createPathDataOverlay(path);

        // a 200 m circle around (240, 600): 100 px at 2 m per pixel
        NGeoPoint centre = view.getMapProjection().fromPixels(240, 600);
        NMapCircleData circle = new NMapCircleData(1);
        circle.initCircleData();
        circle.addCirclePoint(centre.longitude, centre.latitude, 200f);
        circle.endCircleData();
        NMapCircleStyle style = new NMapCircleStyle(activity);
        style.setFillColor(0x00FF00, 0xFF);
        style.setStrokeColor(0x00FF00, 0xFF);
        circle.setCircleStyle(style);
        // The circle is attached to the path overlay, so one overlay draws both shapes.
        pathOverlay.addCircleData(circle);

        MapTestViews.Recorder map = record(view);
        // The recorded path rect spans the two endpoints and has zero height, since the line is
        // horizontal.
        RectF drawnLine = map.of("path").get(0).rect;
        assertEquals(new RectF(100, 200, 380, 200).toString(), drawnLine.toString());
        RectF round = map.of("circle").get(0).rect;
        assertEquals(240, round.centerX(), 1);
        assertEquals(600, round.centerY(), 1);
        // A 200 m radius at 2 m per pixel is 100 px, so the drawn diameter is about 200 px,
        // checked within 4 px.
        assertEquals(200, round.width(), 4);

        // after panning, both follow the map
        view.getMapController().scrollByDelta(0, 100);
        // After scrollByDelta(0, 100), the drawing moves up 100 px: the line's top goes from 200
        // to 100 and the circle's centre from 600 to 500.
        map = record(view);
        assertEquals(100, map.of("path").get(0).rect.top, 1);
        assertEquals(500, map.of("circle").get(0).rect.centerY(), 1);
        assertTrue(pathOverlay.hasPathData());
    }

    @Test
    public void theRadiusOverlayDrawsItsCircleOnceGivenADistance() {
        Activity activity = MapTestViews.activity();
        NMapView view = MapTestViews.open(activity, new MapTestViews.Tiles());
        NMapOverlayManager manager = new NMapOverlayManager(activity, view, new NMapViewerResourceProvider(activity));
        DistanceScaleOverlay radius = manager.createRadiusSettingOverlay(MapTestViews.CITY_HALL);
        // The radius overlay centred on CITY_HALL draws no circle before setDistance is called.
        assertTrue(record(view).of("circle").isEmpty());

        // 200 m is 100 px at 2 m per pixel, around City Hall in the middle of the view
        radius.setDistance(200f);
        RectF round = record(view).of("circle").get(0).rect;
        assertEquals(240, round.centerX(), 1);
        // The circle is centred on (240, 400), where CITY_HALL projects in this view.
        assertEquals(400, round.centerY(), 1);
        assertEquals(200, round.width(), 4);
    }
}
