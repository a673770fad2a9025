package com.nhn.android.maps.mapcore;

/**
 * Marks an object that takes tile results from MapTileController.setListener.
 */
public interface TileListener {
}
