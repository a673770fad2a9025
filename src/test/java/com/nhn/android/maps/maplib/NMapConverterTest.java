/*
 * Checks the static geometry in NMapConverter. It converts GRS80 longitude/latitude to UTM-K and
 * back against reference points, measures distances in metres, and tests the validity area. It
 * also covers the zoom-level range and the mapping from UTM-K metres to tile index and pixel
 * offset, tile URL building through NMapTileType, and MapRect overlap, intersection and clamping.
 * The tile cases share one grid: UTM-K x from 90112 to 1662975 and y from 1192896 to 2765759.
 * Level 14 spans it at 0.25 m per pixel, and the metres per pixel double with each level below.
 */
package com.nhn.android.maps.maplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NMapConverterTest {

    // Expected UTM-K values come from an independent Krueger-series Transverse Mercator (GRS80,
    // 127.5E / 38N, k 0.9996, FE 1e6, FN 2e6).
    private static void assertUtmk(double lon, double lat, int x, int y) {
        // Each axis may differ from the reference by one metre. The inverse projection must then
        // return within one metre of the input, measured with distLoLa.
        NGPoint p = NMapConverter.grs2UtmK(lon, lat);
        assertEquals(x, p.px, 1);
        assertEquals(y, p.py, 1);
        NGeoPoint back = NMapConverter.utmK2Grs(p);
        assertTrue("round trip " + back, NMapConverter.distLoLa(lon, lat, back.longitude, back.latitude) < 1.0);
    }

    @Test
    public void projectsKnownPointsAndBack() {
        // The projection origin must land exactly on the false easting and northing.
        assertUtmk(127.5, 38.0, 1000000, 2000000);
        assertUtmk(126.978374, 37.5670135, 953935, 1952089);
        assertUtmk(129.0756, 35.1796, 1143467, 1688282);
        assertUtmk(124.0, 33.0, 672961, 1450916);
        assertUtmk(132.0, 43.0, 1366814, 2564834);
    }

    @Test
    public void distancesAreInMetres() {
        // The distance between the two points is about 325 km, checked within 100 m, so distLoLa
        // returns metres.
        assertEquals(325139, NMapConverter.distLoLa(126.978374, 37.5670135, 129.0756, 35.1796), 100);
        // findLongitudeForDistance returns a longitude 1000 m away along the same latitude, which
        // distLoLa confirms within 1 cm.
        double lon = NMapConverter.findLongitudeForDistance(127.0, 37.5, 1000f);
        assertEquals(1000.0, NMapConverter.distLoLa(127.0, 37.5, lon, 37.5), 0.01);
        // isValidLocation accepts a Seoul longitude/latitude and rejects the other pair. Called
        // with UTM-K values, it accepts Seoul's projected point and rejects (100, 100).
        assertTrue(NMapConverter.isValidLocation(126.97, 37.56));
        assertFalse(NMapConverter.isValidLocation(139.69, 35.68));
        NGPoint seoul = NMapConverter.grs2UtmK(126.97, 37.56);
        assertTrue(NMapConverter.isValidLocation(seoul.px, seoul.py));
        assertFalse(NMapConverter.isValidLocation(100, 100));
    }

    @Test
    public void tileIndicesAtTheLevelBounds() {
        assertEquals(1, NMapConverter.getMinZoomLevel());
        assertEquals(14, NMapConverter.getMaxZoomLevel());
        assertFalse(NMapConverter.isValidMapLevel(0));
        assertFalse(NMapConverter.isValidMapLevel(15));
        assertFalse(NMapConverter.isValidZoomLevel(10, 9));
        // adjustMapLevel clamps a level above the range down to the maximum of 14.
        assertEquals(14, NMapConverter.adjustMapLevel(20));

        // grid origin and the last metre of the grid, at the first and the last level
        int[][] cases = {{1, 3, 2, 255}, {14, 24576, 24575, 252}};
        // Each case is {level, horizontal tile count, last tile index, last pixel x}. At level 1
        // the 768-px width over 1572864 m gives 2048 m/px. The last metre, 1572863 m in, falls at
        // pixel 767, which is tile 2, pixel 255. At level 14 it gives 0.25 m/px: the same offset
        // is pixel 6291452, which is tile 24575, pixel 252.
        for (int[] c : cases) {
            int level = c[0];
            assertEquals(c[1], NMapConverter.getMapTileHorzCount(level));
            assertEquals(c[1] * 256, NMapConverter.getMapSize(level).width);
            MapIndex first = NMapConverter.getMapIndexFromUTMK(new MapIndex(level, 90112, 1192896), null);
            assertEquals(0, first.tileX);
            assertEquals(0, first.pixelY);
            MapIndex last = NMapConverter.getMapIndexFromUTMK(new MapIndex(level, 1662975, 2765759), null);
            assertEquals(c[2], last.tileX);
            assertEquals(c[2], last.tileY);
            assertEquals(c[3], last.pixelX);
        }
    }

    @Test
    public void tileIndexAndUrlForAPoint() {
        // The x offset is 953935 − 90112 = 863823 m, or 3455292 px at 4 px per metre, which is
        // tile 13497, pixel 60. The y offset is 759193 m, or 3036772 px, which is tile 11862,
        // pixel 100, so y counts up from the grid's southern edge.
        MapIndex idx = NMapConverter.getMapIndexFromUTMK(new MapIndex(14, 953935, 1952089), null);
        assertEquals(13497, idx.tileX);
        assertEquals(11862, idx.tileY);
        assertEquals(60, idx.pixelX);
        assertEquals(100, idx.pixelY);

        // tile origin back to UTM-K and again to the same tile
        MapIndex origin = NMapConverter.getUTMKFromMapIndex(new MapIndex(14, 13497, 11862, 0, 0));
        // The inverse gives 13497 × 256 / 4 + 90112 = 953920 and 11862 × 256 / 4 + 1192896 =
        // 1952064.
        assertEquals(953920, origin.x);
        assertEquals(1952064, origin.y);
        MapIndex again = NMapConverter.getMapIndexFromUTMK(new MapIndex(14, origin.x, origin.y), null);
        assertEquals(13497, again.tileX);
        assertEquals(0, again.pixelX);

        NMapTileType type = new NMapTileType(6);
        type.setBaseUrl(6, new String[] {"http://h0", "http://h1", "http://h2", "http://h3"});
        MapIndex withUrl = NMapConverter.getMapIndexFromUTMK(new MapIndex(14, 953935, 1952089), type);
        // The built URL is the chosen host followed by the level, tile x, tile y and the layer
        // names; for this tile the host is the fourth entry.
        assertEquals("http://h3/0/0/14/13497/11862/bl_vc_bg/ol_vc_an", withUrl.url);
    }

    @Test
    public void tileTypesPastTheHostRowsHaveHostsAndAFormat() {
        String[] hosts = {"http://h0", "http://h1", "http://h2", "http://h3"};
        NMapTileType type = new NMapTileType(8);
        type.setBaseUrl(6, hosts);
        // On a type created as 8, setBaseUrl for 8 reports false, yet a host is still returned and
        // the format reads png. Switching the type to 12 changes the format to jpg.
        assertFalse(type.setBaseUrl(8, hosts));
        assertEquals("http://h2", type.getBaseUrl(2));
        assertEquals("png", type.getTileFormat());
        type.setMapTileType(12);
        assertEquals("jpg", type.getTileFormat());
    }

    @Test
    public void rectOverlapAndClamp() {
        MapRect a = new MapRect();
        a.setMin(0, 0);
        a.setMax(100, 100);
        MapRect b = new MapRect();
        b.setMin(50, 80);
        b.setMax(300, 300);
        // The rectangles share x 50..100 and y 80..100, so the overlap is 50 × 20 = 1000.
        // intersect shrinks a to that common rectangle and returns true. Against a rectangle far
        // away it returns false and leaves a unchanged.
        assertEquals(50 * 20, a.getOverlap(b));
        assertTrue(a.intersect(b));
        assertEquals(50, a.getMinX());
        assertEquals(20, a.getHeight());
        b.setMin(1000, 1000);
        assertFalse(a.intersect(b));
        assertEquals(50, a.getMinX());

        MapRect view = new MapRect();
        view.resize(300, 200);
        view.setCenter(new NGPoint(10, 700));
        view.clampTo(new ScreenSize(768, 768));
        // A 300 × 200 rect centred on (10, 700) starts at left −140 and top 600. Clamped into a
        // 768 square it moves to left 0 and top 768 − 200 = 568.
        assertEquals(0, view.getLeft());
        assertEquals(568, view.getTop());
        view.resize(1000, 200);
        view.clampTo(new ScreenSize(768, 768));
        // Once wider than the screen, the rect is centred across it instead: (768 − 1000) / 2 =
        // −116.
        assertEquals(-116, view.getLeft());
    }
}
