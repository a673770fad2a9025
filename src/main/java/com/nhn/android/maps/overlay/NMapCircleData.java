/*
 * Stores circle points in map coordinates, grows a bounding box as points are added, and turns the
 * viewport's movement since a saved anchor into a screen offset. Call initCircleData before adding
 * points so the first point sets every edge. getBoundsOffset and onSizeChanged keep the anchor
 * matched to the zoom. The class also stores a style, a user object and hidden/rendered flags for
 * callers.
 */
package com.nhn.android.maps.overlay;

import android.graphics.Point;
import android.graphics.Rect;

import com.nhn.android.maps.NMapProjection;
import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.maplib.MapRect;
import com.nhn.android.maps.maplib.NGPoint;
import com.nhn.android.maps.maplib.NMapConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Circle 오버레이를 위한 데이터 모델 클래스
 */
public class NMapCircleData {

	private NMapCircleStyle circleStyle;
	private Object object;

    private final List<CirclePoint> circlePoints;

    /**
     * Kept with y growing upward: bottom holds the smallest py and top the largest, so a valid box
     * has bottom < top.
     */
    private final Rect bounds = new Rect();
    private final NGPoint anchor = new NGPoint();
    private final NGPoint offsetPoint = new NGPoint();
    private final Point boundsOffset = new Point();

    private int zoomLevel;

    private boolean rendered;
    private boolean hidden;

    public NMapCircleData(int capacity) {
        circlePoints = new ArrayList<CirclePoint>(capacity);
        reset();
    }

    /**
     * Widens each edge of the bounds to cover the new point, then returns that point so
     * addCirclePoint can hand it back.
     */
    private CirclePoint includePoint(final CirclePoint circlePoint) {
        circlePoints.add(circlePoint);

        final NGPoint point = circlePoint.getPoint();
        bounds.bottom = Math.min(bounds.bottom, point.py);
        bounds.top = Math.max(bounds.top, point.py);
        bounds.left = Math.min(bounds.left, point.px);
        bounds.right = Math.max(bounds.right, point.px);

        return circlePoint;
    }

    /**
     * Clears the bounds, anchor, saved zoom and offset but leaves the point list as it is.
     */
    private void reset() {
        bounds.setEmpty();
        anchor.set(0, 0);
        zoomLevel = 0;
        boundsOffset.set(0, 0);
    }

    public CirclePoint addCirclePoint(double dstDegX, double dstDegY, float radius) {
        return includePoint(new CirclePoint(dstDegX, dstDegY, radius));
    }

    public CirclePoint addCirclePoint(int dstDegX, int dstDegY, float radius) {
        return includePoint(new CirclePoint(dstDegX, dstDegY, radius));
    }

    public int count() {
        return circlePoints.size();
    }

    public void endCircleData() {
    }

    public Rect getBounds() {
        return bounds;
    }

    /**
     * Re-anchors to the current viewport origin when the zoom differs from the saved one or
     * keepAnchor is false, which makes the offset zero; every call returns the same Point
     * instance.
     */
    public Point getBoundsOffset(NMapView mapView, boolean keepAnchor) {
        NMapProjection projection = mapView.getMapProjection();
        final MapRect viewport = projection.getViewPort();

        final int nZoomLevel = mapView.getMapController().getZoomLevel();
        if (zoomLevel != nZoomLevel || !keepAnchor) {
            anchor.px = viewport.origin.px;
            anchor.py = viewport.origin.py;
            zoomLevel = nZoomLevel;
        }

        // Example: anchor px 1000 and origin px 1010 give -10 map units before scaling to screen
        // size; the y term has the opposite sign.
        offsetPoint.px = -(viewport.origin.px - anchor.px);
        offsetPoint.py = viewport.origin.py - anchor.py;
        projection.toSizeInScreen(offsetPoint);

        boundsOffset.x = offsetPoint.px;
        boundsOffset.y = offsetPoint.py;

        return boundsOffset;
    }

    public CirclePoint getCirclePoint(int nIndex) {
        return circlePoints.get(nIndex);
    }

    public NMapCircleStyle getCircleStyle() {
        return circleStyle;
    }

    public Object getObject() {
        return object;
    }

    /**
     * Starts left at the max x, right at the min x, and bottom and top likewise reversed, so the
     * first included point replaces every edge; after reset alone, left and bottom stay 0 for
     * positive coordinates.
     */
    public void initCircleData() {
        reset();

        final NGPoint minUtm = NMapConverter.NMAP_LOCATION_MIN_UTMK;
        final NGPoint maxUtm = NMapConverter.NMAP_LOCATION_MAX_UTMK;
        bounds.set(maxUtm.px, minUtm.py, minUtm.px, maxUtm.py);
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isRendered() {
        return rendered;
    }

    /**
     * A single point fails here because left equals right; a left or bottom of zero or less also
     * fails.
     */
    public boolean isValidBounds() {
        if (bounds.left >= bounds.right) {
            return false;
        }
        if (bounds.bottom >= bounds.top) {
            return false;
        }
        if (bounds.left <= 0) {
            return false;
        }
        if (bounds.bottom <= 0) {
            return false;
        }
        return true;
    }

    public void onSizeChanged(int w, int h) {
        // 저장된 줌 레벨을 초기화하여 다음 offset 계산 때 기준점을 다시 잡도록 한다.
        zoomLevel = 0;

        for (CirclePoint circlePoint : circlePoints) {
            circlePoint.onSizeChanged(w, h);
        }
    }

	public void setCircleStyle(NMapCircleStyle circleStyle) {
		this.circleStyle = circleStyle;
	}

    public void setHidden(boolean bHidden) {
        this.hidden = bHidden;
    }

	public void setObject(Object object) {
		this.object = object;
	}

    public void setRendered(boolean bRendered) {
        this.rendered = bRendered;
    }
}
