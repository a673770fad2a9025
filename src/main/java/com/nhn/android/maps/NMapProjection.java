/*
 * Converts points and rectangles between geographic (GRS) coordinates, UTMK coordinates, the
 * engine's map-pixel space and on-screen pixels for one map engine. Map-pixel space counts y
 * upward from the engine viewport's origin, while the screen counts y downward. Every screen
 * conversion therefore flips y against the recorded screen height, and when the scaling factor is
 * not 1 it also multiplies or divides by that factor. On top of that, projectionMatrix holds an
 * extra transform built by buildTransformMatrix, which toPixels applies and inverseMatrix undoes
 * for the fromPixels family. onSizeChanged must run before screen results mean anything, because
 * the y flip and the span queries read the stored size.
 */
package com.nhn.android.maps;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.nhn.android.maps.mapcore.MapEngine;
import com.nhn.android.maps.mapcore.MapTile;
import com.nhn.android.maps.maplib.MapConfig;
import com.nhn.android.maps.maplib.MapIndex;
import com.nhn.android.maps.maplib.MapRect;
import com.nhn.android.maps.maplib.MapSize;
import com.nhn.android.maps.maplib.MathUtils;
import com.nhn.android.maps.maplib.NGPoint;
import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.maps.maplib.NMapConverter;

public class NMapProjection {
    private final MapEngine mapEngine;
    /**
     * Ratio of physical screen pixels to map pixels. isProjectionScaled compares it to 1 with
     * MathUtils.isEqual rather than ==, and every scaled branch below depends on that test.
     */
    private float scalingFactor = 1.0f;
    /**
     * Physical size as last passed to onSizeChanged. Its height is the reference for every y flip
     * between map space and screen space.
     */
    private final MapSize screenSize = new MapSize();
    /**
     * Extra transform applied after the map-to-screen conversion when applyMatrix is true.
     * inverseMatrix holds its inverse for the fromPixels paths, and both start as identity.
     */
    private final Matrix projectionMatrix = new Matrix();
    private final Matrix inverseMatrix = new Matrix();
    /**
     * Scratch storage reused by every conversion, so a result left here must be copied out before
     * the next call. buildTransformMatrix and inverseTransformPixels lock on tmpPoint while they
     * use it.
     */
    private final float[] pointBuffer = new float[2];
    private final Point tmpPoint = new Point();

    protected NMapProjection(MapEngine engine) {
        this.mapEngine = engine;
        resetMatrices();
    }

    /**
     * Maps tmpPoint through projectionMatrix in place. The float result is truncated toward zero,
     * so 10.9 becomes 10.
     */
    private void transformTmpPoint() {
        Point p = tmpPoint;
        float[] buffer = this.pointBuffer;
        buffer[0] = p.x;
        buffer[1] = p.y;
        this.projectionMatrix.mapPoints(buffer);
        p.x = (int) buffer[0];
        p.y = (int) buffer[1];
    }

    /**
     * Projects the point and a second point distanceMeters due east at the same latitude, then
     * returns the straight-line pixel distance between the two screen positions. The result does
     * not include projectionMatrix; metersToPixels adds that.
     */
    protected float distanceInPixels(NGeoPoint positionGRS, float distanceMeters, int tileLevel) {
        NGPoint ptMapUtmk = NMapConverter.grs2UtmK(positionGRS);
        // Both endpoints take the same UTMK to map-index to point round trip at tileLevel, so they
        // are compared on one pixel grid.
        MapIndex mIndex = NMapConverter.getMapIndexFromUTMK(new MapIndex(tileLevel, ptMapUtmk.px, ptMapUtmk.py), null);
        NGPoint ptCenterPx = utmkToScreenPoint(NMapConverter.getPointFromMapIndex(mIndex));
        double rightLongitude = NMapConverter.findLongitudeForDistance(positionGRS.longitude, positionGRS.latitude, distanceMeters);
        NGPoint ptMapUtmkRight = NMapConverter.grs2UtmK(new NGeoPoint(rightLongitude, positionGRS.latitude));
        mIndex.set(tileLevel, ptMapUtmkRight.px, ptMapUtmkRight.py);
        NGPoint ptRightPxUtmk = NMapConverter.getPointFromMapIndex(NMapConverter.getMapIndexFromUTMK(mIndex, null));
        NGPoint ptRightPx = utmkToScreenPoint(ptRightPxUtmk);
        return MathUtils.length(Math.abs(ptCenterPx.px - ptRightPx.px), Math.abs(ptCenterPx.py - ptRightPx.py));
    }

    protected Point utmkToPixels(NGPoint positionUTMK, Point outPoint, boolean applyMatrix) {
        // The UTMK point is first converted to map coordinates at the engine's current zoom level
        // and then made viewport-relative with y flipped.
        NGPoint ptPx = utmkToScreenPoint(NMapConverter.toPointInMapCoordinates(this.mapEngine.getZoomLevel(), positionUTMK.px, positionUTMK.py));
        Point p = this.tmpPoint;
        p.x = ptPx.px;
        p.y = ptPx.py;
        if (applyMatrix) {
            transformTmpPoint();
        }
        // A null outPoint gets a fresh Point. Otherwise the caller's object is overwritten and
        // returned.
        if (outPoint == null) {
            outPoint = new Point();
        }
        p = this.tmpPoint;
        outPoint.x = p.x;
        outPoint.y = p.y;
        return outPoint;
    }

    protected Point geoToPixels(NGeoPoint positionGRS, Point outPoint, boolean applyMatrix) {
        NGPoint ptMapUtmk = NMapConverter.grs2UtmK(positionGRS);
        return utmkToPixels(ptMapUtmk, outPoint, applyMatrix);
    }

    /**
     * Divides the point in place, truncating toward zero. For example, with factor 2 the point
     * (30, -15) becomes (15, -7). moveCenter uses this to turn a screen delta into map pixels.
     */
    protected NGPoint applyInverseScale(NGPoint pxPoint) {
        if (isProjectionScaled()) {
            pxPoint.px = (int) (pxPoint.px / this.scalingFactor);
            pxPoint.py = (int) (pxPoint.py / this.scalingFactor);
        }
        return pxPoint;
    }

    /**
     * Places a tile's bounds relative to the viewport and flips them to screen y. For example, a
     * 256-pixel tile at (1256, 2000), with the viewport origin at (1000, 1800) and a screen height
     * of 800, gives origin (256, 344) when unscaled. outBounds is written only in the scaled
     * branch.
     */
    protected MapRect computeViewBounds(MapTile tile, MapRect tmpViewBounds, RectF outBounds) {
        MapRect viewport = this.mapEngine.getViewport();
        MapRect rect = tile.getBounds();
        tmpViewBounds.origin.px = rect.origin.px - viewport.origin.px;
        tmpViewBounds.origin.py = rect.origin.py - viewport.origin.py;
        tmpViewBounds.size.width = rect.size.width;
        tmpViewBounds.size.height = rect.size.height;
        if (isProjectionScaled()) {
            float left = tmpViewBounds.origin.px * this.scalingFactor;
            float top = tmpViewBounds.origin.py * this.scalingFactor;
            float width = tmpViewBounds.size.width * this.scalingFactor;
            float height = tmpViewBounds.size.height * this.scalingFactor;
            // Only left and top are rounded. Width and height are truncated by the int casts
            // below, so the float outBounds and the int rectangle can differ by under one pixel in
            // size.
            left = Math.round(left);
            top = Math.round(top);
            // flip to screen coordinates (y grows downward)
            top = this.screenSize.height - (top + height);
            tmpViewBounds.origin.px = (int) left;
            tmpViewBounds.origin.py = (int) top;
            tmpViewBounds.size.width = (int) width;
            tmpViewBounds.size.height = (int) height;
            outBounds.left = left;
            outBounds.top = top;
            outBounds.right = left + width;
            outBounds.bottom = top + height;
        } else {
            tmpViewBounds.origin.py = this.screenSize.height - (tmpViewBounds.origin.py + tmpViewBounds.size.height);
        }
        return tmpViewBounds;
    }

    /**
     * Each corner goes through the inverse matrix and the y flip. UTMK y grows north, so the
     * screen's bottom edge gives the origin y, and the height is top minus bottom.
     */
    protected MapRect pixelRectToUtmk(MapRect pixelRect) {
        NGPoint ptLeftTopUtmK = fromPixelsInUtmk(pixelRect.origin.px, pixelRect.origin.py);
        NGPoint ptRightBottomUtmK = fromPixelsInUtmk(pixelRect.origin.px + pixelRect.size.width, pixelRect.origin.py + pixelRect.size.height);
        MapRect rect = new MapRect();
        rect.origin.px = ptLeftTopUtmK.px;
        rect.origin.py = ptRightBottomUtmK.py;
        rect.size.width = ptRightBottomUtmK.px - ptLeftTopUtmK.px;
        rect.size.height = ptLeftTopUtmK.py - ptRightBottomUtmK.py;
        return rect;
    }

    protected MapSize getScreenSize() {
        return this.screenSize;
    }

    /**
     * Builds a transform that scales by zoomDelta around the untransformed screen position of
     * centerInMap, then appends outMatrix. With an identity outMatrix, zoomDelta 2 and the center
     * at (400, 300), the point (500, 300) maps to (600, 300). The reset comes first so that
     * toPixels returns the plain position.
     */
    protected void buildTransformMatrix(Matrix outMatrix, float zoomDelta, NGeoPoint centerInMap, float pivotX, float pivotY) {
        this.projectionMatrix.reset();
        synchronized (this.tmpPoint) {
            toPixels(centerInMap, this.tmpPoint);
            this.projectionMatrix.postTranslate(-((float) this.tmpPoint.x), -((float) this.tmpPoint.y));
            this.projectionMatrix.postScale(zoomDelta, zoomDelta);
            this.projectionMatrix.postTranslate(pivotX, pivotY);
            // From here on, pivotX and pivotY hold center minus pivot. This offset cancels the
            // pivot translation above, leaving the center fixed.
            pivotX = this.tmpPoint.x - pivotX;
            pivotY = this.tmpPoint.y - pivotY;
        }
        // The caller's outMatrix is modified by this translate before it is concatenated.
        outMatrix.postTranslate(pivotX, pivotY);
        this.projectionMatrix.postConcat(outMatrix);
        // Matrix.invert leaves inverseMatrix unchanged when it returns false, so the fromPixels
        // paths keep using the previous inverse.
        if (!this.projectionMatrix.invert(this.inverseMatrix)) {
            Log.e("NMapProjection", "Setting singular matrix " + this.projectionMatrix);
        }
    }

    protected void setHdEnabled(boolean hdEnabled) {
        if (MapConfig.hdSupported) {
            this.mapEngine.getTileRequestor().setHdMode(hdEnabled);
        }
    }

    /**
     * The engine viewport is measured in map pixels. With factor 2, a 1080x1920 screen gives a
     * 540x960 viewport. Returns the engine's setViewportSize result.
     */
    protected boolean onSizeChanged(int screenWidth, int screenHeight) {
        this.screenSize.set(screenWidth, screenHeight);
        if (isProjectionScaled()) {
            screenWidth = (int) (screenWidth / this.scalingFactor);
            screenHeight = (int) (screenHeight / this.scalingFactor);
        }
        return this.mapEngine.setViewportSize(screenWidth, screenHeight);
    }

    /**
     * Inverse of the unscaled or scaled utmkToScreenPoint step. With the viewport origin at (1000,
     * 2000) and a screen height of 800, the screen point (100, 500) becomes (1100, 2300).
     */
    protected NGPoint pixelToMapPoint(int screenX, int screenY) {
        MapRect viewport = this.mapEngine.getViewport();
        NGPoint ptPx = new NGPoint(screenX, screenY);
        if (isProjectionScaled()) {
            ptPx.px = viewport.origin.px + ((int) (screenX / this.scalingFactor));
            ptPx.py = viewport.origin.py + ((int) ((this.screenSize.height - screenY) / this.scalingFactor));
        } else {
            ptPx.px = viewport.origin.px + screenX;
            ptPx.py = viewport.origin.py + (this.screenSize.height - screenY);
        }
        return ptPx;
    }

    protected void moveCenter(NGPoint dxy) {
        this.mapEngine.moveViewportBy(applyInverseScale(dxy));
    }

    protected boolean refreshSize() {
        // A size of zero or less means onSizeChanged has not yet run with a real size, so the
        // engine is left untouched.
        if (this.screenSize.width <= 0 || this.screenSize.height <= 0) {
            return false;
        }
        return onSizeChanged(this.screenSize.width, this.screenSize.height);
    }

    /**
     * Undoes projectionMatrix first, truncating to ints, then removes the y flip and the scale.
     * This reverses the order that toPixels applied them in.
     */
    protected NGPoint inverseTransformPixels(int pixelsX, int pixelsY) {
        synchronized (this.tmpPoint) {
            float[] buffer = this.pointBuffer;
            buffer[0] = pixelsX;
            buffer[1] = pixelsY;
            this.inverseMatrix.mapPoints(buffer);
            pixelsX = (int) buffer[0];
            pixelsY = (int) buffer[1];
        }
        return pixelToMapPoint(pixelsX, pixelsY);
    }

    /**
     * Modifies and returns the same object. Unscaled, with the viewport origin at (1000, 2000) and
     * height 800, the point (1100, 2300) becomes (100, 500). This is the reverse of
     * pixelToMapPoint.
     */
    protected NGPoint utmkToScreenPoint(NGPoint ptUtmk) {
        MapRect viewport = this.mapEngine.getViewport();
        if (isProjectionScaled()) {
            ptUtmk.px = (int) ((ptUtmk.px - viewport.origin.px) * this.scalingFactor);
            ptUtmk.py = this.screenSize.height - ((int) ((ptUtmk.py - viewport.origin.py) * this.scalingFactor));
        } else {
            ptUtmk.px -= viewport.origin.px;
            ptUtmk.py = this.screenSize.height - (ptUtmk.py - viewport.origin.py);
        }
        return ptUtmk;
    }

    protected void resetMatrices() {
        this.projectionMatrix.reset();
        this.inverseMatrix.reset();
    }

    public NGeoPoint fromPixels(int x, int y) {
        return this.mapEngine.toGrs(inverseTransformPixels(x, y));
    }

    public NGPoint fromPixelsInUtmk(int x, int y) {
        return this.mapEngine.toUtmk(inverseTransformPixels(x, y));
    }

    /**
     * Latitude of the top-left screen corner minus that of the bottom-right, in E6 units. Both
     * corners pass through inverseMatrix, so the span follows the current transform.
     */
    public int getLatitudeSpan() {
        NGeoPoint p1 = fromPixels(0, 0);
        NGeoPoint p2 = fromPixels(this.screenSize.width, this.screenSize.height);
        return p1.getLatitudeE6() - p2.getLatitudeE6();
    }

    public int getLongitudeSpan() {
        NGeoPoint p1 = fromPixels(0, 0);
        NGeoPoint p2 = fromPixels(this.screenSize.width, this.screenSize.height);
        return p2.getLongitudeE6() - p1.getLongitudeE6();
    }

    /**
     * Reads the engine viewport directly, with no matrix and no scaling. Because map y grows
     * upward, origin y plus height is the top edge.
     */
    public Rect getScreenBoundsE6() {
        Rect ret = new Rect();
        MapRect viewRect = this.mapEngine.getViewport();
        NGPoint ptTopLeft = new NGPoint();
        ptTopLeft.px = viewRect.origin.px;
        ptTopLeft.py = viewRect.origin.py + viewRect.size.height;
        NGeoPoint ptLeftTop = this.mapEngine.toGrs(ptTopLeft);
        ret.left = ptLeftTop.getLongitudeE6();
        ret.top = ptLeftTop.getLatitudeE6();
        ptTopLeft.px = viewRect.origin.px + viewRect.size.width;
        ptTopLeft.py = viewRect.origin.py;
        NGeoPoint ptRightBottom = this.mapEngine.toGrs(ptTopLeft);
        ret.right = ptRightBottom.getLongitudeE6();
        ret.bottom = ptRightBottom.getLatitudeE6();
        return ret;
    }

    /**
     * Shrinks or grows the viewport about its center by the square root of ratio, so the area
     * scales by ratio. For a 1000x800 viewport at (0, 0) with ratio 0.25, the side factor is 0.5
     * and the corners become (250, 600) and (750, 200).
     */
    public Rect getScreenBoundsE6(double ratio) {
        Rect ret = new Rect();
        MapRect viewRect = this.mapEngine.getViewport();
        NGPoint ptScreenCenter = new NGPoint();
        ptScreenCenter.px = viewRect.origin.px + (viewRect.size.width / 2);
        ptScreenCenter.py = viewRect.origin.py + (viewRect.size.height / 2);
        double sideRatio = Math.sqrt(ratio);
        NGPoint ptTopLeft = new NGPoint();
        ptTopLeft.px = ptScreenCenter.px - (int) ((ptScreenCenter.px - viewRect.origin.px) * sideRatio);
        ptTopLeft.py = ptScreenCenter.py + (int) ((viewRect.origin.py + viewRect.size.height - ptScreenCenter.py) * sideRatio);
        NGeoPoint ptLeftTop = this.mapEngine.toGrs(ptTopLeft);
        ret.left = ptLeftTop.getLongitudeE6();
        ret.top = ptLeftTop.getLatitudeE6();
        ptTopLeft.px = ptScreenCenter.px + (int) ((viewRect.origin.px + viewRect.size.width - ptScreenCenter.px) * sideRatio);
        ptTopLeft.py = ptScreenCenter.py - (int) ((ptScreenCenter.py - viewRect.origin.py) * sideRatio);
        NGeoPoint ptRightBottom = this.mapEngine.toGrs(ptTopLeft);
        ret.right = ptRightBottom.getLongitudeE6();
        ret.bottom = ptRightBottom.getLatitudeE6();
        return ret;
    }

    /**
     * Same corner handling as pixelRectToUtmk, applied to the full recorded screen size.
     */
    public MapRect getScreenBoundsInUtmk() {
        NGPoint ptLeftTop = fromPixelsInUtmk(0, 0);
        NGPoint ptRightBottom = fromPixelsInUtmk(this.screenSize.width, this.screenSize.height);
        MapRect rect = new MapRect();
        rect.origin.px = ptLeftTop.px;
        rect.origin.py = ptRightBottom.py;
        rect.size.width = ptRightBottom.px - ptLeftTop.px;
        rect.size.height = ptLeftTop.py - ptRightBottom.py;
        return rect;
    }

    public MapSize getScreenBoundsSpan() {
        NGeoPoint p1 = fromPixels(0, 0);
        NGeoPoint p2 = fromPixels(this.screenSize.width, this.screenSize.height);
        MapSize span = new MapSize();
        span.width = p2.getLongitudeE6() - p1.getLongitudeE6();
        span.height = p1.getLatitudeE6() - p2.getLatitudeE6();
        return span;
    }

    public MapRect getViewPort() {
        return this.mapEngine.getViewport();
    }

    public boolean isMapHD() {
        if (MapConfig.hdSupported) {
            return this.mapEngine.getTileRequestor().isHdMode();
        }
        return false;
    }

    public boolean isProjectionScaled() {
        return !MathUtils.isEqual(this.scalingFactor, 1.0f);
    }

    public float metersToPixels(float meters) {
        // mapRadius applies projectionMatrix's scale to the unmatrixed distance, so circles drawn
        // with toPixels points keep matching sizes.
        return this.projectionMatrix.mapRadius(distanceInPixels(this.mapEngine.getCenterGrs(), meters, this.mapEngine.getZoomLevel()));
    }

    public float metersToPixels(NGeoPoint position, float meters) {
        return this.projectionMatrix.mapRadius(distanceInPixels(position, meters, this.mapEngine.getZoomLevel()));
    }

    /**
     * Returns true only when the factor changed. The engine viewport keeps its old size until
     * refreshSize or onSizeChanged runs. Dropping back to 1 also turns HD mode off.
     */
    public boolean setScalingFactor(float factor) {
        if (MathUtils.isEqual(factor, this.scalingFactor)) {
            return false;
        }
        this.scalingFactor = factor;
        if (MapConfig.hdSupported && isMapHD() && !isProjectionScaled()) {
            setHdEnabled(false);
        }
        return true;
    }

    public Rect toBoundsUTMK(Rect geoRect, Rect outRect) {
        // A null outRect gets a new Rect. Each corner is converted on its own, and the order is
        // not normalized.
        if (outRect == null) {
            outRect = new Rect();
        }
        NGeoPoint topLeft = new NGeoPoint(geoRect.left, geoRect.top);
        NGPoint utmkLeftTop = NMapConverter.grs2UtmK(topLeft);
        outRect.left = utmkLeftTop.px;
        outRect.top = utmkLeftTop.py;
        topLeft.set(geoRect.right, geoRect.bottom);
        NGPoint ptRightBottom = NMapConverter.grs2UtmK(topLeft);
        outRect.right = ptRightBottom.px;
        outRect.bottom = ptRightBottom.py;
        return outRect;
    }

    public Point toPixels(NGPoint positionUTMK, Point out) {
        return utmkToPixels(positionUTMK, out, true);
    }

    public Point toPixels(NGeoPoint geoPoint, Point outPoint) {
        return utmkToPixels(NMapConverter.grs2UtmK(geoPoint), outPoint, true);
    }

    /**
     * Scales a map-pixel size to screen pixels in place, truncating, as the counterpart of
     * applyInverseScale.
     */
    public NGPoint toSizeInScreen(NGPoint size) {
        if (isProjectionScaled()) {
            size.px = (int) (size.px * this.scalingFactor);
            size.py = (int) (size.py * this.scalingFactor);
        }
        return size;
    }

    /**
     * Applies the recorded screen size to the engine again, which is shared between views.
     * Returns true when the engine's viewport had another size.
     */
    protected boolean needsRefresh() {
        return refreshSize();
    }

    /**
     * Moves the map so that the engine centre appears offset by the given screen delta (y in map
     * sense, up positive).
     */
    protected void setCenterOffset(NGPoint offset) {
        // The offset argument itself is not changed. Only the negated copy is divided by the
        // scaling factor inside moveCenter.
        moveCenter(new NGPoint(-offset.px, -offset.py));
    }

    protected Point toScreenPoint(NGeoPoint positionGRS, Point outPoint, boolean applyMatrix) {
        return geoToPixels(positionGRS, outPoint, applyMatrix);
    }
}
