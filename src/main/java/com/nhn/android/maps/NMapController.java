/*
 * Drives a map view's position, zoom level and display modes on top of a core map engine, a
 * renderer and a projection. Touch, key and programmatic calls convert screen pixel deltas into
 * engine units, move the engine, request a render and report progress to a state listener. Touch
 * handling relies on order: onTouchDown records the press, each onTouchMove pans by the distance
 * from the previous point, and onTouchUp commits the move and clears the touch state. Three shared
 * rectangles (view frame, visible bounds, clip) let callers centre the map on a sub-region of the
 * view instead of the whole view. Version strings and traffic, bicycle and panorama modes are
 * forwarded to the engine, which is reloaded when a change takes effect.
 */
package com.nhn.android.maps;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.nhn.android.maps.mapcore.MapCoreEngine;
import com.nhn.android.maps.mapcore.MapCoreOptions;
import com.nhn.android.maps.maplib.MapLibConfig;
import com.nhn.android.maps.maplib.NGPoint;
import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.maps.maplib.NMapConverter;
import com.nhn.android.util.Assertion;

public class NMapController {

	static final String LOG_TAG = "NMapController";

	/**
	 * Animates panning toward a target and handles key-driven movement; built in the constructor
	 * and stopped before any direct pixel scroll.
	 */
	private final MapAnimator mapAnimator;

	private final MapRenderer mapRenderer;

	private final NMapView mapView;

	private final MapCoreEngine mapCoreEngine;

	private final NMapProjection projection;

	private final MapStateListener stateListener;

	private final ZoomAnimator zoomAnimator;

	/**
	 * Performs zoomIn, zoomOut, zoomToLevel and the fixing variants; it stays null until
	 * setZoomHandler is called, so it must be set before those methods run.
	 */
	private ScaleController zoomHandler;

	private boolean zoomEnabled = true;

	private boolean panEnabled = true;

	/**
	 * Last press position in view pixels; resetTouchState sets both coordinates to -1.
	 */
	private final NGPoint touchPoint = new NGPoint();

	/**
	 * Pixel position of the previous touch sample; onTouchMove pans by the distance from it and
	 * then moves it to the new sample, so each move event pans only by its own increment.
	 */
	private final NGPoint downPoint = new NGPoint(-1, -1);

	/**
	 * Reusable two-element buffer for rotating a pixel delta in scrollByPixels, so no array is
	 * allocated on each scroll.
	 */
	private final int[] tmpScreenPoint = { 0, 0 };

	/**
	 * Clip area for drawing; reset to the full view on size change and narrowed by setClipBounds.
	 */
	private final Rect clipRect = new Rect();

	/**
	 * Sub-area of the view treated as the visible map; when it differs from the view frame, the
	 * map centre is taken from its centre rather than the view centre.
	 */
	private final Rect boundsVisible = new Rect();

	/**
	 * Full usable view area; visible bounds and clip bounds are checked against its size and, with
	 * auto-rotate, offset by its origin.
	 */
	private final Rect viewFrameVisible = new Rect();

	private final Point tmpPoint = new Point();

	/**
	 * Event of the previous touch sample, passed with the current one to onTouchScroll.
	 */
	private MotionEvent lastTouchEvent;

	private OnTrafficVersionListener trafficVersionListener;

	/**
	 * When true, changeZoomLevel keeps a given focus point at the same screen position; when false
	 * it keeps the centre.
	 */
	private boolean zoomToFixingPoint = true;

	protected NMapController(NMapView mapView, MapCoreEngine mapCoreEngine, MapRenderer mapRenderer, NMapProjection projection, MapStateListener stateListener) {
		this.mapView = mapView;
		this.mapCoreEngine = mapCoreEngine;
		this.mapRenderer = mapRenderer;
		this.projection = projection;
		this.stateListener = stateListener;
		this.mapAnimator = new MapAnimator(this.mapView, mapCoreEngine, this, projection);
		this.zoomAnimator = new ZoomAnimator(this.mapView, mapCoreEngine, this, projection);
	}

	/**
	 * Integer midpoint of the rectangle: bounds (100, 200, 301, 400) give centre (200, 300), and
	 * the map is moved there at the given level.
	 */
	private void centerOnRect(Rect bounds, int zoomLevel) {
		int centerX = (bounds.left + bounds.right) / 2;
		int centerY = (bounds.top + bounds.bottom) / 2;
		setMapCenter(centerX, centerY, zoomLevel);
	}

	/**
	 * Splits a comma-separated list into exactly four entries, filling any unused slots. "a,b"
	 * gives [a, b, a, a], and entries after the fourth are dropped. An input with no entries gives
	 * four copies of the input itself.
	 */
	private String[] splitMapVersions(String mapVersions) {
		String[] versions = new String[4];

		int maxTypes = versions.length;

		TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
		splitter.setString(mapVersions);

		int pos = 0;

		while (splitter.hasNext()) {
			if (pos >= maxTypes)
				break;
			versions[pos++] = splitter.next();
		}

		// Nothing was split, so every slot gets the raw input.
		if (pos < 1) {
			for (int i = 0; i < versions.length; i++)
				versions[i] = mapVersions;
		} else if (pos < versions.length) {
			for (int i = pos; i < versions.length; i++)
				versions[i] = versions[0];
		}

		return versions;
	}

	private void setDownPoint(int sx, int sy) {
		this.downPoint.px = sx;
		this.downPoint.py = sy;
	}

	private boolean zoomInIfAllowed() {
		if (!this.zoomEnabled)
			return false;

		this.mapCoreEngine.canZoomIn();
		return zoomInOneLevel();
	}

	private boolean zoomOutIfAllowed() {
		if (!this.zoomEnabled)
			return false;

		this.mapCoreEngine.canZoomOut();
		return this.zoomOutOneLevel();
	}

	protected MapAnimator getMapAnimator() {
		return this.mapAnimator;
	}

	/**
	 * Redraw is posted only when the level actually changed.
	 */
	protected void applyZoomLevel(int newLevel) {
		boolean changed = this.setZoomLevel(newLevel);
		if (changed) {
			this.postRedraw();
		}
	}

	/**
	 * A new size resets clip, visible bounds and view frame all to the full view, dropping any
	 * sub-region set before.
	 */
	protected void onSizeChanged(int w, int h) {
		this.clipRect.set(0, 0, w, h);
		this.viewFrameVisible.set(0, 0, w, h);
		this.boundsVisible.set(0, 0, w, h);

		this.projection.onSizeChanged(w, h);
		
		this.onLayoutChanged();
	}

	/**
	 * Negative left or top is clamped to 0. A rectangle wider or taller than the view frame is
	 * logged and ignored, keeping the old clip.
	 */
	protected void setClipBounds(int left, int top, int right, int bottom) {
		if (left < 0L) {
			left = 0;
		}
		if (top < 0L) {
			top = 0;
		}

		if ((right - left > this.viewFrameVisible.width()) || (bottom - top > this.viewFrameVisible.height())) {
			Log.w(LOG_TAG, "setClipBounds: left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom);
			return;
		}

		// With auto-rotate the coordinates are relative to the view frame, so they are shifted by
		// its origin while width and height are kept.
		if (this.mapView.isAutoRotateEnabled()) {
			int width = right - left;
			int height = bottom - top;
			left += this.viewFrameVisible.left;
			top += this.viewFrameVisible.top;
			right = left + width;
			bottom = top + height;
		}

		this.clipRect.set(left, top, right, bottom);
	}

	/**
	 * Stops any running pan animation first, so the manual pan is not overridden. This passes move
	 * as false, so the state listener is told the map is moving.
	 */
	protected void panByPixels(int dx, int dy, boolean smooth) {
		if (this.mapAnimator != null) {
			this.mapAnimator.setRunning(false);
		}
		panByPixelsInternal(dx, dy, false, smooth);
	}

	/**
	 * Turns a screen pixel delta into an engine scroll: x is negated, y is kept, and the pair is
	 * scaled by the projection's inverse scale. When pan is disabled, only calls with targetMode
	 * false still move the map. The move flag goes to the renderer, and only when it is false does
	 * the listener get onMapMoving.
	 */
	protected void panByPixelsInternal(int dx, int dy, boolean move, boolean targetMode) {
		if (!this.panEnabled && targetMode) {
			return;
		}

		NGPoint deltaUTMK = new NGPoint(-dx, dy);

		deltaUTMK = this.projection.applyInverseScale(deltaUTMK);

		this.mapCoreEngine.scrollBy(deltaUTMK);

		this.mapRenderer.requestRender(move);
		if (!move) {
			this.stateListener.onMapMoving();
		}
	}

	/**
	 * Stores the press as both touch point and down point, which makes isTouchActive true, then
	 * starts an engine move.
	 */
	protected void onTouchDown(MotionEvent event) {
		this.touchPoint.px = (int) event.getX();
		this.touchPoint.py = (int) event.getY();

		this.lastTouchEvent = event;

		setDownPoint(this.touchPoint.px, this.touchPoint.py);

		beginMapMove();
	}

	protected void setZoomHandler(ScaleController scaleController) {
		this.zoomHandler = scaleController;
	}

	/**
	 * Returns whether the level differs from the engine's. The visible-area centre is read before
	 * the level changes, because reading it afterwards would use the new scale. The engine is
	 * first re-set to its own centre at the new level. Then, with no focus or when fixing is off,
	 * the visible centre is restored if a sub-region is set. Otherwise the map scrolls so the
	 * focus point returns under its screen point. Example: focus at screen (200, 300) projects to
	 * (260, 340) after zooming, so the map scrolls by (60, 40).
	 */
	protected boolean changeZoomLevel(int newLevel, NGeoPoint focusMapPt, Point focusScreenPt) {
		boolean changed = newLevel != this.mapCoreEngine.getZoomLevel();
		if (changed) {
			// keepCenter
			NGPoint visibleCenter = getMapCenterInUtmk();

			NGPoint mapCenter = this.mapCoreEngine.getMapCenterInUtmk();
			this.mapCoreEngine.setMapCenterInUtmk(mapCenter.px, mapCenter.py, newLevel);

			if ((focusMapPt == null) || (focusScreenPt == null) || (!isZoomToFixingPoint())) {
				if (isBoundsVisibleValid()) {
					this.setMapCenter(visibleCenter.px, visibleCenter.py, newLevel);
				}
			} else {
				Point focusAfterZoom = new Point();
				focusAfterZoom = this.projection.toScreenPoint(focusMapPt, focusAfterZoom, false);

				int offsetX = focusAfterZoom.x - focusScreenPt.x;
				int offsetY = focusAfterZoom.y - focusScreenPt.y;
				scrollByPixels(offsetX, offsetY, false);
			}

			this.stateListener.onZoomLevelChanged(newLevel);
		}

		return changed;
	}

	/**
	 * Only when the animator consumes the key is a redraw posted and movement reported. Otherwise
	 * false lets other handlers take the key.
	 */
	protected boolean onKeyDown(View v, int keyCode, KeyEvent event) {
		if ((this.mapAnimator != null) && (this.mapAnimator.onKeyDown(keyCode))) {
			postRedraw();
			this.stateListener.onMapMoving();
			return true;
		}
		return false;
	}

	protected boolean zoomByDirection(boolean zoomIn) {
		return zoomIn ? zoomInIfAllowed() : zoomOutIfAllowed();
	}

	/**
	 * If the item's marker has non-empty bounds, the target is the centre of the marker's
	 * on-screen rectangle rather than its anchor point. Otherwise the item's own point is used.
	 */
	public void animateTo(NMapOverlayItem item, boolean zoomIn) {
		if (!Assertion.checkNotNull(item)) {
			return;
		}

		NGeoPoint gp = null;

		Drawable marker = item.getMarker(0);
		if ((marker == null) || (marker.getBounds().isEmpty())) {
			gp = item.getPoint();
		} else {
			this.mapView.getMapProjection().toPixels(item.getPointInUtmk(), this.tmpPoint);

			Rect bounds = item.setBoundsInScreen(marker.getBounds(), this.tmpPoint);

			if ((bounds == null) || (bounds.isEmpty())) {
				gp = item.getPoint();
			} else {
				// With auto-rotate, the anchor (bottom centre) is mapped to rotated screen space
				// and the rectangle is rebuilt around it, keeping its width and height.
				if (this.mapView.isAutoRotateEnabled()) {
					this.tmpPoint.x = bounds.centerX();
					this.tmpPoint.y = bounds.bottom;

					this.mapView.mapPointToScreen(this.tmpPoint);

					int w = bounds.width();
					int h = bounds.height();
					bounds.left = (this.tmpPoint.x - w / 2);
					bounds.top = (this.tmpPoint.y - h);
					bounds.right = (bounds.left + w);
					bounds.bottom = (bounds.top + h);
				}

				int cx = bounds.centerX();
				int cy = bounds.centerY();

				// The centre is mapped back out of rotated screen space before fromPixels, which
				// expects unrotated pixels.
				if (this.mapView.isAutoRotateEnabled()) {
					this.tmpPoint.x = cx;
					this.tmpPoint.y = cy;

					this.mapView.mapPointFromScreen(this.tmpPoint);

					cx = this.tmpPoint.x;
					cy = this.tmpPoint.y;
				}

				gp = this.mapView.getMapProjection().fromPixels(cx, cy);
			}
		}

		animateTo(gp, zoomIn);
	}

	/**
	 * Falls back to an immediate centre change when there is no animator.
	 */
	public void animateTo(NGeoPoint location) {
		if (this.mapAnimator != null) {
			this.mapAnimator.animateTo(location, null, null, false);
		} else {
			setMapCenter(location);
		}
	}

	public void animateTo(NGeoPoint location, Message message) {
		if (this.mapAnimator != null)
			this.mapAnimator.animateTo(location, null, message, false);
	}

	public void animateTo(NGeoPoint location, Runnable runnable) {
		if (this.mapAnimator != null)
			this.mapAnimator.animateTo(location, runnable, null, false);
	}

	public void animateTo(NGeoPoint location, boolean zoomIn) {
		if (this.mapAnimator != null) {
			this.mapAnimator.animateTo(location, null, null, zoomIn);
		} else {
			setMapCenter(location);
		}
	}

	protected ZoomAnimator getZoomAnimator() {
		return this.zoomAnimator;
	}

	/**
	 * Does nothing unless auto-rotate is on. If the current visible bounds lie strictly right of
	 * and below the new frame origin, they are re-expressed relative to the frame.
	 * setBoundsVisible and setClipBounds add the origin back, so the absolute position is kept
	 * while the size is rechecked against the new frame. Otherwise both rectangles become the
	 * whole new frame.
	 */
	protected void updateBoundsVisible(int left, int top, int width, int height) {
		if (!this.mapView.isAutoRotateEnabled())
			return;

		this.viewFrameVisible.set(left, top, left + width, top + height);

		if ((this.boundsVisible.left > this.viewFrameVisible.left) && (this.boundsVisible.top > this.viewFrameVisible.top)) {
			int vx = this.boundsVisible.left - this.viewFrameVisible.left;
			int vy = this.boundsVisible.top - this.viewFrameVisible.top;
			int right = vx + this.boundsVisible.width();
			int bottom = vy + this.boundsVisible.height();

			setBoundsVisible(vx, vy, right, bottom);
			setClipBounds(vx, vy, right, bottom);
		} else {
			this.boundsVisible.set(left, top, left + width, top + height);
			this.clipRect.set(left, top, left + width, top + height);
		}
	}

	/**
	 * Cancels a running pan animation. With auto-rotate, the delta is first un-rotated through the
	 * shared buffer. The same flag is passed as both move and targetMode, so scrolls with move
	 * false are dropped while pan is disabled.
	 */
	protected void scrollByPixels(int dx, int dy, boolean move) {
		if (this.mapAnimator != null) {
			this.mapAnimator.setRunning(false);
		}

		if (this.mapView.isAutoRotateEnabled()) {
			this.tmpScreenPoint[0] = dx;
			this.tmpScreenPoint[1] = dy;

			this.mapView.mapDeltaFromScreen(this.tmpScreenPoint, false);

			dx = this.tmpScreenPoint[0];
			dy = this.tmpScreenPoint[1];
		}
		panByPixelsInternal(dx, dy, true, move);
	}

	/**
	 * A move with no recorded press clears the state and is ignored. Deltas are negated before
	 * panning: dragging from x 100 to x 130 gives mapDX -30, which panByPixelsInternal turns into
	 * +30 in engine x.
	 */
	protected void onTouchMove(MotionEvent event) {
		if (!isTouchActive()) {
			resetTouchState();
			return;
		}

		int touchX = (int) event.getX();
		int touchY = (int) event.getY();

		int mapDX = -(touchX - this.downPoint.px);
		int mapDY = -(touchY - this.downPoint.py);

		setDownPoint(touchX, touchY);

		panByPixelsInternal(mapDX, mapDY, false, true);
		this.stateListener.onTouchScroll(this.lastTouchEvent, event);

		this.lastTouchEvent = event;
	}

	/**
	 * The engine move is committed only when no animation is running, leaving an animation to
	 * finish its own move. The engine state is then updated, a redraw is done if it reports a
	 * change, and move-finished is always reported.
	 */
	protected void onMapStateChanged(boolean needNotify) {
		if (!isAnimationSatate()) {
			this.mapCoreEngine.commitMove();
		}

		boolean stateChanged = this.mapCoreEngine.updateState(needNotify);
		if (stateChanged) {
			redraw();
		}
		this.stateListener.onMapMoveFinished();
	}

	protected boolean onKeyUp(View v, int keyCode, KeyEvent event) {
		if ((this.mapAnimator != null) && (this.mapAnimator.onKeyUp(keyCode))) {
			postRedraw();
			this.stateListener.onMapMoveFinished();
			return true;
		}
		return false;
	}

	/**
	 * Notification is requested only when no animation continues after the finger lifts.
	 */
	protected void onTouchUp(MotionEvent event) {
		onMapStateChanged(!isAnimationSatate());
		this.mapView.getMapGestureDetector().onTouchEnd();

		resetTouchState();
	}

	protected void onLayoutChanged() {
		// Nothing to do
	}

	/**
	 * True while a finger is down or a pan or gesture animation runs.
	 */
	protected boolean isMoving() {
		return (isTouchActive()) || (isPanningAnimation());
	}

	public boolean canZoomIn() {
		if (!this.zoomEnabled)
			return false;

		return this.mapCoreEngine.canZoomIn();
	}

	public boolean canZoomOut() {
		if (!this.zoomEnabled) {
			return false;
		}
		return this.mapCoreEngine.canZoomOut();
	}

	/**
	 * postInvalidate can be called off the UI thread; redraw uses invalidate and must run on it.
	 */
	protected void postRedraw() {
		this.mapView.postInvalidate();
	}

	protected void redraw() {
		this.mapView.invalidate();
	}

	protected void cancelAnimation() {
		if (this.mapAnimator != null) {
			this.mapAnimator.cancel();
		}
	}

	protected Rect getClipRect() {
		return this.clipRect;
	}

	public Rect getBoundsVisible() {
		return this.boundsVisible;
	}

	public NGeoPoint getMapCenter() {
		return getMapCenter(true);
	}

	/**
	 * Location tracking always uses the engine centre. When withCondition is false or no
	 * sub-region is set, the engine centre is also used. Otherwise the centre of the visible
	 * bounds is un-rotated when needed and converted to a geographic point.
	 */
	public NGeoPoint getMapCenter(boolean withCondition) {
		NGeoPoint mapCenter = null;

		if (this.stateListener.isLocationTracking()) {
			mapCenter = this.mapCoreEngine.getMapCenter();
		} else if ((!withCondition) || (!isBoundsVisibleValid())) {
			mapCenter = this.mapCoreEngine.getMapCenter();
		} else {
			Point screenCenter = new Point(this.boundsVisible.centerX(), this.boundsVisible.centerY());

			if (this.mapView.isAutoRotateEnabled()) {
				this.mapView.mapPointFromScreen(screenCenter);
			}
			mapCenter = this.projection.fromPixels(screenCenter.x, screenCenter.y);
		}

		return mapCenter;
	}

	public NGPoint getMapCenterInUtmk() {
		return getMapCenterInUtmk(true);
	}

	/**
	 * Same choice as getMapCenter(boolean), but the result is in engine coordinates via
	 * fromPixelsInUtmk.
	 */
	public NGPoint getMapCenterInUtmk(boolean withCondition) {
		NGPoint mapCenter = null;

		if (this.stateListener.isLocationTracking()) {
			mapCenter = this.mapCoreEngine.getMapCenterInUtmk();
		} else if ((!withCondition) || (!isBoundsVisibleValid())) {
			mapCenter = this.mapCoreEngine.getMapCenterInUtmk();
		} else {
			Point screenCenter = new Point(this.boundsVisible.centerX(), this.boundsVisible.centerY());

			if (this.mapView.isAutoRotateEnabled()) {
				this.mapView.mapPointFromScreen(screenCenter);
			}
			mapCenter = this.projection.fromPixelsInUtmk(screenCenter.x, screenCenter.y);
		}

		return mapCenter;
	}

	public NMapView getMapView() {
		return this.mapView;
	}

	public boolean getMapViewBicycleMode() {
		return this.mapCoreEngine.isBicycleMode();
	}

	public boolean getMapViewCadastralMode() {
		return this.mapCoreEngine.isCadastralMode();
	}

	public boolean getMapViewIndoorMode() {
		return this.mapCoreEngine.isIndoorMode();
	}

	/**
	 * When MapLibConfig.viewModeMapping is set, engine codes 6, 10 and 14 are reported as 0, 1 and
	 * 2, the reverse of setMapViewMode. Other codes pass through unchanged.
	 */
	public int getMapViewMode() {
		int mode = this.mapCoreEngine.getViewMode();

		if (MapLibConfig.viewModeMapping) {

			switch (mode) {
			case 6:
				mode = 0;
				break;
			case 10:
				mode = 1;
				break;
			case 14:
				mode = 2;
				break;
			}
		}

		return mode;
	}

	public boolean getMapViewPanoramaMode() {
		return this.mapCoreEngine.isPanoramaMode();
	}

	public boolean getMapViewTrafficMode() {
		return this.mapCoreEngine.isTrafficMode();
	}

	public int getMaxZoomLevel() {
		return this.mapCoreEngine.getMaxZoomLevel();
	}

	public int getMinZoomLevel() {
		return this.mapCoreEngine.getMinZoomLevel();
	}

	public Rect getViewFrameVisible() {
		return this.viewFrameVisible;
	}

	public int getViewFrameVisibleCenterY() {
		return this.viewFrameVisible.centerY();
	}

	public int getViewFrameVisibleHeight() {
		return this.viewFrameVisible.height();
	}

	public int getViewFrameVisibleWidth() {
		return this.viewFrameVisible.width();
	}

	public int getVisibleCenterX() {
		return this.boundsVisible.centerX();
	}

	public int getVisibleCenterY() {
		return this.boundsVisible.centerY();
	}
	
	/**
	 * 줌레벨 구하기
	 * @return
	 */
	public int getZoomLevel() {
		return this.mapCoreEngine.getZoomLevel();
	}

	/**
	 * The margin is 20 pixels per axis, widened by half the gap between the frame and the visible
	 * bounds. Example: frame 1080x1920 and bounds 1080x1400 give (20, 280). The margin is
	 * un-rotated when needed, scaled into engine units and passed with the bounds to the engine.
	 */
	public int getZoomLevelToBounds(Rect bounds) {
		NGPoint targetSize = new NGPoint(20, 20);
		if (isBoundsVisibleValid()) {
			targetSize.px += (this.viewFrameVisible.width() - this.boundsVisible.width()) / 2;
			targetSize.py += (this.viewFrameVisible.height() - this.boundsVisible.height()) / 2;
		}

		if (this.mapView.isAutoRotateEnabled()) {
			this.mapView.mapDeltaFromScreen(targetSize, false);
		}

		NGPoint targetSizeUtmk = this.projection.applyInverseScale(targetSize);
		return this.mapCoreEngine.getZoomLevelToBounds(bounds.left, bounds.top, bounds.right, bounds.bottom, targetSizeUtmk);
	}

	/**
	 * Converts geographic bounds to engine bounds before the same computation.
	 */
	public int getZoomLevelToBoundsE6(Rect bounds) {
		Rect utmkBounds = this.projection.toBoundsUTMK(bounds, null);
		return getZoomLevelToBounds(utmkBounds);
	}

	/**
	 * Jumps to the maximum level only if the engine reports the current level invalid. Returns
	 * whether that changed the level.
	 */
	protected boolean restoreZoomLevel() {
		int currentLevel = this.mapCoreEngine.getZoomLevel();
		boolean levelChecked = this.mapCoreEngine.isValidZoomLevel(currentLevel);

		if (!levelChecked) {
			return setZoomLevel(this.mapCoreEngine.getMaxZoomLevel());
		}
		return false;
	}

	/**
	 * MapAnimation 작업중이거나 ZoomAnimation 작업중
	 * @return
	 */
	public boolean isAnimationSatate() {
		return (isPanningAnimation()) || (isZoomingAnimation());
	}

	/**
	 * 위치추적. Location tracking
	 * @return
	 */
	public boolean isLocationTracking() {
		return this.stateListener.isLocationTracking();
	}

	/**
	 * 지도 회전 및 이동시 애니메이션 효과 사용..
	 * @return
	 */
	public boolean isPanningAnimation() {
		boolean panAnimating = false;

		// A gesture detector animation counts as panning even if the map animator is idle.
		if (this.mapView.getMapGestureDetector().isAnimating()) {
			panAnimating = true;
		} else {
			panAnimating = (this.mapAnimator != null) && (this.mapAnimator.isAnimating());
		}

		return panAnimating;
	}

	public boolean isZoomToFixingPoint() {
		return this.zoomToFixingPoint;
	}
	
	/**
	 * ZoomAnimation 작업 중?
	 * @return
	 */
	public boolean isZoomingAnimation() {
		return (this.zoomAnimator != null) && (this.zoomAnimator.isAnimating());
	}

	/**
	 * True only when the visible bounds have positive size and differ from the view frame in width
	 * or height, i.e. a real sub-region is set.
	 */
	protected boolean isBoundsVisibleValid() {
		return (this.boundsVisible.width() > 0) && (this.boundsVisible.height() > 0) && ((this.boundsVisible.height() != this.viewFrameVisible.height()) || (this.boundsVisible.width() != this.viewFrameVisible.width()));
	}

	/**
	 * Skipped during location tracking. The offset is the visible centre minus the frame centre on
	 * x, and the frame centre minus the visible centre on y; an axis is left 0 when its size
	 * matches. Example: frame 1080x1920 with bounds 0,0,1080,1400 gives (0, 960 - 700 = 260).
	 */
	protected void updateCenterOffset() {

		if (this.stateListener.isLocationTracking()) {
			return;
		}

		if (isBoundsVisibleValid()) {
			NGPoint center = new NGPoint();

			if (this.boundsVisible.width() != this.viewFrameVisible.width()) {
				center.px = (this.boundsVisible.centerX() - this.viewFrameVisible.centerX());
			}

			if (this.boundsVisible.height() != this.viewFrameVisible.height()) {
				center.py = (this.viewFrameVisible.centerY() - this.boundsVisible.centerY());
			}

			if (this.mapView.isAutoRotateEnabled()) {
				this.mapView.mapDeltaFromScreen(center, true);
			}
			this.projection.setCenterOffset(center);
		}
	}

	/**
	 * Returns false when pan is disabled, during location tracking or with auto-rotate on.
	 */
	protected boolean isPanEnabledNow() {
		if (!this.panEnabled) {
			return false;
		}

		if (this.stateListener.isLocationTracking()) {
			return false;
		}

		if (this.mapView.isAutoRotateEnabled()) {
			return false;
		}

		return true;
	}

	/**
	 * Called by MapAnimator after each animation step moved the engine centre.
	 */
	protected void onMapCenterUpdated() {
		updateCenterOffset();
		notifyCenterChanged();
	}

	protected void prepareAnimation() {
		this.stateListener.onMapMoving();
	}

	/**
	 * Requests a render before telling the listener the centre changed.
	 */
	protected void notifyCenterChanged() {
		this.mapRenderer.requestRender(true);

		this.stateListener.onMapCenterChanged();
	}

	/**
	 * Re-sets the current centre one level higher, so the visible centre is kept. Returns false
	 * with no change when the engine refuses.
	 */
	protected boolean zoomInOneLevel() {
		boolean zoomPossible = this.mapCoreEngine.canZoomIn();

		if (zoomPossible) {
			NGPoint mapCenter = getMapCenterInUtmk();

			this.setMapCenter(mapCenter.px, mapCenter.py, this.mapCoreEngine.getZoomLevel() + 1);
		}

		return zoomPossible;
	}

	public void notifyMapCenterLocation() {
		this.stateListener.onMapCenterLocation();
		this.stateListener.onMapCenterChanged();
	}

	protected boolean zoomOutOneLevel() {
		boolean zoomPossible = this.mapCoreEngine.canZoomOut();

		if (zoomPossible) {
			NGPoint mapCenter = getMapCenterInUtmk();

			this.setMapCenter(mapCenter.px, mapCenter.py, this.mapCoreEngine.getZoomLevel() - 1);
		}

		return zoomPossible;
	}

	protected void beginMapMove() {
		this.mapCoreEngine.beginMove();
		this.stateListener.onMapMoving();
	}

	/**
	 * Renders pending work only when no animation is running.
	 */
	protected void refreshIfIdle() {
		if (isAnimationSatate()) {
			return;
		}

		if (this.mapRenderer.hasPendingRender()) {
			this.mapRenderer.requestRender(true);
		}
	}

	protected void registerTrafficListener() {
		if (this.trafficVersionListener == null) {
			return;
		}

		if (getMapViewTrafficMode()) {
			NMapTrafficVersion.getInstance().addOnTrafficVersionListener(this.trafficVersionCallback);
		}
	}

	public void reload() {
		this.mapCoreEngine.reload();
		this.mapRenderer.requestRender(true);
	}

	protected void unregisterTrafficListener() {
		if (this.trafficVersionListener == null) {
			return;
		}

		if (getMapViewTrafficMode())
			NMapTrafficVersion.getInstance().removeOnTrafficVersionListener(this.trafficVersionCallback);
	}

	/**
	 * Public scroll that passes move true, so it also applies when pan is disabled.
	 */
	public void scrollByDelta(int dx, int dy) {
		scrollByPixels(dx, dy, true);
	}

	/**
	 * If either corner is null the constraint is cleared with level 0. Otherwise it is tied to the
	 * current zoom level.
	 */
	public void setBoundsConstraint(NGPoint minGeoPoint, NGPoint maxGeoPoint) {
		if ((minGeoPoint == null) || (maxGeoPoint == null)) {
			this.mapCoreEngine.setBoundsConstraint(null, null, 0);
			return;
		}

		this.mapCoreEngine.setBoundsConstraint(minGeoPoint, maxGeoPoint, getZoomLevel());
	}

	public void setBoundsVisible(int left, int top, int right, int bottom) {
		if (left < 0L) {
			left = 0;
		}
		if (top < 0L) {
			top = 0;
		}

		// right and bottom are edges: they are differenced against left and top and stored as rect
		// edges.
		if ((right - left > this.viewFrameVisible.width()) || (bottom - top > this.viewFrameVisible.height())) {
			Log.w(LOG_TAG, "setBoundsVisible: left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom);
			return;
		}

		if (this.mapView.isAutoRotateEnabled()) {
			int width = right - left;
			int height = bottom - top;
			left += this.viewFrameVisible.left;
			top += this.viewFrameVisible.top;
			right = left + width;
			bottom = top + height;
		}

		this.boundsVisible.set(left, top, right, bottom);
	}

	public void setMapCenter(double longitude, double latitude) {
		setMapCenter(longitude, latitude, this.mapCoreEngine.getZoomLevel());
	}

	/**
	 * Updates the centre offset after moving the engine, so the visible sub-region stays centred.
	 * The listener receives the requested level when it differs from the previous one.
	 */
	public void setMapCenter(double longitude, double latitude, int zoomLevel) {
		int prevLevel = this.mapCoreEngine.getZoomLevel();

		this.mapCoreEngine.setMapCenter(longitude, latitude, zoomLevel);
		updateCenterOffset();

		if (prevLevel != zoomLevel) {
			this.stateListener.onZoomLevelChanged(zoomLevel);
		}
		
		this.notifyCenterChanged();
	}

	public void setMapCenter(int utmkX, int utmkY) {
		setMapCenter(utmkX, utmkY, this.mapCoreEngine.getZoomLevel());
	}

	/**
	 * Unlike the geographic overload, the listener gets the level the engine reports after the
	 * call, not the requested value.
	 */
	public void setMapCenter(int utmkX, int utmkY, int zoomLevel) {
		int prevLevel = this.mapCoreEngine.getZoomLevel();

		this.mapCoreEngine.setMapCenterInUtmk(utmkX, utmkY, zoomLevel);
		updateCenterOffset();

		if (prevLevel != zoomLevel) {
			zoomLevel = this.mapCoreEngine.getZoomLevel();
			this.stateListener.onZoomLevelChanged(zoomLevel);
		}

		this.notifyCenterChanged();
	}

	public void setMapCenter(NGeoPoint location) {
		setMapCenter(location.longitude, location.latitude, this.mapCoreEngine.getZoomLevel());
	}

	public void setMapCenter(NGeoPoint location, int zoomLevel) {
		setMapCenter(location.longitude, location.latitude, zoomLevel);
	}

	/**
	 * Null or empty input changes nothing and returns false. Otherwise four split entries go to
	 * engine version slot 6.
	 */
	public boolean setMapVersionMerged(String mapVersions) {
		boolean invalidate = false;

		if ((mapVersions != null) && (mapVersions.length() > 0)) {
			invalidate |= setMapVersionMerged(splitMapVersions(mapVersions));
		}
		return invalidate;
	}

	public boolean setMapVersionMerged(String[] mapVersions) {
		boolean invalidate = false;
		if (mapVersions != null) {
			invalidate |= this.mapCoreEngine.getMapVersions().setVersions(6, mapVersions);
		}
		return invalidate;
	}

	public boolean setMapVersionMergedHD(String mapVersions) {
		boolean invalidate = false;

		if ((mapVersions != null) && (mapVersions.length() > 0)) {
			invalidate |= setMapVersionMergedHD(splitMapVersions(mapVersions));
		}
		return invalidate;
	}

	public boolean setMapVersionMergedHD(String[] mapVersions) {
		boolean invalidate = false;
		if (mapVersions != null) {
			invalidate |= this.mapCoreEngine.getMapVersions().setVersions(7, mapVersions);
		}
		return invalidate;
	}

	/**
	 * Each non-null list is split into four entries and stored in its own slot from 0 to 5. The
	 * result is true if any slot reported a change.
	 */
	public boolean setMapVersionUrl(String subdomainVersions, String infoCMSVersions, String linkVersions, String markerVersions, String settingVersions, String poiVersions) {
		boolean invalidate = false;

		if (subdomainVersions != null) {
			invalidate |= this.mapCoreEngine.getMapVersions().setVersions(0, splitMapVersions(subdomainVersions));
		}
		if (infoCMSVersions != null) {
			invalidate |= this.mapCoreEngine.getMapVersions().setVersions(1, splitMapVersions(infoCMSVersions));
		}
		if (linkVersions != null) {
			invalidate |= this.mapCoreEngine.getMapVersions().setVersions(2, splitMapVersions(linkVersions));
		}
		if (markerVersions != null) {
			invalidate |= this.mapCoreEngine.getMapVersions().setVersions(3, splitMapVersions(markerVersions));
		}
		if (settingVersions != null) {
			invalidate |= this.mapCoreEngine.getMapVersions().setVersions(4, splitMapVersions(settingVersions));
		}
		if (poiVersions != null) {
			invalidate |= this.mapCoreEngine.getMapVersions().setVersions(5, splitMapVersions(poiVersions));
		}

		return invalidate;
	}

	public boolean setMapVersionUrl(String[] subdomainVersions, String[] infoCMSVersions, String[] linkVersions, String[] markerVersions, String[] settingVersions, String[] poiVersions) {
		boolean invalidate = false;
		
		if (subdomainVersions != null) {
			invalidate |= this.mapCoreEngine.getMapVersions().setVersions(0, subdomainVersions);
		}

		if (infoCMSVersions != null) {
			invalidate |= this.mapCoreEngine.getMapVersions().setVersions(1, infoCMSVersions);
		}

		if (linkVersions != null) {
			invalidate |= this.mapCoreEngine.getMapVersions().setVersions(2, linkVersions);
		}

		if (markerVersions != null) {
			invalidate |= this.mapCoreEngine.getMapVersions().setVersions(3, markerVersions);
		}

		if (settingVersions != null) {
			invalidate |= this.mapCoreEngine.getMapVersions().setVersions(4, settingVersions);
		}

		if (poiVersions != null) {
			invalidate |= this.mapCoreEngine.getMapVersions().setVersions(5, poiVersions);
		}
		return invalidate;
	}

	/**
	 * Without view-mode mapping, turning this mode on first turns traffic and panorama off. Those
	 * calls pass false, so they do not cascade back here. The engine reloads only on an actual
	 * change.
	 */
	public void setMapViewBicycleMode(boolean mode) {
		boolean changed = false;

		if ((!MapLibConfig.viewModeMapping) && (mode)) {
			setMapViewTrafficMode(false);
			setMapViewPanoramaMode(false);
		}

		changed = this.mapCoreEngine.setBicycleMode(mode);

		if (changed) {
			reload();
		}
	}

	public void setMapViewCadastralMode(boolean mode) {

	}

	public void setMapViewIndoorMode(boolean mode) {

	}

	/**
	 * With mapping on and the engine online, modes 0, 1 and 2 become 6, 10 and 14. The library is
	 * notified of a mode change whether or not the engine accepted the mode.
	 */
	public void setMapViewMode(int mode) {
		if (MapLibConfig.viewModeMapping) {
			if(!this.mapCoreEngine.isOfflineMode()) {
				switch (mode) {
				case 0:
					mode = 6;
					break;
				case 1:
					mode = 10;
					break;
				case 2:
					mode = 14;
					break;
				}
			}
		}

		if (this.mapCoreEngine.setViewMode(mode)) {
			reload();
		}

		this.mapView.getMapLibrary().onMapModeChanged();
	}

	/**
	 * On an actual change, turning the mode on marks panorama active globally. While that global
	 * flag is set only a render is requested; otherwise the engine reloads.
	 */
	public void setMapViewPanoramaMode(boolean mode) {
		boolean changed = false;

		if ((!MapLibConfig.viewModeMapping) && (mode)) {
			setMapViewTrafficMode(false);
			setMapViewBicycleMode(false);
		}

		changed = this.mapCoreEngine.setPanoramaMode(mode);

		if (changed) {
			if (mode) {
				MapCoreOptions.setPanoramaActive(true);
			}

			if (MapCoreOptions.isPanoramaActive())
				this.mapRenderer.requestRender(true);
			else {
				reload();
			}
		}
	}

	/**
	 * On an actual change with a listener set, the traffic callback is registered or removed to
	 * match the mode before reloading. The library is notified in every case.
	 */
	public void setMapViewTrafficMode(boolean mode) {
		boolean changed = false;

		if ((!MapLibConfig.viewModeMapping) && (mode)) {
			setMapViewPanoramaMode(false);
			setMapViewBicycleMode(false);
		}

		changed = this.mapCoreEngine.setTrafficMode(mode);

		if (changed) {
			if (this.trafficVersionListener != null) {
				if (mode)
					NMapTrafficVersion.getInstance().addOnTrafficVersionListener(this.trafficVersionCallback);
				else {
					NMapTrafficVersion.getInstance().removeOnTrafficVersionListener(this.trafficVersionCallback);
				}
			}
			reload();
		}

		this.mapView.getMapLibrary().onMapModeChanged();
	}

	/**
	 * The view mode is applied only when the engine accepts the tile levels. setOnlineViewMode
	 * passes -1 for both.
	 */
	public void setOfflineViewMode(int mode, int tileStartLevel, int tileEndLevel) {
		if (this.mapCoreEngine.setOfflineLevels(tileStartLevel, tileEndLevel)) {
			setMapViewMode(mode);
		}
	}

	public void setOnTrafficVersionListener(OnTrafficVersionListener listener) {

	}

	public void setOnlineViewMode(int mode) {
		setOfflineViewMode(mode, -1, -1);
	}

	public void setPanEnabled(boolean enable) {
		this.panEnabled = enable;
	}

	public void setZoomEnabled(boolean enable) {
		this.zoomEnabled = enable;
	}

	public boolean setZoomLevel(int zoomLevel) {
		return changeZoomLevel(zoomLevel, null, null);
	}

	/**
	 * A constraint accepted by the engine with equal bounds disables zoom. A range from the
	 * converter minimum up to at least one below its maximum re-enables it. Any other range leaves
	 * zoomEnabled as it was.
	 */
	public void setZoomLevelConstraint(int minLevel, int maxLevel) {
		// 줌레벨 설정하기.
		if (this.mapCoreEngine.setZoomLevelConstraint(minLevel, maxLevel)) {
			
			// 줌레벨 값이 서로 같고,
			if (minLevel == maxLevel) {
				this.zoomEnabled = false;
			} else if (minLevel == NMapConverter.getMinZoomLevel() && maxLevel >= (NMapConverter.getMaxZoomLevel() - 1)) {
				this.zoomEnabled = true;
			}
			
			this.stateListener.onZoomLevelConstraintChanged();
		}

		this.onLayoutChanged();
	}

	public void setZoomToFixingPoint(boolean enable) {
		this.zoomToFixingPoint = enable;
	}

	/**
	 * Runs only with a listener and traffic mode on. When the manager flags a change and its
	 * version differs from the engine's, the listener is told, the version is applied, the flag is
	 * cleared and the engine reloads. An equal version leaves the flag set.
	 */
	protected void checkTrafficVersion() {
		if (this.trafficVersionListener == null) {
			return;
		}

		if (getMapViewTrafficMode()) {
			NMapTrafficVersion mgr = NMapTrafficVersion.getInstance();

			if (mgr.isChanged()) {
				int appliedVer = mgr.getVersion();
				if (this.mapCoreEngine.getTrafficVersion() != appliedVer) {
					if (this.trafficVersionListener != null) {
						this.trafficVersionListener.onTrafficVersionChanged();
					}

					this.mapCoreEngine.setTrafficVersion(appliedVer);
					mgr.setChanged(false);
					reload();
				}
			}
		}
	}

	/**
	 * Returns touch state to the -1 no-press sentinel and drops the stored event.
	 */
	protected void resetTouchState() {
		this.touchPoint.px = -1;
		this.touchPoint.py = -1;

		this.downPoint.px = -1;
		this.downPoint.py = -1;

		this.lastTouchEvent = null;
	}

	protected boolean isTouchActive() {
		// A touch counts as active only while downPoint.px is not negative; resetTouchState sets
		// -1, as the field starts, and a press at x == 0 is active.
		return this.downPoint.px >= 0;
	}

	/* Zoom in/out related code. */

	public boolean zoomIn() {
		if (!this.zoomEnabled) {
			return false;
		}

		return this.zoomHandler.zoom(true);
	}
	
	// zoomIn 동작을 하면서 특정 지역을 기준으로 한다.
	public boolean zoomInFixing(int mapX, int mapY) {
		return this.zoomHandler.zoomFixing(true, mapX, mapY);
	}

	public boolean zoomOut() {
		if (!this.zoomEnabled) {
			return false;
		}

		return this.zoomHandler.zoom(false);
	}
	
	// zoomOut 동작을 하면서 특정 지역을 기준으로 한다.
	public boolean zoomOutFixing(int mapX, int mapY) {
		return this.zoomHandler.zoomFixing(false, mapX, mapY);
	}

	public void zoomToBounds(Rect bounds) {
		centerOnRect(bounds, getZoomLevelToBounds(bounds));
	}

	/**
	 * A positive margin is passed to centerOnRect as its zoomLevel argument.
	 */
	public void zoomToBounds(Rect bounds, int margin) {
		if (margin > 0)
			centerOnRect(bounds, margin);
		else
			zoomToBounds(bounds);
	}

	public void zoomToBoundsE6(Rect bounds) {
		Rect utmkBounds = this.projection.toBoundsUTMK(bounds, null);
		zoomToBounds(utmkBounds);
	}

	public void zoomToBoundsE6(Rect bounds, int margin) {
		if (margin > 0) {
			bounds = this.projection.toBoundsUTMK(bounds, null);
			centerOnRect(bounds, margin);
		} else {
			zoomToBoundsE6(bounds);
		}
	}

	/**
	 * zoomToLevel 이동하려는 레벨
	 * @param zoomLevel 
	 * @param focusScreenPt : focus to screen point
	 */
	public void zoomToLevel(int zoomLevel, Point focusScreenPt) {
		// zoomEnabled가 허용되지 않으면.
		if (!this.zoomEnabled) {
			return;
		}
		
		int minZoomLevel = getMinZoomLevel();
		int maxZoomLevel = getMaxZoomLevel();
		
		if (zoomLevel < minZoomLevel) {
			zoomLevel = minZoomLevel;
		}
		if (zoomLevel > maxZoomLevel) {
			zoomLevel = maxZoomLevel;
		}

		final int currentLevel = getZoomLevel();
		float toScale;
		
		if (currentLevel > zoomLevel) {
			// Shifts by the level difference; a difference of 31 or more would overflow the int
			// shift.
			toScale = (1.0f / (1 << (currentLevel-zoomLevel)));
		} else {
			// already at the requested level
			if (currentLevel >= zoomLevel) {
				return;
			}
			toScale = (1.0f * (1 << (zoomLevel-currentLevel)));
		}
		
		this.zoomHandler.zoomToScale(toScale, focusScreenPt);
	}

	public interface OnTrafficVersionListener {
		public void onTrafficVersionChanged();
	}

	/**
	 * Invalidates the view on a traffic version change, but only while a listener is set and
	 * traffic mode is on.
	 */
	private NMapTrafficVersion.OnTrafficVersionListener trafficVersionCallback = new NMapTrafficVersion.OnTrafficVersionListener() {
		public void onTrafficVersionChanged() {
			if (NMapController.this.trafficVersionListener != null) {
				if (NMapController.this.getMapViewTrafficMode()) {
					NMapController.this.mapView.invalidate();
				}
			}
		}
	};

}
