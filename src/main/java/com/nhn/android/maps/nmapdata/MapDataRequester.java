/*
 * Entry points that turn map data requests into BaseCallback objects and send them either straight
 * over HTTP or through the shared DataManager. Coordinate-to-address and version lookups take
 * their URL from the callback and run an anonymous HttpLoader whose parse override picks the
 * parser. Cache clearing and tile loading are posted to DataManager with codes 54 and 8, which
 * DataRequestFactory handles. The singleton also serves as the tile provider, and building it
 * registers a cancel-request creator with DataManager.
 */
package com.nhn.android.maps.nmapdata;

import android.os.Handler;

import com.nhn.android.data.DataManager;
import com.nhn.android.data.HttpLoader;
import com.nhn.android.data.IDataObject;
import com.nhn.android.maps.mapcore.NMapTileData;
import com.nhn.android.maps.nmapmodel.AddressModel;
import com.nhn.android.maps.nmapmodel.NMapPlacemark;
import com.nhn.android.maps.nmapmodel.PlacemarkBase;

import java.io.InputStream;

public class MapDataRequester implements NMapTileData.Provider {
    /**
     * Created lazily on the first getInstance call, and that construction also registers the
     * cancel creator.
     */
    private static MapDataRequester instance;

    public static MapDataRequester getInstance() {
        if (instance == null) instance = new MapDataRequester();
        return instance;
    }

    /**
     * Thin alias for requestCoordToAddr; the next two methods forward their arguments in the same
     * way.
     */
    public static boolean requestPlacemark(Handler uiHandler, int requestKey, double lng, double lat) {
        return requestCoordToAddr(uiHandler, requestKey, lng, lat);
    }

    public static boolean requestMapAppInfo(Handler uiHandler, int requestKey, int dataVersion) {
        return requestMapVersion(uiHandler, requestKey, dataVersion);
    }

    public static boolean clearTileCache(Handler uiHandler, int requestKey, int offlineId) {
        return requestClearTiles(uiHandler, requestKey, offlineId);
    }

    public static NMapTileData.Provider getTileDataProvider() {
        return getInstance();
    }

    /**
     * Returns true even when no callback is created, so the result does not show whether a request
     * was sent. The loader gets the same handler and key as the callback, and its response is
     * parsed by PlacemarkParser with type code 2.
     */
    public static boolean requestCoordToAddr(Handler uiHandler, int requestKey, double lng, double lat) {
        BaseCallback callback = BaseCallback.create(2);
        if (callback != null) {
            callback.initCoordRequest(uiHandler, requestKey, 2, lng, lat);
            new HttpLoader(uiHandler, requestKey) {
                @Override
                protected PlacemarkBase parse(InputStream is) {
                    return parsePlacemark(is);
                }

                protected NMapPlacemark parsePlacemark(InputStream is) {
                    return (NMapPlacemark) new PlacemarkParser(is, 2).parse();
                }
            }.execute(callback.getRequestUrl());
        }
        return true;
    }

    /**
     * dataVersion is forwarded but never reaches the URL; the response is parsed by AddressParser
     * and cast to AddressModel.
     */
    public static boolean requestMapVersion(Handler uiHandler, int requestKey, int dataVersion) {
        BaseCallback callback = BaseCallback.create(1);
        if (callback != null) {
            callback.initVersionRequest(uiHandler, requestKey, 1, dataVersion);
            new HttpLoader(uiHandler, requestKey) {
                @Override
                protected PlacemarkBase parse(InputStream is) {
                    return parseMapInfo(is);
                }

                protected AddressModel parseMapInfo(InputStream is) {
                    return (AddressModel) new AddressParser(is, 1).parse();
                }
            }.execute(callback.getRequestUrl());
        }
        return true;
    }

    /**
     * Nothing goes over the network here; the callback carries the offline id and is posted with
     * code 54. DataRequestFactory answers that code by invoking the callback directly with no
     * data.
     */
    public static boolean requestClearTiles(Handler uiHandler, int requestKey, int offlineId) {
        BaseCallback callback = BaseCallback.create(54);
        if (callback != null) {
            callback.initClearRequest(uiHandler, requestKey, 54, offlineId);
            DataManager dm = DataManager.getInstance();
            if (dm != null) dm.onMessage(uiHandler, 54, callback);
        }
        return true;
    }

    /**
     * Each method builds a fresh type-101 callback; the cast holds because the factory switch maps
     * 101 to CancelRequestCallback.
     */
    private final DataManager.CancelSessionRequestCreator cancelCreator = new DataManager.CancelSessionRequestCreator() {
        @Override
        public IDataObject createCancelAllNetworkSessionRequest() {
            CancelRequestCallback req = (CancelRequestCallback) BaseCallback.create(101);
            if (req != null) req.markCancelAll();
            return req;
        }

        @Override
        public IDataObject createCancelNetworkSessionRequestWithKey(int requestKey, boolean bCancelAll) {
            CancelRequestCallback req = (CancelRequestCallback) BaseCallback.create(101);
            if (req != null) req.setRequestKey(requestKey, bCancelAll);
            return req;
        }

        @Override
        public IDataObject createCancelNetworkSessionRequestWithType(int requestType, boolean bCancelAll) {
            CancelRequestCallback req = (CancelRequestCallback) BaseCallback.create(101);
            if (req != null) req.setRequestType(requestType, bCancelAll);
            return req;
        }
    };

    public MapDataRequester() {
        DataManager.getInstance().setCancelRequestCreator(cancelCreator);
    }

    @Override
    public void cancelAllLoadingTiles() {
        // Resets every request of type 8, the code loadTile uses for tiles.
        DataManager.getInstance().resetRequests(8);
    }

    @Override
    public void cancelLoadingTile(int requestKey, boolean downloadOnly) {
        DataManager dm = DataManager.getInstance();
        if (downloadOnly) {
            dm.removePending(requestKey);
        } else {
            dm.cancelRequest(requestKey);
        }
    }

    @Override
    public void loadOfflineTile(int x, int y, NMapTileData mapTileData) {
        //unsupported
    }

    /**
     * The tile is tagged with type 8 before wrapping, so setRequestData copies its URL, and it is
     * posted with a null UI handler. DataRequestFactory serves it from the local cache when
     * caching is enabled and a row is found.
     */
    @Override
    public void loadTile(NMapTileData mapTileData) {
        mapTileData.setRequestType(8);
        BaseCallback callback = BaseCallback.create(8);
        if (callback != null) {
            callback.setRequestData(8, mapTileData);
            DataManager dm = DataManager.getInstance();
            if (dm != null) dm.onMessage(null, 8, callback);
        }
    }
}
