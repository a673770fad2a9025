/*
 * Draws route paths and radius circles for one map view, each shape reaching the screen only when
 * its bounds meet the visible area. Data comes in through the constructors, addPathData and
 * addCircleData; draw then culls each item against the screen rectangle, asks the load delegate to
 * fill in empty items, marks each item rendered or not, and hands the visible ones to a path or
 * circle renderer. hasPathData repeats draw's visibility test without drawing, and showAllPathData
 * zooms the map to the combined bounds of every item.
 */
package com.nhn.android.mapviewer.overlay;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.nhn.android.maps.NMapController;
import com.nhn.android.maps.NMapOverlay;
import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.maplib.NGPoint;
import com.nhn.android.maps.maplib.NMapConverter;
import com.nhn.android.maps.overlay.NMapCircleData;
import com.nhn.android.maps.overlay.NMapCircleStyle;
import com.nhn.android.maps.overlay.NMapPathData;
import com.nhn.android.maps.overlay.NMapPathLineStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * 경로,반경원 overlay
 *
 * @see NMapOverlay
 */
public class NMapPathDataOverlay extends NMapOverlay {

    /**
     * Circle list, style and renderer stay null until the first non-empty circle is added, so any
     * circle in the list always has a renderer and style ready.
     */
    private List<NMapCircleData> circleDataList = null;
    private NMapCircleStyle circleStyle = null;
    private CircleOverlayBase circleRenderer = null;
    private List<NMapPathData> pathDataList;
    private NMapPathLineStyle pathLineStyle;
    private PathOverlayBase pathRenderer;
    /**
     * Reused scratch rectangle filled with the screen bounds in UTMK units by both draw and
     * hasPathData.
     */
    private Rect screenRect = new Rect();
    private OnLoadDataDelegate loadDataDelegate = null;
    /**
     * Set on each non-shadow draw: false when there is no data or nothing meets the screen, true
     * otherwise.
     */
    private boolean hasVisibleData;
    private final NMapController mapController;
    private final NMapOverlayManager overlayManager;

    public NMapPathDataOverlay(NMapController mapController, NMapOverlayManager overlayManager) {

        this.mapController = mapController;
        this.overlayManager = overlayManager;
        initStyles();
    }

    /**
     * A null path or one with zero segments is ignored, leaving the list null until addPathData
     * supplies a path.
     */
    public NMapPathDataOverlay(NMapPathData pathData, NMapController mapController,
                               NMapOverlayManager overlayManager) {
        this.mapController = mapController;
        this.overlayManager = overlayManager;

        if (pathData != null && pathData.countOfPathSegments() > 0) {
            if (pathDataList == null) {
                pathDataList = new ArrayList<NMapPathData>(1);
            }
            pathDataList.add(pathData);
        }

        initStyles();
    }

    public NMapPathDataOverlay(List<NMapPathData> pathDataList, NMapController mapController,
                               NMapOverlayManager overlayManager) {

        this.mapController = mapController;
        this.overlayManager = overlayManager;
        // The caller's list object is kept, so later addPathData calls append to it; a null list
        // is replaced by a new one on the first add.
        this.pathDataList = pathDataList;

        initStyles();
    }

    /**
     * Needs mapController.getMapView() to be non-null, because the line style is built from the
     * view's context.
     */
    private void initStyles() {
        if (pathLineStyle == null) {
            NMapView mapView = mapController.getMapView();
            pathLineStyle = new NMapPathLineStyle(mapView.getContext());
        }

        if (pathRenderer == null) {
            pathRenderer = new PathOverlayBase();
        }

        // Always true after construction, which makes draw skip every frame while a zoom animation
        // runs.
        mIsDrawnOnSnapshot = true;
    }

    /**
     * @param visibleRect rect
     * @return true, if one of pathdata on this overaly is in visibleRect
     */
    private boolean intersectsRect(Rect visibleRect) {
        // Paths are tested before circles, and the first item whose bounds meet the rectangle ends
        // the search.
        if (pathDataList != null) {
            for (NMapPathData pathData : pathDataList) {

                // visible ranged
                if (PathOverlayBase.isVisibleIn(pathData, visibleRect)) {
                    return true;
                }
            }
        }

        if (circleDataList != null) {
            for (NMapCircleData circleData : circleDataList) {

                // visible ranged
                if (CircleOverlayBase.isVisibleIn(circleData, visibleRect)) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean hasAnyData() {
        if (pathDataList != null && pathDataList.size() > 0) {
            return true;
        }
        if (circleDataList != null && circleDataList.size() > 0) {
            return true;
        }

        return false;
    }

    /**
     * 반경원 데이터 추가
     *
     * @param circleData NMapCircleData
     */
    public void addCircleData(NMapCircleData circleData) {
        // Circles with fewer than one entry are dropped, as are null ones.
        if (circleData == null || circleData.count() < 1) {
            return;
        }
        if (circleDataList == null) {
            circleDataList = new ArrayList<NMapCircleData>(1);
        }
        circleDataList.add(circleData);

        if (circleStyle == null) {
            NMapView mapView = mapController.getMapView();
            circleStyle = new NMapCircleStyle(mapView.getContext());
        }

        if (circleRenderer == null) {
            circleRenderer = new CircleOverlayBase();
        }

        NMapView mapView = mapController.getMapView();
        mapView.postInvalidate();
    }

    /**
     * 경로 데이터 추가
     *
     * @param pathData NMapPathData
     */
    public void addPathData(NMapPathData pathData) {
        if (pathData == null || pathData.countOfPathSegments() < 1) {
            return;
        }
        if (pathDataList == null) {
            pathDataList = new ArrayList<NMapPathData>(1);
        }
        pathDataList.add(pathData);

        NMapView mapView = mapController.getMapView();
        mapView.postInvalidate();

    }

    @Override
    public void draw(Canvas canvas, NMapView mapView, boolean shadow) {

        // 확대 애니메이션 동작중에는 그리지 않음
        if (mIsDrawnOnSnapshot && mapController.isZoomingAnimation()) {
            return;
        }

        // Only the non-shadow pass draws; the shadow pass does nothing.
        if (!shadow && pathRenderer != null) {
            if (!hasAnyData()) {
                hasVisibleData = false;
                return;
            }

            // visible area
            com.nhn.android.maps.maplib.MapBounds screenRegion = mapView.getMapProjection().getScreenBoundsInUtmk();
            screenRect.left = screenRegion.getWest();
            screenRect.top = screenRegion.getNorth();
            screenRect.right = screenRegion.getEast();
            screenRect.bottom = screenRegion.getSouth();
            if (!intersectsRect(screenRect)) {
                hasVisibleData = false;
                return;
            }

            hasVisibleData = true;

            // Save and restore bracket all rendering so renderer changes to the canvas do not leak
            // into later overlays.
            canvas.save();

            if (pathDataList != null) {
                for (NMapPathData pathData : pathDataList) {

                    // Off-screen items are marked not rendered and skipped, so only items inside
                    // the screen rectangle are handed to the renderer.
                    if (!PathOverlayBase.isVisibleIn(pathData, screenRect)) {
                        pathData.setRendered(false);
                        continue;
                    }

                    // An on-screen path with no segments asks the delegate to load it, then is
                    // passed to the renderer in the same frame.
                    if (pathData.countOfPathSegments() < 1) {
                        OnLoadDataDelegate loadDelegate = loadDataDelegate;
                        if (loadDelegate != null) {
                            loadDelegate.loadPathData(pathData);
                        }
                    }
                    pathData.setRendered(true);
                    pathRenderer.drawPaths(pathData, pathLineStyle, canvas, mapView,
                            mIsDrawnOnSnapshot, mIsDrawingOnSanpshot);
                }
            }

            if (circleDataList != null) {
                for (NMapCircleData circleData : circleDataList) {

                    if (!CircleOverlayBase.isVisibleIn(circleData, screenRect)) {
                        circleData.setRendered(false);
                        continue;
                    }

                    if (circleData.count() < 1) {
                        OnLoadDataDelegate loadDelegate = loadDataDelegate;
                        if (loadDelegate != null) {
                            // Circles use the same loadPathData callback, which is why the
                            // delegate takes an Object.
                            loadDelegate.loadPathData(circleData);
                        }
                    }
                    circleData.setRendered(true);
                    circleRenderer.drawCircles(circleData, circleStyle, canvas, mapView,
                            mIsDrawnOnSnapshot, mIsDrawingOnSanpshot);
                }
            }

            canvas.restore();

        }

    }

    /**
     * 화면 영역 안의 경로 데이터 여부를 확인
     *
     * @return true - 경로 데이터가 있을 경우
     * false - 경로 데이터가 없을 경우
     */
    @Override
    public boolean hasPathData() {
        // If the map view is null, this returns true whenever any data exists, without checking
        // visibility; unlike draw, it leaves hasVisibleData untouched.
        boolean isExist = hasAnyData();
        if (isExist) {
            NMapView mapView = mapController.getMapView();
            if (mapView != null) {
                // visible area
                com.nhn.android.maps.maplib.MapBounds screenRegion = mapView.getMapProjection().getScreenBoundsInUtmk();
                screenRect.left = screenRegion.getWest();
                screenRect.top = screenRegion.getNorth();
                screenRect.right = screenRegion.getEast();
                screenRect.bottom = screenRegion.getSouth();

                isExist = intersectsRect(screenRect);
            }
        }

        return isExist;
    }

    /**
     * @param w new width
     * @param h new height
     */
    @Override
    protected void onSizeChanged(int w, int h) {

        // Forwards the new view size to every path and circle item.
        if (pathDataList != null) {
            for (NMapPathData pathData : pathDataList) {
                pathData.onSizeChanged(w, h);
            }
        }
        if (circleDataList != null) {
            for (NMapCircleData circleData : circleDataList) {
                circleData.onSizeChanged(w, h);
            }
        }
    }

    /**
     * Has no effect if the line style is null.
     */
    public void setLineColor(int rgb, int alpha) {
        if (pathLineStyle != null) {
            pathLineStyle.setLineColor(rgb, alpha);
        }
    }

    public void setLineWidth(float width) {
        if (pathLineStyle != null) {
            pathLineStyle.setLineWidth(width);
        }
    }

    public void setOnLoadDataDelegate(OnLoadDataDelegate delegate) {
        loadDataDelegate = delegate;
    }

    public void showAllPathData(int level) {
        if (overlayManager != null) {
            overlayManager.hideOverlappedView();
        }

        boolean isGoodBound = false;
        NGPoint minPoint = NMapConverter.NMAP_LOCATION_MIN_UTMK;
        NGPoint maxPoint = NMapConverter.NMAP_LOCATION_MAX_UTMK;
        // The region starts inverted: left is the largest x, right the smallest, top the smallest
        // y and bottom the largest. The first item's bounds therefore replace each edge. For
        // example, paths spanning x 100–200 and 300–500 yield left 100 and right 500.
        Rect region = new Rect(maxPoint.px, minPoint.py, minPoint.px, maxPoint.py);
        if (pathDataList != null) {
            for (NMapPathData pathData : pathDataList) {
                Rect capBounds = pathData.getBounds();

                region.bottom = Math.min(region.bottom, capBounds.bottom);
                // Top keeps the larger y and bottom the smaller, following the item bounds' own
                // orientation.
                region.top = Math.max(region.top, capBounds.top);
                region.left = Math.min(region.left, capBounds.left);
                region.right = Math.max(region.right, capBounds.right);
                isGoodBound = true;
            }
        }
        if (circleDataList != null) {
            for (NMapCircleData circleData : circleDataList) {
                Rect capBounds = circleData.getBounds();

                region.bottom = Math.min(region.bottom, capBounds.bottom);
                region.top = Math.max(region.top, capBounds.top);
                region.left = Math.min(region.left, capBounds.left);
                region.right = Math.max(region.right, capBounds.right);
                isGoodBound = true;
            }
        }

        // With no items in either list the region would stay inverted, so no zoom is done.
        if (isGoodBound) {
            mapController.zoomToBounds(region, level);
        }
    }

    /**
     * 라인 오버레이에서 사용되는 on load data delegate 인터페이스. on-demand 방식으로 오버레이 데이터를 로딩하기 위해
     * 해당 맵 아이템에 대한 location point가 정의안된 부분에 대해
     */
    public interface OnLoadDataDelegate {
        /**
         * Called from draw for a visible path or circle whose point count is below one; the
         * argument is the NMapPathData or NMapCircleData itself.
         */
        void loadPathData(Object drawingPathData);
    }

}
