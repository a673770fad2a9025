/*
 * Holds one map tile's grid position, zoom level, pixel bounds and load state, together with a
 * front bitmap that is drawn and a back bitmap that is used while a panorama layer is pending. A
 * tile's integer key is the hash of a string built from its level, x, y and scaling flag, so
 * callers can find tiles by key without holding the object. State changes, bitmap swaps,
 * replacement and copying are synchronized on the tile, while the simple state checks read the
 * field directly. A class-wide reuse switch, together with the default bitmap config, decides how
 * setBitmap and swapBitmaps use the back bitmap.
 */
package com.nhn.android.maps.mapcore;

import android.graphics.Bitmap;
import android.os.Build;

import com.nhn.android.maps.maplib.MapRect;
import com.nhn.android.maps.maplib.NGPoint;
import com.nhn.android.maps.maplib.NMapConverter;
import com.nhn.android.maps.maplib.ScreenSize;

public class MapTile {
	
	/**
	 * RGB_565 before API level 5 (Eclair) and ARGB_8888 from then on; copyBitmap falls back to
	 * this config when a bitmap reports none.
	 */
	public static final Bitmap.Config defaultConfig = Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
	private static boolean reuseEnabled = false;
	public static final Bitmap.Config lowConfig = Bitmap.Config.ARGB_4444;
	private static int tileCount = 0;
	/**************************************************
	 * Private members
	 **************************************************/
	private int level;
	private int state;
    private boolean scaled;
    private int key;
    private int tileX;
    private int tileY;
    private String label;
    private final NGPoint origin = new NGPoint();
    private final MapRect bounds = new MapRect();
	private Bitmap bitmap;
	private Bitmap backBitmap;
	
	public MapTile(int level, int x, int y, boolean scaled) {
		init(level, x, y, scaled);
	}
	
	/**************************************************
	 * Getter/setter methods
	 **************************************************/
	public int getLevel() {
		return level;
	}

	public int getTileX() {
		return tileX;
	}

	public int getTileY() {
		return tileY;
	}

	public boolean isComplete() {
		return state == STATE_COMPLETE;
	}

	public boolean isIdle() {
		return state == STATE_IDLE;
	}

	public int getKey() {
		return key;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public boolean isRequested() {
		return state == STATE_REQUESTED;
	}

	public boolean isOverlayPending() {
		return state == STATE_OVERLAY_PENDING;
	}

	public boolean isTrafficPending() {
		return state == STATE_TRAFFIC_PENDING;
	}

	public boolean isPanoramaPending() {
		return state == STATE_PANORAMA_PENDING;
	}

	public boolean isBicyclePending() {
		return state == STATE_BICYCLE_PENDING;
	}

	public MapRect getBounds() {
		return bounds;
	}

	public boolean isLoadingState() {
		return state == STATE_LOAD;
	}

	public Bitmap getBackBitmap() {
		return backBitmap;
	}
	
	private void setBackBitmap(Bitmap newBitmap) {
		recycleBackBitmap();
		backBitmap = newBitmap;
	}

	/**
	 * The four pending states each go with one extra layer that MapTileController requests
	 * separately for a tile.
	 */
	public static final int STATE_BICYCLE_PENDING = 5;
	public static final int STATE_OVERLAY_PENDING = 3;
	public static final int STATE_TRAFFIC_PENDING = 4;
	public static final int STATE_COMPLETE = 7;
	public static final int STATE_PANORAMA_PENDING = 6;
	public static final int STATE_IDLE = 0;// 대기
	public static final int STATE_REQUESTED = 2;// 요청됨
	private static final int STATE_EXPIRED = 8; //require cleanup
	private static final int STATE_LOAD = 1;
	
	/**
	 * True when reuse is off, or when the default config is ARGB_4444. With reuse on and any other
	 * default config it is false, and setBitmap then parks the new bitmap at the back instead of
	 * replacing the front.
	 */
	public static boolean canReuse() {
		return false == reuseEnabled || defaultConfig == lowConfig;
	}
	
	/**************************************************
	 * Private methods
	 **************************************************/
	private void recycleBitmap() {
		if (null != bitmap) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	private void recycleBackBitmap() {
		if (null != backBitmap) {
			backBitmap.recycle();
			backBitmap = null;
		}
	}
	
	/**
	 * For level 10, x 3, y 5 the key is "10:3:5" when unscaled and "true:10:3:5" when scaled, so a
	 * scaled tile and an unscaled tile at the same place never share a key string.
	 */
	public static String buildKey(int level, int x, int y, boolean scaled) {
        final StringBuilder builder = new StringBuilder(20);
        if (scaled) {
            builder.append(scaled);
            builder.append(':');
        }
        return builder.append(level).append(':').append(x).append(':').append(y).toString();
    }
	
	public static void setReuseEnabled(boolean enabled) {
		if (reuseEnabled != enabled) {
			reuseEnabled = enabled;
		}
	}
	
	public static boolean isReuseEnabled() {
		return reuseEnabled;
	}
	
	public static int hashKey(int level, int x, int y, boolean scaled) {
		return buildKey(level, x, y, scaled).hashCode();
	}
	
	/**
	 * Called by the constructor. It drops the bitmap references without recycling them and puts
	 * the tile back in the idle state.
	 */
	public void init(int level, int x, int y, boolean scaled) {
		this.level = level;
		tileX = x;
		tileY = y;
		this.scaled = scaled;
		origin.px = NMapConverter.getTileOriginX(x);
		origin.py = NMapConverter.getTileOriginY(y);
		// The bounds are the tile's pixel origin for its column and row, with one tile's size; the
		// controller compares them with the viewport to get coverage.
		bounds.setOrigin(origin);
		ScreenSize ts = NMapConverter.getTileSize();
		bounds.setSize(ts);
		state = STATE_IDLE;
		bitmap = null;
		backBitmap = null;
		key = hashKey(level, x, y, scaled);
		label = null;
	}
	
	/**************************************************
	 * Public methods
	 **************************************************/
	synchronized public void setState(int state) {
		this.state = state;
	}
	
	public boolean isExpired() {
		return this.state == STATE_EXPIRED;
	}
	
	synchronized public int getState() {
		return this.state;
	}

	/**
	 * When reuse applies, the back bitmap becomes the front and the old front is recycled.
	 * Otherwise the back bitmap is recycled and the front stays.
	 */
	synchronized public void swapBitmaps() {
		if (MapTile.canReuse()) {
			Bitmap temp = bitmap;
			bitmap = backBitmap;
			backBitmap = temp;
		}
		recycleBackBitmap();
	}

	synchronized public void setBitmap(Bitmap newBitmap) {
        // The back bitmap comes into play only with reuse on and a panorama layer pending. If
        // canReuse is false, the new bitmap is parked at the back and the front is kept. Otherwise
        // the current front moves to the back and the new bitmap takes its place. In every other
        // case the old front is recycled and replaced.
        if (reuseEnabled && isPanoramaPending()) {
            if (false == canReuse()) {
				setBackBitmap(newBitmap);
				return;
			}
			setBackBitmap(bitmap);
			// Cleared so that recycleBitmap below does not recycle the bitmap just moved to the
			// back.
			bitmap = null;
        }
        recycleBitmap();
		bitmap = newBitmap;
	}

	synchronized public void recycleBitmaps() {
		recycleBitmap();
		recycleBackBitmap();
	}

	/**
	 * Returns a new mutable copy that the caller owns, or null when there is no bitmap. getConfig
	 * can be null for some bitmaps, so defaultConfig is used then.
	 */
	synchronized public Bitmap copyBitmap() {
		if (null != bitmap) {
			Bitmap.Config config = bitmap.getConfig();
			if (null == config) {
				config = defaultConfig;
			} 
			return bitmap.copy(config, true);
		}
		
		return null;
	}
	
	public void resetState() {
		setState(STATE_IDLE);
	}
}
