package com.nhn.android.maps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.nhn.android.maps.mapcore.NMapTileData;
import com.nhn.android.maps.maplib.NGeoPoint;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Opens a map view the way NMapActivity does (NMapContext onCreate, setupMapView, onStart) with
 * the test's own tile provider, lays it out at 480x800 and draws it into a bitmap.
 */
public final class MapTestViews {
    /**
     * This is the layout size of every opened view and of the Recorder's backing bitmap. Tests
     * check screen coverage against it.
     */
    public static final int W = 480;
    public static final int H = 800;
    public static final NGeoPoint CITY_HALL = new NGeoPoint(126.978374, 37.5670135);
    public static final int BLANK = 0xFFF0EDE8;

    /** Records the tile requests instead of fetching them. */
    public static class Tiles implements NMapTileData.Provider {
        /**
         * Requests are kept in arrival order. cancelAllLoadingTiles empties the list, so it only
         * holds requests made since the last cancel-all. Single cancels leave it unchanged.
         */
        public final List<NMapTileData> requested = new ArrayList<>();
        @Override public void loadTile(NMapTileData data) { requested.add(data); }
        @Override public void loadOfflineTile(int x, int y, NMapTileData data) { requested.add(data); }
        @Override public void cancelAllLoadingTiles() { requested.clear(); }
        @Override public void cancelLoadingTile(int type, boolean force) { }
    }

    /**
     * A canvas that records what is drawn and where (translations applied, rotations summed), so
     * tests do not depend on how the graphics library rasterises.
     */
    public static class Recorder extends Canvas {
        /**
         * Only translation and rotation are tracked. Scale and skew are not applied to the
         * recorded rects.
         */
        public static class Op {
            public final String kind;
            public final Bitmap bitmap;
            public final RectF rect;
            /** Where the canvas origin was moved to, e.g. the point a marker is drawn at. */
            public final PointF anchor;
            public final float rotation;

            Op(String kind, Bitmap bitmap, RectF rect, PointF anchor, float rotation) {
                this.kind = kind;
                this.bitmap = bitmap;
                this.rect = rect;
                this.anchor = anchor;
                this.rotation = rotation;
            }
        }

        public final List<Op> ops = new ArrayList<>();
        /**
         * save() pushes and restore() pops, mirroring the canvas stack. A restore without a
         * matching save() on this class pops an empty deque, which throws NoSuchElementException.
         */
        private final ArrayDeque<float[]> saved = new ArrayDeque<>();
        private float dx;
        private float dy;
        private float rotation;

        public Recorder() {
            super(Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888));
        }

        /**
         * The rect is moved by the summed translation. For example, translate(100, 50) followed by
         * drawBitmap at (10, 10) records a rect starting at (110, 60), with anchor (100, 50).
         */
        private void add(String kind, Bitmap bitmap, RectF rect) {
            rect.offset(dx, dy);
            ops.add(new Op(kind, bitmap, rect, new PointF(dx, dy), rotation));
        }

        /** The ops that drew this bitmap or one with the same pixels. */
        public List<Op> of(Bitmap bitmap) {
            // sameAs compares pixels, so a copy of a resource bitmap also matches.
            List<Op> found = new ArrayList<>();
            for (Op op : ops) {
                if (op.bitmap != null && (op.bitmap == bitmap || op.bitmap.sameAs(bitmap))) {
                    found.add(op);
                }
            }
            return found;
        }

        public List<Op> of(String kind) {
            List<Op> found = new ArrayList<>();
            for (Op op : ops) {
                if (op.kind.equals(kind)) {
                    found.add(op);
                }
            }
            return found;
        }

        @Override public int save() { saved.push(new float[] {dx, dy, rotation}); return super.save(); }
        @Override public void restore() {
            float[] state = saved.pop();
            dx = state[0];
            dy = state[1];
            rotation = state[2];
            super.restore();
        }
        @Override public void translate(float x, float y) { dx += x; dy += y; super.translate(x, y); }
        @Override public void rotate(float degrees) { rotation += degrees; super.rotate(degrees); }
        /**
         * The bitmap's own size is recorded at left/top. The Rect overloads below record dst only
         * and ignore src.
         */
        @Override public void drawBitmap(Bitmap b, float left, float top, Paint p) {
            add("bitmap", b, new RectF(left, top, left + b.getWidth(), top + b.getHeight()));
        }
        @Override public void drawBitmap(Bitmap b, Rect src, Rect dst, Paint p) { add("bitmap", b, new RectF(dst)); }
        @Override public void drawBitmap(Bitmap b, Rect src, RectF dst, Paint p) { add("bitmap", b, new RectF(dst)); }
        @Override public void drawCircle(float x, float y, float r, Paint p) {
            add("circle", null, new RectF(x - r, y - r, x + r, y + r));
        }
        @Override public void drawPath(Path path, Paint p) {
            RectF bounds = new RectF();
            // Passing true asks for exact bounds rather than control-point bounds.
            path.computeBounds(bounds, true);
            add("path", null, bounds);
        }
    }

    /**
     * Drawing goes through the Recorder, so only ops are captured and no rasterised pixels are
     * checked.
     */
    public static Recorder record(View view) {
        Recorder canvas = new Recorder();
        view.draw(canvas);
        return canvas;
    }

    /** The bitmap the app's drawable resource is drawn with. */
    public static Bitmap bitmapOf(Activity activity, int drawableId) {
        // This throws ClassCastException if the resource is not a BitmapDrawable.
        return ((BitmapDrawable) activity.getResources().getDrawable(drawableId)).getBitmap();
    }

    public static Activity activity() {
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    public static NMapView open(Activity activity, NMapTileData.Provider tiles) {
        NMapContext context = new NMapContext(activity);
        context.onCreate();
        // The provider is set between onCreate and setupMapView, in the order the class comment
        // gives.
        context.setMapTileDataProvider(tiles);
        NMapView view = new NMapView(activity);
        context.setupMapView(view);
        // a custom tile provider skips the library's blank tile, so the app sets it
        view.applyBlankTile();
        context.onStart();
        // EXACTLY fixes the size at 480x800 whatever the parent would allow.
        view.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, W, H);
        // the engine is shared by every view: start from no tiles, the engine's own "no tile
        // host yet" address and a known place
        view.getMapController().setMapVersionMerged("http://unknown.domain/");
        view.getMapController().reload();
        // Every test starts centred on the same point at level 11.
        view.getMapController().setMapCenter(CITY_HALL, 11);
        return view;
    }

    public static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Draws frames every 20 ms of animation time. */
    public static void frames(View view, long millis) {
        // One frame is drawn per 20 ms, so 400 ms gives 20 frames. The clock advances before the
        // looper idles, so animation callbacks see the new time.
        for (long t = 0; t < millis; t += 20) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            shadowOf(Looper.getMainLooper()).idle();
            draw(view);
        }
    }

    /** A finger down and up at one point, well apart in time from the previous touch. */
    public static void tap(View view, int x, int y) {
        // Advancing one second first keeps this tap apart from the last touch. The finger comes up
        // 50 ms after it goes down.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static byte[] png(int color) {
        // The tile is 256x256, the tile size the tests expect. Tests read its colour at the centre
        // pixel (128, 128).
        Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        tile.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect.
        tile.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public static double metres(NGeoPoint a, NGeoPoint b) {
        return com.nhn.android.maps.maplib.NMapConverter.distLoLa(a, b);
    }

    /** Puts a system property back as it was (null: it was not set). */
    public static void restoreProperty(String name, String value) {
        // System.setProperty rejects a null value, so an unset property is cleared instead.
        if (value == null) System.clearProperty(name);
        else System.setProperty(name, value);
    }

    private MapTestViews() {
    }
}
