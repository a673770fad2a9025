package com.nhn.android.maps.mapcore;

import java.io.InputStream;

/**
 * Tile callback used when a listener instead of a renderer is attached: the data is applied to the
 * controller's tiles the same way as for a renderer, without any redraw.
 */
public class TileCallbackAdapter implements NMapTileData.Callback {
	private final TileDataHandler dataHandler;
	private final TileListener listener;

	public TileCallbackAdapter(MapTileController controller, TileListener listener) {
		this.listener = listener;
		this.dataHandler = new TileDataHandler(controller, new TileBitmapScaler() {
			// There is no renderer, so a finished tile triggers no redraw.
			@Override
			public void notifyTile(MapTile tile) {
			}

			@Override
			public boolean isWorldScaled() {
				return false;
			}
		});
	}

	@Override
	public void processData(InputStream in, int errCode, NMapTileData data, int requestType) {
		// With no listener, the data is not applied to the controller's tiles at all.
		if (listener != null) {
			dataHandler.processData(in, errCode, data, requestType);
		}
	}
}
