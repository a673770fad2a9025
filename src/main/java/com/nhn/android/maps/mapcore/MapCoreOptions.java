/*
 * Holds one static panorama flag shared across the process; it starts false until set.
 */
package com.nhn.android.maps.mapcore;

/**
 * Process-wide engine options.
 */
public class MapCoreOptions {
	private static boolean panoramaActive = false;

	public static void setPanoramaActive(boolean active) {
		panoramaActive = active;
	}

	public static boolean isPanoramaActive() {
		return panoramaActive;
	}
}
