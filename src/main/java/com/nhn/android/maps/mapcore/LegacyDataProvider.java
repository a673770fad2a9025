/*
 * A lazily created single instance that forwards every tile call to the TileDataProvider loader.
 * start and stop act only when the started flag changes, so repeated calls are no-ops.
 */
package com.nhn.android.maps.mapcore;

/**
 * Tile provider used when the data manager is switched off (NMapDataProvider.useNMapDataprovider
 * (false)): tiles are fetched one by one by TileDataProvider's loader thread.
 */
public class LegacyDataProvider implements NMapTileData.Provider {
	private static LegacyDataProvider instance;

	private final TileDataProvider loader = TileDataProvider.getInstance();

	private boolean started = false;

	public static LegacyDataProvider getInstance() {
		// Created on the first call and reused afterwards; the constructor is private, so this is
		// the only way to get one.
		if (instance == null) {
			instance = new LegacyDataProvider();
		}
		return instance;
	}

	private LegacyDataProvider() {
	}

	public void start() {
		if (!started) {
			loader.startThread();
			started = true;
		}
	}

	public void stop() {
		if (started) {
			loader.stopThread();
			started = false;
		}
	}

	@Override
	public void loadTile(NMapTileData data) {
		loader.loadTile(data);
	}

	@Override
	public void loadOfflineTile(int x, int y, NMapTileData data) {
		loader.loadOfflineTile(x, y, data);
	}

	@Override
	public void cancelAllLoadingTiles() {
		loader.cancelAllLoadingTiles();
	}

	@Override
	public void cancelLoadingTile(int requestKey, boolean force) {
		loader.cancelLoadingTile(requestKey, force);
	}
}
