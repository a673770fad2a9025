package com.nhn.android.maps;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.maps.maplib.NMapConverter;
import com.nhn.android.util.Assertion;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * NMapItemizedOverlay는 Location Data를 화면에 표시할 수 있는 기본적인 기능을
 * 제공해주는 추상 클래스입니다.<br/>
 * 서브 클래스는 {@link #size()}에서 아이템의 개수를 반환하고 {@link #createItem(int)}에서
 * 파라미터로 주어진 index에 해당하는 NMapOverlayItem을 생성합니다.<br>
 * {@link #populate()} 함수는 {@link #size()}를 불러오고 각 index에 대해
 * {@link #createItem(int)} 함수를 호출하여 아이템 목록과 bound 영역을 구성합니다.<br>
 *
 * @see NMapOverlay
 * @see NMapView
 * @see NMapOverlayItem
 */
public abstract class NMapItemizedOverlay extends NMapOverlay {

	/**
	 * NMapItemizedOverlay OnFocusChangeListener <br>
	 *
	 * @see NMapOverlayItem
	 * @see NMapItemizedOverlay
	 */
	public static interface OnFocusChangeListener {

		/**
		 * 현재 포커싱된 Item이 다른 Item으로 변경되었을 때 호출됩니다.
		 *
		 * @param overlay
		 *             포커싱된 Item이 포함된 NMapItemizedOverlay
		 * @param item
		 *             포커스된 NMapOverlayItem. null일 수 있습니다.
		 */
		void onFocusChanged(NMapItemizedOverlay overlay, NMapOverlayItem item);
	}

	// ===========================================================
	// Constants
	// ===========================================================

	// 마커 상태
	private static final int SELECTED = 1 << 1;
	private static final int FOCUSED = 1 << 2;
	/**
	 * PRESSED, SELECTED and FOCUSED are OR-ed together per item in markerStates and passed to
	 * getMarker(stateBits), so each needs its own bit.
	 */
	private static final int PRESSED = 1 << 0;
	/**
	 * TOUCHED has the same bit value as SELECTED. They are kept in different fields (touchState
	 * and markerStates), so the two never collide as long as TOUCHED stays out of markerStates.
	 */
	private static final int TOUCHED = 1 << 1;

	// 인포 레이어가 표시될 최대 개수
	private static final int MAX_INFO_LAYER_DRAW_COUNT = 10;

	// 터치 영역의 최소 크기
	private static final int DEFAULT_WIDTH_HEIGHT = 10;

	/* INT */
	private int latSpanE6;
	private int lonSpanE6;
	private int selectedIndex;
	private int pressedIndex;
	private int touchState;
	private int focusedDrawIndex = -1;

	/* BOOLEAN */
	private boolean infoLayersVisible;

	private boolean hiddenExceptEnds;

	private final Rect boundsE6 = new Rect();

	// 포커스의 이전 인덱스 변수
	protected int mLastFocusedIndex = -1;

	// Rect
	private final Rect tmpRect = new Rect();
	private final RectF screenRect = new RectF();
	private final Point pixel = new Point();
	private final Point offset = new Point();
	private final Rect tmpInfoRect = new Rect();

	private ArrayList<NMapOverlayItem> items = null;

    /* OBJECT */
	// 기본 마커
	private final Drawable defaultMarker;

	// 아이템별 마커 상태 비트
	private int[] markerStates;

	private OnFocusChangeListener focusChangeListener;

	// 포커스 유무 처리
	private boolean drawFocused = true;

	private int nearestIndex = -1;

	private NMapOverlayItem focusedItem = null;

	// ===========================================================
	// Constructors
	// ===========================================================
	/**
	 * NMapItemizedOverlay 생성자 <br>
	 *
	 * @param defaultMarker
	 *             Drawable 객체
	 */
	public NMapItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	private Drawable getMarkerDrawable(NMapOverlayItem item, int index) {
		// 객체가 null이면 리턴한다
		if (!Assertion.checkNotNull(markerStates)) {
			return null;
		}

		int stateBits = markerStates[index];

		// A marker that the item supplies itself is used as it is. Only the shared default marker
		// gets the state bits pushed into it, so it takes on the last item's state when drawn.
		Drawable marker = item.getMarker(stateBits);
		if (marker == null) {
			marker = defaultMarker;
			if (marker == null) {
				throw new IllegalStateException("You should provide a Drawable for NMapOverlayItem.");
			}

			NMapOverlayItem.setState(marker, stateBits);
		}
		return marker;
	}

	/**
	 * 포커스된 아이템 바인딩 <br>
	 *
	 * @param updatedIndex
	 *             갱신된 인덱스 값
	 * @param updatedItem
	 *             갱신된 NMapOverlayItem 객체
	 * @return
	 * 항상 true
	 */
	private boolean setFocusIndex(final int updatedIndex, final NMapOverlayItem updatedItem) {
		// 이벤트 처리 리스너 판별
		boolean invokeListener = focusedItem != updatedItem && focusChangeListener != null;

		// The FOCUSED bit moves even when the listener is not called, so draw() follows the new
		// focus before any callback runs.
		mLastFocusedIndex = updateMarkerBit(mLastFocusedIndex, updatedIndex, FOCUSED);

		focusedItem = updatedItem;
		if (!invokeListener) {
			return true;
		}

		focusChangeListener.onFocusChanged(this, updatedItem);
		return true;
	}

	/**
	 * 현재 포커스가 된 아이템 반환 <br>
	 * <p>
	 *
	 * @return 포커스된 NMapOverlayItem 객체
	 */
	public NMapOverlayItem getFocus() {
		return focusedItem;
	}

	/**
	 * 포커스된 아이템 바인드 <br>
	 * <p>
	 * item의 값이 null이면 마지막 포커스 인덱스와 null 아이템으로 포커스를 갱신한다. <br>
	 *
	 * @param item
	 *             NMapOverlayItem 객체
	 */
	protected void setFocus(NMapOverlayItem item) {
		if (item == null) {
			// Keeps mLastFocusedIndex and its FOCUSED bit, and only clears focusedItem; draw()
			// therefore still draws that index as focused.
			setFocusIndex(mLastFocusedIndex, null);
			return;
		}

		int i = 0;
		// Matches by identity, not equals(). If the item is not in the list, the focus stays as it
		// is.
		for (NMapOverlayItem currentItem : items) {
			if (currentItem == item) {
				setFocusIndex(i, currentItem);
				break;
			}
			i++;
		}
	}

	/**
	 * 아이템 마커의 bound 영역 반환 <br>
	 * <p>
	 * 아이템의 마커가 없으면 기본 마커를 사용한다. <br>
	 *
	 * @param item
	 *             NMapOverlayItem 객체
	 * @return 마커의 bound Rect
	 */
	public Rect getItemBounds(NMapOverlayItem item) {
		Drawable marker = item.getMarker();
		if (marker == null) {
			marker = defaultMarker;
		}

		// If both markers are null, falls back to the item's marker for state 0.
		return (marker == null ? item.getMarker(0) : marker).getBounds();
	}

	/**
	 * 아이템에 대한 포커스 변경 Listener 설정 <br>
	 * <p>
	 *
	 * @param focusChangeListener
	 *             OnFocusChangeListener 객체
	 */
	public void setOnFocusChangeListener(OnFocusChangeListener focusChangeListener) {
		this.focusChangeListener = focusChangeListener;
	}

	/**
	 * 아이템의 마커를 초기화 <br>
	 * <p>
	 *
	 * @param item
	 *             NMapOverlayItem 객체
	 */
	protected void updateMarkerForItem(final NMapOverlayItem item) {
		if (item == null) {
			return;
		}
		item.clearMarker();
	}

	/**
	 * 아이템들이 포함된 bound 영역 반환 <br>
	 * <p>
	 *
	 * @return boundsE6 객체
	 */
	protected Rect getBoundsE6() {
		return boundsE6;
	}

	/**
	 * Last focus index 반환 <br>
	 * <p>
	 *
	 * @return mLastFocusedIndex 값
	 */
	protected final int getLastFocusedIndex() {
		return mLastFocusedIndex;
	}

	/**
	 * latitude Span 값 반환 <br>
	 * <p>
	 *
	 * @return latSpanE6 값
	 */
	protected int getLatSpanE6() {
		return latSpanE6;
	}

	/**
	 * longitude Span값 반환 <br>
	 * <p>
	 *
	 * @return lonSpanE6 값
	 */
	protected int getLonSpanE6() {
		return lonSpanE6;
	}

	/**
	 * 지정된 인덱스 값에 대한 아이템 반환 <br>
	 * <p>
	 *
	 * @param index
	 *             item 리스트 정수값
	 *
	 * @return NMapOverlayItem ArrayList 리스트 값
	 *
	 * @throws IndexOutOfBoundsException
	 *              index가 유효하지 않은 경우
	 */
	protected final NMapOverlayItem getItem(int index) {
		return items.get(index);
	}

	/**
	 * PressedItem 반환 <br>
	 * <p>
	 *
	 * @return NMapOverlayItem 리스트 value
	 */
	protected final NMapOverlayItem getPressedItem() {
		// pressedIndex and selectedIndex are 0 before populate() runs, so these calls need items
		// to be populated first.
		return pressedIndex > -1 ? items.get(pressedIndex) : null;
	}

	/**
	 * SelectedItem 반환 <br>
	 * <p>
	 *
	 * @return NMapOverlayItem 리스트 value
	 */
	protected final NMapOverlayItem getSelectedItem() {
		return selectedIndex > -1 ? items.get(selectedIndex) : null;
	}

	/**
	 * 그려지는 아이템의 인덱스를 리턴한다. <br>
	 * <p>
	 *
	 * @param index
	 *             조회할 아이템 목록내의 특정 위치
	 *
	 * @return 실제로 그려지는 위치
	 */
	protected int getIndexToDraw(int index) {
		return index;
	}

	/**
	 * 마지막 포커스 위치의 다음 또는 이전 아이템 객체를 리턴한다. <br>
	 * <p>
	 *
	 * @param forward
	 *             true : forward step, false: backward step
	 *
	 * @return nexFocus 위치의 NMapOverlayItem 객체, 범위를 벗어나면 null
	 */
	protected NMapOverlayItem nextFocus(boolean forward) {
		int nexFocus = mLastFocusedIndex + (forward ? 1 : -1);
		// Returns null at either end of the list; there is no wrap-around. With no prior focus
		// (-1), moving forward gives index 0.
		if (nexFocus < 0 || nexFocus >= items.size()) {
			return null;
		}
		return getItem(nexFocus);
	}

	/**
	 * 인포 레이어 표시 여부를 반환한다. <br>
	 * <p>
	 *
	 * @return true/false
	 */
	public boolean isInfoLayersVisible() {
		return infoLayersVisible;
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	/**
	 * touchArea 영역 기본 크기를 재설정<br>
	 * <p>
	 * 너비와 높이가 모두 DEFAULT_WIDTH_HEIGHT 이상이면 그대로 반환하고, 아니면 centerX/centerY를
	 * 기준으로 최소 크기까지 확장한 영역을 반환한다. <br>
	 * </p>
	 *
	 * @param rect
	 *             Touch영역 Rect 객체
	 *
	 * @return rect 또는 tmpRect Rect 객체
	 */
	private Rect expandTouchRect(final Rect rect) {
		int w = rect.width();
		int h = rect.height();

		// Example: bounds (0,0,4,20) have w=4 and h=20, centre (2,10), so the result is
		// (-3,0,7,20). A marker already 10x10 or larger is returned unchanged.
		if (w >= DEFAULT_WIDTH_HEIGHT && h >= DEFAULT_WIDTH_HEIGHT) {
			return rect;
		}

		int l, t, r, b;
		int centerX = rect.centerX();
		int centerY = rect.centerY();

		// 10 중 max 비교선언
		w = Math.max(DEFAULT_WIDTH_HEIGHT, w);
		l = centerX - w / 2;

		// 10 중 max 비교선언
		h = Math.max(DEFAULT_WIDTH_HEIGHT, h);
		t = centerY - h / 2;

		r = l + w;
		b = t + h;

		// Returns the shared tmpRect, which the next call overwrites; use it before calling again.
		tmpRect.set(l, t, r, b);

		return tmpRect;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.nhn.android.maps.NMapOverlay#draw(android.graphics.Canvas,
	 * com.nhn.android.maps.NMapView, boolean)
	 */
	@Override
	public void draw(Canvas canvas, NMapView mapView, boolean shadow) {
		// 객체가 null이면 리턴한다
		if (!Assertion.checkNotNull(markerStates)) {
			return;
		}

		final int size = size();

		// Reset on every pass so that a focus removed since the last frame is not drawn again by
		// drawFocusedItem.
		focusedDrawIndex = -1;
		if (size < 1) {
			return;
		}

		// draw info layers
		if (infoLayersVisible) {
			// At most MAX_INFO_LAYER_DRAW_COUNT (10) info layers are drawn, taken from the first
			// draw positions, and under all markers.
			int layerDrawCount = Math.min(MAX_INFO_LAYER_DRAW_COUNT, size);
			for (int indexToDraw = 0; indexToDraw < layerDrawCount; indexToDraw++) {
				drawInfoLayerAt(canvas, mapView, shadow, getIndexToDraw(indexToDraw));
			}
		}

		int i = size;
		// Draws from the last index to the first, so lower indices are painted on top; hitItems
		// also scans from the back. The focused item is skipped and only remembered, so
		// drawFocusedItem can paint it last, above everything else.
		while (--i >= 0) {
			int indexToDraw = getIndexToDraw(i);

			// 포커스된 아이템은 drawFocusedItem()에서 그린다
			if ((markerStates[indexToDraw] & FOCUSED) != 0) {
				focusedDrawIndex = indexToDraw;
			} else {
				drawItemAt(canvas, mapView, shadow, indexToDraw);
			}
		}
	}

	/**
	 * 지정된 인덱스의 아이템을 그린다.
	 *
	 * @param canvas
	 *             , Canvas 객체
	 * @param mapView
	 *             , NMapView 객체
	 * @param shadow
	 *             , boolean 속성 값
	 * @param indexToDraw
	 *             , 그릴 아이템의 인덱스
	 */
	private void drawItemAt(Canvas canvas, NMapView mapView, boolean shadow, int indexToDraw) {
		// skip invisible items.
		NMapOverlayItem item = getItem(indexToDraw);
		if (item.getVisibility() != View.VISIBLE) {
			return;
		}

		mapView.getMapProjection().toPixels(item.getPointInUtmk(), pixel);

		// screenRect starts empty until onSizeChanged runs, so the view size is filled in lazily
		// before the first test.
		if (screenRect.isEmpty()) {
			onSizeChanged(mapView.getWidth(), mapView.getHeight());
		}

		if (!screenRect.contains(pixel.x, pixel.y)) {
			// For an off-screen item the screen bounds are still updated, using tmpInfoRect as the
			// bounds argument.
			item.setBoundsInScreen(tmpInfoRect, pixel);
			return;
		}

		final Drawable marker = getMarkerDrawable(item, indexToDraw);

		drawItem(canvas, mapView, shadow, marker, item);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.nhn.android.maps.NMapOverlay#drawFocusedItem(android.graphics.
	 * Canvas, com.nhn.android.maps.NMapView, boolean)
	 */
	@Override
	public void drawFocusedItem(Canvas canvas, NMapView mapView, boolean shadow) {
		if (drawFocused && focusedDrawIndex >= 0) {
			drawItemAt(canvas, mapView, shadow, focusedDrawIndex);
		}
	}

	/**
	 * 아이템의 마커를 화면 좌표 pixel 위치에 그린다.
	 *
	 * @param canvas
	 *             , Canvas 객체
	 * @param mapView
	 *             , NMapView 객체
	 * @param shadow
	 *             , boolean 속성 값
	 * @param marker
	 *             , 그릴 마커
	 * @param item
	 *             , NMapOverlayItem 객체
	 */
	protected void drawItem(Canvas canvas, NMapView mapView, boolean shadow, Drawable marker, NMapOverlayItem item) {
		if (mapView.isAutoRotateEnabled()) {
			// save
			canvas.save(Canvas.MATRIX_SAVE_FLAG);

			// get matrix
			Matrix matrix = canvas.getMatrix();
			matrix.preRotate(-mapView.getRoateAngle(), pixel.x, pixel.y);

			// set matrix
			canvas.setMatrix(matrix);
		}

		if (screenRect.isEmpty()) {
			onSizeChanged(mapView.getWidth(), mapView.getHeight());
		}

		Rect boundInScreen = item.setBoundsInScreen(marker.getBounds(), pixel);
		// Returning here skips the restore that matches the save above.
		if (!Assertion.checkNotNull(boundInScreen)) {
			return;
		}

		if (screenRect.intersects(boundInScreen.left, boundInScreen.top, boundInScreen.right, boundInScreen.bottom)) {
			if (drawFocused && focusedItem == item) {
				setFocusedItemAnimationMatrix(canvas, mapView, mapView.getDrawingTime(), pixel.x, pixel.y);
			}
			NMapOverlay.drawAt(canvas, marker, pixel.x, pixel.y, shadow);
		}

		if (mapView.isAutoRotateEnabled()) {
			// restore
			canvas.restore();
		}
	}

	/**
	 * 지정된 인덱스 아이템의 인포 레이어를 그린다.
	 *
	 * @param canvas
	 *             , Canvas 객체
	 * @param mapView
	 *             , NMapView 객체
	 * @param shadow
	 *             , boolean 속성 값
	 * @param indexToDraw
	 *             , 그릴 아이템의 인덱스
	 */
	private void drawInfoLayerAt(Canvas canvas, NMapView mapView, boolean shadow, int indexToDraw) {
		// skip invisible items.
		NMapOverlayItem item = getItem(indexToDraw);
		if (item.getVisibility() != View.VISIBLE || item.getInfoLayerVisibility() != View.VISIBLE) {
			return;
		}

		mapView.getMapProjection().toPixels(item.getPointInUtmk(), pixel);

		if (screenRect.isEmpty()) {
			onSizeChanged(mapView.getWidth(), mapView.getHeight());
		}

		if (!screenRect.contains(pixel.x, pixel.y)) {
			return;
		}

		Drawable infoLayer = item.getInfoLayer();
		if (infoLayer != null) {
			drawInfoLayer(canvas, mapView, shadow, infoLayer, item);
		}
	}

	/**
	 * 인포 레이어를 화면 좌표 pixel 위치에 그린다.<br>
	 * <p>
	 * 1) 자동 회전이 켜져 있으면 지도 회전 각도만큼 canvas를 역회전한다. <br>
	 * 2) 화면의 사이즈가 비었으면, onSizeChanged설정 <br>
	 * 3) 인포 레이어 영역이 화면과 겹치면 그린다.
	 */
	private void drawInfoLayer(Canvas canvas, NMapView mapView, boolean shadow, Drawable infoLayer, NMapOverlayItem item) {
		if (mapView.isAutoRotateEnabled()) {
			// save
			canvas.save(Canvas.MATRIX_SAVE_FLAG);

			// get matrix
			Matrix matrix = canvas.getMatrix();
			matrix.preRotate(-mapView.getRoateAngle(), pixel.x, pixel.y);

			// set matrix
			canvas.setMatrix(matrix);
		}

		if (screenRect.isEmpty()) {
			onSizeChanged(mapView.getWidth(), mapView.getHeight());
		}

		Rect boundInScreen = item.getInfoLayerBoundsInScreen(infoLayer.getBounds(), pixel);
		// Returning here skips the restore that matches the save above.
		if (!Assertion.checkNotNull(boundInScreen)) {
			return;
		}

		if (screenRect.intersects(boundInScreen.left, boundInScreen.top, boundInScreen.right, boundInScreen.bottom)) {
			NMapOverlay.drawAt(canvas, infoLayer, pixel.x, pixel.y, shadow);
		}

		if (mapView.isAutoRotateEnabled()) {
			// restore
			canvas.restore();
		}
	}

	/**
	 * MarkerBit 값 설정<br>
	 * <p>
	 *
	 * @param oldIndex
	 *             변경 전 인덱스
	 * @param newIndex
	 *             변경 후 인덱스
	 * @param whatBit
	 *             갱신할 상태 비트
	 * <p>
	 * 1) oldIndex == newIndex 라면, 리턴한다 <br>
	 * 2) 객체가 null이면 newIndex를 리턴한다 <br>
	 * 3) oldIndex가 존재하면 해당 비트를 제외한다 <br>
	 * 4) newIndex가 존재하면 해당 비트를 추가 하고 리턴한다 <br>
	 */
	private int updateMarkerBit(final int oldIndex, int newIndex, final int whatBit) {
		// 인텍스가 동일하면 리턴한다. 갱신할 내용이 없다.
		if (oldIndex == newIndex) {
			return newIndex;
		}

		// 객체가 null이면 리턴한다
		if (!Assertion.checkNotNull(markerStates)) {
			return newIndex;
		}

		// 이전 항목을 저장
		if (oldIndex != -1) {
			// No bounds check: oldIndex and newIndex must be -1 or a valid index into
			// markerStates; populate() resets the stored indexes with the array.
			markerStates[oldIndex] &= ~whatBit;
		}

		// 새로운 항목을 저장
		if (newIndex != -1) {
			markerStates[newIndex] |= whatBit;
		}
		return newIndex;
	}

	/**
	 * 화면의 좌표 값 설정<br>
	 * <p>
	 *
	 * @param w,h
	 *             width, height 값
	 */
	@Override
	protected void onSizeChanged(int w, int h) {
		screenRect.set(0, 0, w, h);
	}

	/**
	 * 아이템이 탭 되었을 때 호출됩니다. <br>
	 *
	 * @param index
	 *             탭 된 아이템의 인덱스
	 * @return 이벤트 처리 여부
	 */
	protected boolean onTap(int index) {
		return false;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.nhn.android.maps.NMapOverlay#onTap(int, int,
	 * com.nhn.android.maps.NMapView)
	 */
	@Override
	public boolean onTap(final int x, final int y, final NMapView mapView) {
		int hitIndex = findNearestIndex(x, y, mapView);
		// setFocusIndex always returns true, so this check never stops the method. Tapping empty
		// space (-1) clears the focus and the selection.
		if (!focusByIndex(hitIndex)) {
			return false;
		}

		setSelectedIndex(hitIndex);
		if (hitIndex != -1) {
			return onTap(hitIndex);
		}
		return false;
	}

	/**
	 * Focus된 값에 대하여 Index 값 설정<br>
	 * <p>
	 *
	 * @param focusIndex
	 *             Focus된 index 값
	 */
	private boolean focusByIndex(int focusIndex) {
		return setFocusIndex(focusIndex, focusIndex == -1 ? null : this.getItem(focusIndex));
	}

	// ===========================================================
	// private methods
	// ===========================================================

	/**
	 * 히트된 아이템들의 인덱스를 리턴한다<br>
	 * <p>
	 *
	 * @param x,y
	 *             such as X, Y values.
	 *
	 * @param mapView
	 *             NMapView parameter value
	 * <p>
	 * 뒤쪽 아이템부터 검사하며, 포커스된 아이템을 그리지 않는 경우 포커스된 아이템과 보이지 않는 아이템은
	 * 제외한다.
	 * <p>
	 *
	 * @return 히트된 아이템의 인덱스 목록
	 */
	private ArrayList<Integer> hitItems(final int x, final int y, final NMapView mapView) {
		// property 초기화
		final ArrayList<NMapOverlayItem> items = this.items;
		final int size = items.size();
		final ArrayList<Integer> hitIndice = new ArrayList<Integer>(size);
        Point offset = this.offset;

		// markerStates가 null이면 리턴한다
		if (!Assertion.checkNotNull(markerStates)) {
			return hitIndice;
		}

		final NMapProjection mapProjection = mapView.getMapProjection();

		// 화면의 사이즈가 비었으면, onSizeChanged설정
		final RectF screenRect = this.screenRect;
		if(screenRect.isEmpty()) {
		    onSizeChanged(mapView.getWidth(), mapView.getHeight());
		}

		// 객체 실행 부분 시작
		for (int i = size-1; i >= 0; i--) {

			// 포커스 객체가 선택 되었는지 확인
			int markerState = markerStates[i];
			// When focused items are not drawn they cannot be hit either, so taps match what is on
			// screen.
			if (!drawFocused && (markerState & FOCUSED) != 0) {
				continue;
			}

			NMapOverlayItem item = items.get(i);
			// 무시해야될 객체는 제외 한다(SKIP the INVISIBLE items.)
			if (item.getVisibility() != View.VISIBLE) {
				continue;
			}

			mapProjection.toPixels(item.getPointInUtmk(), pixel);

            // 화면 영역 밖의 아이템은 제외
            if(!screenRect.contains(pixel.x, pixel.y)) {
                continue;
            }

			// the item should be the hit item.
			offset.x = x - pixel.x;
			offset.y = y - pixel.y;

			if (mapView.isAutoRotateEnabled()) {
				// create matrix from pixel
				mapView.mapPoint(offset);
			}

			final Drawable marker = getMarkerDrawable(item, i);
			if (hitTest(item, marker, offset.x, offset.y)) {
				// offset-axis 좌표가 결과를 도출한다.
				hitIndice.add(i);
			}
		}

		return hitIndice;
	}

	/**
	 * 히트된 아이템 중 터치 좌표가 마커 중심에 가장 가까운 아이템의 인덱스를 리턴한다<br>
	 *
	 * @param x,y
	 *             터치 좌표
	 * @param mapView
	 *             NMapView 객체
	 * @return 가장 가까운 아이템의 인덱스, 없으면 -1
	 */
	private int findNearestIndex(final int x, final int y, final NMapView mapView) {
		ArrayList<Integer> hitIndice = hitItems(x, y, mapView);
		Point offset = this.offset;
		Iterator<Integer> iterator = hitIndice.iterator();
		NMapProjection mapProjection = mapView.getMapProjection();

		int nearest = -1;
		int minDistance = Integer.MAX_VALUE;
		while (iterator.hasNext()) {
			int index = iterator.next().intValue();
			NMapOverlayItem item = items.get(index);
			mapProjection.toPixels(item.getPointInUtmk(), pixel);

			offset.x = x - pixel.x;
			offset.y = y - pixel.y;

			if (mapView.isAutoRotateEnabled()) {
				mapView.mapPoint(offset);
			}

			Drawable marker = getMarkerDrawable(item, index);
			if (marker == null) {
				continue;
			}

			// Measured from the centre of the expanded touch rect, in marker-local coordinates, so
			// it uses the same frame as hitTest.
			Rect touchRect = expandTouchRect(marker.getBounds());
			int dx = touchRect.centerX() - offset.x;
			int dy = touchRect.centerY() - offset.y;

			// 거리의 제곱으로 비교
			int distance = dx * dx + dy * dy;
			if (distance < minDistance) {
				nearest = index;
				minDistance = distance;
			}
		}

		nearestIndex = nearest;
		return nearestIndex;
	}

	/**
	 * Marker 객체에 대한 히트 테스트 <br>
	 * <p>
	 *
	 * @param item
	 *             NMapOverlayItem 객체
	 * @param marker
	 *             Drawable 객체
	 * @param offsetX
	 *             , offset x값
	 * @param offsetY
	 *             , offset y값
	 * <p>
	 * expandTouchRect()로 확장한 마커 영역에 offset이 포함되는지 판별한다
	 * <p>
	 *
	 * @return boolean, 판별 값
	 */
	protected boolean hitTest(NMapOverlayItem item, final Drawable marker, final int offsetX, final int offsetY) {
		return expandTouchRect(marker.getBounds()).contains(offsetX, offsetY);
	}

	/**
	 * 포커스된 아이템 표시 여부 설정<br>
	 * <p>
	 * Default value: true. <br>
	 * <p>
	 *
	 * @param drawFocused
	 *             drawFocused 값
	 */
	protected void setDrawFocusedItem(boolean drawFocused) {
		this.drawFocused = drawFocused;
	}

	/**
	 * 포커스된 아이템을 그리기 전에 호출됩니다.<br>
	 * <p>
	 * 아이템 애니메이션을 지원하려면 서브 클래스에서 재정의합니다.<br>
	 * <p>
	 *
	 * @param canvas
	 *             Canvas 객체
	 * @param mapView
	 *             , NMapView 객체
	 * @param drawingTime
	 *             , 그리기 시각
	 * @param pixelX,Y
	 *             , 아이템의 화면 좌표
	 */
	protected void setFocusedItemAnimationMatrix(Canvas canvas, NMapView mapView, long drawingTime, int pixelX, int pixelY) {
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.nhn.android.maps.NMapOverlay#onTouchEvent(android.view.MotionEvent,
	 * com.nhn.android.maps.NMapView)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event, NMapView mapView) {
		return handleTouch(false, TOUCHED, event, mapView, (int) event.getX(), (int) event.getY());
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.nhn.android.maps.NMapOverlay#onTrackballEvent(android.view.MotionEvent
	 * , com.nhn.android.maps.NMapView)
	 */
	@Override
	public boolean onTrackballEvent(MotionEvent event, NMapView mapView) {
		return handleTouch(true, PRESSED, event, mapView, mapView.getWidth() / 2, mapView.getHeight() / 2);
	}

	/**
	 * 사용자가 터치 이벤트를 처리/확인 하는 부분<br>
	 * <p>
	 * TRACKBALL 또는 TOUCH의 여부 판별
	 * <p>
	 *
	 * @param isTrackBall
	 *             trackball 이벤트 여부 판별 값
	 * @param flags
	 *             1 또는 2
	 * @param ev
	 *             MotionEvent 객체
	 * @param mapView
	 *             NMapView 객체
	 * @param x
	 * @param y
	 * <p>
	 *
	 * @return 터치 처리 여부
	 */
	private boolean handleTouch(final boolean isTrackBall, final int flags, final MotionEvent ev, final NMapView mapView, final int x, final int y) {
		int action = ev.getAction();
		boolean isTouched = action == MotionEvent.ACTION_DOWN;
		boolean isMove = isTouched || action == MotionEvent.ACTION_MOVE;

		// check selected indexes.
		int newSelectedIndex = findNearestIndex(x, y, mapView);
		boolean isInRangeTouch = newSelectedIndex != -1;

		// store selected index.
		setSelectedIndex(isTrackBall ? newSelectedIndex : -1);

		// DOWN 상태시
		if (isTouched) {

			// store touch state
			touchState = isInRangeTouch ? touchState | flags : touchState & ~flags;
		}

		// TouchState 판별
		boolean isTouchable = (touchState & flags) != 0;

		// 터치 여부 판별
		if (isTouchable) {
			if (isMove) {
				setPressedIndex(newSelectedIndex);

				// given x,y point가 INSIDE 에 속하지 않지만 아이템이 드래그 될 경우
				if (mapView.getPanWithTouchMoveEvent() && !isInRangeTouch && action == MotionEvent.ACTION_MOVE) {
					setPressedIndex(-1);

					// remove selected state from touch state
					touchState &= ~flags;
					return false;
				}
			} else if (action == MotionEvent.ACTION_UP) {
				setPressedIndex(-1);
				if (isInRangeTouch) {
					onTap(newSelectedIndex);
				}

				// remove selected state from touch state
				touchState &= ~flags;
			}
		}

		return isTouchable;
	}

	/**
	 * 아이템 목록을 구성한다(populate)<br>
	 * <p>
	 * {@link #size()} 개수만큼 {@link #createItem(int)}를 호출하여 아이템을 생성하고, GONE이 아닌
	 * 아이템들의 위도/경도 범위로 bound 영역과 span 값을 계산한다. 선택/눌림/터치 상태는 초기화된다.
	 * <p>
	 */
	protected final void populate() {
		// property 초기화
		final int size = size();

		// The min values start at the largest location and the max values at the smallest, so the
		// first non-GONE point sets both. If every item is GONE or size is 0, the spans come out
		// negative and the bounds inverted.
		int minLatitudeE6 = NMapConverter.NMAP_LOCATION_MAX.getLatitudeE6();
		int maxLatitudeE6 = NMapConverter.NMAP_LOCATION_MIN.getLatitudeE6();
		int minLongitudeE6 = NMapConverter.NMAP_LOCATION_MAX.getLongitudeE6();
		int maxLongitudeE6 = NMapConverter.NMAP_LOCATION_MIN.getLongitudeE6();

		ArrayList<NMapOverlayItem> items = new ArrayList<NMapOverlayItem>(size);

		for (int i = 0; i < size; i++) {
			NMapOverlayItem item = createItem(i);
			items.add(item);

			if (item.getVisibility() != View.GONE) {
				NGeoPoint point = item.getPoint();
				minLatitudeE6 = Math.min(minLatitudeE6, point.getLatitudeE6());
				maxLatitudeE6 = Math.max(maxLatitudeE6, point.getLatitudeE6());
				minLongitudeE6 = Math.min(minLongitudeE6, point.getLongitudeE6());
				maxLongitudeE6 = Math.max(maxLongitudeE6, point.getLongitudeE6());
			}
		}

		// 객체 설정
		latSpanE6 = maxLatitudeE6 - minLatitudeE6;
		lonSpanE6 = maxLongitudeE6 - minLongitudeE6;
		// Rect is used as a geo box here: left/right hold min/max longitude and top holds the max
		// latitude, so top > bottom, the reverse of screen order. Rect.width() and height() are
		// not meaningful on it; use the span values instead.
		boundsE6.set(minLongitudeE6, maxLatitudeE6, maxLongitudeE6, minLatitudeE6);
		this.items = items;
		// A new state array drops all selected, pressed and focused bits, so their indexes are
		// reset too. focusedItem is not reset here, so it can still point into the old list.
		markerStates = new int[size];

		// 초기화
		selectedIndex = -1;
		pressedIndex = -1;
		mLastFocusedIndex = -1;
		touchState = 0;
	}

	protected abstract NMapOverlayItem createItem(int i);

	/**
	 * NMapOverlayItem 객체의 Size 값를 결정(Overlay) <br>
	 * <p>
	 *
	 * @return size 값(정수)
	 */
	public abstract int size();

	/**
	 * Index로 Focus 설정 <br>
	 * Focus 처리를 위한 index 변수에 저장 <br>
	 * <p>
	 *
	 * @param focusIndex
	 *             focus index 값
	 */
	protected void setLastFocusedIndex(int focusIndex) {
		// Moves the FOCUSED bit to focusIndex but sets focusedItem to null, so the listener fires
		// only if an item was focused before, and it receives null.
		setFocusIndex(focusIndex, null); // updating
	}

	/**
	 * SelectedIndex 저장 <br>
	 *
	 * @param index
	 *             선택된 index 값
	 */
	private void setSelectedIndex(int index) {
		selectedIndex = updateMarkerBit(selectedIndex, index, SELECTED);
	}

	/**
	 * PressedIndex 저장 <br>
	 * <p>
	 *
	 * @param pressedIndex
	 *             pressed index
	 */
	private void setPressedIndex(int pressedIndex) {
		this.pressedIndex = updateMarkerBit(this.pressedIndex, pressedIndex, PRESSED);
	}

	/**
	 * 처음, 마지막, endIndex 아이템을 제외한 아이템들의 표시 여부 설정
	 * <p>
	 *
	 * @param hide
	 *             true면 숨기고, false면 표시
	 * @param endIndex
	 *             숨기지 않을 아이템의 인덱스
	 *
	 * @return 상태가 변경되었으면 true
	 */
	public boolean setHiddenExceptEndItems(boolean hide, int endIndex) {
		// Returns false without doing anything if the requested state is already in effect. Index
		// 0, the last index and endIndex always stay visible.
		if (hiddenExceptEnds == hide) {
			return false;
		}

		hiddenExceptEnds = hide;

		int i = 0;
		int size = size();

		for (NMapOverlayItem item : items) {
			// Compares against size() rather than items.size(); the two differ if size() has
			// changed since populate().
			if (i != 0 && i != size - 1 && i != endIndex) {
				if (hide) {
					item.setVisibility(View.GONE);
				} else {
					item.setVisibility(View.VISIBLE);
				}
			}
			i++;
		}

		return true;
	}

	/**
	 * ALL 아이템들 표시 <br>
	 */
	public void showAllItems() {
		for (NMapOverlayItem item : items) {
			item.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 포커스된 아이템만 표시한다 <br>
	 */
	public void showFocusedItemOnly() {
		NMapOverlayItem focusedItem = getFocus();
		if (focusedItem == null) {
			return;
		}

		for (NMapOverlayItem item : items) {
			if (focusedItem == item) {
				continue;
			}
			item.setVisibility(View.GONE);
		}
	}

	/**
	 * 인포 레이어 표시 여부 설정 <br>
	 * <p>
	 * 앞쪽의 최대 MAX_INFO_LAYER_DRAW_COUNT 개 아이템에 대해, 표시할 때는 보이는 아이템 중 제목이
	 * 있는 아이템의 인포 레이어를 보이게 하고, 숨길 때는 모두 숨긴다. <br>
	 * <p>
	 *
	 * @param showLayers
	 *             레이어를 표시/미표시 여부
	 *
	 * @return 상태가 변경되었으면 true
	 */
	public boolean showInfoLayers(boolean showLayers) {
		if(items == null) {
		    Assertion.checkNotNull(items);
            return false;
		}

		int size = Math.min(MAX_INFO_LAYER_DRAW_COUNT, size());
		if (size < 1) {
			return false;
		}

		// Only the first MAX_INFO_LAYER_DRAW_COUNT items are touched, matching what draw()
		// renders.
		if (infoLayersVisible == showLayers)
			return false;

		infoLayersVisible = showLayers;

		int layerDrawCount = 0;
		for (NMapOverlayItem item : this.items) {
			if (layerDrawCount++ >= size) {
				break;
			}

			if (showLayers) {
				// When showing, items that are hidden or have an empty title keep their current
				// info layer visibility.
				if (item.getVisibility() == View.VISIBLE && !item.isTitleEmpty()) {
					item.setInfoLayerVisibility(View.VISIBLE);
				}
			} else {
				item.setInfoLayerVisibility(View.GONE);
			}
		}

		return true;
	}
}
