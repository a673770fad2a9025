/*
 * Resizes a decoded tile bitmap by a shared scale factor, and can crop one quarter of the tile
 * first. Subclasses decide whether the scale is relative to a 256-pixel base tile and how to react
 * to finished tiles. scaleBitmap reads the scale once per call and returns either a new bitmap or
 * the same input object, which callers check by identity.
 */
package com.nhn.android.maps.mapcore;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.nhn.android.maps.maplib.GeoMath;
import com.nhn.android.maps.maplib.NGPoint;

/**
 * 타일 스케일링을 담당
 */
public abstract class TileBitmapScaler {

	////////////////////////////////////////////////////////////////////////////////////////////////
	// CONSTRUCTORS
	////////////////////////////////////////////////////////////////////////////////////////////////

	public TileBitmapScaler() {
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// DECLARATIONS
	////////////////////////////////////////////////////////////////////////////////////////////////

	// 확대/축소 값
	private float scale = 1.0f;

	// 출력할 사각영역
	private final RectF destRect = new RectF();

	////////////////////////////////////////////////////////////////////////////////////////////////
    // GETTER / SETTER
    ////////////////////////////////////////////////////////////////////////////////////////////////

	public synchronized float getScale() {
        return scale;
    }

    public synchronized void setScale(float scale) {
        this.scale = scale;
    }

	////////////////////////////////////////////////////////////////////////////////////////////////
    // PUBLIC METHODS
    ////////////////////////////////////////////////////////////////////////////////////////////////

	public abstract void notifyTile(MapTile tile);

	/**
	 * When true, the scale is taken relative to a 256-pixel tile, so wider source tiles get shrunk
	 * to match.
	 */
	public abstract boolean isWorldScaled();

	public Bitmap scaleBitmap(Bitmap bitmap, NGPoint tilePos, Bitmap.Config config) {

		if (bitmap == null) {
			return null;
		}

		float scale = getScale();

		if (isWorldScaled()) {
			int tileWidth = bitmap.getWidth();
			// For example, a 512-pixel tile gives tileScale 2, so a scale of 1.0 becomes 0.5 and
			// the output is 256 wide.
			float tileScale = tileWidth * 1.0f / 256;
			scale = scale / tileScale;
		}

		// Cropping forces a new bitmap even at scale 1. With no crop and a scale of about 1, the
		// input itself is returned at the end.
		if (!GeoMath.almostEqual(scale, 1.0f) || (tilePos != null && tilePos.px > -1 && tilePos.py > -1)) {
			int newWidth = (int) (bitmap.getWidth() * scale);
			int newHeight = (int) (bitmap.getHeight() * scale);

			Bitmap.Config bitmapConfig = bitmap.getConfig();
			// getConfig can return null for some bitmap formats, so the caller's config is used
			// instead.
			if (bitmapConfig == null) {
				bitmapConfig = config;
			}
			Bitmap newBitmap = Bitmap.createBitmap(newWidth, newHeight, bitmapConfig);

			// 비트맵에 그림을 그림
			Canvas bitmapCanvas = new Canvas(newBitmap);
			// 캔버스 소스
			Rect srcRect = null;
			if (tilePos != null && tilePos.px > -1 && tilePos.py > -1) {
				srcRect = new Rect();
				// Takes a half-width, half-height quarter. For a 256-pixel tile and tilePos (128,
				// 0), the source rect is left 128, top 128, right 256, bottom 256, and it is
				// stretched over the whole output.
				srcRect.top = bitmap.getHeight() / 2 - tilePos.py;
				srcRect.bottom = srcRect.top + bitmap.getHeight() / 2;
				srcRect.left = tilePos.px;
				srcRect.right = srcRect.left + bitmap.getWidth() / 2;
			}
			// 캔버스 타겟
			destRect.set(0, 0, newWidth, newHeight);
			// 그리기
			Paint paint = new Paint();
			paint.setFilterBitmap(true);
			bitmapCanvas.drawBitmap(bitmap, srcRect, destRect, paint);

			return newBitmap;
		}

		return bitmap;
	}


}
