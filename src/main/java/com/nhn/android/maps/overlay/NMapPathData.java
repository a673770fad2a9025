package com.nhn.android.maps.overlay;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import com.nhn.android.maps.NMapProjection;
import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.maplib.MapRect;
import com.nhn.android.maps.maplib.NGPoint;
import com.nhn.android.maps.maplib.NMapConverter;
import com.nhn.android.util.Assertion;

import java.util.ArrayList;
import java.util.List;

/**
 * 패스 라인의 좌표 정보를 저장하는 클래스로, 패스 라인 설정에 필요한 각종 정보를 수집하거나 설정한다.
 */
public class NMapPathData {

	private NMapPathLineStyle pathLineStyle;
	private Object object;

    /**
     * This is the capacity hint handed to each new segment; it drops by one per stored point and
     * never goes below 0.
     */
    private int remainingPoints;
    private final List<PathSegment> segments;

    private final Rect bounds = new Rect();
    private final NGPoint anchor = new NGPoint();
    private final NGPoint offsetPoint = new NGPoint();
    private final Point boundsOffset = new Point();

    private int zoomLevel;

    private boolean rendered;
    private boolean hidden;

    private int segmentType;
    private PathSegment currentSegment;

    /**
     * 생성자
     * 
     * @param nMaxPathPoints path length.
     */
    public NMapPathData(int nMaxPathPoints) {
        // Path data starts with empty bounds, so initPathData must be called before adding points
        // for the bounds to come out right.
        this.remainingPoints = nMaxPathPoints;
        segments = new ArrayList<PathSegment>();
        reset();
    }

    private void reset() {
        segments.clear();
        bounds.setEmpty();

        segmentType = 0;
        currentSegment = null;

        anchor.set(0, 0);
        zoomLevel = 0;

        boundsOffset.set(0, 0);
    }

    /**
     * Path line의 각 꼭지점(중간 좌표)을 추가하기 위한 함수
     * 
     * @param geo_longitude 경도
     * @param geo_latitude 위도
     * @param nType 세그먼트 타입
     */
    public void addPathPoint(double geo_longitude, double geo_latitude, int nType) {
        final NGPoint utm = NMapConverter.grs2UtmK(geo_longitude, geo_latitude);
        addPathPoint(utm.px, utm.py, nType, false);
    }

    public void addPathPoint(double geo_longitude, double geo_latitude, int nType, boolean startNewSegment) {
        final NGPoint utm = NMapConverter.grs2UtmK(geo_longitude, geo_latitude);
        addPathPoint(utm.px, utm.py, nType, startNewSegment);
    }

    /**
     * Path line의 각 꼭지점(중간 좌표)을 추가하기 위한 함수
     * 
     * @param mapPt_x utmk X
     * @param mapPt_y utmk Y
     * @param nType 세그먼트 타입
     */
    public void addPathPoint(int mapPt_x, int mapPt_y, int nType) {
        addPathPoint(mapPt_x, mapPt_y, nType, false);
    }

    /**
     * Path line의 각 꼭지점(중간 좌표)을 추가하기 위한 함수
     * 
     * @param mapPt_x utmk X
     * @param mapPt_y utmk Y
     * @param nType 세그먼트 타입, 양수이고 현재 타입과 다르면 새 세그먼트를 시작한다.
     * @param startNewSegment true이면 타입이 같아도 새 세그먼트를 시작한다.
     */
    public void addPathPoint(int mapPt_x, int mapPt_y, int nType, boolean startNewSegment) {
        // Any coordinate equal to 0 is rejected outright, for example when a conversion failed.
        if (mapPt_x == 0 || mapPt_y == 0) {
            Log.w("NMapPathData", "addPathPoint: invalid UTMK position=" + mapPt_x + ", " + mapPt_y);
            return;
        }

        // The first point with type 0 is treated as type 1, so a segment always exists.
        if (currentSegment == null && nType == 0) {
            nType = NMapPathLineStyle.TYPE_SOLID;
        }

        // A positive type that differs from the current one, or an explicit request, starts a new
        // segment; a type of 0 or less continues the current one.
        if ((segmentType != nType && nType > 0) || startNewSegment) {
            if (nType > 0) {
                if (currentSegment != null) {
                    // The joining point is also added to the previous segment, so consecutive
                    // segments share a vertex and the line has no gap.
                    currentSegment.addPoint(mapPt_x, mapPt_y);
                }

                segmentType = nType;

                currentSegment = new PathSegment(segmentType, remainingPoints);
                segments.add(currentSegment);
            }
        }

        // An out-of-range location is only logged; the point is still stored.
        if (NMapConverter.isValidLocation(mapPt_x, mapPt_y) == false) {
			Log.w("NMapPathData", "addPathPoint: invalid UTMK position=" + mapPt_x + ", " + mapPt_y);
        }

        // This can happen when startNewSegment is set with a non-positive type before any segment
        // exists.
        if (!Assertion.checkNotNull(currentSegment)) {
            return;
        }
        currentSegment.addPoint(mapPt_x, mapPt_y);
        if (remainingPoints > 0) {
            --remainingPoints;
        }

        // The bottom edge keeps the minimum y and the top edge the maximum, so bounds are in y-up
        // map space.
        bounds.bottom = Math.min(bounds.bottom, mapPt_y);
        bounds.top = Math.max(bounds.top, mapPt_y);
        bounds.left = Math.min(bounds.left, mapPt_x);
        bounds.right = Math.max(bounds.right, mapPt_x);
    }

    /**
     * @return path data에 추가된 path line의 각 꼭지점 좌표의 총 개수
     */
    public int countOfPathPoints() {
        int count = 0;
        for (PathSegment next : segments) {
            count += next.getPointCount();
        }
        return count;
    }

    /**
     * 추가된 Path line의 개수
     * 
     * @return Path line의 개수
     */
    public int countOfPathSegments() {
        return segments.size();
    }

    public void endPathData() {
    }

    /**
     * Path data의 영역
     * 
     * @return Path data의 영역
     */
    public Rect getBounds() {
        return bounds;
    }

    /**
     * Behaves the same as the circle version: the anchor is reset on a zoom change or when
     * keepAnchor is false, and the returned Point is reused.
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

        offsetPoint.px = -(viewport.origin.px - anchor.px);
        offsetPoint.py = viewport.origin.py - anchor.py;
        projection.toSizeInScreen(offsetPoint);

        boundsOffset.x = offsetPoint.px;
        boundsOffset.y = offsetPoint.py;

        return boundsOffset;
    }

	public Object getObject() {
		return object;
	}

	/**
	 * Path line style
	 * 
	 * @see NMapPathLineStyle
	 * @return Path line style
	 */
	public NMapPathLineStyle getPathLineStyle() {
		return pathLineStyle;
	}

    /**
     * 지정되는 index의 {@link PathSegment} 객체를 반환한다.
     * 
     * @param nLineIndex index
     * @return 지정되는 index의 {@link PathSegment} 객체
     */
    public PathSegment getPathSegment(int nLineIndex) {
        return segments.get(nLineIndex);
    }

    public void initPathData() {
        reset();

        NGPoint minUtm = NMapConverter.NMAP_LOCATION_MIN_UTMK;
        NGPoint maxUtm = NMapConverter.NMAP_LOCATION_MAX_UTMK;
        // Inverted extremes are set so that the first added point defines every edge.
        bounds.set(maxUtm.px, minUtm.py, minUtm.px, maxUtm.py);
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isRendered() {
        return rendered;
    }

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

    /**
     * Clearing the zoom level forces the next getBoundsOffset call to re-anchor, whatever
     * keepAnchor is.
     */
    public void onSizeChanged(int w, int h) {
        // 저장된 줌 레벨을 초기화하여 다음 offset 계산 때 기준점을 다시 잡도록 한다.
        zoomLevel = 0;

        for (int n = countOfPathSegments(), i = 0; i < n; i ++) {
            getPathSegment(i).onSizeChanged(w, h);
        }
    }

    public void setBounds(int left, int top, int right, int bottom) {
        bounds.set(left, top, right, bottom);
    }

    public void setHidden(boolean bHidden) {
        this.hidden = bHidden;
    }

	public void setObject(Object ctx) {
		this.object = ctx;
	}

	/**
	 * 지정된 Path line에 Path line style 정보를 설정한다.
	 * 
	 * @see NMapPathLineStyle
	 * @param pathStyle style
	 */
	public void setPathLineStyle(NMapPathLineStyle pathStyle) {
		this.pathLineStyle = pathStyle;
	}

    public void setRendered(boolean bRendered) {
        this.rendered = bRendered;
    }
}
