/*
 * Describes one map tile request and carries its result: request URL, tile type and key, priority
 * and a Callback, plus the Bitmap once one is set. It implements IDataObject so the request layer
 * can queue it under the key from computeRequestKey, and callbackFunc hands the response stream
 * back to the Callback together with this object. Provider implementations load or cancel tiles
 * through these objects or their keys, and the bitmap stays held here until recycleBitmap releases
 * it.
 */
package com.nhn.android.maps.mapcore;

import android.graphics.Bitmap;
import android.os.Handler;

import com.nhn.android.data.IDataObject;

import java.io.InputStream;

public class NMapTileData implements IDataObject {
    
	/**
	 * Fixed at construction from tileType and tileKey; the cancel methods of Provider take this
	 * value.
	 */
	private final int requestKey;
	private final String requestUrl;
	private final int tileType;
	private final int tileKey;
	private final int priority;
	private final Callback callback;

    /**
     * Starts at 0 and can be changed after construction; callbackFunc receives its own requestType
     * argument and passes that on.
     */
    private int requestType;
    private Bitmap bitmap;

    public interface Provider {
        void loadTile(NMapTileData data);

        void loadOfflineTile(final int x, final int y, NMapTileData data);
        
        void cancelAllLoadingTiles();

        void cancelLoadingTile(final int requestKey, final boolean force);
    }

    /**
     * The stream passed to processData is null whenever the response was not an InputStream, so
     * the implementation has to rely on errCode then.
     */
    public static interface Callback {
        void processData(InputStream in, int errCode, NMapTileData data, int requestType);
    }

    /**
     * The key is the hash of "tileType:tileKey", so different tiles can give the same key.
     */
    public static int computeRequestKey(final int tileType, final int tileKey) {
        // For tileType 1 and tileKey 42 the hashed string is "1:42".
        final String requestStr = tileType + ":" + tileKey;
        return requestStr.hashCode();
    }

    public NMapTileData(final String requestUrl, final int tileType, final int tileKey,
            final int priority, final Callback callback) {
        this.requestKey = computeRequestKey(tileType, tileKey);
        this.requestUrl = requestUrl;
        this.tileType = tileType;
        this.tileKey = tileKey;
        this.priority = priority;
        this.callback = callback;
        this.bitmap = null;
        this.requestType = 0;
    }

    public int getTileType() {
        return this.tileType;
    }

    public void setRequestType(final int requestType) {
        this.requestType = requestType;
    }
	
	public void setBitmap(final Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public int getTileKey() {
        return this.tileKey;
	}
	
	public Bitmap getBitmap() {
		return this.bitmap;
	}
	
    // IDataObject 구현부
	@Override
	public int getRequestType() {
	    return this.requestType;
	}

	@Override
	public String getRequestUrl() {
	    return this.requestUrl;
	}
	
	@Override
	public int getRequestKey() {
	    return this.requestKey;
	}

	@Override
	public int getPriority() {
	    return this.priority;
	}
	
	@Override
	public void callbackFunc(final Object response, final int errCode, final int requestType) {
        // With no callback, the response is dropped.
        if (this.callback != null) {
	        InputStream is = null;
	
	        if (response instanceof InputStream) {
		        is = (InputStream)response;
	        }
	
            this.callback.processData(is, errCode, this, requestType);
        }
	}

	/**
	 * This and the following overrides return fixed values: no cookie, no UI handler, all flags
	 * false, zero cache control and never cancelled; setCacheControl ignores its argument.
	 */
	@Override
	public String getCookie() {
	    return null;
	}

	@Override
	public Handler getUIHandler() {
	    return null;
	}

	
	@Override
	public boolean getValueLcsRequest() {
	    return false;
	}

	@Override
	public boolean getValueSendBCookie() {
	    return false;
	}

	
	@Override
	public void setCacheControl(final long millis) {}

	@Override
	public long getCacheControl() {
	    return 0;
	}
	
	@Override
	public boolean isCancelRequest() {
	    return false;
	}

	@Override
	public boolean isSPLogRequest() {
	    return false;
	}
	
	
    /**
     * 더이상 사용하지 않는 지도타일 이미지 데이터를 제거한다.
     * 명시적으로 비트맵 메모리를 해제한다.
     */
    public void recycleBitmap() {
        // The field is cleared after recycling, so a second call does nothing and getBitmap
        // returns null from then on.
        if( this.bitmap != null) {
            this.bitmap.recycle();
            this.bitmap = null;
        }
    }
}
