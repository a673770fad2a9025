package com.nhn.android.maps.nmapdata;

import com.nhn.android.data.DataManager;
import com.nhn.android.data.HttpHeaders;
import com.nhn.android.data.IDataObject;
import com.nhn.android.data.IDataProcess;
import com.nhn.android.maps.mapcore.NMapTileData;
import com.nhn.android.maps.nmapmodel.CachedTile;

public class DataRequestFactory implements IDataProcess {
    private static DataRequestFactory instance;

    public static DataRequestFactory getInstance() {
        if (instance == null) instance = new DataRequestFactory();
        return instance;
    }

    /**
     * Serves a tile from the local cache. Tile type picks the DB adapter, with 2 and 5 sharing
     * adapter 2, and tile key is the row uid. Returns false for a null tile, a type with no adapter,
     * or a cache miss.
     */
    private boolean processTileRequest(IDataObject obj) {
        BaseCallback req = (BaseCallback) obj;
        NMapTileData tile = (NMapTileData) req.requestData;
        if (tile == null) return false;

        TileDBAdapter tdb = null;
        // The adapters at indices 0 to 2 must be TileDBAdapter or the cast throws.
        if (tile.getTileType() == 0) {
            tdb = (TileDBAdapter) DataManager.getInstance().getDBAdapter(0);
        } else if (tile.getTileType() == 1) {
            tdb = (TileDBAdapter) DataManager.getInstance().getDBAdapter(1);
        } else if (tile.getTileType() == 2 || tile.getTileType() == 5) {
            tdb = (TileDBAdapter) DataManager.getInstance().getDBAdapter(2);
        }
        if (tdb != null) { // check if cached in local
            CachedTile dataMapTile = tdb.loadTile(tile.getTileKey());
            if (dataMapTile != null) {
                tile.callbackFunc(dataMapTile.response, dataMapTile.size, 1030);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean processData(Object o, DataManager dataManager) {
        IDataObject iData = (IDataObject) o;
        switch (iData.getRequestType()) {
            case 8:
                if (HttpHeaders.tileCacheEnabled) {
                    if (processTileRequest(iData)) break;
                }
                return false;
            case 12:
            case 54:
                iData.callbackFunc(null, 0, 0);
                break;
            default:
                return false;
        }
        return true;
    }
}
