package com.nhn.android.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.nhn.android.maps.mapcore.MapCoreEngine;
import com.nhn.android.maps.mapcore.MapTileController;
import com.nhn.android.maps.maplib.NGPoint;
import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.maps.nmapmodel.NMapError;

import java.util.ArrayList;
import java.util.List;

/**
 * The map view: draws the tiles of the engine given to setup(), then the overlays, and turns
 * touches into pans, pinch zooms and taps. Child views (callouts, lists) are placed by their
 * NMapView.LayoutParams gravity.
 */
public class NMapView extends ViewGroup {

	public static interface OnMapStateChangeListener {
		/**
		 * errorInfo is null when the map information was received, otherwise the reason it was
		 * refused.
		 */
		void onMapInitHandler(NMapView mapView, NMapError errorInfo);

		void onMapCenterChange(NMapView mapView, NGeoPoint center);

		void onMapCenterChangeFine(NMapView mapView);

		void onZoomLevelChange(NMapView mapView, int level);

		void onAnimationStateChange(NMapView mapView, int animType, int animState);
	}

	public static interface OnMapStateChangeSimpleListener {
		void didChangeMapCenter(NMapView mapView);

		void didChangeMapLevel(NMapView mapView);

		void didChangeZoomLevelConstraint(NMapView mapView);

		void didFinishAnimation(NMapView mapView);
	}

	public static interface OnMapViewTouchEventListener {
		void onLongPress(NMapView mapView, MotionEvent ev);

		void onLongPressCanceled(NMapView mapView);

		void onScroll(NMapView mapView, MotionEvent e1, MotionEvent e2);

		void onSingleTapUp(NMapView mapView, MotionEvent ev);

		void onTouchDown(NMapView mapView, MotionEvent ev);

		void onTouchUp(NMapView mapView, MotionEvent ev);
	}

	public static interface OnMapViewDelegate {
		boolean isLocationTracking();
	}

	/**
	 * A child is placed by gravity inside the view, then moved down by py pixels.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public int gravity;
		/**
		 * py is added to both top and bottom, so a negative value moves the child up. For example,
		 * BOTTOM with py = -20 sits 20 px above the bottom edge.
		 */
		public int py;

		public LayoutParams(int width, int height, int gravity) {
			super(width, height);
			this.gravity = gravity;
		}
	}

	/**
	 * Bridge to the external map-app attach library. That library is not part of this build, so
	 * NMapContext stops it at setup and it only records that state.
	 */
	static final class MapLibrary {
		/**
		 * Set by stopLibrary and never cleared in this class.
		 */
		private boolean stopped = false;

		void onMapModeChanged() {
		}
	}

	// colour of the blank tile shown until a tile arrives
	static final int BLANK_TILE_COLOR = 0xFFF0EDE8;

	private final List<NMapOverlay> overlays = new ArrayList<NMapOverlay>();
	private final MapLibrary mapLibrary = new MapLibrary();

	private MapCoreEngine mapEngine;
	private MapRenderer tileRenderer;
	private NMapProjection projection;
	private MapStateListener stateReporter;
	private NMapController mapController;
	private ScaleController zoomController;
	private MapGestureDetector gestureDetector;
	private MapRotator rotator;

	private String apiKey;
	private OnMapStateChangeListener stateChangeListener;
	private boolean autoRotate = false;
	private boolean paused = false;

	public NMapView(Context context) {
		super(context);
		init();
	}

	public NMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setWillNotDraw(false);
		setClickable(true);
		setFocusable(true);
	}

	/**
	 * Connects the view to the engine. Called by NMapContext.setupMapView().
	 */
	public void setup(MapTileController mapCore) {
		// Only the engine class has the move, constraint and mode calls the controllers use, so
		// any other MapTileController is refused.
		if (!(mapCore instanceof MapCoreEngine)) {
			throw new IllegalArgumentException("NMapView needs the map engine from MapTileController.getInstance().");
		}
		this.mapEngine = (MapCoreEngine) mapCore;
		// The order matters. The controller needs the renderer, projection and reporter, the zoom
		// controller needs the controller, and the controller is then given the zoom controller.
		this.tileRenderer = new MapRenderer(this);
		this.projection = new NMapProjection(mapEngine);
		this.tileRenderer.setProjection(projection);
		this.tileRenderer.setMapState(mapEngine);
		this.stateReporter = new MapStateListener(this, mapEngine);
		// A listener set before setup is carried over here.
		this.stateReporter.setStateListener(stateChangeListener);
		this.mapController = new NMapController(this, mapEngine, tileRenderer, projection, stateReporter);
		this.zoomController = new ScaleController(this, mapController);
		this.mapController.setZoomHandler(zoomController);
		this.gestureDetector = new MapGestureDetector(this, mapController);
		this.rotator = new MapRotator(this, mapController);

		// If the view was already laid out, onSizeChanged ran while mapController was null, so the
		// size is applied now.
		if (getWidth() > 0 && getHeight() > 0) {
			onMapSizeChanged(getWidth(), getHeight());
		}
	}

	/**
	 * Sets the 256x256 placeholder drawn for tiles that have not arrived yet.
	 */
	public void applyBlankTile() {
		// 256 x 256 pixels at 4 bytes each is 262,144 bytes for the placeholder.
		Bitmap blank = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		blank.eraseColor(BLANK_TILE_COLOR);
		tileRenderer.setBlankTile(blank);
	}

	/**
	 * The attach library's app button; nothing is added while the library is stopped.
	 */
	public void addBuiltInAppControl() {
		if (mapLibrary.stopped) {
			return;
		}
	}

	public void stopLibrary() {
		mapLibrary.stopped = true;
	}

	/**
	 * Stops running animations. paused also keeps drawMap from posting further frames until
	 * onResumeMap.
	 */
	public void onPauseMap() {
		paused = true;
		if (mapController != null) {
			mapController.cancelAnimation();
			mapController.getZoomAnimator().stop();
		}
	}

	public void onResumeMap() {
		paused = false;
		if (tileRenderer != null) {
			// No frames were posted while paused, so one render is requested on resume.
			tileRenderer.requestRender(true);
		}
	}

	/**
	 * Reports the result of the map information request to the OnMapStateChangeListener; null
	 * means the map may load tiles.
	 */
	public void handleMapInitialized(NMapError error) {
		// Before setup there is no reporter, and the result is not delivered.
		if (stateReporter != null) {
			stateReporter.dispatchMapInitError(error);
		}
		// Tiles drawn before this had no host to be requested from, so they are asked for again.
		if (error == null && mapController != null) {
			mapController.reload();
			// postInvalidate works from any thread.
			postInvalidate();
		}
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getApiKey() {
		return apiKey;
	}

	/**
	 * The app is known to the map server by its package name when no API key is set.
	 */
	public String getAppName() {
		return getContext().getPackageName();
	}

	public void setOnMapStateChangeListener(OnMapStateChangeListener listener) {
		this.stateChangeListener = listener;
		// Before setup the listener is only stored, and setup hands it over.
		if (stateReporter != null) {
			stateReporter.setStateListener(listener);
		}
	}

	public NMapController getMapController() {
		return mapController;
	}

	public NMapProjection getMapProjection() {
		return projection;
	}

	/**
	 * The live list; NMapOverlayManager keeps it sorted by z position.
	 */
	public List<NMapOverlay> getOverlays() {
		// The draw, touch and tap loops iterate over copies, so overlays may add or remove entries
		// during those calls.
		return overlays;
	}

	MapRenderer getMapTileRenderer() {
		return tileRenderer;
	}

	ScaleController getMapZoomController() {
		return zoomController;
	}

	MapStateListener getMapStateReporter() {
		return stateReporter;
	}

	MapGestureDetector getMapGestureDetector() {
		return gestureDetector;
	}

	MapLibrary getMapLibrary() {
		return mapLibrary;
	}

	public boolean isAutoRotateEnabled() {
		return autoRotate;
	}

	public float getRoateAngle() {
		// The rotator is created in setup, so this and the other rotation calls need setup first.
		return rotator.getRotation();
	}

	public void setRotateAngle(float angle) {
		rotator.applyRotation(angle);
	}

	public void stopAutoRotate() {
		autoRotate = false;
		rotator.applyRotation(0.0f);
	}

	/**
	 * Dragging off a pressed marker releases it so the map pans.
	 */
	public boolean getPanWithTouchMoveEvent() {
		return true;
	}

	public boolean isCenterPoint(int x, int y) {
		// Within one pixel of the centre on each axis. For a 101-wide view the centre is 50, and x
		// from 49 to 51 matches.
		return Math.abs(x - getWidth() / 2) <= 1 && Math.abs(y - getHeight() / 2) <= 1;
	}

	/**
	 * Rotates a vector by the map rotation.
	 */
	public void mapPoint(Point point) {
		rotator.rotatePointOrigin(point);
	}

	public void mapPointToScreen(Point point) {
		rotator.rotatePointAtCenter(point);
	}

	public void mapPointFromScreen(Point point) {
		rotator.unrotatePoint(point);
	}

	public void mapDeltaFromScreen(NGPoint delta, boolean flipY) {
		rotator.adjustNGPointOffset(delta, flipY);
	}

	public void mapDeltaFromScreen(int[] delta, boolean flipY) {
		rotator.adjustIntOffset(delta, flipY);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Before setup, the size is applied by setup itself.
		if (mapController != null) {
			onMapSizeChanged(w, h);
		}
	}

	private void onMapSizeChanged(int w, int h) {
		// The controller takes the new size first. Rotation, overlays and the pending zoom follow,
		// then the tiles refresh.
		mapController.onSizeChanged(w, h);
		rotator.reapplyRotation();
		// A copy, so an overlay may change the list from onSizeChanged.
		for (NMapOverlay overlay : new ArrayList<NMapOverlay>(overlays)) {
			overlay.onSizeChanged(w, h);
		}
		mapController.getMapAnimator().applyPendingZoom();
		tileRenderer.refresh(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
		// Children are measured against this view's own specs, and onLayout then places them by
		// gravity.
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children are placed in this view's coordinates, so the container starts at (0, 0)
		// whatever l and t are.
		Rect container = new Rect(0, 0, r - l, b - t);
		Rect out = new Rect();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			ViewGroup.LayoutParams params = child.getLayoutParams();
			// Children with other LayoutParams types go to the top-left with no offset.
			int gravity = Gravity.TOP | Gravity.LEFT;
			int dy = 0;
			if (params instanceof LayoutParams) {
				gravity = ((LayoutParams) params).gravity;
				dy = ((LayoutParams) params).py;
			}
			Gravity.apply(gravity, child.getMeasuredWidth(), child.getMeasuredHeight(), container, out);
			// Example: a 100x40 child with BOTTOM|CENTER_HORIZONTAL in a 480x800 view gets (190,
			// 760, 290, 800) before py is added.
			child.layout(out.left, out.top + dy, out.right, out.bottom + dy);
		}
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		// Children added without params still get this class's gravity and py.
		return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.LEFT);
	}

	/**
	 * Tiles first, then the overlays in list order, then each overlay's focused item. While the
	 * zoom animation runs its scaled snapshot replaces the tiles and the overlays drawn into it.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Nothing of the map is drawn before setup, but child views still are.
		if (mapController != null) {
			drawMap(canvas);
		}
		// Children are drawn after the map, so they sit above the tiles and overlays.
		super.dispatchDraw(canvas);
	}

	private void drawMap(Canvas canvas) {
		// The animators are started with Animation.startNow(), so frames are timed on that clock.
		long time = AnimationUtils.currentAnimationTimeMillis();
		// more collects whether any animation or overlay needs another frame.
		boolean more = mapController.getMapAnimator().stepAnimation(time);
		more |= rotator.drawRotationFrame(canvas, this, time);

		canvas.save();
		// The rotation is inside save and restore, so the children drawn afterwards are not
		// rotated.
		if (autoRotate) {
			rotator.applyToCanvas(canvas);
		}
		// While zooming, the scaled snapshot stands in for the tile layer.
		boolean zooming = mapController.getZoomAnimator().drawAnimation(canvas, this, time);
		if (!zooming) {
			tileRenderer.drawLayer(canvas);
		}
		// One copy serves both passes, so both see the same overlays.
		List<NMapOverlay> drawList = new ArrayList<NMapOverlay>(overlays);
		for (NMapOverlay overlay : drawList) {
			if (overlay.isHidden() || (zooming && overlay.isDrawnOnSnapshot())) {
				continue;
			}
			more |= overlay.draw(canvas, this, false, time);
		}
		// A second pass, so focused items end up above every overlay's normal drawing.
		for (NMapOverlay overlay : drawList) {
			if (!overlay.isHidden()) {
				overlay.drawFocusedItem(canvas, this, false);
			}
		}
		canvas.restore();

		// A paused view posts no frames, and onResumeMap redraws it.
		if ((more || zooming) && !paused) {
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Before setup, touches get the default View handling.
		if (mapController == null) {
			return super.onTouchEvent(event);
		}
		// Touches are turned back by the rotation, so overlays and gestures get the same
		// coordinates as unrotated drawing.
		if (autoRotate) {
			rotator.unrotateTouchEvent(event);
		}

		boolean consumed = false;
		List<NMapOverlay> touchList = new ArrayList<NMapOverlay>(overlays);
		// The last overlay in the list is drawn on top, so it is asked first.
		for (int i = touchList.size() - 1; i >= 0; i--) {
			NMapOverlay overlay = touchList.get(i);
			if (!overlay.isHidden() && overlay.onTouchEvent(event, this)) {
				consumed = true;
				break;
			}
		}

		// The pinch controller sees every touch, even one an overlay consumed. When it takes the
		// event, the pan and tap detector does not get it.
		if (zoomController.onTouchEvent(event)) {
			return true;
		}
		gestureDetector.onTouchEvent(event, consumed);
		// Always true, so this view keeps receiving the rest of the touch sequence.
		return true;
	}

	/**
	 * A tap no overlay took on touch: offered to the overlays' onTap from the top, then reported
	 * to the touch listener.
	 */
	void onSingleTap(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		List<NMapOverlay> tapList = new ArrayList<NMapOverlay>(overlays);
		for (int i = tapList.size() - 1; i >= 0; i--) {
			NMapOverlay overlay = tapList.get(i);
			if (!overlay.isHidden() && overlay.onTap(x, y, this)) {
				break;
			}
		}
		// The listener hears every tap, whether or not an overlay's onTap took it.
		stateReporter.dispatchSingleTapUp(event);
	}
}
