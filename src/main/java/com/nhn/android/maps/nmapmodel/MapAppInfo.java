package com.nhn.android.maps.nmapmodel;

import android.text.TextUtils;

/**
 * The map information for the app: tile host lists, each a comma-separated list of base URLs.
 */
public class MapAppInfo extends PlacemarkBase {

	public static class MapVersionUrls {
		public String baseMapUrl;
		public String hybridMapUrl;
		public String satelliteMapUrl;
		public String trafficMapUrl;
		public String overlayMapUrl;
		public String bicycleMapUrl;
		public String mergedVersion;
		public String mergedHDVersion;
	}

	public static class TileUrls {
		/**
		 * Tile URLs default to empty strings, while MapVersionUrls fields start null.
		 */
		public String vectorUrl = "";
		public String overlayUrl = "";
		public String satelliteUrl = "";
		public String trafficUrl = "";
		public String bicycleUrl = "";
		public String panoramaUrl = "";
		public String oneTileUrl = "";
		public String auxiliaryUrl = "";
	}

	public final MapVersionUrls versionUrls = new MapVersionUrls();
	public final TileUrls tileUrls = new TileUrls();

	/**
	 * Trims every URL of the list and drops its trailing slashes, since tile paths are appended
	 * after a slash. An empty list gives null, which leaves the current versions in place.
	 */
	public static String toVersionUrl(String urls) {
		// Only null or an empty string gives null; a list of only commas gives an empty string.
		if (TextUtils.isEmpty(urls)) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		// split drops trailing empty entries: "a/ ,b//," gives "a,b", while inner empties stay, so
		// "a,,b" stays "a,,b".
		for (String url : urls.split(",")) {
			url = url.trim();
			while (url.endsWith("/")) {
				url = url.substring(0, url.length() - 1);
			}
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(url);
		}
		return sb.toString();
	}

	/**
	 * Same as toVersionUrl, but an empty list gives "" as the tile URL parser does.
	 */
	public static String convertUrl(String urls) {
		String url = toVersionUrl(urls);
		return url == null ? "" : url;
	}
}
