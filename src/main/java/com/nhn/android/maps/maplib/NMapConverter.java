package com.nhn.android.maps.maplib;

/**
 * The map's projection and tile grid.
 * <p>
 * Map coordinates (UTM-K) are a Transverse Mercator on the GRS80 ellipsoid: central meridian
 * 127.5E, latitude of origin 38N, scale 0.9996, false easting 1,000,000 m and false northing
 * 2,000,000 m, in whole metres.
 * <p>
 * Map pixels at a level count from the grid origin (GRID_ORIGIN_X, GRID_ORIGIN_Y) in UTM-K, x
 * eastward and y northward. Level 1 is 2048 m per pixel and every level halves that, down to
 * 0.25 m at level 14. Tiles are 256 x 256 pixels; level 1 is 3 x 3 tiles and every level doubles
 * both counts. Tile indices, and the x/y of a tile URL, count the same way, so tile y grows
 * northward.
 */
public class NMapConverter {

	// GRS80
	private static final double A = 6378137.0;
	private static final double F = 1.0 / 298.257222101;
	/**
	 * First eccentricity squared, f(2 - f), about 0.0066944; EP2 below is about 0.0067395.
	 */
	private static final double E2 = F * (2 - F);
	private static final double EP2 = E2 / (1 - E2);

	// UTM-K
	private static final double LON0 = Math.toRadians(127.5);
	private static final double LAT0 = Math.toRadians(38.0);
	private static final double K0 = 0.9996;
	private static final double FALSE_EASTING = 1000000.0;
	private static final double FALSE_NORTHING = 2000000.0;

	/** Mean radius of GRS80, for distances on the sphere. */
	private static final double EARTH_RADIUS = 6371008.7714;

	private static final int MIN_LEVEL = 1;
	private static final int MAX_LEVEL = 14;
	private static final int TILE_SIZE = 256;
	private static final int LEVEL1_TILE_COUNT = 3;
	private static final double LEVEL1_RESOLUTION = 2048.0;
	/**
	 * Grid origin in UTM-K; level 1 covers 3 x 256 x 2048 = 1,572,864 m from here on each axis.
	 */
	private static final int GRID_ORIGIN_X = 90112;
	private static final int GRID_ORIGIN_Y = 1192896;

	/** The area the map serves, south-west and north-east corners. */
	public static final NGeoPoint NMAP_LOCATION_MIN = new NGeoPoint(124.0, 33.0);
	public static final NGeoPoint NMAP_LOCATION_MAX = new NGeoPoint(132.0, 43.0);

	/** The UTM-K box holding that area. */
	public static final NGPoint NMAP_LOCATION_MIN_UTMK = new NGPoint(650000, 1440000);
	public static final NGPoint NMAP_LOCATION_MAX_UTMK = new NGPoint(1430000, 2570000);

	/**
	 * Subtracted in both directions, so 127.5E, 38N maps to exactly (1,000,000, 2,000,000) before
	 * rounding.
	 */
	private static final double M0 = meridianArc(LAT0);

	/**
	 * Distance along the meridian from the equator to lat, in radians, as a series in E2.
	 */
	private static double meridianArc(double lat) {
		double e4 = E2 * E2;
		double e6 = e4 * E2;
		return A * ((1 - E2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * lat
				- (3 * E2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * lat)
				+ (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * lat)
				- (35 * e6 / 3072) * Math.sin(6 * lat));
	}

	public static NGPoint grs2UtmK(NGeoPoint point) {
		return grs2UtmK(point.longitude, point.latitude);
	}

	public static NGPoint grs2UtmK(double longitude, double latitude) {
		double lat = Math.toRadians(latitude);
		double sin = Math.sin(lat);
		double cos = Math.cos(lat);
		double n = A / Math.sqrt(1 - E2 * sin * sin);
		double t = (sin / cos) * (sin / cos);
		double c = EP2 * cos * cos;
		// Longitude offset from the central meridian in radians, scaled by cos(lat); 0 on the
		// central meridian.
		double a = (Math.toRadians(longitude) - LON0) * cos;
		double a2 = a * a;

		double x = FALSE_EASTING + K0 * n * (a + (1 - t + c) * a2 * a / 6
				+ (5 - 18 * t + t * t + 72 * c - 58 * EP2) * a2 * a2 * a / 120);
		double y = FALSE_NORTHING + K0 * (meridianArc(lat) - M0 + n * (sin / cos) * (a2 / 2
				+ (5 - t + 9 * c + 4 * c * c) * a2 * a2 / 24
				+ (61 - 58 * t + t * t + 600 * c - 330 * EP2) * a2 * a2 * a2 / 720));

		// Rounded to the nearest metre, so utmK2Grs of the result is off by up to that rounding.
		return new NGPoint((int) Math.round(x), (int) Math.round(y));
	}

	public static NGeoPoint utmK2Grs(NGPoint point) {
		double e4 = E2 * E2;
		double e6 = e4 * E2;
		// Meridian arc for this northing; mu and lat1 then give the latitude whose arc equals it,
		// the start of the inverse series.
		double m = M0 + (point.py - FALSE_NORTHING) / K0;
		double mu = m / (A * (1 - E2 / 4 - 3 * e4 / 64 - 5 * e6 / 256));
		double r = Math.sqrt(1 - E2);
		double e1 = (1 - r) / (1 + r);
		double lat1 = mu + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu)
				+ (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
				+ (151 * Math.pow(e1, 3) / 96) * Math.sin(6 * mu)
				+ (1097 * Math.pow(e1, 4) / 512) * Math.sin(8 * mu);

		double sin = Math.sin(lat1);
		double cos = Math.cos(lat1);
		double c1 = EP2 * cos * cos;
		double t1 = (sin / cos) * (sin / cos);
		double w = 1 - E2 * sin * sin;
		double n1 = A / Math.sqrt(w);
		double r1 = A * (1 - E2) / (w * Math.sqrt(w));
		// Easting offset from the central meridian, scaled by the prime-vertical radius.
		double d = (point.px - FALSE_EASTING) / (n1 * K0);
		double d2 = d * d;

		double lat = lat1 - (n1 * (sin / cos) / r1) * (d2 / 2
				- (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * EP2) * d2 * d2 / 24
				+ (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * EP2 - 3 * c1 * c1) * d2 * d2 * d2 / 720);
		double lon = LON0 + (d - (1 + 2 * t1 + c1) * d2 * d / 6
				+ (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * EP2 + 24 * t1 * t1) * d2 * d2 * d / 120) / cos;

		return new NGeoPoint(Math.toDegrees(lon), Math.toDegrees(lat));
	}

	public static double distLoLa(NGeoPoint from, NGeoPoint to) {
		return distLoLa(from.longitude, from.latitude, to.longitude, to.latitude);
	}

	/**
	 * Great-circle distance in metres (haversine on the mean radius).
	 */
	public static double distLoLa(double lon1, double lat1, double lon2, double lat2) {
		double p1 = Math.toRadians(lat1);
		double p2 = Math.toRadians(lat2);
		double sdLat = Math.sin((p2 - p1) / 2);
		double sdLon = Math.sin(Math.toRadians(lon2 - lon1) / 2);
		double h = sdLat * sdLat + Math.cos(p1) * Math.cos(p2) * sdLon * sdLon;
		// Rounding can push sqrt(h) just above 1; capping it keeps asin from giving NaN.
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(h)));
	}

	/**
	 * The longitude east of (longitude, latitude), on the same latitude, that distLoLa puts
	 * distance metres away.
	 */
	public static double findLongitudeForDistance(double longitude, double latitude, float distance) {
		// With equal latitudes the haversine reduces to sin(dLon/2) = sin(d / 2R) / cos(lat). At
		// 60N, 1000 m gives about 0.018 degrees. s is capped at 1, so longer distances give at
		// most 180 degrees.
		double s = Math.sin(distance / (2 * EARTH_RADIUS)) / Math.cos(Math.toRadians(latitude));
		return longitude + Math.toDegrees(2 * Math.asin(Math.min(1.0, s)));
	}

	public static boolean isValidLocation(double longitude, double latitude) {
		// Inclusive bounds. This box and the UTM-K box below are separate checks, so near the
		// edges a point can pass one and fail the other.
		return longitude >= NMAP_LOCATION_MIN.longitude && longitude <= NMAP_LOCATION_MAX.longitude
				&& latitude >= NMAP_LOCATION_MIN.latitude && latitude <= NMAP_LOCATION_MAX.latitude;
	}

	public static boolean isValidLocation(int utmkX, int utmkY) {
		return utmkX >= NMAP_LOCATION_MIN_UTMK.px && utmkX <= NMAP_LOCATION_MAX_UTMK.px
				&& utmkY >= NMAP_LOCATION_MIN_UTMK.py && utmkY <= NMAP_LOCATION_MAX_UTMK.py;
	}

	public static int getMinZoomLevel() {
		return MIN_LEVEL;
	}

	public static int getMaxZoomLevel() {
		return MAX_LEVEL;
	}

	public static boolean isValidMapLevel(int level) {
		return level >= MIN_LEVEL && level <= MAX_LEVEL;
	}

	public static boolean isValidZoomLevel(int minLevel, int maxLevel) {
		return isValidMapLevel(minLevel) && isValidMapLevel(maxLevel) && minLevel <= maxLevel;
	}

	public static int adjustMapLevel(int level) {
		// Out-of-range levels are clamped, so 0 becomes 1 and 20 becomes 14.
		return Math.max(MIN_LEVEL, Math.min(MAX_LEVEL, level));
	}

	public static ScreenSize getTileSize() {
		return new ScreenSize(TILE_SIZE, TILE_SIZE);
	}

	/**
	 * Size of the whole map at a level, in pixels.
	 */
	public static ScreenSize getMapSize(int level) {
		return new ScreenSize(getMapTileHorzCount(level) * TILE_SIZE, getMapTileVertCount(level) * TILE_SIZE);
	}

	public static int getMapTileHorzCount(int level) {
		// 3 at level 1, doubling each level: 3 << 13 = 24,576 tiles at level 14.
		return LEVEL1_TILE_COUNT << (adjustMapLevel(level) - 1);
	}

	public static int getMapTileVertCount(int level) {
		return LEVEL1_TILE_COUNT << (adjustMapLevel(level) - 1);
	}

	public static int getTileOriginX(int tileX) {
		return tileX * TILE_SIZE;
	}

	public static int getTileOriginY(int tileY) {
		return tileY * TILE_SIZE;
	}

	/** Metres per pixel at a level. */
	private static double resolution(int level) {
		// 2048 at level 1, 1 at level 12, 0.25 at level 14.
		return LEVEL1_RESOLUTION / (1 << (adjustMapLevel(level) - 1));
	}

	/**
	 * Fills the tile and pixel fields from the UTM-K x/y at the index's level. With a requestor,
	 * x/y then become the tile index and url the tile's URL on one of the four hosts.
	 */
	public static MapIndex getMapIndexFromUTMK(MapIndex index, NMapTileType requestor) {
		// Example: UTM-K (1,000,000, 2,000,000) at level 1 is map pixel (444, 394), so tile (1,
		// 1), pixel (188, 138).
		NGPoint pt = toPointInMapCoordinates(index.level, index.x, index.y);
		// floorDiv and floorMod keep the pixel in 0..255 west or south of the origin: -1 gives
		// tile -1, pixel 255.
		index.tileX = Math.floorDiv(pt.px, TILE_SIZE);
		index.tileY = Math.floorDiv(pt.py, TILE_SIZE);
		index.pixelX = Math.floorMod(pt.px, TILE_SIZE);
		index.pixelY = Math.floorMod(pt.py, TILE_SIZE);
		if (requestor != null) {
			// From here x and y hold the tile index, not UTM-K, so the index cannot be fed back in
			// unchanged.
			index.x = index.tileX;
			index.y = index.tileY;
			// &3 gives a host 0..3, also for negative indices; neighbouring tiles alternate hosts.
			requestor.buildTileUrl(index, (index.tileX + index.tileY) & 3);
		}
		return index;
	}

	/**
	 * Sets x/y to the UTM-K position of the index's tile and pixel.
	 */
	public static MapIndex getUTMKFromMapIndex(MapIndex index) {
		NGPoint utmk = getUtmkFromPoint(getPointFromMapIndex(index), index.level);
		index.x = utmk.px;
		index.y = utmk.py;
		return index;
	}

	public static NGPoint getPointFromMapIndex(MapIndex index) {
		return new NGPoint(index.tileX * TILE_SIZE + index.pixelX, index.tileY * TILE_SIZE + index.pixelY);
	}

	public static NGPoint getUtmkFromPoint(NGPoint point, int level) {
		double res = resolution(level);
		// Floors to whole metres: at level 14 (0.25 m) four neighbouring pixels share one metre,
		// so a round trip is not exact.
		return new NGPoint(GRID_ORIGIN_X + (int) Math.floor(point.px * res),
				GRID_ORIGIN_Y + (int) Math.floor(point.py * res));
	}

	public static NGPoint toPointInMapCoordinates(int level, int utmkX, int utmkY) {
		double res = resolution(level);
		// Flooring, not truncation, so points west or south of the grid origin land in negative
		// pixels consistently.
		return new NGPoint((int) Math.floor((utmkX - GRID_ORIGIN_X) / res),
				(int) Math.floor((utmkY - GRID_ORIGIN_Y) / res));
	}

	/**
	 * Whether a tile of this type at this level is drawn from a scaled tile of the level below.
	 * Every type and level has its own tiles here, so never.
	 */
	public static boolean isMapTileScaled(int tileType, int level) {
		return false;
	}
}
