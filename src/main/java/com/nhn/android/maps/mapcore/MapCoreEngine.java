package com.nhn.android.maps.mapcore;

import com.nhn.android.maps.maplib.NGPoint;
import com.nhn.android.maps.maplib.NGeoPoint;

/**
 * The map engine NMapController drives: MapTileController's tile state plus the centre, level,
 * view mode and constraint calls in the controller's terms. Tile loading is suspended while the
 * map is moved by hand (beginMove) and resumed when the move ends (commitMove).
 */
public class MapCoreEngine extends MapTileController implements MapCore, MapEngine {

	/**
	 * Ensures one suspend per move, however often beginMove is called.
	 */
	private boolean moving = false;

	private final MapVersions mapVersions = new MapVersions();

	/**
	 * The tile host rows of the tile requestor, by group: 6 is the merged tile host, 7 the HD one.
	 */
	public class MapVersions {
		/**
		 * MapVersions is an inner class, so it reaches this engine's tile requestor.
		 */
		public boolean setVersions(int group, String[] versions) {
			return getTileRequestor().setBaseUrl(group, versions);
		}
	}

	protected MapCoreEngine(NMapTileData.Provider tileProvider) {
		super(tileProvider);
	}

	public void beginMove() {
		if (!moving) {
			moving = true;
			// Paired with endSuspend in commitMove, and the moving flag keeps the two one-to-one.
			incrementSuspend();
		}
	}

	/**
	 * Requests the tiles created while the move was in progress.
	 */
	public void commitMove() {
		if (moving) {
			moving = false;
			endSuspend(true);
		}
	}

	/**
	 * Drops tiles far from the centre. A move left open by an animation is committed here, so
	 * tiles are never left unrequested. Returns true when the view must be redrawn.
	 */
	public boolean updateState(boolean needNotify) {
		// Read before commitMove clears it. A move that was just committed means the view must
		// redraw.
		boolean wasMoving = moving;
		commitMove();
		updateCenterTile();
		return wasMoving || needNotify;
	}

	/**
	 * Drops every tile so that the visible ones are requested again on the next draw.
	 */
	public void reload() {
		clearAllTiles();
	}

	@Override
	public NGeoPoint getMapCenter() {
		return getCenterGrs();
	}

	public NGPoint getMapCenterInUtmk() {
		return getCenterUtmk();
	}

	@Override
	public void setMapCenter(double longitude, double latitude, int zoomLevel) {
		setCenterLatLng(longitude, latitude, zoomLevel);
	}

	public void setMapCenterInUtmk(int utmkX, int utmkY, int zoomLevel) {
		setCenter(utmkX, utmkY, zoomLevel);
	}

	/**
	 * Moves the map by a delta in map pixels given in the controller's sense (the way the content
	 * moves), so the viewport moves the other way. Returns the delta actually applied.
	 */
	public NGPoint scrollBy(NGPoint delta) {
		// Example: a content delta of (10, -4) moves the viewport by (-10, 4), which is also what
		// is returned.
		NGPoint move = new NGPoint(-delta.px, -delta.py);
		moveViewportBy(move);
		return move;
	}

	public int getMaxZoomLevel() {
		return getMaxZoom();
	}

	public int getMinZoomLevel() {
		return getMinZoom();
	}

	public boolean isValidZoomLevel(int level) {
		return isValidZoom(level);
	}

	/**
	 * The rect is in UTM-K with top above bottom.
	 */
	public int getZoomLevelToBounds(int left, int top, int right, int bottom, NGPoint margin) {
		// Any corner order is accepted, so (10, 50, 30, 20) is passed on as (10, 20, 30, 50).
		return calcZoomLevelForBounds(Math.min(left, right), Math.min(top, bottom), Math.max(left, right),
				Math.max(top, bottom), margin);
	}

	/**
	 * The current level is moved into the new range when it lies outside it.
	 */
	public boolean setZoomLevelConstraint(int minLevel, int maxLevel) {
		// A refused range leaves the level and centre as they were.
		if (!setZoomLevels(minLevel, maxLevel)) {
			return false;
		}
		int level = getZoomLevel();
		if (level < minLevel || level > maxLevel) {
			NGPoint center = getCenterUtmk();
			// The centre is kept. Example: with a new range of 5..14, level 3 becomes 5 and level
			// 16 becomes 14.
			setCenter(center.px, center.py, level < minLevel ? minLevel : maxLevel);
		}
		return true;
	}

	public void setBoundsConstraint(NGPoint minPoint, NGPoint maxPoint, int zoomLevel) {
		setBounds(minPoint, maxPoint, zoomLevel);
	}

	public int getViewMode() {
		return getMapType();
	}

	public boolean setViewMode(int mode) {
		return setMapType(mode);
	}

	public boolean setBicycleMode(boolean enabled) {
		return setBicycleOverlay(enabled);
	}

	public boolean setTrafficMode(boolean enabled) {
		return setTrafficOverlay(enabled);
	}

	public boolean setPanoramaMode(boolean enabled) {
		return setPanoramaOverlay(enabled);
	}

	public boolean isBicycleMode() {
		return isBicycleOverlay();
	}

	public boolean isTrafficMode() {
		return isTrafficOverlay();
	}

	public boolean isPanoramaMode() {
		return isPanoramaOverlay();
	}

	public boolean isCadastralMode() {
		return false;
	}

	public boolean isIndoorMode() {
		return false;
	}

	public boolean isOfflineMode() {
		return hasOfflineTile();
	}

	/**
	 * (-1, -1) switches back to online tiles.
	 */
	public boolean setOfflineLevels(int startLevel, int endLevel) {
		return setOfflineTile(startLevel, endLevel);
	}

	public int getTrafficVersion() {
		return getTrafficValue();
	}

	public void setTrafficVersion(int version) {
		setTrafficValue(version);
	}

	public MapVersions getMapVersions() {
		return mapVersions;
	}
}
