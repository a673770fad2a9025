/*
 * Keeps the map viewport in pixel coordinates at the current zoom level, plus a table of MapTile
 * objects keyed by MapTile.hashKey, and asks a tile provider to load the tiles the viewport
 * overlaps. Centring, zooming, resizing and panning all pass through moveCenter or updateBounds.
 * These clamp the viewport to the map or to optional padded bounds and recompute the first, last
 * and centre tile indices. Tiles are created on demand by getOrCreateTileAt; while a suspend count
 * is held, new tiles wait in the load state until endSuspend requests them. The map type and the
 * traffic, bicycle, panorama, high-density and special flags pick the tile type number sent with
 * each request, and loadCount tracks how many extra layers are active. Tiles far from the centre
 * are pruned and their bitmaps recycled.
 */
package com.nhn.android.maps.mapcore;

import android.graphics.Bitmap;
import android.util.Log;

import com.nhn.android.maps.maplib.MapIndex;
import com.nhn.android.maps.maplib.MapRect;
import com.nhn.android.maps.maplib.NGPoint;
import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.maps.maplib.NMapConverter;
import com.nhn.android.maps.maplib.NMapTileType;
import com.nhn.android.maps.maplib.ScreenSize;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class MapTileController {
	/**
	 * These mirror the MapTile state values of the same names.
	 */
	private static final int STATE_LOAD = 1;
	private static final int STATE_REQUESTED = 2;
	private static final int STATE_PANORAMA_PENDING = 6;
	private static final int STATE_COMPLETE = 7;
	private static MapTileController instance;

	private NMapTileData.Provider tileProvider;
	private NMapTileData.Callback tileCallback;
	private int minLevel;
	private int maxLevel;
	private int refCount;
	private TileListener listener;
	
	private ScreenSize mapSize = new ScreenSize();
	private MapRect viewport = new MapRect();
	private NGPoint centerPoint = new NGPoint();
	private final NGPoint centerTile = new NGPoint();
	private final NGPoint tileStart = new NGPoint();
	private final NGPoint tileEnd = new NGPoint();
	/**
	 * Tiles of every level live in this one table. Because keys also encode level and scaling,
	 * tiles from an old zoom level stay until they are pruned or cleared.
	 */
	private final Hashtable <Integer, MapTile> tiles = new Hashtable <Integer, MapTile>(25);
	/**
	 * Half-size, in tiles, of the keep range around the centre tile; set by setViewportSize. It is
	 * zero until then, and while it is zero every range check fails.
	 */
	private final NGPoint tileRange = new NGPoint();
	
	private int zoomLevel = 10;
	private int mapType;
	private boolean levelFixed;
	
	private final NMapTileType tileRequestor;
	private int loadCount;
	private boolean trafficOverlay;
	private boolean panoramaOverlay;
	private boolean bicycleOverlay;
	private boolean highDensity;
	private boolean specialMode;
	private int suspendCount;
	private int tileCountHorz;
	private int tileCountVert;

	/**
	 * Pixel limits at the current zoom for a bounded map, built by setBounds from startUtmk and
	 * endUtmk and then padded. A boundsZoom above zero means the bounds are in force.
	 */
	private NGPoint minBounds;
	private NGPoint maxBounds;
	private int boundsZoom;
	private NGPoint startUtmk;
	private NGPoint endUtmk;
    /**
     * Offline tile indices. A row of zero or more sends loads down the provider's offline path and
     * turns off alt-URL scaling in new keys.
     */
    int offlineMapX = -1;
    int offlineMapY = -1;
	
	/**
	 * Created lazily on the first call as a MapCoreEngine; later calls return the same object.
	 */
	public static MapTileController getInstance() {
		if (null == instance) {
			instance = new MapCoreEngine(null);
		}
		
		return instance;
	}
	
	protected MapTileController(NMapTileData.Provider tileProducer) {
		this.initZoomLevels();
		// With the new tile URL the default map type is 6, whose overlays are folded into the tile
		// type instead of being counted in loadCount.
		if (NMapTileType.useNewTileUrl) {
			this.mapType = 6;
			this.levelFixed = true;
		} else {
			this.mapType = 0;
			this.levelFixed = false;
		}

		tileRequestor = new NMapTileType(this.mapType);
		
		loadCount = 0;
		trafficOverlay = false;
		panoramaOverlay = false;
		bicycleOverlay = false;
		highDensity = false;
		specialMode = false;
		suspendCount = 0;
		tileProvider = tileProducer;
		tileCallback = null;
		listener = null;
		refCount = 0;
		
		// Default viewport size until setViewportSize sets the real one. setCenter below needs a sized
		// viewport to clamp against.
		viewport.resize(320, 480);
		boundsZoom = 0;
		
		offlineMapX = -1;
		offlineMapY = -1;
		
		// Starts centred on a fixed coordinate at zoom level 10; the longitude is passed first.
		setCenterLatLng(126.978374, 37.5670135, zoomLevel);
	}
	
	public void initZoomLevels() {
		this.minLevel = NMapConverter.getMinZoomLevel();
		this.maxLevel = NMapConverter.getMaxZoomLevel();
	}
	
	public int getMaxZoom() {
		return maxLevel;
	}
	
	public int getMinZoom() {
		return minLevel;
	}
	
	public int getZoomLevel() {
		return zoomLevel;
	}

	public int getMapType() {
		return mapType;
	}
	
	public boolean canZoomIn() {
		boolean res = true;
		
		if (zoomLevel >= maxLevel) {
			res = false;
		}
		
		return res;
	}
	
	public boolean canZoomOut() {
		boolean res = true;
		
		if (zoomLevel <= minLevel) {
			res = false;
		}
		
		return res;
	}
	
	public int getNextZoomLevel() {
		if (this.canZoomIn()) {
			return zoomLevel + 1;
		} else {
			return zoomLevel;
		}
	}
	
	public int getPrevZoomLevel() {
		if (this.canZoomOut()) {
			return zoomLevel - 1;
		} else {
			return zoomLevel;
		}
	}
	
	/**
	 * Tries levels from the maximum down and returns the first, and so the most zoomed-in, level
	 * at which both corners fit. At each level it uses a viewport-sized rect centred on the
	 * bounds, inset by the anchor above level 1, and converts both corners to pixels. If no level
	 * fits, the minimum level is returned. For example, if the corners fit at level 8 but not at
	 * 9, the result is 8.
	 */
	public int calcZoomLevelForBounds(int minX, int minY, int maxX, int maxY, final NGPoint anchor) {
		final int centerX = (minX + maxX) / 2;
		final int centerY = (minY + maxY) / 2;
		for (int level = NMapConverter.getMaxZoomLevel(); level >= NMapConverter.getMinZoomLevel(); --level) {
			MapRect rect = this.getViewportForLevel(centerX, centerY, level);
			if (level > 1 && null != anchor) {
			    rect.inset(anchor.px, anchor.py);
			}
			MapIndex index = new MapIndex(level, minX, minY);
			index = NMapConverter.getMapIndexFromUTMK(index, null);
			NGPoint pt = NMapConverter.getPointFromMapIndex(index);
			if (rect.contains(pt.px, pt.py)) {
				index = new MapIndex(level, maxX, maxY);
				index = NMapConverter.getMapIndexFromUTMK(index, null);
				pt = NMapConverter.getPointFromMapIndex(index);
				if (rect.contains(pt.px, pt.py)) {
					return level;
				}
			}
		}
		
		return NMapConverter.getMinZoomLevel();
	}
	
	/**
	 * Builds a rect of the viewport's size, centred on the UTMK point's pixel position at that
	 * level, and clamps it to the map's pixel size at that level.
	 */
	private MapRect getViewportForLevel(int x, int y, int level) {
		level = NMapConverter.adjustMapLevel(level);
		ScreenSize size = NMapConverter.getMapSize(level);
		MapIndex midx = new MapIndex(level, x, y);
		midx = NMapConverter.getMapIndexFromUTMK(midx, null);
		NGPoint cp = NMapConverter.getPointFromMapIndex(midx);
		MapRect vp = viewport.centeredAt(cp);
		vp.clampTo(size);
		
		return vp;
	}
	
	/**
	 * Returns 8 when no tile has this key, so a missing tile and an expired one give the same
	 * value. The offset is written only for a requested tile that needs scaling for tileType;
	 * otherwise the caller's offset is left as it was.
	 */
	public int getTileStatus(int key, int tileType, NGPoint offset) {
		MapTile tile = tiles.get(key);
		if (null != tile) {
			int state = tile.getState();
			int srcLevel = tile.getLevel();
			// The offset is the pixel position of the tile's UTMK origin one level lower, at
			// srcLevel minus one.
			if (state == STATE_REQUESTED && NMapConverter.isMapTileScaled(tileType, srcLevel)) {
				MapIndex idx = new MapIndex(srcLevel, tile.getTileX(), tile.getTileY(), 0, 0);
				idx = NMapConverter.getUTMKFromMapIndex(idx);
				--srcLevel;
				idx.level = srcLevel;
				idx = NMapConverter.getMapIndexFromUTMK(idx, null);
                offset.px = idx.pixelX;
                offset.py = idx.pixelY;
			}
			
			return state;
		}
		
		return 8;
	}
	
	/**
	 * createTile returns null for a tile that does not overlap the viewport, so a valid level can
	 * still give null. The key includes the scaling flag, so the same place can hold two entries.
	 */
	public MapTile getOrCreateTileAt(int tileX, int tileY, int level, boolean setReferenced) {
		if (NMapConverter.isValidMapLevel(level)) {
			boolean useScaling = tileRequestor.isAltUrlEnabled() && !hasOfflineTile();
			int key = MapTile.hashKey(level, tileX, tileY, useScaling);
			MapTile tile = tiles.get(key);
			// An expired tile is replaced only when the caller asks for a referenced tile;
			// otherwise it is returned as it is.
			if (setReferenced && null != tile && tile.isExpired()) {
				this.removeTile(tile);
				tile = null;
			}
			if (null == tile) {
				tile = this.createTile(tileX, tileY, level);
			} else if (MapTile.isReuseEnabled()) {
				updateTileLoading(tile);
			}
			
			return tile;
		}
		
		return null;
	}
	
	public MapTile getTile(int tileX, int tileY, boolean setReferenced) {
		return this.getOrCreateTileAt(tileX, tileY, zoomLevel, setReferenced);
	}
	
	/**
	 * The vector is overwritten with the old origin minus the new origin after clamping. If the
	 * origin moves from 100 to 130, px becomes -30; a move fully blocked by the bounds gives zero.
	 */
	public NGPoint moveViewportBy(NGPoint v) {
		NGPoint oldPos = viewport.origin.copy();
		
		viewport.moveBy(v);
		updateBounds();
		v.px = oldPos.px - viewport.origin.px;
		v.py = oldPos.py - viewport.origin.py;

		return v;
	}
	
	public void setCenterLatLng(double longitude, double latitude, int level) {
		NGPoint utmk = NMapConverter.grs2UtmK(new NGeoPoint(longitude, latitude));
		setCenter(utmk.px, utmk.py, level);
	}
	
	public void setTrafficValue(int traffic) {
		tileRequestor.setTrafficValue(traffic);
	}
	
	public void setCenter(int x, int y, int level) {
		int oldLevel = zoomLevel;
		
		if (level < this.minLevel) {
			level = this.minLevel;
		}
		if (level > this.maxLevel) {
			level = this.maxLevel;
		}
		
		// Pruning runs before zoomLevel changes, so it uses the old level both to turn x and y
		// into a tile index and to check that index against the old tile counts.
		if (level != oldLevel) {
			pruneTilesAround(x, y, tileRange.px, tileRange.py);
		}
		
		zoomLevel = level;						
		tileCountHorz = NMapConverter.getMapTileHorzCount(zoomLevel);
		tileCountVert = NMapConverter.getMapTileVertCount(zoomLevel);
		mapSize = NMapConverter.getMapSize(zoomLevel);
		moveCenter(x, y);		
	}
	
	public void setTileProvider(NMapTileData.Provider tileProducer) {
		tileProvider = tileProducer;
	}

	public void reloadOverlayTile(MapTile tile) {
		// Overlay tiles are requested only while some extra layer is counted in loadCount.
		if (tile != null && loadCount > 0) {
			if (tile.isOverlayPending()) {
				requestTileAsType(tile, 2);
			}
		}
	}

	/**
	 * Tile data is applied on the calling (UI) thread and reported to the renderer.
	 */
	public void registerRenderer(TileBitmapScaler renderer) {
		tileCallback = new TileDataHandler(this, renderer);
		// Every registerRenderer or setListener call adds a reference; releaseRef clears all tiles
		// once the count is back at zero.
		++refCount;
	}

	public void unregisterRenderer(TileBitmapScaler renderer) {
		// Drops the callback no matter which renderer is passed.
		tileCallback = null;
		if (refCount > 0) {
			--refCount;
		}
	}

	public void setListener(TileListener l) {
		listener = l;
		// Replaces any renderer callback, so whichever of registerRenderer and setListener ran
		// last decides where tile data goes.
		tileCallback = new TileCallbackAdapter(this, l);
		
		++refCount;
	}
	
	/**
	 * Sets the viewport size in pixels. It returns false when the level is
	 * invalid or the size is unchanged.
	 */
	public boolean setViewportSize(int width, int height) {
		if (NMapConverter.isValidMapLevel(zoomLevel) == false) {
			return false;
		}
		if (viewport.hasSize(width, height) == true) {
			return false;
		}
		viewport.resize(width, height);
		ScreenSize ts = NMapConverter.getTileSize();
		// Keep range in tiles around the centre tile. For example, width=720 with 256 px tiles gives
		// 720/256=2, then (2+4)/2=3.
		tileRange.px = (width/ts.width + 4) / 2;
		tileRange.py = (height/ts.height + 4) / 2;
		// Re-centres on the same UTMK point so that the new size is clamped and the tile indices
		// are recomputed.
		NGPoint p = this.getCenterUtmk();
		moveCenter(p.px, p.py);
		
		return true;
	}
	
	/**
	 * With levelFixed, the traffic layer is part of the tile type, so the type is recomputed.
	 * Otherwise it is a separate layer counted in loadCount, which never goes below zero.
	 */
	public boolean setTrafficOverlay(boolean enabled) {
		if (trafficOverlay == enabled) {
			return false;
		}
		
		trafficOverlay = enabled;
		if (!levelFixed) {
			if (trafficOverlay) {
				++loadCount;
			} else if (loadCount > 0) {
				--loadCount;
			} else {
				return true;
			}
		} else {
			updateTileType();
		}
		
		return true;
	}
	
	public boolean isTrafficOverlay() {
		return trafficOverlay;
	}
	
	public int getTrafficValue() {
		return tileRequestor.getTrafficValue();
	}
	
	public NGPoint toUtmk(NGPoint pt) {
		return NMapConverter.getUtmkFromPoint(pt, zoomLevel);
	}
	
	/**
	 * The panorama layer is always counted in loadCount, even with levelFixed, and it never
	 * changes the tile type.
	 */
	public boolean setPanoramaOverlay(boolean enabled) {
		if (panoramaOverlay == enabled) {
			return false;
		}
		
		panoramaOverlay = enabled;
		if (panoramaOverlay) {
			++loadCount;
		} else if (loadCount > 0) {
			--loadCount;
		} else {
			return true;
		}
		
		return true;
	}

	public void reloadTrafficTile(MapTile tile) {
		if (tile != null && trafficOverlay == true) {
			if (tile.isTrafficPending()) {
				requestTileAsType(tile, 3);
			}
		}
	}

	public void removeListener(TileListener l) {
		if (listener == l) {
			listener = null;
			tileCallback = null;
		}
		
		if (refCount > 0) {
			--refCount;
		}
	}
	
	/**
	 * loadCount restarts at 0 for types 0, 1, 6, 10 and 14 and at 1 for type 2; other types keep
	 * the old count. Traffic and bicycle then add one each only when the level is not fixed, while
	 * panorama always adds one. For example, type 2 with traffic and panorama on gives 3.
	 */
	public boolean setMapType(int type) {
		if (mapType == type) {
			return false;
		}
		
		mapType = type;
		levelFixed = false;
		switch (mapType) {
		case 0:
		case 1:
			loadCount = 0;
			break;
			
		case 2:
			loadCount = 1;
			break;
			
		case 6:
		case 10:
		case 14:
			loadCount = 0;
			levelFixed = true;
			break;

		default:
			break;
		}
		
		if (!levelFixed) {
			if (trafficOverlay == true) {
				loadCount++;
			}
			if (bicycleOverlay == true) {
				loadCount++;
			}
		}
		if (panoramaOverlay == true) {
			loadCount++;
		}
		
		updateTileType();
		return true;
	}
	
	/**
	 * Returns true only when the indices change; no tiles are reloaded here.
	 */
	public boolean setOfflineTile(int logiX, int logiY) {
		if (logiX == offlineMapX && logiY == offlineMapY) {
			return false;
		}
		
		offlineMapX = logiX;
		offlineMapY = logiY;
		return true;
	}
	
	public MapTile findTile(int key) {
		return tiles.get(key);
	}
	
	public NGeoPoint toGrs(NGPoint pt) {
		return NMapConverter.utmK2Grs(toUtmk(pt));
	}

	/**
	 * Only a type above -1 is passed on; otherwise the requestor keeps its previous type.
	 */
	private void updateTileType() {
		int tileType = getTileType();
		if (tileType > -1) {
			tileRequestor.setMapTileType(tileType);
		}
	}
	
	/**
	 * Map types 1 and 2 use tile type 1. Types 6, 10 and 14 use the standard, satellite and hybrid
	 * tables, and every other type uses 0.
	 */
	public int getTileType() {
		int val;
		
		switch (mapType) {
		case 1:
		case 2:
			val = 1;
			break;
		case 6:
			val = getStandardTileType();
			break;
		case 10:
            val = getSatelliteTileType();
			break;
		case 14:
            val = getHybridTileType();
			break;

		default:
			val = 0;
			break;
		}
		
		return val;
	}
	
	/**
	 * Each table adds 2 for traffic and 1 for bicycle to its base. Hybrid starts at 14, or at 26
	 * with high density, and special mode overrides both with 32. For example, traffic alone on a
	 * normal hybrid map gives 16.
	 */
	private int getHybridTileType() {
		if (specialMode) {
			return 32;
		}
		
		if (highDensity) {
		    if (trafficOverlay && bicycleOverlay) {
                return 29;
		    } else if (trafficOverlay) {
                return 28;
		    } else if (bicycleOverlay) {
                return 27;
		    } else {
                return 26;
		    }
		}
		
        if (trafficOverlay && bicycleOverlay) {
            return 17;
        } else if (trafficOverlay) {
            return 16;
        } else if (bicycleOverlay) {
            return 15;
        } else {
            return 14;
        }
	}
	
	/**
	 * Same scheme, with base 10, or 22 with high density, and 31 in special mode.
	 */
	private int getSatelliteTileType() {
		if (specialMode) {
			return 31;
		}
		
		if (highDensity) {
            if (trafficOverlay && bicycleOverlay) {
                return 25;
            } else if (trafficOverlay) {
                return 24;
            } else if (bicycleOverlay) {
                return 23;
            } else {
                return 22;
            }
		}
		
        if (trafficOverlay && bicycleOverlay) {
            return 13;
        } else if (trafficOverlay) {
            return 12;
        } else if (bicycleOverlay) {
            return 11;
        } else {
            return 10;
        }
	}

	/**
	 * Same scheme, with base 6, or 18 with high density, and 30 in special mode.
	 */
	private int getStandardTileType() {
		if (specialMode) {
			return 30;
		}
		
		if (highDensity) {
            if (trafficOverlay && bicycleOverlay) {
                return 21;
            } else if (trafficOverlay) {
                return 20;
            } else if (bicycleOverlay) {
                return 19;
            } else {
                return 18;
            }
		}
		
        if (trafficOverlay && bicycleOverlay) {
            return 9;
        } else if (trafficOverlay) {
            return 8;
        } else if (bicycleOverlay) {
            return 7;
        } else {
            return 6;
        }
	}

	private void cancelAllLoadingTiles() {
		if (null != tileProvider) {
			tileProvider.cancelAllLoadingTiles();
		}
	}

	/**
	 * Requests the tiles left in the load state during a suspension. A tile that no longer
	 * overlaps the viewport keeps that state and is not requested.
	 */
	private void reloadPendingTiles() {
		if (NMapConverter.isValidMapLevel(zoomLevel)) {
			Enumeration <MapTile> entries = tiles.elements();
			while (entries.hasMoreElements()) {
				MapTile value = entries.nextElement();
				if (value.isLoadingState()) {
					int cov = getTileCoverage(value);
					if (cov > 0) {
						String url = makeTileUrl(value.getTileX(), value.getTileY(), value.getLevel());
						value.setState(STATE_REQUESTED);
						loadTile(value.getKey(), url, cov);
					}
				}
			}
		}
	}
	
	private void moveCenter(int x, int y) {
		MapIndex imap = new MapIndex(zoomLevel, x, y);
		imap = NMapConverter.getMapIndexFromUTMK(imap, null);
		centerPoint = NMapConverter.getPointFromMapIndex(imap);

		viewport.setCenter(this.centerPoint);
		// The bounds are rebuilt from the stored UTMK corners at the current zoom before clamping,
		// because their pixel limits depend on the level.
		if (boundsZoom > 0) {
			setBounds(startUtmk, endUtmk, zoomLevel);
		}
		updateBounds();
	}
	
	/**
	 * Each call needs a matching endSuspend. While the count is above zero, createTile only stores
	 * tiles in the load state.
	 */
	public void incrementSuspend() {
		++suspendCount;
	}
	
	public int getLoadCount() {
		return loadCount;
	}
	
	// level 0 removes all tiles
	private void removeTilesOfLevel(int tileLevel) {
		Iterator<MapTile> entries = tiles.values().iterator();
		while (entries.hasNext()) {
			MapTile value = entries.next();
			if (tileLevel == 0 || tileLevel == value.getLevel()) {
				// Bitmaps are recycled and the state reset before removal through the iterator,
				// which keeps the table walk valid.
				value.recycleBitmaps();
				value.resetState();
				entries.remove();
			}
		}
	}

	/**
	 * x and y are UTMK coordinates, turned into a tile index at the current zoomLevel
	 * before pruning.
	 */
	private void pruneTilesAround(int x, int y, int w, int h) {
		if (NMapConverter.isValidMapLevel(zoomLevel)) {
			MapIndex index = new MapIndex(zoomLevel, x, y);
			index = NMapConverter.getMapIndexFromUTMK(index, null);
			removeTilesOutsideRange(index.tileX, index.tileY, w, h);
		}
	}
	
	/**
	 * With the panorama overlay on, only a complete tile that has no back bitmap is re-requested.
	 * Otherwise a pending panorama layer is cancelled, or a complete tile with a back bitmap is shown
	 * by swapping.
	 */
	private void updateTileLoading(MapTile tile) {
		if (isPanoramaOverlay()) {
			if (tile.isComplete() && null == tile.getBackBitmap()) {
				tile.setState(STATE_PANORAMA_PENDING);
				reloadPanoramaTile(tile);
			}
		} else if (tile.isPanoramaPending()) {
			tile.setState(STATE_COMPLETE);
			cancelLoadingTile(4, tile.getKey(), true);
		} else if (tile.isComplete() && null != tile.getBackBitmap()) {
			tile.swapBitmaps();
		}
	}

	/**
	 * A URL the requestor does not recognise is dropped without a request. The data carries the
	 * tile key, coverage, tile type and current callback, so the answer can be matched back to the
	 * tile.
	 */
	private void loadTile(int key, String url, int coverage) {
		if (null != tileProvider) {
			if (!tileRequestor.isConfiguredUrl(url)) {
				return;
			}
			
			NMapTileData data = new NMapTileData(url, tileRequestor.getMapTileType(), key, coverage, tileCallback);
			// Offline mode is chosen by the row index alone, matching hasOfflineTile.
			if (offlineMapY >= 0) {
				tileProvider.loadOfflineTile(offlineMapX, offlineMapY, data);
			} else {
				tileProvider.loadTile(data);
			}
		}
	}
	
	// requests the tile with the given tile type, then restores the previous type
	private void requestTileAsType(MapTile tile, int tileType) {
		if (tile != null) {
			int cov = getTileCoverage(tile);
			if (cov > 0) {
				int oldType = tileRequestor.getMapTileType();
				// The requestor's type is shared by every request, so it is switched only while
				// this URL and request are built, and restored right after loadTile.
				tileRequestor.setMapTileType(tileType);
				String url = makeTileUrl(tile.getTileX(), tile.getTileY(), tile.getLevel());
				loadTile(tile.getKey(), url, cov);
				tileRequestor.setMapTileType(oldType);
			}
		}
	}
	
	// returns true when the tile should be dropped
	private boolean releaseTileOutsideRange(MapTile tile, int tileX, int tileY, int w, int h) {
		if (null == tile) {
			return false;
		}
		
		// Idle tiles are dropped at once, without cancelling or recycling.
		if (tile.isIdle()) {
			return true;
		}
		
		int tileType = 0;
		// A requested tile off screen has its request cancelled and is dropped. A visible one is
		// kept like a loaded one while it is near the centre, so the answer on its way is drawn.
		if (tile.isRequested() && !isTileVisible(tile)) {
			tileType = getTileType();
			this.cancelLoadingTile(tileType, tile.getKey(), true);
		} else if (tile.isOverlayPending() || tile.isTrafficPending() || tile.isPanoramaPending() || tile.isBicyclePending()) {
			if (!isTileVisible(tile)) {
				if (tile.isOverlayPending()) {
					tileType = 2;
				} else if (tile.isTrafficPending()) {
					tileType = 3;
				} else if (tile.isPanoramaPending()) {
					tileType = 4;
				} else if (tile.isBicyclePending()) {
					tileType = 5;
				}				
				this.cancelLoadingTile(tileType, tile.getKey(), true);
			} else {
				if (Math.abs(tile.getTileX() - tileX) < w && Math.abs(tile.getTileY() - tileY) < h) {
					return false;
				}
			}
		} else {
			// The comparison is strict: with a range of 3, a tile two columns from the centre is
			// kept and one three columns away is dropped.
			if (Math.abs(tile.getTileX() - tileX) < w && Math.abs(tile.getTileY() - tileY) < h) {
				return false;
			}
		}
		// Every dropped tile that is not idle reaches this line, including a cancelled one.
		tile.recycleBitmaps();
		
		return true;
	}
	
	private void removeTilesOutsideRange(int tileX, int tileY, int w, int h) {
		MapTile tile;
		// Does nothing when the centre index lies outside the tile grid of the current level.
		if (!isValidTileIndex(tileX, tileY)) {
			return;
		}
		
		if (NMapConverter.isValidMapLevel(zoomLevel)) {
			final Iterator<MapTile> entries = tiles.values().iterator();
			while (entries.hasNext()) {
				tile = entries.next();
				if (releaseTileOutsideRange(tile, tileX, tileY, w, h)) {
					tile.resetState();
					entries.remove();
				}
			}
		}
	}
	
	private void removeTile(MapTile tile) {
		if (tile != null) {
			tile.recycleBitmaps();
			tile.resetState();
			tiles.remove(tile.getKey());
		}
	}

	private void cancelLoadingTile(int tileType, int key, boolean clear) {
		if (tileProvider != null) {
			// The request id joins tile type and key, so only that layer's request for that tile
			// is cancelled.
			int id = NMapTileData.computeRequestKey(tileType, key);
			tileProvider.cancelLoadingTile(id, clear);
		}
	}
	
	private boolean isValidTileIndex(int tileX, int tileY) {
		return tileX >= 0 && tileX < tileCountHorz && tileY >= 0 && tileY < tileCountVert;
	}
	
	/**
	 * Without suspension, a tile is stored and requested only if it overlaps the viewport;
	 * otherwise nothing is stored and null is returned. Under suspension, the tile is stored in
	 * the load state for reloadPendingTiles. It is put in the table before loadTile, so it is
	 * already there by key when the provider answers.
	 */
	private MapTile createTile(int tileX, int tileY, int level) {
		boolean useScaling = tileRequestor.isAltUrlEnabled() && !hasOfflineTile();
		MapTile tile = new MapTile(level, tileX, tileY, useScaling);
		if (suspendCount == 0) {
			int coverage = getTileCoverage(tile);
			if (coverage > 0) {
				String url = makeTileUrl(tileX, tileY, level);
				tile.setState(STATE_REQUESTED);
				tiles.put(tile.getKey(), tile);
				loadTile(tile.getKey(), url, coverage);
			} else {
				return null;
			}
		} else {
			tile.setState(STATE_LOAD);
			tiles.put(tile.getKey(), tile);
		}
		
		return tile;
	}
	
	/**
	 * Goes from the tile index to the tile's UTMK origin and back through the requestor, which
	 * fills in the URL for the current tile type.
	 */
	private String makeTileUrl(int x, int y, int z) {
		MapIndex mapIdx = new MapIndex(z, x, y, 0, 0);
		mapIdx = NMapConverter.getUTMKFromMapIndex(mapIdx);
		mapIdx = NMapConverter.getMapIndexFromUTMK(mapIdx, tileRequestor);
		return mapIdx.url;
	}
	
	private int getTileCoverage(MapTile tile) {
		return viewport.getOverlap(tile.getBounds());
	}
	
	public boolean hasOfflineTile() {
		return offlineMapY >= 0;
	}
	
	public void clearAllTiles() {
		if (tiles.size() > 0) {
			cancelAllLoadingTiles();
			removeTilesOfLevel(0);
		}
	}

	/**
	 * Each reference holder calls this once; only the last release cancels loads and clears all
	 * tiles.
	 */
	public void releaseRef() {
		if (refCount > 0) {
			--refCount;
		}
		if (refCount > 0) {
			return;
		}
		
		clearAllTiles();
	}
	
	/**
	 * A jump ends every nested suspension at once. Pending tiles are requested only when the count
	 * reaches zero, and the result says whether loading is live again.
	 */
	public boolean endSuspend(boolean jump) {
		if (suspendCount > 0) {
			--suspendCount;
			if (jump) {
				suspendCount = 0;
			}
			if (suspendCount == 0) {
				reloadPendingTiles();
			}
		}
		
		return suspendCount == 0;
	}
	
	public MapRect getViewport() {
		return viewport;
	}
	
	public boolean isValidZoom(int level) {
		return level >= minLevel && level <= maxLevel;
	}
	
	public boolean isTileVisible(MapTile tile) {
		return viewport.getOverlap(tile.getBounds()) > 0;
	}
	
	public NMapTileType getTileRequestor() {
		return tileRequestor;
	}

	public boolean isHighDensity() {
		return highDensity;
	}

	public boolean isSpecialMode() {
		return specialMode;
	}

	public boolean isPanoramaOverlay() {
		return panoramaOverlay;
	}

	public boolean isBicycleOverlay() {
		return bicycleOverlay;
	}

	public void reloadPanoramaTile(MapTile tile) {
		if (tile != null && panoramaOverlay == true) {
			if (tile.isPanoramaPending()) {
				requestTileAsType(tile, 4);
			}
		}
	}

	public void reloadBicycleTile(MapTile tile) {
		if (tile != null && bicycleOverlay == true) {
			if (tile.isBicyclePending()) {
				requestTileAsType(tile, 5);
			}
		}
	}

	/**
	 * Prunes around the centre tile stored by the last updateBounds.
	 */
	public void updateCenterTile() {
		removeTilesOutsideRange(centerTile.px, centerTile.py, tileRange.px, tileRange.py);
	}
	
	/**
	 * Only the limits change here; the current zoomLevel is not clamped to them.
	 */
	public boolean setZoomLevels(int minZoom, int maxZoom) {
		if (NMapConverter.isValidZoomLevel(minZoom, maxZoom) == false) {
			Log.e("NMapCore", "*** MapViewerSetZoomLevel: minLevel=" + minZoom + ", maxLevel=" + maxZoom);
			return false;
		}
		this.minLevel = minZoom;
		this.maxLevel = maxZoom;
		return true;
	}
	
	public boolean setBicycleOverlay(boolean enabled) {
		if (bicycleOverlay == enabled) {
			return false;
		}
		
		bicycleOverlay = enabled;
		if (!levelFixed) {
			if (bicycleOverlay) {
				++loadCount;
			} else if (loadCount > 0) {
				--loadCount;
			} else {
				return true;
			}
		} else {
			updateTileType();
		}
		
		return true;
	}

	/**
	 * Returns a copy that the caller owns, so the tile's own bitmap can be recycled independently.
	 */
	public Bitmap getTileBitmap(int key) {
		MapTile tile = tiles.get(key);
		if (null != tile) {
			return tile.copyBitmap();
		}
		
		return null;
	}

	/**
	 * Returns the live field, which later viewport changes overwrite.
	 */
	public NGPoint getFirstTile() {
		return tileStart;
	}

	public NGPoint getLastTile() {
		return tileEnd;
	}
	
	public NGPoint getCenterUtmk() {
		return this.toUtmk(centerPoint);
	}
	
	public NGeoPoint getCenterGrs() {
		return this.toGrs(centerPoint);
	}
	
	/**
	 * Pads the pixel box by 512 px in total per axis, widened when box plus pad would be narrower
	 * than the viewport. For a box 100 px wide and a 720 px viewport, 612 < 720 gives a pad of 720
	 * - 100 + 2 = 622, or 311 on each side, so the limits span 722 px. Null corners or a zoom of
	 * zero clear the bounds.
	 */
	public void setBounds(NGPoint start, NGPoint end, int zoom) {
		if (zoom > 0 && null != start && null != end) {
			startUtmk = start;
			endUtmk = end;
			boundsZoom = zoom;
			MapIndex imap = new MapIndex(zoom, start.px, start.py);
			imap = NMapConverter.getMapIndexFromUTMK(imap, null);
			minBounds = NMapConverter.getPointFromMapIndex(imap);
			imap.set(zoom, end.px, end.py);
			maxBounds = NMapConverter.getPointFromMapIndex(NMapConverter.getMapIndexFromUTMK(imap, null));
			ScreenSize pad = new ScreenSize(512, 512);
			if (maxBounds.px-minBounds.px + pad.width < viewport.getWidth()) {
				pad.width = viewport.getWidth() - (maxBounds.px-minBounds.px) + 2;
			}
			if (maxBounds.py-minBounds.py + pad.height < viewport.getHeight()) {
				pad.height = viewport.getHeight() - (maxBounds.py-minBounds.py) + 2;
			}
			minBounds.px -= pad.width/2;
			maxBounds.px += pad.width/2;
			minBounds.py -= pad.height/2;
			maxBounds.py += pad.height/2;
		} else {
			startUtmk = null;
			endUtmk = null;
			boundsZoom = 0;
			minBounds = null;
			maxBounds = null;
		}
		updateBounds();
	}
	
	private void updateBounds() {
		// With bounds, the min limits are applied first and the max limits last, so the right and
		// bottom edges win when both apply. Without bounds, the viewport is clamped to the map's
		// pixel size.
		if (boundsZoom > 0) {
			if (viewport.origin.px < minBounds.px) {
				viewport.origin.px = minBounds.px;
			}
			if (viewport.origin.py < minBounds.py) {
				viewport.origin.py = minBounds.py;
			}
			if (viewport.origin.px + viewport.size.width >= maxBounds.px) {
				viewport.origin.px = maxBounds.px - viewport.size.width;
			}
			if (viewport.origin.py + viewport.size.height >= maxBounds.py) {
				viewport.origin.py = maxBounds.py - viewport.size.height;
			}
		} else {
			viewport.clampTo(mapSize);
		}
		centerPoint.px = viewport.getCenterX();
		centerPoint.py = viewport.getCenterY();
		ScreenSize ts = NMapConverter.getTileSize();
		centerTile.px = centerPoint.px / ts.width;
		centerTile.py = centerPoint.py / ts.height;
		tileStart.px = viewport.getLeft() / ts.width;
		tileStart.py = viewport.getTop() / ts.height;
		// Subtracting one keeps a viewport that ends exactly on a tile edge from counting the next
		// tile: left 0 and right 512 with 256 px tiles gives tiles 0 to 1.
		tileEnd.px = (viewport.getRight()-1) / ts.width;
		tileEnd.py = (viewport.getBottom()-1) / ts.height;
	}
}
