package com.nhn.android.maps.nmapdata;

import com.nhn.android.data.IDataObject;

/**
 * A tile request on the network: it carries the tile's key and priority and hands the answer to
 * the tile held in requestData.
 */
class TileLoadRequest extends BaseCallback {

	public TileLoadRequest() {
	}

	private IDataObject tile() {
		return (IDataObject) requestData;
	}

	@Override
	public int getRequestKey() {
		// An attached tile's key and priority win, so they follow later changes to the tile.
		return requestData != null ? tile().getRequestKey() : requestKey;
	}

	@Override
	public int getPriority() {
		return requestData != null ? tile().getPriority() : priority;
	}

	@Override
	public void callbackFunc(Object response, int size, int resultCode) {
		// With no tile attached the answer is dropped.
		if (requestData != null) {
			tile().callbackFunc(response, size, resultCode);
		}
	}
}
