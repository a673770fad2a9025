/*
 * Turns a downloaded tile stream into a bitmap and fits it into the matching MapTile. processData
 * checks the tile's status, decodes the stream (downloading once more if decoding fails) and
 * scales the result. It may also draw the result over the tile's stored bitmap, then posts the
 * NMapTileData to messageHandler. That handler uses the Looper of the thread that built this
 * object. It installs the bitmap and moves the tile through its states, possibly asking the
 * controller for a further overlay load before marking the tile complete.
 */
package com.nhn.android.maps.mapcore;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.nhn.android.maps.maplib.NGPoint;
import com.nhn.android.util.Assertion;

import java.io.InputStream;

public class TileDataHandler implements NMapTileData.Callback {

	////////////////////////////////////////////////////////////////////////////////////////////////
	// DECLARATIONS
	////////////////////////////////////////////////////////////////////////////////////////////////

	private final Paint tilePaint = new Paint();

	private final TileBitmapScaler bitmapScaler;

	private final MapTileController tileCache;

	/**
	 * Only messages with what 0 carrying NMapTileData are handled. Returning false leaves any
	 * other message unhandled.
	 */
	private final Handler messageHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			if (msg.what != 0 || !(msg.obj instanceof NMapTileData)) {
				return false;
			}
			NMapTileData data = (NMapTileData) msg.obj;
			int tileKey = data.getTileKey();
			MapTile tile = tileCache.findTile(tileKey);
			Bitmap bitmap = data.getBitmap();
			if (bitmap != null) {
				int tileType = data.getTileType();
				boolean result = applyBitmap(tile, bitmap, tileType);
				// A rejected bitmap belongs to no tile, so it is released here.
				if (!result) {
					data.recycleBitmap();
				}
			} else if (tile != null && tile.isRequested()) {
				// A failed load with no bitmap moves a still-requested tile to state 8. Tiles in
				// other states are left as they are.
				tile.setState(8);
			}
			return true;
		}
	});

	////////////////////////////////////////////////////////////////////////////////////////////////
	// CONSTRUCTORS
	////////////////////////////////////////////////////////////////////////////////////////////////

	public TileDataHandler(MapTileController tileStorage, TileBitmapScaler bitmapScaler) {
		this.tileCache = tileStorage;
		this.bitmapScaler = bitmapScaler;
		// 204 of 255 is about 80% opacity, used only when a tile whose type is 3 is composited.
		tilePaint.setAlpha(204);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// PRIVATE METHODS
	////////////////////////////////////////////////////////////////////////////////////////////////

	private int resolveTileStatus(int status, int tileType) {
		// Keeps the status only if the arriving type fits it: overlay pending needs type 2,
		// traffic 3, panorama 4, bicycle 5, and requested needs the controller's current type. Any
		// mismatch gives 8. For example, traffic pending with type 4 gives 8.
		return (status != MapTile.STATE_OVERLAY_PENDING || tileType == 2) && (status != MapTile.STATE_TRAFFIC_PENDING || tileType == 3) && (status != MapTile.STATE_PANORAMA_PENDING || tileType == 4) && (status != MapTile.STATE_BICYCLE_PENDING || tileType == 5)
				&& (status != MapTile.STATE_REQUESTED || tileType == tileCache.getTileType()) ? status : 8;
	}

	private void drawTile(Bitmap bitmap, int status, NMapTileData tileData) {
		if (!Assertion.checkNotNull(bitmap)) {
			return;
		}
		if (!Assertion.checkNotNull(tileData)) {
			return;
		}
		// For pending overlay states, the new image is drawn onto the tile's existing bitmap in
		// place, and the temporary image is then recycled.
		if (needsCompositing(status)) {
			int tileKey = tileData.getTileKey();
			Bitmap storedBitmap = tileCache.getTileBitmap(tileKey);
			if (storedBitmap != null) {
				Canvas canvas = new Canvas(storedBitmap);
				int tileType = tileData.getTileType();
				canvas.drawBitmap(bitmap, 0.0f, 0.0f, tileType == 3 ? tilePaint : null);
				bitmap.recycle();
				tileData.setBitmap(storedBitmap);
			}
		} else {
			tileData.setBitmap(bitmap);
		}
	}

	private void scheduleTile(MapTile tile) {
		if (!Assertion.checkNotNull(tile)) {
			return;
		}
		// With exactly one load, the first enabled overlay in the order panorama, traffic, bicycle
		// is requested. Any other count, or none enabled, falls back to the overlay tile. For
		// example, count 1 with traffic on and panorama off requests traffic.
		int count = tileCache.getLoadCount();
		if ((count != 1 || !tileCache.isPanoramaOverlay())) {
			if ((count != 1 || !tileCache.isTrafficOverlay())) {
				if ((count != 1 || !tileCache.isBicycleOverlay())) {
					tile.setState(MapTile.STATE_OVERLAY_PENDING);
					tileCache.reloadOverlayTile(tile);
					return;
				}
				tile.setState(MapTile.STATE_BICYCLE_PENDING);
				tileCache.reloadBicycleTile(tile);
				return;
			}
			tile.setState(MapTile.STATE_TRAFFIC_PENDING);
			tileCache.reloadTrafficTile(tile);
			return;
		}
		tile.setState(MapTile.STATE_PANORAMA_PENDING);
		tileCache.reloadPanoramaTile(tile);
	}

	private boolean needsCompositing(int status) {
		if (status == MapTile.STATE_PANORAMA_PENDING) {
			// Panorama results are composited only when MapTile allows reuse. Otherwise they
			// replace the tile bitmap.
			return MapTile.canReuse();
		}
		return status == MapTile.STATE_OVERLAY_PENDING || status == MapTile.STATE_TRAFFIC_PENDING || status == MapTile.STATE_PANORAMA_PENDING || status == MapTile.STATE_BICYCLE_PENDING;
	}

	private boolean matchesRequest(MapTile tile, int tileType) {
		if (!Assertion.checkNotNull(tile)) {
			return false;
		}
		// Accepts an overlay result only while the tile waits for that overlay: traffic-pending for
		// 3, panorama-pending for 4, bicycle-pending for 5.
		return tile.isTrafficPending() && tileType == 3 || tile.isPanoramaPending() && tileType == 4 || tile.isBicyclePending() && tileType == 5;
	}

	private boolean applyBitmap(MapTile tile, Bitmap bitmap, int tileType) {
		boolean result = true;
		if (tile != null) {
			// A base tile is accepted only while requested and only if its type is the
			// controller's current one. With loads left, the next layer is scheduled instead of
			// completing.
			if (tile.isRequested() && tileCache.getTileType() == tileType) {
				tile.setBitmap(bitmap);

				int loadCount = tileCache.getLoadCount();
				if (loadCount > 0) {
					scheduleTile(tile);
				} else {
					tile.setState(MapTile.STATE_COMPLETE);
				}
			} else if (tile.isOverlayPending() && tileType == 2) {
				tile.setBitmap(bitmap);
				routeTile(tile);
			} else if (!matchesRequest(tile, tileType)) {
				result = false;
			} else {
				tile.setBitmap(bitmap);
				tile.setState(MapTile.STATE_COMPLETE);
			}
		} else {
			result = false;
		}

		// Subclasses of the scaler hear only about tiles that actually took a bitmap.
		if (result) {
			bitmapScaler.notifyTile(tile);
		}
		return result;
	}

	private void routeTile(MapTile tile) {
		if (!Assertion.checkNotNull(tile)) {
			return;
		}
		// Unlike scheduleTile, this checks for count 2 and tries traffic before panorama.
		// Otherwise the tile is complete.
		int count = tileCache.getLoadCount();
		if ((count != 2 || !tileCache.isTrafficOverlay())) {
			if ((count != 2 || !tileCache.isPanoramaOverlay())) {
				if ((count != 2 || !tileCache.isBicycleOverlay())) {
					tile.setState(MapTile.STATE_COMPLETE);
					return;
				}
				tile.setState(MapTile.STATE_BICYCLE_PENDING);
				tileCache.reloadBicycleTile(tile);
				return;
			}
			tile.setState(MapTile.STATE_PANORAMA_PENDING);
			tileCache.reloadPanoramaTile(tile);
			return;
		}
		tile.setState(MapTile.STATE_TRAFFIC_PENDING);
		tileCache.reloadTrafficTile(tile);
	}

	private boolean isValidState(int status) {
		return status == MapTile.STATE_REQUESTED || status == MapTile.STATE_OVERLAY_PENDING || status == MapTile.STATE_TRAFFIC_PENDING || status == MapTile.STATE_PANORAMA_PENDING || status == MapTile.STATE_BICYCLE_PENDING;
	}


	////////////////////////////////////////////////////////////////////////////////////////////////
	// OVERRIDDEN
	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void processData(InputStream data, int priority, NMapTileData tileData, int errCode) {

		if (tileData == null) {
			Log.e("NMapTileDataHandler", "processData: tileData is null, errCode=" + errCode);
		} else {
			if (data != null) {
				int tileType = tileData.getTileType();
				NGPoint position = new NGPoint(-1, -1);
				// position starts at (-1, -1), so scaleBitmap crops only if getTileStatus sets
				// both coordinates to zero or more.
				int tileStatus = tileCache.getTileStatus(tileData.getTileKey(), tileType, position);

				int status = resolveTileStatus(tileStatus, tileType);

				boolean validState = isValidState(status);
				if (!validState) {
					// Stale or mismatched results are dropped before decoding, and no message is
					// posted for them.
					return;
				}

				Bitmap imageData = BitmapFactory.decodeStream(data);

				// decoding failed, download the image again
				if (imageData == null) {
					String url = tileData.getRequestUrl();
					Log.w("NMapTileDataHandler", "processData: retry loading url=" + url);
					imageData = TileDownloader.downloadBitmap(url);
				}

				Bitmap.Config config = MapTile.defaultConfig;
				// Type 4 images use the low-quality config when MapTile does not allow reuse.
				boolean useLowQuality = !MapTile.canReuse() && tileType == 4;
				if (useLowQuality) {
					config = MapTile.lowConfig;
				}

				Bitmap scaledBitmap = bitmapScaler.scaleBitmap(imageData, position, config);
				// The scaler returns its input when nothing changed, so the original is recycled
				// only when a separate copy came back.
				if (scaledBitmap != null && scaledBitmap != imageData) {
					if (imageData != null) {
						imageData.recycle();
					}
					imageData = scaledBitmap;
				}

				if (imageData != null) {
					drawTile(imageData, status, tileData);
				} else {
					Log.e("NMapTileDataHandler", "processData: imageData failed to decode url=" + tileData.getRequestUrl());
				}
			}

			// Posted even when data is null, so the handler can still update a tile whose load
			// failed.
			Message msg = Message.obtain(messageHandler, 0, tileData);
			messageHandler.sendMessage(msg);
		}
	}
}
