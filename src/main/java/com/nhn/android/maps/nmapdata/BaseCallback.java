/*
 * Request object handed to the data manager. A factory picks a subclass from a numeric request
 * type, and the init methods fill in the routing fields (UI handler, request key and type). For
 * coordinate and version lookups, the init methods also build the request URL. When
 * HttpHeaders.clientId is set, URLs go to the secure host with the client id appended; otherwise
 * they go to the plain host and are passed through ServiceMACManager signing. The IDataObject
 * methods expose these public fields or return fixed defaults of null, false or nothing.
 */
package com.nhn.android.maps.nmapdata;

import android.os.Handler;

import com.naver.api.security.client.ServiceMACManager;
import com.nhn.android.data.HttpHeaders;
import com.nhn.android.data.IDataObject;

public class BaseCallback implements IDataObject {
    /**
     * Read through getPriority; only initClearRequest sets it here, to Integer.MAX_VALUE.
     */
    public int priority;

    /**
     * Every init method copies this value into messageWhat as well.
     */
    public int requestKey;

    public int requestType;

    /**
     * Built only by initCoordRequest for type 2 and initVersionRequest for type 1, or copied from
     * the wrapped object for type 8 in setRequestData; otherwise it stays null.
     */
    public String requestUrl;

    /**
     * Returned by getValueLcsRequest; no method in this class assigns it.
     */
    public boolean lcsRequest;

    public long cacheControl;

    public Handler uiHandler;

    /**
     * Holds the boxed offline id for clear requests, or the wrapped IDataObject passed to
     * setRequestData.
     */
    public Object requestData;

    /** Where and under which what code the answer is posted: the ui handler and request key. */
    public Handler handler;

    public int messageWhat;

    public Object userData;

    /**
     * Any code other than the seven listed returns null, so callers must null-check; for example,
     * create(2) yields an AddressCallback and create(3) yields null.
     */
    public static BaseCallback create(int requestType) {
        switch (requestType) {
            case 0:
                return new GenericCallback();
            case 1:
                return new TileModelCallback();
            case 2:
                return new AddressCallback();
            case 8:
                return new TileLoadRequest();
            case 12:
                return new PlacemarkCallback();
            case 54:
                return new DbFlushCallback();
            case 101:
                return new CancelRequestCallback();
            default:
                return null;

        }
    }

    /**
     * The URL is built only when requestType is 2, so other types leave requestUrl untouched.
     * Longitude precedes latitude in the coord parameter, e.g. lng 127.0 and lat 37.5 give
     * coord=127.0,37.5.
     */
    public void initCoordRequest(Handler uiHandler, int requestKey, int requestType, double lng, double lat) {
        this.uiHandler = uiHandler;
        this.requestKey = requestKey;
        this.handler = uiHandler;
        this.messageWhat = requestKey;
        this.requestType = requestType;
        if (requestType == 2) {
            StringBuilder sb = new StringBuilder();

            if (HttpHeaders.clientId != null) {
                sb.append("https://").append(HttpHeaders.secureHost).append("/v1/map/searchCoordToAddr.xml?").append("coord=");
                sb.append(lng).append(",").append(lat);
                sb.append("&url=").append(HttpHeaders.getAppUrl())
                        .append("&target=map&type=ANDROID");
            } else {
                sb.append("http://").append(HttpHeaders.host).append("/__extservice__/map/searchCoordToAddr.xml?").append("coord=");
                sb.append(lng).append(",").append(lat);
            }

            // Shared tail of both branches, appended first so addClientParams receives the
            // complete query.
            sb.append("&output=xml");
            sb.append("&caller=").append(HttpHeaders.caller);
            this.requestUrl = addClientParams(sb.toString());
        }
    }

    /**
     * dataVersion is accepted but never placed in the URL; the URL is built only for requestType
     * 1.
     */
    public void initVersionRequest(Handler uiHandler, int requestKey, int requestType,
            int dataVersion) {
        this.uiHandler = uiHandler;
        this.requestKey = requestKey;
        this.handler = uiHandler;
        this.messageWhat = requestKey;
        this.requestType = requestType;
        if (requestType == 1) {
            StringBuilder sb = new StringBuilder();

            if (HttpHeaders.clientId != null) { // https
                sb.append("https://").append(HttpHeaders.secureHost).append("/v1/map/mapInfo.xml?").append("request=getVersion");
                sb.append("&apiVersion=2.0&device=android");
                sb.append("&url=").append(HttpHeaders.getAppUrl());
                sb.append("&target=map&type=ANDROID");
            } else {
                sb.append("http://").append(HttpHeaders.host).append("/__extservice__/map/visMapInfo.xml?").append("request=getVersion");
                sb.append("&apiVersion=2.0&device=android");
            }
            sb.append("&output=xml");
            sb.append("&caller=").append(HttpHeaders.caller);
            this.requestUrl = addClientParams(sb.toString());
        }
    }

    /**
     * If signing throws, the exception is dropped and the unsigned url is returned unchanged.
     */
    static String addClientParams(String url) {
        // With a client id the id is appended; otherwise the url is signed
        if (HttpHeaders.clientId != null) return url + "&clientId=" + HttpHeaders.clientId;
        String result = url;
        try {
            result = ServiceMACManager.getEncryptUrl(url);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Builds no URL; the offline id travels in requestData, and the maximum priority is set.
     */
    public void initClearRequest(Handler uiHandler, int requestKey, int requestType, int offlineId) {
        this.uiHandler = uiHandler;
        this.requestKey = requestKey;
        this.handler = uiHandler;
        this.messageWhat = requestKey;
        this.requestType = requestType;
        this.priority = Integer.MAX_VALUE;
        this.requestData = offlineId;
    }

    /**
     * Sets only the routing fields, with no URL, data or priority.
     */
    public void initRequest(Handler uiHandler, int requestKey, int requestType) {
        this.uiHandler = uiHandler;
        this.requestKey = requestKey;
        this.handler = uiHandler;
        this.messageWhat = requestKey;
        this.requestType = requestType;
    }

    /**
     * Unlike the init methods, this sets neither handler nor request key. Only for type 8 is the
     * URL copied from o, which must then be non-null.
     */
    public void setRequestData(int requestType, IDataObject o) {
        this.requestType = requestType;
        this.requestData = o;
        if (requestType == 8) {
            this.requestUrl = o.getRequestUrl();
        }
    }

    @Override
    public long getCacheControl() {
        return cacheControl;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public int getRequestKey() {
        return requestKey;
    }

    @Override
    public int getRequestType() {
        return requestType;
    }

    @Override
    public Handler getUIHandler() {
        return uiHandler;
    }

    @Override
    public void setCacheControl(long cacheControl) {
        this.cacheControl = cacheControl;
    }

    /**
     * Empty here; subclasses can override it to receive the response, size and result code.
     */
    @Override
    public void callbackFunc(Object response, int size, int resultCode) {
    }

    @Override
    public String getCookie() {
        return null;
    }

    @Override
    public String getRequestUrl() {
        return requestUrl;
    }

    @Override
    public boolean getValueLcsRequest() {
        return lcsRequest;
    }

    @Override
    public boolean getValueSendBCookie() {
        return false;
    }

    @Override
    public boolean isCancelRequest() {
        return false;
    }

    @Override
    public boolean isSPLogRequest() {
        return false;
    }
}
