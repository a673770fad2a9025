/*
 * Draws the visible grid of map tiles onto a canvas, showing a blank tile image for any tile that
 * is requested, loading or expired. Where a cached screen image exists, it covers those blanks
 * with the matching part of that image. drawTiles walks the tile range from the tile controller
 * and sends each tile through drawTile, which picks the image, clips it to the screen and draws it
 * either directly or scaled by the projection. The same walk runs with drawingToCache set when
 * cacheTile builds or adopts the cached image, so one kind of pass counts pixels into
 * drawnPixelCount and the other into cachedPixelCount. setBlankTile, setProjection and setMapState
 * must be called before any drawing.
 */
package com.nhn.android.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.nhn.android.maps.mapcore.MapTile;
import com.nhn.android.maps.mapcore.MapTileController;
import com.nhn.android.maps.mapcore.TileBitmapScaler;
import com.nhn.android.maps.maplib.GeoMath;
import com.nhn.android.maps.maplib.MapRect;
import com.nhn.android.maps.maplib.NGPoint;
import com.nhn.android.maps.maplib.NMapTileType;
import com.nhn.android.maps.maplib.ScreenSize;

final class MapRenderer extends TileBitmapScaler {
	private final NMapView mapView;
	private NMapProjection projection;
	private MapTileController mapState;
	private final MapRect tileScreenBounds = new MapRect();
	/**
	 * Reset to the full screen rectangle for each tile and then clipped in place by intersect, so
	 * the rectangle drawTile returns is this shared object and is overwritten by the next call.
	 */
	private final MapRect screenBounds = new MapRect();
	/**
	 * Passed to computeViewBounds with each tile, then read by drawScaled and drawCachedBlank as
	 * the tile's destination in scaled mode.
	 */
	private final RectF scaledDestRect = new RectF();
	private Paint paint = null;
	/**
	 * Screen image used to fill blank tiles. cachedBounds holds its extent in UTMK; cacheTile sets
	 * both together and recycleCache clears both together.
	 */
	private Bitmap cachedBitmap = null;
	private MapRect cachedBounds = null;
	private final Rect srcRect = new Rect();
	private final RectF dstRect = new RectF();
	/**
	 * True only while cacheTile runs drawTiles. It routes pixel counting to cachedPixelCount and
	 * stops drawCachedBlank from painting the cache onto itself.
	 */
	private boolean drawingToCache = false;
	/**
	 * Set when the separate cache bitmap is ARGB_8888; drawTile then leaves blank tiles out of
	 * that cache, so those areas stay transparent.
	 */
	private boolean cacheHasAlpha = false;
	private Bitmap blankTile = null;
	/**
	 * Visible pixels of loaded, non-blank tiles counted in the last cache pass; drawnPixelCount
	 * counts the same for the last screen pass. drawTiles resets the matching counter before each
	 * pass.
	 */
	private int cachedPixelCount;
	private int drawnPixelCount;
	/**
	 * Chooses, in cacheTile, between adopting the zoom snapshot bitmap as the cache and drawing a
	 * separate cache bitmap, and decides whether recycleCache may free the cached bitmap.
	 */
	private static boolean sharedBlankMode = true;

	protected MapRenderer(NMapView mapView) {
		super();
		this.mapView = mapView;
		this.blankTile = null;
	}

	private MapRect drawTileAt(int cx, int cy, Canvas canvas) {
		// Passes true as the third argument, while hasPendingTiles passes false.
		MapTile tile = mapState.getTile(cx, cy, true);
		return drawTile(tile, canvas);
	}

	private MapRect drawTile(MapTile tile, Canvas canvas) {
		if (tile == null) {
			return null;
		}
		
		// Checked before the tile's state is looked at, so rendering fails even when every tile is
		// loaded.
		if (blankTile == null) {
			throw new IllegalStateException("You should set blank tile image with size of 256x256 prior to rendering NMapView.");
		}

		Bitmap tileImage;
		if(tile.isRequested() || tile.isLoadingState() || tile.isExpired()) {
			tileImage = blankTile;
		} else {
			tileImage = tile.getBitmap();
		}

		// While an ARGB cache is being built, blank tiles are dropped so the cache keeps
		// transparent holes instead of blank pixels.
		if(drawingToCache && tileImage == blankTile && cacheHasAlpha) {
			tileImage = null;
		}

		if(tileImage == null || !mapState.isTileVisible(tile)) {
			return null;
		}

		// scaledDestRect is handed over here and read afterward by drawScaled, so this call must
		// come before drawing.
		MapRect viewBounds = projection.computeViewBounds(tile, this.tileScreenBounds, this.scaledDestRect);
		ScreenSize screenSize = projection.getScreenSize();
		this.screenBounds.setMin(0, 0);
		this.screenBounds.setMax(screenSize.width, screenSize.height);

		MapRect visibleBounds = screenBounds;
		// visibleBounds is screenBounds itself, so intersect clips it to the tile's on-screen
		// part. A tile fully off screen returns null without drawing or counting.
		if(visibleBounds.intersect(viewBounds)) {
			// A null canvas, as from notifyTile or the shared-mode cache pass, only measures
			// visibility and counts pixels.
			if(canvas != null) {
				if(projection.isProjectionScaled()) {
					this.drawScaled(canvas, tile, tileImage, viewBounds);
				} else {
					this.drawDirect(canvas, tile, tileImage, viewBounds);
				}
			}

			// Only real tile images count toward coverage. Example: a 256x256 tile with 100
			// columns past the right edge adds 156*256 = 39936 pixels.
			if(tileImage != blankTile) {
				int visibleWidth = visibleBounds.getWidth();
				int visibleHeight = visibleBounds.getHeight();
				int visibleArea = visibleWidth * visibleHeight;
				if(!this.drawingToCache) {
					this.drawnPixelCount += visibleArea;
				} else {
					this.cachedPixelCount += visibleArea;
				}
			}

			return visibleBounds;
		}

		return null;
	}

	// Covers a blank tile with the matching part of the cached screen image.
	private void drawCachedBlank(Canvas canvas, Bitmap tileImage, MapRect tileBounds, RectF destRect) {
		if(tileImage == this.blankTile && this.cachedBitmap != null) {
			// Tile and cache are compared in UTMK because cachedBounds was recorded in UTMK when
			// the cache was taken.
			MapRect tileUtmk = this.projection.pixelRectToUtmk(tileBounds);
			MapRect overlap = new MapRect(this.cachedBounds);
			if(overlap.intersect(tileUtmk)) {
				// UTMK y grows upwards while bitmap y grows downwards
				float scaleX = this.cachedBitmap.getWidth() * 1.0F / this.cachedBounds.getWidth();
				// Example: cachedBounds x from 1000 to 2000 with a 500 px wide bitmap gives scaleX
				// 0.5, so an overlap from 1200 to 1400 becomes source columns 100 to 200.
				this.srcRect.left = (int)((overlap.getMinX() - this.cachedBounds.getMinX()) * scaleX);
				this.srcRect.right = (int)(scaleX * (overlap.getMaxX() - this.cachedBounds.getMinX()));
				float scaleY = this.cachedBitmap.getHeight() * 1.0F / this.cachedBounds.getHeight();
				this.srcRect.top = this.cachedBitmap.getHeight() - (int)((overlap.getMaxY() - this.cachedBounds.getMinY()) * scaleY);
				this.srcRect.bottom = this.cachedBitmap.getHeight() - (int)(scaleY * (overlap.getMinY() - this.cachedBounds.getMinY()));
				float left = tileBounds.min.px;
				float top = tileBounds.min.py;
				float width = tileBounds.getWidth();
				float height = tileBounds.getHeight();
				// In scaled mode the tile is drawn at scaledDestRect, so the blank must be covered
				// there and not at the pixel bounds.
				if(destRect != null) {
					left = destRect.left;
					top = destRect.top;
					width = destRect.width();
					height = destRect.height();
				}

				// The overlap is placed inside the tile's destination by the same proportion.
				// Example: a tile 256 px wide spanning 512 UTMK units gives destScaleX 0.5, so an
				// overlap starting 128 units in starts 64 px from the left edge.
				float destScaleX = width * 1.0F / tileUtmk.getWidth();
				this.dstRect.left = (overlap.getMinX() - tileUtmk.getMinX()) * destScaleX + left;
				this.dstRect.right = left + destScaleX * (overlap.getMaxX() - tileUtmk.getMinX());
				float destScaleY = 1.0F * height / tileUtmk.getHeight();
				// Rows are measured up from the bottom edge, matching the upward UTMK y used for
				// srcRect.
				float bottom = top + height;
				this.dstRect.top = bottom - (overlap.getMaxY() - tileUtmk.getMinY()) * destScaleY;
				this.dstRect.bottom = bottom - destScaleY * (overlap.getMinY() - tileUtmk.getMinY());
				canvas.drawBitmap(this.cachedBitmap, this.srcRect, this.dstRect, this.getPaint());
			}
		}

	}

	private void drawDirect(Canvas canvas, MapTile tile, Bitmap tileImage, MapRect destRect) {
		Paint tilePaint=null;
		// A filtered paint is used only with auto-rotate on; otherwise the bitmap is drawn with a
		// null paint.
		if(mapView.isAutoRotateEnabled()) {
			tilePaint = this.getPaint();
		}

		canvas.drawBitmap(tileImage, destRect.min.px, destRect.min.py, tilePaint);
		// With a panorama overlay and MapTile.canReuse() false, the tile's back bitmap is drawn at
		// the same spot, on top of the main image.
		if(!MapTile.canReuse() && this.mapState.isPanoramaOverlay()) {
			Bitmap backImage = tile.getBackBitmap();
			if(backImage != null) {
				canvas.drawBitmap(backImage, destRect.min.px, destRect.min.py, tilePaint);
			}
		}

		if(!this.drawingToCache) {
			// Runs after the tile image is drawn, so the cached pixels land over the blank tile
			// just painted.
			this.drawCachedBlank(canvas, tileImage, destRect, null);
		}

	}

	/**
	 * Draws every tile from getFirstTile to getLastTile inclusive, column by column, then may drop
	 * the cache.
	 */
	private void drawTiles(Canvas canvas) {
		if(!this.drawingToCache) {
			this.drawnPixelCount = 0;
		} else {
			this.cachedPixelCount = 0;
		}

		NGPoint firstTile = this.mapState.getFirstTile();
		NGPoint lastTile = this.mapState.getLastTile();
		int tileX = firstTile.px;

		int lastX;
		for(lastX = lastTile.px; tileX <= lastX; ++tileX) {
			int tileY = firstTile.py;

			for(int lastY = lastTile.py; tileY <= lastY; ++tileY) {
				this.drawTileAt(tileX, tileY, canvas);
			}
		}

		// Once loaded tiles cover more than 80% of the screen, the cache is freed. Example: on
		// 480x800 (384000 px), a count of 310000 gives about 0.81, so recycleCache runs.
		if(!this.drawingToCache && this.cachedBitmap != null) {
			ScreenSize size = projection.getScreenSize();
			int screenArea = size.width * size.height;
			float coverage = (float)this.drawnPixelCount / (float)screenArea;
			if(coverage > 0.8F) {
				this.recycleCache();
			}
		}

	}

	/**
	 * A bitmap that already matches scaledDestRect within tolerance is drawn without resampling.
	 * Otherwise it is stretched and the sizes are logged.
	 */
	private void drawScaled(Canvas canvas, MapTile tile, Bitmap tileImage, MapRect destRect) {
		Paint tilePaint = null;
		if(mapView.isAutoRotateEnabled()) {
			tilePaint = getPaint();
		}
		if(GeoMath.nearlyEquals(tileImage.getWidth(), scaledDestRect.width()) && GeoMath.nearlyEquals(tileImage.getHeight(), scaledDestRect.height())) {
			canvas.drawBitmap(tileImage, this.scaledDestRect.left, this.scaledDestRect.top, tilePaint);
			if(!MapTile.canReuse() && this.mapState.isPanoramaOverlay()) {
				Bitmap backImage = tile.getBackBitmap();
				if(backImage != null) {
					canvas.drawBitmap(backImage, this.scaledDestRect.left, this.scaledDestRect.top, tilePaint);
				}
			}
		} else {
			// A null source rect stretches the whole bitmap into scaledDestRect; each such draw
			// writes two warnings, one naming the image kind and one giving the sizes.
			canvas.drawBitmap(tileImage, null, this.scaledDestRect, tilePaint);
			if(!MapTile.canReuse() && this.mapState.isPanoramaOverlay()) {
				Bitmap backImage = tile.getBackBitmap();
				if(backImage != null) {
					canvas.drawBitmap(backImage, null, this.scaledDestRect, tilePaint);
				}
			}

			Log.w("NMapTileRenderer", "scaled drawing: " + (tileImage == this.blankTile ? "blankTileImage" : "tileImage"));
			Log.w("NMapTileRenderer", "scaled drawing: " + tileImage.getWidth() + ", " + tileImage.getHeight() + " = > " + this.scaledDestRect.width() + ", " + this.scaledDestRect.height());
		}

		if(!this.drawingToCache) {
			this.drawCachedBlank(canvas, tileImage, destRect, this.scaledDestRect);
		}

	}

	private void recycleCache() {
		if(this.cachedBitmap != null) {
			// isSnapshotOf returns false exactly when this bitmap is the zoom animator's current
			// snapshot bitmap, and it then clears the snapshot's keepBitmap so the snapshot frees
			// the bitmap on its own recycle. In shared mode, any other bitmap is freed here; in
			// the other mode, the cache bitmap is always freed.
			if(!sharedBlankMode || this.mapView.getMapController().getZoomAnimator().isSnapshotOf(this.cachedBitmap)) {
				this.cachedBitmap.recycle();
			}

			// The reference is dropped either way. cachedBounds is non-null here because cacheTile
			// sets it together with cachedBitmap.
			this.cachedBitmap = null;
			this.cachedBounds.setEmpty();
		}

	}

	/**
	 * Created once and reused. Bitmap filtering smooths draws that are rotated or stretched.
	 */
	private Paint getPaint() {
		if(this.paint == null) {
			this.paint = new Paint();
			this.paint.setFilterBitmap(true);
		} 
		return this.paint;
	}

	protected void onTileInvalidated(int tx, int ty) {
		// postInvalidate lets tile loaders call this from a thread other than the UI thread.
		this.mapView.postInvalidate();
	}

	protected void setBlankTile(Bitmap bitmap) {
		// A wrong size only logs a warning; the bitmap is kept anyway.
		if(bitmap.getWidth() != 256 || bitmap.getHeight() != 256) {
			Log.w("NMapTileRenderer", "NMapView should have a blank tile image with size of " + 256 + "x" + 256 + ", not of " + bitmap.getWidth() + "x" + bitmap.getHeight());
		}

		this.blankTile = bitmap;

	}

	/**
	 * Frees the previous blank tile unless it is the same bitmap, then stores the result of
	 * scaling image by scale through the base-class scaler.
	 */
	protected void replaceBlankTile(Bitmap image, float scale) {
		Bitmap oldBlankTile = this.blankTile;
		if(oldBlankTile != image) {
			oldBlankTile.recycle();
		}

		super.setScale(scale);
		this.blankTile = super.scaleBitmap(image, null, MapTile.defaultConfig);
	}

	protected void drawLayer(Canvas canvas) {
		// save and restore keep canvas state changed while drawing tiles from reaching the caller.
		canvas.save();
		this.drawTiles(canvas);
		canvas.restore();
	}

	protected void setProjection(NMapProjection projection) {
		this.projection = projection;
	}

	protected void setMapState(MapTileController mapState) {
		this.mapState = mapState;
	}

	@Override
	public void notifyTile(MapTile tile) {
		// A null canvas only checks whether the updated tile is on screen. If it is, the view is
		// redrawn with invalidate, which must be called on the UI thread.
		MapRect visibleBounds = this.drawTile(tile, null);
		if (visibleBounds != null) {
			this.mapView.invalidate();
		}
	}

	protected void refresh(boolean updateCenter) {
		if (updateCenter) {
			this.mapState.updateCenterTile();
		}

		this.requestRedraw();
	}

	@Override
	public boolean isWorldScaled() {
		// True only when legacy tile URLs are in use and the projection reports HD.
		return NMapTileType.useLegacyTileUrl ? this.projection.isMapHD() : false;
	}

	// Keeps the current screen image so blank tiles can be filled from it later.
	protected boolean cacheTile(int width, int height, Bitmap tileBitmap) {
		// With offline tiles, or when the last screen pass drew no loaded tile, no cache is made.
		if(this.mapState.hasOfflineTile()) {
			return false;
		} else if(this.drawnPixelCount == 0) {
			return false;
		} else {
			this.recycleCache();
			// Shared mode draws nothing. A null-canvas pass counts loaded-tile pixels, and if
			// there are any, the caller's bitmap becomes the cache; returning true tells the
			// caller not to free it.
			if(sharedBlankMode) {
				this.drawingToCache = true;
				this.drawTiles(null);
				this.drawingToCache = false;
				if(this.cachedPixelCount > 0) {
					this.cachedBitmap = tileBitmap;
					this.cachedBounds = this.projection.getScreenBoundsInUtmk();
					return true;
				}
			} else {
				// Otherwise a separate bitmap is drawn, in RGB_565 with auto-rotate on and in the
				// tile default config otherwise.
				Bitmap.Config config = MapTile.defaultConfig;
				if(this.mapView.isAutoRotateEnabled()) {
					config = Bitmap.Config.RGB_565;
				}

				Bitmap cacheBitmap = Bitmap.createBitmap(width, height, config);
				if(cacheBitmap != null) {
					Canvas cacheCanvas = new Canvas(cacheBitmap);
					// Only ARGB_8888 is cleared to transparent and marks cacheHasAlpha, which
					// makes drawTile leave blank tiles out of this cache.
					if(config == Bitmap.Config.ARGB_8888) {
						cacheCanvas.drawColor(Color.TRANSPARENT);
						this.cacheHasAlpha = true;
					} else {
						this.cacheHasAlpha = false;
					}

					this.drawingToCache = true;
					this.drawTiles(cacheCanvas);
					this.drawingToCache = false;
					// A cache pass that counted no loaded-tile pixels frees its bitmap instead of
					// keeping it.
					if(this.cachedPixelCount > 0) {
						this.cachedBitmap = cacheBitmap;
						this.cachedBounds = this.projection.getScreenBoundsInUtmk();
					} else {
						cacheBitmap.recycle();
					}
				}
			}
			// This branch, and shared mode without pixels, return false, so the caller keeps
			// ownership of its bitmap.
			return false;
		}
	}

	protected void requestRedraw() {
		this.mapView.postInvalidate();
	}

	/**
	 * Reports true at the first expired tile in the visible range. It reads tiles with false as
	 * getTile's third argument.
	 */
	protected boolean hasPendingTiles() {
		NGPoint firstTile = this.mapState.getFirstTile();
		NGPoint lastTile = this.mapState.getLastTile();
		int tileX = firstTile.px;

		for(int lastX = lastTile.px; tileX <= lastX; ++tileX) {
			int tileY = firstTile.py;

			for(int lastY = lastTile.py; tileY <= lastY; ++tileY) {
				MapTile tile = this.mapState.getTile(tileX, tileY, false);
				if(tile != null && tile.isExpired()) {
					return true;
				}
			}
		}

		return false;
	}

	protected void requestRender(boolean updateCenter) {
		this.refresh(updateCenter);
	}

	protected boolean hasPendingRender() {
		return this.hasPendingTiles();
	}
}
