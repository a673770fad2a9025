/*
 * Holds the current tile type of a map view and turns a tile index (level, x, y) into a tile image
 * URL. The static flags pick the URL scheme when the class loads. With useNewTileUrl true, 33
 * types are accepted, and because useOneTileUrl copies that flag, buildTileUrl fills a
 * slash-separated URL from the type's tileLayerInfos row and a host from baseUrls row 6 (row 7
 * when the alternate URL is enabled and configured). Per-instance state (type, traffic value,
 * alternate-URL flag, host table) is set through setters before buildTileUrl writes its result
 * into the MapIndex it is given. getTileFormat and getBaseUrl read the same current type to give
 * the image extension and host.
 */
package com.nhn.android.maps.maplib;

import android.util.Log;

import java.util.Formatter;

/**
 * 맵타일 종류를 설정한다.
 * 
 * <p>
 * 지도가 표시하는 타일맵 종류설정 및 URL 형식설정, 타일데이터 URL 생성을 수행한다.
 */
public class NMapTileType {

	/**
	 * The fields below copy this value when the class initialises, so changing it at run time does
	 * not recompute useOneTileUrl, useLegacyTileUrl or tileTypeCount.
	 */
	public static boolean useNewTileUrl = true;

	public static boolean useOneTileUrl = useNewTileUrl;

	public static boolean useLegacyTileUrl = useOneTileUrl;
	/**
	 * 33 equals the number of rows in tileLayerInfos, and setMapTileType rejects any type from
	 * this count up, so every accepted type has a row there.
	 */
	public static final int tileTypeCount = useNewTileUrl ? 33 : 6;

	/**
	 * Formats of types 0 to 5; getTileFormat gives each later type the format of its kind.
	 */
	private static final String[] tileFormats = {"png", "jpg", "png", "png", "png", "png"};

	/**
	 * In tileLayerInfos the three strings are URL path segments, with overlays joined by "/"; in
	 * tileFormatInfos the same fields carry the format, base layer and comma-joined overlay names
	 * of the query-string URL.
	 */
	private static class TileLayerInfo {
		public String kind;
		public String background;
		public String overlays;

		public TileLayerInfo(String kind, String background, String overlays) {
			this.kind = kind;
			this.background = background;
			this.overlays = overlays;
		}
	}

	/**
	 * Indexed by tile type. The kind "0" or "1" also serves getTileFormat as an index into
	 * tileFormats. For example, type 8 gives kind "0", background "bl_vc_bg" and overlays
	 * "ol_tr_rt/ol_vc_an"; an empty overlays string makes buildTileUrl drop the overlay segment.
	 */
	private static final TileLayerInfo[] tileLayerInfos = {
			// kind, background, overlays
			new	TileLayerInfo("0", "bl_vc_bg", "ol_vc_an"),
			new	TileLayerInfo("1", "bl_st_bg", ""), 
			new TileLayerInfo("0", "empty", "ol_st_rd/ol_st_an"), 
			new TileLayerInfo("0", "empty", "ol_tr_rt"), 
			new TileLayerInfo("0", "empty", "ol_pn_rd"), 
			new TileLayerInfo("0", "empty", "ol_bc_hb"), 
			new TileLayerInfo("0", "bl_vc_bg", "ol_vc_an"),
			new TileLayerInfo("0", "bl_vc_bg", "ol_vc_an/ol_bc_hb"), 
			new TileLayerInfo("0", "bl_vc_bg", "ol_tr_rt/ol_vc_an"), 
			new TileLayerInfo("0", "bl_vc_bg", "ol_tr_rt/ol_vc_an/ol_bc_hb"), 
			new TileLayerInfo("1", "bl_st_bg", ""), 
			new TileLayerInfo("1", "bl_st_bg", "ol_bc_hb"), 
			new TileLayerInfo("1", "bl_st_bg", "ol_tr_rt"), 
			new TileLayerInfo("1", "bl_st_bg", "ol_tr_rt/ol_bc_hb"), 
			new TileLayerInfo("1", "bl_st_bg", "ol_st_rd/ol_st_an"), 
			new TileLayerInfo("1", "bl_st_bg", "ol_st_rd/ol_st_an/ol_bc_hb"), 
			new TileLayerInfo("1", "bl_st_bg", "ol_st_rd/ol_tr_rt/ol_st_an"), 
			new TileLayerInfo("1", "bl_st_bg", "ol_st_rd/ol_tr_rt/ol_st_an/ol_bc_hb"), 
			new TileLayerInfo("0", "bl_vc_bg", "ol_vc_an/ol_lp_cn"), 
			new TileLayerInfo("0", "bl_vc_bg", "ol_vc_an/ol_lp_cn/ol_bc_hb"), 
			new TileLayerInfo("0", "bl_vc_bg", "ol_lp_cn/ol_tr_rt/ol_vc_an"), 
			new TileLayerInfo("0", "bl_vc_bg", "ol_lp_cn/ol_tr_rt/ol_vc_an/ol_bc_hb"), 
			new TileLayerInfo("1", "bl_st_bg", "ol_lp_cn"), 
			new TileLayerInfo("1", "bl_st_bg", "ol_lp_cn/ol_bc_hb"), 
			new TileLayerInfo("1", "bl_st_bg", "ol_lp_cn/ol_tr_rt"), 
			new TileLayerInfo("1", "bl_st_bg", "ol_lp_cn/ol_tr_rt/ol_bc_hb"), 
			new TileLayerInfo("1", "bl_st_bg", "ol_st_rd/ol_st_an/ol_lp_cn"), 
			new TileLayerInfo("1", "bl_st_bg", "ol_st_rd/ol_st_an/ol_lp_cn/ol_bc_hb"), 
			new TileLayerInfo("1", "bl_st_bg", "ol_st_rd/ol_lp_cn/ol_tr_rt/ol_st_an"), 
			new TileLayerInfo("1", "bl_st_bg", "ol_st_rd/ol_lp_cn/ol_tr_rt/ol_st_an/ol_bc_hb"), 
			new TileLayerInfo("0", "bl_vc_bg", "ol_vc_an/ol_id_b1"), 
			new TileLayerInfo("1", "bl_st_bg", "ol_id_b1"), 
			new TileLayerInfo("1", "bl_st_bg", "ol_st_rd/ol_st_an/ol_id_b1"), 
	};

	/**
	 * Indexed by tile type for the query-string path, which returns false for types below 6, so
	 * rows 0 to 5 carry no values.
	 */
	private static final TileLayerInfo[] tileFormatInfos = {
			new TileLayerInfo("", "", ""),
			new TileLayerInfo("", "", ""),
			new TileLayerInfo("", "", ""),
			new TileLayerInfo("", "", ""),
			new TileLayerInfo("", "", ""),
			new TileLayerInfo("", "", ""),
			new TileLayerInfo("png", "default", ""),
			new TileLayerInfo("png", "default", "bicycle"),
			new TileLayerInfo("png", "default", "traffic"),
			new TileLayerInfo("png", "default", "bicycle,traffic"),
			new TileLayerInfo("jpeg", "satellite", ""),
			new TileLayerInfo("jpeg", "satellite", "bicycle"),
			new TileLayerInfo("jpeg", "satellite", "traffic"),
			new TileLayerInfo("jpeg", "satellite", "bicycle,traffic"),
			new TileLayerInfo("jpeg", "satellite", "anno_satellite"),
			new TileLayerInfo("jpeg", "satellite", "anno_satellite,bicycle"),
			new TileLayerInfo("jpeg", "satellite", "anno_satellite,traffic"),
			new TileLayerInfo("jpeg", "satellite", "anno_satellite,bicycle,traffic"),
	};

	/**
	 * 지도화면의 현재 타일종류
	 */
	private int mapTileType;

	/**
	 * Goes into the URL only when the current type's overlays contain "ol_tr_rt". setTrafficValue
	 * keeps it from going negative.
	 */
	private int trafficValue = 0;

	/**
	 * 타일이미지 URL 구성 : 타일종류별로 4개의 서버 URL 주소를 저장한다.
	 * 
	 * @see NMapTileType#setBaseUrl(int, String[])
	 */

	private final String[][] baseUrls = {
			{ "http://unknown.domain/", "http://unknown.domain/",
					"http://unknown.domain/", "http://unknown.domain/" },
			{ "http://unknown.domain/", "http://unknown.domain/",
					"http://unknown.domain/", "http://unknown.domain/" },
			{ "http://unknown.domain/", "http://unknown.domain/",
					"http://unknown.domain/", "http://unknown.domain/" },
			{ "http://unknown.domain/", "http://unknown.domain/",
					"http://unknown.domain/", "http://unknown.domain/" },
			{ "http://unknown.domain/", "http://unknown.domain/",
					"http://unknown.domain/", "http://unknown.domain/" },
			{ "http://unknown.domain/", "http://unknown.domain/",
					"http://unknown.domain/", "http://unknown.domain/" },
			{ "http://unknown.domain/", "http://unknown.domain/",
					"http://unknown.domain/", "http://unknown.domain/" },
			{ "http://unknown.domain/", "http://unknown.domain/",
					"http://unknown.domain/", "http://unknown.domain/" },};  

	private static final String LOG_TAG = "NMapTileType";

	/**
	 * Any host containing this value counts as not configured, both in isConfiguredUrl and for the
	 * alternate host in buildTileUrl.
	 */
	private static final String NOT_CONFIGURED_HOST = "http://unknown.domain/";

	/**
	 * When true, buildTileUrl uses row 7 of baseUrls in place of row 6, but only if that row-7
	 * entry is configured.
	 */
	private boolean altUrlEnabled;

	/**
	 * Only stored and returned here; no URL building in this class reads it.
	 */
	private boolean hdMode;

	/**
	 * 생성자.
	 */
	public NMapTileType() {
		// Sets type 0 directly, without the range check of setMapTileType; row 0 exists in both
		// tables.
		mapTileType = 0;
	}

	/**
	 * 생성자.
	 * 
	 * @param type
	 *            타일종류를 지정한다.
	 */
	public NMapTileType(int type) {
		// The field starts at 0, so passing 0 returns false yet leaves type 0. An out-of-range
		// type is logged and also leaves 0.
		setMapTileType(type);
	}

	/**
	 * 현재 설정된 맵타일 종류를 반환한다.
	 * 
	 * @return 현재 맵타일 종류
	 */
	public int getMapTileType() {
		return mapTileType;
	}

	public void setAltUrlEnabled(boolean enabled) {
		altUrlEnabled = enabled;
	}
	
	/**
	 * 지도화면 타일종류를 설정한다.
	 * 
	 * @param type
	 *            타일종류를 지정한다.
	 * @return 맵타일 타입이 변경되었으면true 변경되지 않았으면 false
	 */
	public boolean setMapTileType(int type) {
		// With tileTypeCount at 33, types 0 to 32 are accepted. For example, 33 is logged, returns
		// false and keeps the current type.
		if (type < 0 || type >= tileTypeCount) {
			Log.e(LOG_TAG, "*** setMapTileType: invalid type=" + type);
			return false;
		}

		if (type == mapTileType)
			return false;

		mapTileType = type;
		return true;
	}

	/**
	 * 지정된 타일종류의 URL 형식을 설정한다.
	 * 
	 * @param type
	 *            타일종류
	 * @param urls
	 *            서버별 URL 주소를 지정한다.
	 * @return URL 형식이 변경되었으면 true, 변경되지 않았으면 false를 반환한다.
	 */
	public boolean setBaseUrl(int type, String[] urls) {
		// Here type is a row of baseUrls (0 to 7), not a tile type; rows 6 and 7 hold the hosts
		// that buildTileUrl reads.
		if (type < 0 || type >= baseUrls.length) {
			Log.e(LOG_TAG, "*** setMapTileImageBaseUrl: invalid type=" + type);
			return false;
		}

		// Only the first URL is compared, so a new array whose first entry matches is ignored even
		// if its later entries differ. urls must be non-null and non-empty. Once accepted, the
		// array is stored as given and later indexed by urlIndex, so it must be long enough for
		// every index callers pass.
		if (urls[0].compareTo(baseUrls[type][0]) == 0) {
			// 기존 값과 비교해서 변경된 경우만 교체한다
			return false;
		}
		baseUrls[type] = urls;
		return true;
	}

	/**
	 * 현재 설정된 맵타일 종류의 URL 주소를 생성한다.
	 * 
	 * @param outIndex
	 *            생성된 URL 주소를 설정할 지도인덱스
	 * @param urlIndex
	 *            URL 주소를 선택할 인덱스
	 * 
	 * @return URL 주소 생성에 성공하면 true, 실패하면 false
	 */
	public boolean buildTileUrl(MapIndex outIndex, int urlIndex) {
		String tileUrl = null;

		if (useOneTileUrl) {
			// Type 4 produces no URL on this path; the caller gets false and outIndex.url is left
			// as it was.
			if (mapTileType == 4) {
				return false;
			} 

			String kind = tileLayerInfos[mapTileType].kind;
			String back = tileLayerInfos[mapTileType].background;
			String overlays = tileLayerInfos[mapTileType].overlays;

			Formatter stringFormatter = new Formatter();

			// urlIndex picks one host from row 6 and must lie within that row's length.
			String baseUrl = baseUrls[6][urlIndex];
			if (this.altUrlEnabled) {
				String altBaseUrl = baseUrls[7][urlIndex];
				if (!altBaseUrl.contains(NOT_CONFIGURED_HOST)) {
					baseUrl = altBaseUrl;
				}
			}

			// The local trafficValue defaults to 0, so the segment stays 0 unless the traffic
			// overlay is present. For example, host B, trafficValue 3, type 8, level 10, x 5, y 7
			// gives "B/3/0/10/5/7/bl_vc_bg/ol_tr_rt/ol_vc_an".
			if (overlays.length() > 0) {
				int trafficValue = 0;
				if (this.trafficValue > 0 && overlays.contains("ol_tr_rt")) {
					trafficValue = this.trafficValue;
				}

				stringFormatter.format("%s/%d/%s/%d/%d/%d/%s/%s", baseUrl,
						trafficValue, kind, outIndex.level, outIndex.x, outIndex.y,
						back, overlays);

			} else {
				// Types without overlays, such as 1 and 10, get a fixed 0 segment and no overlay
				// segment. For example, type 1 at level 10, x 5, y 7 gives
				// "B/0/1/10/5/7/bl_st_bg".
				stringFormatter.format("%s/0/%s/%d/%d/%d/%s", baseUrl, kind,
						outIndex.level, outIndex.x, outIndex.y, back);
			}

			tileUrl = stringFormatter.toString();

		} else {
			// Only types 6 and up have a filled row in tileFormatInfos.
			if (mapTileType < 6) {
				return false;
			}

			String kind = tileFormatInfos[mapTileType].kind;
			String back = tileFormatInfos[mapTileType].background;
			String overlays = tileFormatInfos[mapTileType].overlays;

			Formatter stringFormatter = new Formatter();

			// For example, type 8 with x 5, y 7, level 10 appends
			// "&x=5&y=7&level=10&format=png&baselayer=default&overlayers=traffic" directly to the
			// host, so the host must supply everything before the first "&".
			stringFormatter.format(
					"%s&x=%d&y=%d&level=%d&format=%s&baselayer=%s&overlayers=%s",
					baseUrls[6][urlIndex], outIndex.x,
					outIndex.y, outIndex.level, kind, back, overlays);
			

			tileUrl = stringFormatter.toString();
		}

		// The result is written only on success; every false return leaves outIndex.url unchanged.
		outIndex.url = tileUrl;

		return true;
	}

	/**
	 * Returns true unless url contains NOT_CONFIGURED_HOST; url must be non-null.
	 */
	public boolean isConfiguredUrl(String url) {
		return !url.contains(NOT_CONFIGURED_HOST);
	}

	/**
	 * For example, type 8 has kind "0" and gives "png", while type 10 has kind "1" and gives
	 * "jpg".
	 */
	public String getTileFormat() {
		// The kind of a later type names its base type, 0 (png) or 1 (jpg).
		return tileFormats[mapTileType < tileFormats.length ? mapTileType : Integer.parseInt(tileLayerInfos[mapTileType].kind)];
	}

	public String getBaseUrl(int urlIndex) {
		// Types 0 to 5 have a row each; the later types share the merged hosts of row 6 (for the
		// alternate URL buildTileUrl may take row 7 instead).
		return baseUrls[mapTileType < 6 ? mapTileType : 6][urlIndex];
	}

	/**
	 * Negative values are ignored and the previous value is kept; setting 0 puts the traffic
	 * segment back to 0.
	 */
	public void setTrafficValue(int value) {
		if (value < 0)
			return;

		trafficValue = value;
	}
	
	public boolean isAltUrlEnabled() {
		return altUrlEnabled;
	}

	public int getTrafficValue() {
		return trafficValue;
	}

	public boolean isHdMode() {
		return hdMode;
	}

	public void setHdMode(boolean enabled) {
		hdMode = enabled;
	}

}
