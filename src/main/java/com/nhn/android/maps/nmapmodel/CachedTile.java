package com.nhn.android.maps.nmapmodel;

import com.nhn.android.data.HttpResponse;

/**
 * A tile answer read back from the tile cache and the size of its body.
 */
public class CachedTile {
	/**
	 * Both fields are public and start unset: null and 0.
	 */
	public HttpResponse response;
	public int size;
}
