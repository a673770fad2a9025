/*
 * Animates zoom changes by drawing a bitmap snapshot of the map, taken at the start, through a
 * scale matrix and then fading it out. startScaleZoom and startZoomTo capture the snapshot if none
 * exists, fix a pivot in screen and geo coordinates, and start a 250 ms linear ScaleAnimation;
 * startZoomTo also changes the zoom level on the controller at once. drawAnimation runs per frame:
 * it samples the animation, lets the projection build the matrix and draws the snapshot. When the
 * scale ends it starts a 100 ms fade, and when the fade ends it frees the snapshot and refreshes
 * the tile renderer. The snapshot bitmap may be shared with MapRenderer as its blank-fill cache,
 * tracked by keepBitmap.
 */
package com.nhn.android.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

import java.util.Iterator;

import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.maps.mapcore.MapTile;
import com.nhn.android.maps.mapcore.MapTileController;

public class ZoomAnimator {

	private static final Bitmap.Config defaultConfig = MapTile.defaultConfig;
	private final MapTileController mapState;
	
	private final NMapView mapView;
	private final MapRenderer tileRenderer;
	private final NMapController mapController;
	private final NMapProjection projection;
	/**
	 * Kept across frames; startReverseScale reads its current matrix to continue from the scale
	 * already on screen.
	 */
	private final Transformation transformation = new Transformation();
	private final AnimationSet animationSet = new AnimationSet(false);
	private final Paint paint = new Paint();
	/**
	 * Non-null from capture until teardown in drawAnimation or cancelAnimation; hasSnapshot and
	 * isAnimating test this.
	 */
	private Snapshot snapshot;
	/**
	 * True once the scale has ended and the fade-out has been added.
	 */
	private boolean fading;
	/**
	 * Long.MAX_VALUE means no hold. startZoomTo with hold sets it 300 ms ahead, and drawAnimation
	 * resets it once that time has passed.
	 */
	private long holdUntil;
	private int backgroundColor;

	protected ZoomAnimator(NMapView nMapView, MapTileController controller, NMapController nMapController, NMapProjection nMapProjection) {
		super();
		this.mapView = nMapView;
		this.tileRenderer = nMapView.getMapTileRenderer();
		this.mapController = nMapController;
		this.mapState = controller;
		this.projection = nMapProjection;
		this.snapshot = null;
		this.fading = false;
		this.holdUntil = Long.MAX_VALUE;
		this.paint.setFilterBitmap(true);
		this.backgroundColor = NMapView.BLANK_TILE_COLOR;
	}

	private float scaleFor(int zoomLevelFrom, int zoomLevelTo) {
	    // Equal levels use the snapshot's own scale from startScaleZoom. Otherwise one level step
	    // is a factor of 0.5 when the first level is higher, and 2 when it is lower.
	    return zoomLevelFrom == zoomLevelTo ?  snapshot.scale : (zoomLevelFrom > zoomLevelTo ?  0.5F : 2.0F);
	}

	private void startScaleAnimation(float scaleFrom, float scaleTo) {
	     // The pivot is in snapshot coordinates and absolute pixels, so zero sizes in initialize
	     // are enough, and that snapshot point stays fixed while scaling.
	     ScaleAnimation anim = new ScaleAnimation(scaleFrom, scaleTo, scaleFrom, scaleTo,
	            snapshot.pivot[0], snapshot.pivot[1]);
	    anim.setFillAfter(true);
	    anim.setDuration(250L);
	    anim.initialize(0, 0, 0, 0);
	    anim.startNow();
	    anim.setInterpolator(new LinearInterpolator());
	    this.fading = false;
	    // Any running animation, including a fade, is replaced.
	    this.animationSet.getAnimations().clear();
	    this.animationSet.addAnimation(anim);
	}

	private void applyTransform(long time) {
	    this.animationSet.getTransformation(time, transformation);
	    // The projection builds the final matrix from the sampled transform, the level factor
	    // between the current and snapshot zoom, the geo pivot and the pivot.
	    projection.buildTransformMatrix(transformation.getMatrix(), 
	        scaleFor(mapState.getZoomLevel(), this.snapshot.zoomLevel),  
	        this.snapshot.geoPoint, this.snapshot.pivot[0],  
	        this.snapshot.pivot[1]);  
	}

	private void startReverseScale() {
		// mapRadius(1) gives a uniform matrix's scale factor, e.g. 1.5 midway through a 1-to-2
		// zoom, so the new animation starts from what is on screen.
		float currentScale = this.transformation.getMatrix().mapRadius(1.0F);
		float targetScale = this.scaleFor(this.snapshot.zoomLevel, this.mapState.getZoomLevel());
		ScaleAnimation anim = new ScaleAnimation(currentScale, targetScale, currentScale, targetScale, this.snapshot.pivot[0], this.snapshot.pivot[1]);
		anim.setFillAfter(true);
		anim.setDuration(250L);
		anim.initialize(0, 0, 0, 0);
		anim.startNow();
		anim.setInterpolator(new LinearInterpolator());
		this.fading = false;
		this.animationSet.getAnimations().clear();
		this.animationSet.addAnimation(anim);
	}

	private void startFadeOut() {
		// Added beside the finished scale. fillAfter on both keeps the final scale while alpha
		// drops from 1 to 0 over 100 ms.
		AlphaAnimation anim = new AlphaAnimation(1.0F, 0.0F);
		anim.setFillAfter(true);
		anim.setDuration(100L);
		anim.initialize(0, 0, 0, 0);
		anim.startNow();
		this.animationSet.addAnimation(anim);
	}

	private void captureSnapshot() {
		Snapshot newSnapshot = new Snapshot();
		newSnapshot.bitmap = Bitmap.createBitmap(this.mapView.getWidth(), this.mapView.getHeight(), this.mapView.isAutoRotateEnabled() ? Bitmap.Config.RGB_565 : defaultConfig);
		Canvas canvas = new Canvas(newSnapshot.bitmap);
		// Tiles are drawn first, then each overlay that is not hidden and is flagged for
		// snapshots, with its snapshot flag set only for that draw call.
		this.tileRenderer.drawLayer(canvas);
		long drawingTime = this.mapView.getDrawingTime();
		Iterator<NMapOverlay> iterator = this.mapView.getOverlays().iterator();

		while(true) {
			NMapOverlay overlay;
			do {
				do {
					if(!iterator.hasNext()) {
						newSnapshot.zoomLevel = this.mapState.getZoomLevel();
						// Cleared so the new snapshot starts untransformed.
						this.transformation.clear();
						this.snapshot = newSnapshot;
						// cacheTile returns true when the renderer adopted this bitmap as its
						// cache; keepBitmap then stops Snapshot.recycle from freeing it.
						newSnapshot.keepBitmap = this.tileRenderer.cacheTile(this.mapView.getWidth(), this.mapView.getHeight(), newSnapshot.bitmap);
						return;
					}

					overlay = iterator.next();
				} while(overlay.isHidden());
			} while(!overlay.isDrawnOnSnapshot());

			overlay.setDrawingOnSnapshot(true);
			overlay.draw(canvas, this.mapView, false, drawingTime);
			overlay.setDrawingOnSnapshot(false);
		}
	}

	protected void setBackgroundColor(int color) {
		this.backgroundColor = color;
	}

	protected boolean hasSnapshot() {
		return this.snapshot != null;
	}

	protected boolean startScaleZoom(float scaleFrom, float scaleTo, int x, int y) {
		// Only the first call of a gesture captures the snapshot and records the pivot; later
		// calls restart the scale with new values.
		if(this.snapshot == null) {
			this.captureSnapshot();
			this.mapView.getMapStateReporter().report(1, 1);
			this.mapController.beginMapMove();
		    snapshot.geoPoint = projection.fromPixels(x, y);
			snapshot.screenPoint = new Point(x, y);
			this.snapshot.pivot[0] = x;
			this.snapshot.pivot[1] = y;
			Matrix inverse = new Matrix();
			// The pivot is moved into snapshot coordinates through the inverse of the current
			// transform; a singular matrix is only logged.
			if(!this.transformation.getMatrix().invert(inverse)) {
				Log.e("NMapZoomAnimation", "Singular matrix " + this.transformation.getMatrix());
			}

			inverse.mapPoints(this.snapshot.pivot);
			// Unless zooming about a fixed point or the pivot is the view center, the map is
			// panned by the difference between where the pivot's geo point now projects and the
			// touch point.
			if(!this.mapController.isZoomToFixingPoint() && !mapView.isCenterPoint(x, y)) {
				Point point = this.projection.geoToPixels(this.snapshot.geoPoint, null, false);
				this.mapController.panByPixels(point.x - x, point.y - y, false);
			}
		}

		// Example: scaleFrom 1 and scaleTo 2 store 0.5, which scaleFor returns while the zoom
		// level has not changed.
		this.snapshot.scale = scaleFrom / scaleTo;
		this.transformation.clear();
		this.startScaleAnimation(scaleFrom, scaleTo);
		this.applyTransform(AnimationUtils.currentAnimationTimeMillis());
		this.mapView.invalidate();
		return true;
	}

	protected boolean isFinished(long time) {
		// Counts the fade as finished, so drawAnimation stops painting the background once fading
		// starts.
		return this.snapshot == null || this.fading || this.animationSet.hasEnded();
	}

	protected boolean isSnapshotOf(Bitmap bitmap) {
		Snapshot s = this.snapshot;
		// Returns false only for the current snapshot's bitmap, and then clears keepBitmap so the
		// snapshot frees that bitmap on its own recycle.
		if(s != null && bitmap == s.bitmap) {
			this.snapshot.keepBitmap = false;
			return false;
		} else {
			return true;
		}
	}

	protected boolean drawAnimation(Canvas canvas, NMapView nMapView, long time) {
		if(this.snapshot == null) {
			return false;
		} else {
			if(!this.isFinished(time)) {
				canvas.drawColor(this.backgroundColor);
			}

			if(time > this.holdUntil) {
				this.holdUntil = Long.MAX_VALUE;
			}

			this.applyTransform(time);
			this.paint.setAlpha((int)(this.transformation.getAlpha() * 255.0F));
			canvas.save();
			canvas.concat(this.transformation.getMatrix());
			canvas.drawBitmap(this.snapshot.bitmap, 0.0F, 0.0F, this.paint);
			canvas.restore();
			// The first end is the scale: the map state change is announced and the fade begins.
			// The second end is the fade: everything is torn down, and endScale runs only if the
			// zoom level still equals the snapshot's.
			if(this.animationSet.hasEnded()) {
				if(this.fading) {
					if(this.mapState.getZoomLevel() == this.snapshot.zoomLevel) {
						this.mapView.getMapZoomController().endScale(this.snapshot.geoPoint, this.snapshot.screenPoint);
					}

					this.animationSet.getAnimations().clear();
					this.snapshot.recycle();
					this.snapshot = null;
					this.fading = false;
					this.projection.resetMatrices();
					this.mapView.getMapStateReporter().report(1, 2);
					this.tileRenderer.refresh(true);
					// Returning false tells the caller the animation is over.
					return false;
				}

				this.mapController.onMapStateChanged(true);
				this.fading = true;
				this.startFadeOut();
			}

			return true;
		}
	}

	protected boolean startZoomTo(boolean zoomIn, boolean hold, int x, int y) {
		int currentZoom = this.mapState.getZoomLevel();
		int targetZoom;
		if(zoomIn) {
			targetZoom = this.mapState.getNextZoomLevel();
		} else {
			targetZoom = this.mapState.getPrevZoomLevel();
		}

		// No level change, or an invalid target level, returns false and changes nothing.
		if(currentZoom != targetZoom && this.mapState.isValidZoom(targetZoom)) {
			// A running animation keeps its snapshot, so chained zooms keep scaling the same
			// bitmap.
			if(this.snapshot == null) {
				this.captureSnapshot();
			}

			this.mapView.getMapStateReporter().report(1, 1);
			this.mapController.beginMapMove();
		    snapshot.geoPoint = projection.fromPixels(x, y);
		    snapshot.screenPoint = new Point(x, y);
		    
		    snapshot.pivot[0] = x;
		    snapshot.pivot[1] = y;
		    
			Matrix inverse = new Matrix();
			if(!this.transformation.getMatrix().invert(inverse)) {
				Log.e("NMapZoomAnimation", "Singular matrix " + this.transformation.getMatrix());
			}

			inverse.mapPoints(this.snapshot.pivot);
			// Fixed-point mode changes level about the pivot in one call; otherwise the level is
			// set here and the pan below realigns the pivot.
			if(this.mapController.isZoomToFixingPoint()) {
				this.mapController.changeZoomLevel(targetZoom, this.snapshot.geoPoint, this.snapshot.screenPoint);
			} else {
				this.mapController.applyZoomLevel(targetZoom);
			}

			if(!this.mapController.isZoomToFixingPoint() && !mapView.isCenterPoint(x, y)) {
				Point point = this.projection.geoToPixels(this.snapshot.geoPoint, null, false);
				this.mapController.panByPixels(point.x - x, point.y - y, false);
			}

			// Starts from the scale on screen, so a zoom requested mid-animation continues from
			// there instead of jumping.
			this.startReverseScale();
			this.applyTransform(AnimationUtils.currentAnimationTimeMillis());
			if(hold) {
				this.holdUntil = AnimationUtils.currentAnimationTimeMillis() + 300L;
			}

			return true;
		} else {
			return false;
		}
	}

	protected NGeoPoint getSnapshotGeoPoint() {
		NGeoPoint geoPoint = null;
		if(this.snapshot != null) {
			geoPoint = this.snapshot.geoPoint;
		}

		return geoPoint;
	}

	protected Point getSnapshotPoint() {
		Point point = null;
		if(this.snapshot != null) {
			point = this.snapshot.screenPoint;
		}

		return point;
	}

	protected void cancelAnimation() {
		if(this.snapshot != null) {
			// Skipped while fading because entering the fade already called onMapStateChanged.
			if(!this.fading) {
				this.mapController.onMapStateChanged(true);
			}

			this.animationSet.getAnimations().clear();
			this.snapshot.recycle();
			this.snapshot = null;
			this.fading = false;
			this.projection.resetMatrices();
			this.mapView.getMapStateReporter().report(1, 2);
			this.tileRenderer.refresh(true);
		}

	}

	/**
	 * keepBitmap true means the bitmap is also MapRenderer's cache, so recycle only drops the
	 * reference and leaves freeing to the renderer.
	 */
	private static class Snapshot {
		public Bitmap bitmap;
		public int zoomLevel;
		public float scale = 1.0F;
		public NGeoPoint geoPoint;
		public Point screenPoint;
		public final float[] pivot = new float[2];
		public boolean keepBitmap;

		public void recycle() {
			if(this.bitmap != null) {
				if(!this.keepBitmap) {
					this.bitmap.recycle();
				}

				this.bitmap = null;
			}

		}
	}

	protected boolean animateScale(float scaleFrom, float scaleTo, int x, int y) {
		return this.startScaleZoom(scaleFrom, scaleTo, x, y);
	}

	protected boolean animateZoom(boolean zoomIn, boolean hold, int x, int y) {
		return this.startZoomTo(zoomIn, hold, x, y);
	}

	protected NGeoPoint getPivotLocation() {
		return this.getSnapshotGeoPoint();
	}

	protected Point getPivotPoint() {
		return this.getSnapshotPoint();
	}

	protected boolean isAnimating() {
		return this.hasSnapshot();
	}

	protected void stop() {
		this.cancelAnimation();
	}
}
