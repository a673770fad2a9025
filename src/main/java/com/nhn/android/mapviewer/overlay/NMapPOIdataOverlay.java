package com.nhn.android.mapviewer.overlay;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.nhn.android.maps.NMapController;
import com.nhn.android.maps.NMapItemizedOverlay;
import com.nhn.android.maps.NMapOverlay;
import com.nhn.android.maps.NMapOverlayItem;
import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.LegacyDataProvider;
import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.maps.maplib.NMapConverter;
import com.nhn.android.maps.overlay.NMapPOIdata;
import com.nhn.android.maps.overlay.NMapPOIitem;

/**
 * 맵 객체 오버레이(NMapPOIdataOverlay) 클래스
 * <p>
 * - Floating Item 지원 (드래그, dispatch)
 * <p>
 * - onTap 함수내에서 tap 된 아이템을 찾아 포커스를 설정/해제함
 *
 * @see NMapOverlay
 */
public class NMapPOIdataOverlay extends NMapItemizedOverlay {

    /**
     * Dispatch Item 등록 Delay Time
     * <p>
     * Floating Item의 MODE 가 DISPATCHABLE이면 일정 시간 후 등록
     */
    private static final int STATIONARY_TO_DRAGMODE_DELAY = 250;

    /**
     * Scratch dirty region reused on every drag move, so a move allocates nothing; it ends up
     * holding the union of the item's previous and new screen bounds.
     */
    private final Rect invalidRect = new Rect();
    /* temps */
    private final Rect itemRect = new Rect();
    private final NMapController mapController;
    private final NMapOverlayManager overlayManager;
    private final NMapPOIdata poiData;
    /**
     * Screen pixel of the dragged item when the drag began; handleDrag adds the finger's offset
     * from touchStartX/Y to it.
     */
    private final android.graphics.Point dragStartPoint = new android.graphics.Point();
    private OnStateChangeListener stateChangeListener;
    private OnFloatingItemChangeListener floatingItemChangeListener;
    private OnDragItemChangeListener dragItemChangeListener;
    private OnInfoLayersListener infoLayersListener;
    private boolean notifyMapCenterBeforeAnimEnd;

    /**
     * 터치 가능한 아이템
     * <p>
     * isTouchable()이 true인 아이템
     */
    private NMapPOIitem touchableItem;
    private boolean focusedBySelectItem;
    private OnFloatingItemDispatchListener floatingItemDispatchListener;
    /**
     * Draggable Mode 설정된 아이템
     */
    private NMapPOIitem dragItem;
    /**
     * OR of getFloatingMode() over every item createItem returned since the last resetState;
     * onTouchEvent tests a bit of it on ACTION_DOWN.
     */
    private int floatingFlags;
    private int touchStartX;
    private int touchStartY;
    private final android.graphics.Point dragPoint = new android.graphics.Point();
    /**
     * Posted on ACTION_DOWN and run STATIONARY_TO_DRAGMODE_DELAY (250 ms) later unless
     * cancelDispatch removes it first. A run queued before resetState finds dispatchItem null and
     * does nothing.
     */
    private final Runnable dispatchRunnable = new Runnable() {

        @Override
        public void run() {
            if (dispatchItem != null) {
                // dispatch
                notifyDispatchStart(dispatchItem, dispatchEvent);

                // An accepted dispatch hides the item and the reference is dropped here. If it
                // stays visible, dispatchItem stays set, and the next ACTION_DOWN or ACTION_UP
                // cancels it instead of scheduling another.
                if (dispatchItem.getVisibility() != View.VISIBLE) {
                    dispatchItem = null;
                }
            }
        }
    };
    /**
     * Created only when a focus animation first needs it, and set back to null once discarded, so
     * the next pending focus builds a fresh one.
     */
    private com.nhn.android.maps.maplib.FloatAnimator focusAnimator;
    private NMapPOIitem dispatchItem;
    private MotionEvent dispatchEvent;
    /**
     * Set on each successful focus and cleared by setFocusedItemAnimationMatrix, so the focus
     * animation plays at most once per focus change.
     */
    private boolean focusAnimationPending = false;
    private boolean focusAnimationEnabled = false;

    /**
     * Overaly Item instance 생성자.
     *
     * @param poiData       POI data
     * @param marker        기본 Marker
     * @param mapController Map Controller
     */
    public NMapPOIdataOverlay(NMapPOIdata poiData, Drawable marker, NMapController mapController,
                              NMapOverlayManager overlayManager) {

        super(marker);

        // A marker whose bounds are still empty is anchored at its bottom center. Bounds the
        // caller already set are left unchanged.
        if (marker != null) {
            final Rect bounds = marker.getBounds();
            if (bounds.isEmpty()) {
                NMapOverlayItem.boundCenterBottom(marker);
            }
        }
        // These checks come after super(marker) because the Java constructor call must come first;
        // no instance state is used before they pass.
        if (poiData == null) {
            throw new IllegalArgumentException(
                    "NMapPOIdataOverlay cannot be created without instances of NMapPOIdata.");
        }
        if (mapController == null) {
            throw new IllegalArgumentException(
                    "NMapPOIdataOverlay cannot be created without instances of NMapController.");
        }

        this.mapController = mapController;
        this.overlayManager = overlayManager;
        this.poiData = poiData;
        notifyMapCenterBeforeAnimEnd = false;
        stateChangeListener = null;
        // This must stay last: populate() inside resetState calls size() and createItem(), and
        // both read poiData.
        resetState();
    }

    /**
     * show specified POI at index.
     *
     * @param index index of POI
     */
    private void showPOIdataAtIndex(int index) {
        // An index that yields no item clears the focus instead, which is how onTap and
        // deselectFocus unfocus with -1.
        NMapPOIitem item = poiData.getPOIitem(index);
        if (item != null) {
            super.setFocus(item);
            // Only a real focus arms the scale animation; clearing focus never does.
            focusAnimationPending = true;
        } else {
            // select none
            setLastFocusedIndex(-1);
        }
    }

    /**
     * @see NMapItemizedOverlay#createItem(int)
     */
    @Override
    protected NMapOverlayItem createItem(int i) {
        final NMapPOIitem item = poiData.getPOIitem(i);
        if (item != null) {
            // Flags only accumulate here. They are reset solely by resetState, just before it
            // repopulates.
            floatingFlags |= item.getFloatingMode();
            // If several items are touchable, the last one createItem visits is kept;
            // moveDraggedItem moves only that one.
            if (item.isTouchable()) {
                touchableItem = item;
            }
        }

        return item;
    }

    public void deselectFocusedPOIitem() {
        deselectFocus();
    }

    @Override
    protected void drawItem(Canvas canvas, NMapView mapView, boolean shadow, Drawable drawable,
                            NMapOverlayItem item) {
        // The dragged item is drawn at the finger-tracking pixel in dragPoint, not at its stored
        // geo point, which changes only when the drag ends.
        if (item == dragItem) {
            if (mapView.isAutoRotateEnabled()) {
                // save() and restore() are both guarded by the same flag so they always pair.
                canvas.save(Canvas.MATRIX_SAVE_FLAG);

                Matrix matrix = canvas.getMatrix();
                // Rotating by the negative map angle around the drag point cancels the map's
                // rotation for this marker.
                matrix.preRotate(-mapView.getRoateAngle(), dragPoint.x, dragPoint.y);
                canvas.setMatrix(matrix);
            }

            NMapOverlay.drawAt(canvas, drawable, dragPoint.x, dragPoint.y, shadow);

            if (mapView.isAutoRotateEnabled()) {
                canvas.restore();
            }
        } else {
            super.drawItem(canvas, mapView, shadow, drawable, item);
        }
    }

    public int findClosestPoiIndex(NGeoPoint point) {
        int size = size();
        double distance;

        int closestIndex = 0;
        double minDist = Double.MAX_VALUE;

        for (int i = 0; i < size; i++) {
            NMapPOIitem item = getPOIitemAtIndex(i);
            if (item == null) {
                continue;
            }

            distance = NMapConverter.distLoLa(point, item.getPoint());
            if (distance < minDist) {
                minDist = distance;
                closestIndex = i;
            }
        }

        return closestIndex;
    }

    /**
     * get on state change listener
     */
    public OnStateChangeListener getOnStateChangeListener() {
        return stateChangeListener;
    }

    /**
     * get povider POI data
     *
     * @return POI data object
     */
    public NMapPOIdata getPOIdata() {
        return poiData;
    }

    /**
     * get POI data specified by index
     *
     * @param index POI index
     * @return POI data object
     */
    public NMapPOIitem getPOIitemAtIndex(int index) {

        return poiData.getPOIitem(index);
    }

    public boolean hasNotifiedMapCenterBeforeAnimEnd() {
        return notifyMapCenterBeforeAnimEnd;
    }

    /**
     * return whether last Focused POI is selected via selectPOIitem API
     *
     * @return true, if selectPOIitem(...) API call selectPOIitem or
     * selectPOIitemAtIndex false. if user tap one POI item
     */
    public boolean isFocusedBySelectItem() {
        return focusedBySelectItem;
    }

    /**
     * check whether location point is inside Overaly
     *
     * @param longitude longitude point
     * @param latitude  latitude point
     * @return true, if the location point is within current overall
     * bounds.
     */
    public boolean isLocationInBounds(double longitude, double latitude) {
        // Strict comparisons with top as the larger latitude and bottom as the smaller: a point
        // lying exactly on an edge counts as outside.
        Rect overlayBounds = super.getBoundsE6();
        int pointx = NGeoPoint.toLongitudeE6(longitude);
        int pointy = NGeoPoint.toLatitudeE6(latitude);

        return pointx > overlayBounds.left && pointx < overlayBounds.right
                && pointy < overlayBounds.top && pointy > overlayBounds.bottom;
    }

    /**
     * @see NMapItemizedOverlay#onTap(int)
     */
    @Override
    protected boolean onTap(int index) {
        // 최근에 onTap()이 발생한 인덱스가 기존에 포커싱중인 인덱스와 동일한 값이면 포커스해제
        int focusIndex;
        // Tapping the item that is already focused toggles focus off.
        if (mLastFocusedIndex == index) {
            focusIndex = -1;
        } else {
            focusIndex = index;
        }

        showPOIdataAtIndex(focusIndex);

        return true;
    }

    /**
     * @see NMapItemizedOverlay#onTap(int, int, NMapView)
     */
    @Override
    public boolean onTap(int x, int y, NMapView mapView) {

        boolean tapped = super.onTap(x, y, mapView);

        // A tap that hits no item moves the touchable item, if there is one, to the tapped pixel.
        if (!tapped) {
            moveDraggedItem(x, y, mapView);
        }

        return tapped;
    }

    /**
     * @see NMapItemizedOverlay#onTouchEvent(MotionEvent, NMapView)
     * @see #handleDrag(MotionEvent, NMapView)
     * @see #cancelDispatch(NMapView)
     * @see #startDrag(NMapView, NMapPOIitem)
     * @see #scheduleDispatch(NMapView, NMapPOIitem, MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event, NMapView mapView) {

        // While a drag is active, every event goes to handleDrag and the base class never sees it.
        // The event that ends the drag returns false here and falls through.
        if (handleDrag(event, mapView)) {
            return true;
        }

        final int eventAction = event.getAction();
        final int eventX = (int) event.getX();
        final int eventY = (int) event.getY();
        final boolean handled = super.onTouchEvent(event, mapView);

        if (handled) {
            switch (eventAction) {
                case MotionEvent.ACTION_DOWN: {
                    // The press position must be recorded before startDrag below, because
                    // handleDrag measures the finger offset from it.
                    touchStartX = eventX;
                    touchStartY = eventY;
                    NMapPOIitem item = (NMapPOIitem) super.getPressedItem();

                    // A dispatch left over from an earlier press is cancelled, and no new one is
                    // scheduled on this press.
                    if (dispatchItem != null) {
                        // 한 번 DispatchItem이 설정되고 끝난 경우
                        cancelDispatch(mapView);
                    } else if (item != null && item.isDispatchable()) {
                        // DISPATCHABLE 아이템이면 delay를 적용
                        scheduleDispatch(mapView, item, event);
                    }

                    // draggable mode flag
                    if ((floatingFlags & 8) != 0) {
                        // DRAGGABLE은 바로 등록
                        startDrag(mapView, (NMapPOIitem) super.getPressedItem());
                    }
                }
                break;

                // A press released within 250 ms cancels the pending dispatch before it can fire.
                case MotionEvent.ACTION_UP: {
                    if (dispatchItem != null) {
                        cancelDispatch(mapView);
                    }
                }
                break;
            }
        } else if (dispatchItem != null) {
            cancelDispatch(mapView);
        }
        return handled;
    }

    public void removeAllPOIdata() {
        poiData.removeAllPOIdata();
        resetState();
    }

    /**
     * remove POI data
     *
     * @param startIndex POI index where to remove
     * @param endIndex   index after the last POI to remove
     */
    public void removePOIdata(int startIndex, int endIndex) {

        if (poiData.removePOIdata(startIndex, endIndex)) {
            resetState();
        }
    }

    /**
     * @param index index
     */
    public void removePOIitem(int index) {

        if (poiData.removePOIitem(index)) {
            resetState();
        }
    }

    /**
     * @param idTag object
     */
    public void removePOIitem(Object idTag) {
        if (poiData.removePOIitem(idTag)) {
            resetState();
        }
    }

    /**
     * show specified POI selected
     *
     * @param index       POI index
     * @param animatePans show animation or NOT?
     */
    public void selectPOIitem(int index, boolean animatePans) {

        focusItem(poiData.getPOIitem(index), index, animatePans, true);

    }

    public void selectPOIitem(NMapPOIitem item, boolean animatePans) {
        selectPOIitem(item, animatePans, true);
    }

    /**
     * If indexOf finds no match, focusItem still pans to item, but showPOIdataAtIndex clears the
     * focus.
     */
    public void selectPOIitem(NMapPOIitem item, boolean animatePans, boolean byTap) {
        int index = poiData.indexOf(item);
        focusItem(item, index, animatePans, byTap);
    }

    /**
     * show specified POI selected
     * <p>
     * If a POI matching id exists in the list of POI data in the
     * overlay, that POI is focused. Otherwise, nothing happens.
     *
     * @param id          id of POI to focus
     * @param animatePans show animation or NOT?
     */
    public void selectPOIitemBy(int id, boolean animatePans) {
        int index = poiData.indexOfItemWith(id);
        if (index > -1) {
            selectPOIitem(index, animatePans);
        }
    }

    /**
     * show specified POI selected
     * <p>
     * If a POI matching extra exists in the list of POI data in the
     * overlay, that POI is focused. Otherwise, nothing happens.
     *
     * @param extra       data object linked to the POI to focus
     * @param animatePans show animation or NOT?
     */
    public void selectPOIitemBy(Object extra, boolean animatePans) {
        int index = poiData.indexOfItemWith(extra);
        if (index > -1) {
            selectPOIitem(index, animatePans);
        }
    }

    public void setEnableFocusedItemAnimation(boolean enable) {
        focusAnimationEnabled = enable;
    }

    @Override
    protected void setFocusedItemAnimationMatrix(Canvas canvas, NMapView mapView, long drawingTime,
                                                 int pivotX, int pivotY) {

        // The pending flag is always consumed: immediately when animation is disabled, otherwise
        // when the animator finishes.
        if (focusAnimationPending) {
            if (!focusAnimationEnabled) {
                focusAnimationPending = false;
            } else {
                // skip the animation for canvases rejected by the library check
                if (LegacyDataProvider.getInstance().isCanvasAccelerated(canvas)) {
                    focusAnimationPending = false;
                    return;
                }
                if (focusAnimator == null) {
                    focusAnimator = new com.nhn.android.maps.maplib.FloatAnimator(new LinearInterpolator(), 300);
                    focusAnimator.setRange(0.5f, 1.0f);
                    focusAnimator.start(true);
                }

                // On the finishing frame, no scale is applied, so the item is drawn at its plain
                // size.
                if (focusAnimator.isFinished(drawingTime)) {
                    focusAnimationPending = false;

                    if (!focusAnimator.isRunning()) {
                        focusAnimator.stop();
                        focusAnimator = null;
                    }
                } else {
                    // execute animation
                    float scale = focusAnimator.getValue(drawingTime);
                    // The scale is applied about the pivot the base class supplies. postInvalidate
                    // below keeps requesting frames until the animator finishes.
                    Matrix matrix = canvas.getMatrix();
                    matrix.preScale(scale, scale, pivotX, pivotY);
                    canvas.setMatrix(matrix);

                    // continue animation on next drawing
                    mapView.postInvalidate();
                }
            }
        }
    }

    @Override
    public void setHidden(boolean hidden) {
        // Repeating the current state is a no-op, so callouts and focus are not cleared twice.
        if (isHidden() == hidden) {
            return;
        }

        super.setHidden(hidden);

        // Hiding either clears the callout this overlay owns or drops its focus, never both.
        if (hidden) {
            if (overlayManager.hasCalloutOverlay(this)) {
                overlayManager.clearCalloutOverlay();
            } else {
                deselectFocusedPOIitem();
            }
        }
    }

    public void setNotifyMapCenterBeforeAnimEnd(boolean aIsNotify) {
        notifyMapCenterBeforeAnimEnd = aIsNotify;
    }

    public void setOnFloatingItemChangeListener(OnFloatingItemChangeListener listener) {
        floatingItemChangeListener = listener;
    }

    public void setOnFloatingItemDispatchListener(OnFloatingItemDispatchListener listener) {
        floatingItemDispatchListener = listener;
    }

    public void setOnInfoLayersListener(OnInfoLayersListener listener) {
        infoLayersListener = listener;
    }

    /**
     * set or clear on state change listener
     *
     * @param listener POI overlay listenr
     */
    public void setOnStateChangeListener(OnStateChangeListener listener) {
        stateChangeListener = listener;
    }

    /**
     * show all POI on a current map
     *
     * @param level value passed to zoomToBoundsE6
     */
    public void showAllPOIdata(int level) {
        // hide the balloon outlay first
        if (overlayManager != null) {
            overlayManager.hideOverlappedView();
        }

        mapController.zoomToBoundsE6(super.getBoundsE6(), level);
    }

    /**
     * @see NMapItemizedOverlay#size()
     */
    @Override
    public int size() {
        return poiData.count();
    }

    /**
     * marker image 중 하나를 바꾸고자 할 때 특정 아이템의 image만 변경시킴
     *
     * @param index 바꾸려고 하는 아이템의 index
     */
    public void updateMarkerAtIndex(int index) {
        updateMarkerForPOIitem(poiData.getPOIitem(index));
    }

    /**
     * marker image 중 하나를 바꾸고자 할 때 특정 아이템의 image만 변경시킴
     *
     * @param poiItem 바꾸려고 하는 아이템 오브젝트
     */
    public void updateMarkerForPOIitem(NMapPOIitem poiItem) {
        if (poiItem == null) {
            return;
        }

        super.updateMarkerForItem(poiItem);
        overlayManager.populate();
    }

    /**
     * Uses touchableItem, not dragItem, so this works even when no drag is in progress.
     */
    private void moveDraggedItem(int x, int y, NMapView mapView) {
        if (touchableItem == null) {
            return;
        }
        NGeoPoint newCenter = mapView.getMapProjection().fromPixels(x, y);
        touchableItem.setPoint(newCenter);
        notifyPointChanged(touchableItem);
        mapView.postInvalidate();
    }

    private void cancelDispatch(NMapView mapView) {
        if (dispatchItem == null) {
            return;
        }

        // Clearing the fields and removing the callback together mean a queued run cannot dispatch
        // a cancelled item.
        dispatchItem = null;
        dispatchEvent = null;
        mapView.removeCallbacks(dispatchRunnable);
    }

    private void startDrag(NMapView mapView, NMapPOIitem item) {
        if (item == null || !item.isDraggable()) {
            dragItem = null;
            return;
        }

        dragItem = item;
        // itemRect receives the item's current screen bounds and serves as the previous dirty area
        // on the first ACTION_MOVE.
        mapView.getMapProjection().toPixels(dragItem.getPointInUtmk(), dragStartPoint);
        computeItemBounds(dragItem, dragStartPoint.x, dragStartPoint.y, itemRect);
        // dragPoint starts at the item's own pixel, so drawing before any move shows the item
        // where it was.
        dragPoint.set(dragStartPoint.x, dragStartPoint.y);

        if (dragItemChangeListener != null) {
            dragItemChangeListener.onDragStarted(this, dragItem);
        }
    }

    private void scheduleDispatch(NMapView mapView, NMapPOIitem item, MotionEvent event) {
        if (item == null || !item.isDispatchable()) {
            dispatchItem = null;
            dispatchEvent = null;
            return;
        }

        // A copy of the MotionEvent is kept until the delayed run hands it to the dispatch
        // listener; the framework recycles the original once it is dispatched.
        dispatchItem = item;
        dispatchEvent = MotionEvent.obtain(event);
        mapView.postDelayed(dispatchRunnable, STATIONARY_TO_DRAGMODE_DELAY);
    }

    /**
     * @param item the POI item
     * @param x    screen X coordinates
     * @param y    screen Y coordinates
     * @param out  the output param
     */
    private void computeItemBounds(NMapPOIitem item, int x, int y, Rect out) {
        Rect bounds = getItemBounds(item);
        out.set(bounds);
        // Item bounds are relative to the drawing point, so they are shifted to screen pixels and
        // then grown by one pixel on every side. For example, bounds (-10,-20,10,0) at (100,200)
        // become (89,179,111,201).
        out.offset(x, y);
        // for better redrawing...
        out.inset(-1, -1);
    }

    private void focusItem(NMapPOIitem item, int index, boolean animatePans, boolean byTap) {
        if (item != null) {
            if (overlayManager != null) {
                overlayManager.hideOverlappedView();
            }
        } else {
            // A null item does nothing: no view is hidden, focus is unchanged and there is no pan.
            return;
        }

        // isFocusedBySelectItem() reports byTap only to callbacks run during showPOIdataAtIndex,
        // and false at every other time.
        focusedBySelectItem = byTap;

        showPOIdataAtIndex(index);

        focusedBySelectItem = false;

        if (animatePans) {
            mapController.animateTo(item, notifyMapCenterBeforeAnimEnd);
        }
    }

    private boolean handleDrag(MotionEvent event, NMapView mapView) {
        if (dragItem == null) {
            return false;
        }

        int action = event.getAction();
        int eventX = (int) event.getX();
        int eventY = (int) event.getY();
        // New pixel = start pixel + finger delta. With start (100,200), press (50,60) and finger
        // now at (70,55), dragPoint is (120,195).
        dragPoint.x = dragStartPoint.x + (eventX - touchStartX);
        dragPoint.y = dragStartPoint.y + (eventY - touchStartY);

        if (action == MotionEvent.ACTION_MOVE) {
            // Only the union of the old and new bounds is repainted. With auto-rotate the marker
            // is drawn rotated and may fall outside that union, so the whole view is invalidated
            // instead.
            invalidRect.set(itemRect);
            computeItemBounds(dragItem, dragPoint.x, dragPoint.y, itemRect);
            invalidRect.union(itemRect);

            if (mapView.isAutoRotateEnabled()) {
                mapView.postInvalidate();
            } else {
                mapView.postInvalidate(invalidRect.left, invalidRect.top, invalidRect.right,
                        invalidRect.bottom);
            }
        } else {
            // 드래그가 끝나면 아이템 위치를 갱신
            NGeoPoint newPoint = mapView.getMapProjection().fromPixels(dragPoint.x, dragPoint.y);
            // Any action other than ACTION_MOVE (UP, CANCEL or another DOWN) commits the drag: the
            // item receives the geo point under dragPoint and the listeners are told.
            dragItem.setPoint(newPoint);
            notifyPointChanged(dragItem);

            if (dragItemChangeListener != null) {
                dragItemChangeListener.onDragEnded(this, dragItem);
            }

            dragItem = null;
        }

        // True only while the drag continues, so the ending event also reaches the base class.
        return (dragItem != null);
    }

    /**
     * initialize states
     * <p>
     * floatingFlags = 0, touchableItem, dragItem, and dispatchItem = null
     *
     * @see #floatingFlags
     * @see #touchableItem
     * @see #dragItem
     * @see #dispatchItem
     */
    private void resetState() {
        // Derived state is cleared before populate(), which rebuilds floatingFlags and
        // touchableItem from the current items through createItem.
        floatingFlags = 0;
        touchableItem = null;
        dragItem = null;
        dispatchItem = null;
        dispatchEvent = null;
        super.populate();
        super.setLastFocusedIndex(-1);
    }

    private void deselectFocus() {
        if (mLastFocusedIndex > -1) {
            showPOIdataAtIndex(-1);
        }
    }

    protected void notifyInfoLayersCleared() {
        if (infoLayersListener != null) {
            infoLayersListener.onInfoLayersCleared(this);
        }
    }

    protected void notifyFocusChanged(NMapPOIitem item) {
        if (stateChangeListener != null) {
            stateChangeListener.onFocusChanged(this, item);
        }
    }

    protected void notifyDispatchStart(NMapPOIitem item, MotionEvent event) {
        if (floatingItemDispatchListener != null) {
            if (floatingItemDispatchListener.onDispatchStart(this, item, event)) {
                // Only a listener returning true hides the item. Without a listener, nothing is
                // dispatched and the item stays visible.
                item.setVisibility(View.GONE);
                overlayManager.populate();
            }
        }
    }

    protected void setDragItemChangeListener(OnDragItemChangeListener listener) {
        dragItemChangeListener = listener;
    }

    protected void handleCalloutClick(NMapPOIitem item) {
        notifyCalloutClick(item);
    }

    protected void hideInfoLayers() {
        showInfoLayers(false);
    }

    protected void setInternalOnDragItemChangeListener(OnDragItemChangeListener listener) {
        setDragItemChangeListener(listener);
    }

    protected void notifyCalloutClick(NMapPOIitem item) {
        if (stateChangeListener != null) {
            stateChangeListener.onCalloutClick(this, item);
        }
    }

    protected void notifyPointChanged(NMapPOIitem item) {
        if (floatingItemChangeListener != null) {
            floatingItemChangeListener.onPointChanged(this, item);
        }
    }

    /**
     * POI data overlay에 대한 이벤트 처리용 interface
     */
    public interface OnStateChangeListener {

        /**
         * 말풍선 클릭
         *
         * @param poiDataOverlay NMapPOIdataOverlay
         * @param poiItem        NMapPOIitem
         */
        void onCalloutClick(NMapPOIdataOverlay poiDataOverlay, NMapPOIitem poiItem);

        /**
         * focus state 변경
         *
         * @param poiDataOverlay NMapPOIdataOverlay
         * @param poiItem        NMapPOIitem
         */
        public void onFocusChanged(NMapPOIdataOverlay poiDataOverlay, NMapPOIitem poiItem);
    }

    public interface OnInfoLayersListener {
        void onInfoLayersCleared(NMapPOIdataOverlay poiDataOverlay);
    }

    /**
     * Functions in this interface are invoked with overlayItem.pointUtmk changes
     */
    public interface OnFloatingItemChangeListener {
        void onPointChanged(NMapPOIdataOverlay poiDataOverlay, NMapPOIitem poiItem);
    }

    /**
     * Dispatch 된 Floating Item을 받아서 처리할 리스너
     */
    public interface OnFloatingItemDispatchListener {

        /**
         * @param poiDataOverlay Overlay
         * @param item           Item
         * @param event          Event
         * @return true: Dispatched Mode of ItemData change, false : NOT
         */
        boolean onDispatchStart(NMapPOIdataOverlay poiDataOverlay, NMapPOIitem item,
                                MotionEvent event);

    }

    /**
     * Draggable 모드인 아이템 등록 시작/끝을 받아서 처리할 리스너
     */
    protected interface OnDragItemChangeListener {
        void onDragStarted(NMapPOIdataOverlay poiDataOverlay, NMapPOIitem item);

        void onDragEnded(NMapPOIdataOverlay poiDataOverlay, NMapPOIitem item);
    }

}
