package com.nhn.android.maps.maplib;

/**
 * A rectangle kept as origin (its minimum corner) and size. min is the same object as origin.
 * Top is origin.py and bottom is origin.py + height, so y grows from top to bottom here; in y-up
 * space the same values are bottom and top.
 */
public class MapRect extends MapBounds {
	public final NGPoint origin = new NGPoint();
	/**
	 * Alias, not a copy: anything that moves origin moves min too.
	 */
	public final NGPoint min = origin;
	public final ScreenSize size = new ScreenSize();

	public MapRect() {
	}

	public MapRect(MapRect rect) {
		// Copies values into this rectangle's own point and size, so the two stay independent.
		origin.set(rect.origin.px, rect.origin.py);
		size.width = rect.size.width;
		size.height = rect.size.height;
	}

	public void setMin(int x, int y) {
		origin.set(x, y);
	}

	/**
	 * Sets the far corner, keeping the origin: the size becomes max minus origin.
	 */
	public void setMax(int x, int y) {
		// Reads the current origin, so set the min first when setting both.
		size.width = x - origin.px;
		size.height = y - origin.py;
	}

	public int getWidth() {
		return size.width;
	}

	public int getHeight() {
		return size.height;
	}

	public int getMinX() {
		return origin.px;
	}

	public int getMinY() {
		return origin.py;
	}

	public int getMaxX() {
		return origin.px + size.width;
	}

	public int getMaxY() {
		return origin.py + size.height;
	}

	public int getLeft() {
		return getMinX();
	}

	public int getTop() {
		return getMinY();
	}

	public int getRight() {
		return getMaxX();
	}

	public int getBottom() {
		return getMaxY();
	}

	public int getCenterX() {
		return origin.px + size.width / 2;
	}

	public int getCenterY() {
		return origin.py + size.height / 2;
	}

	public int getWest() {
		return getMinX();
	}

	public int getSouth() {
		return getMinY();
	}

	public int getEast() {
		return getMaxX();
	}

	public int getNorth() {
		return getMaxY();
	}

	/**
	 * Narrows this rectangle to its overlap with rect. Returns false, leaving this rectangle
	 * unchanged, when they do not overlap.
	 */
	public boolean intersect(MapRect rect) {
		int minX = Math.max(getMinX(), rect.getMinX());
		int minY = Math.max(getMinY(), rect.getMinY());
		int maxX = Math.min(getMaxX(), rect.getMaxX());
		int maxY = Math.min(getMaxY(), rect.getMaxY());
		// Rectangles that only share an edge count as not overlapping.
		if (minX >= maxX || minY >= maxY) {
			return false;
		}
		// setMin before setMax, because setMax measures the size from the new origin.
		setMin(minX, minY);
		setMax(maxX, maxY);
		return true;
	}

	public boolean contains(int x, int y) {
		// Both edges are inclusive; a point on the max edge counts as inside.
		return x >= getMinX() && x <= getMaxX() && y >= getMinY() && y <= getMaxY();
	}

	/**
	 * Area shared with rect, 0 when they do not overlap.
	 */
	public int getOverlap(MapRect rect) {
		int w = Math.min(getMaxX(), rect.getMaxX()) - Math.max(getMinX(), rect.getMinX());
		int h = Math.min(getMaxY(), rect.getMaxY()) - Math.max(getMinY(), rect.getMinY());
		if (w <= 0 || h <= 0) {
			return 0;
		}
		return w * h;
	}

	public void setEmpty() {
		origin.set(0, 0);
		size.width = 0;
		size.height = 0;
	}

	public void setOrigin(NGPoint pt) {
		origin.set(pt.px, pt.py);
	}

	public void setSize(ScreenSize sz) {
		size.width = sz.width;
		size.height = sz.height;
	}

	public void resize(int width, int height) {
		size.width = width;
		size.height = height;
	}

	public boolean hasSize(int width, int height) {
		return size.width == width && size.height == height;
	}

	/**
	 * A new rectangle of this size whose centre is pt.
	 */
	public MapRect centeredAt(NGPoint pt) {
		MapRect rect = new MapRect(this);
		rect.setCenter(pt);
		return rect;
	}

	public void setCenter(NGPoint pt) {
		// Width 5 centred on x 10 gives origin 8; getCenterX then returns 10.
		origin.set(pt.px - size.width / 2, pt.py - size.height / 2);
	}

	/**
	 * Moves the rectangle inside (0, 0)-(bounds); on an axis where it is larger than bounds it is
	 * centred on bounds instead.
	 */
	public void clampTo(ScreenSize bounds) {
		origin.px = clamp(origin.px, size.width, bounds.width);
		origin.py = clamp(origin.py, size.height, bounds.height);
	}

	private static int clamp(int start, int length, int limit) {
		// Length 300 in limit 200 gives -50, centred; length 100 at start 450 in limit 500 gives
		// 400.
		if (length >= limit) {
			return (limit - length) / 2;
		}
		return Math.max(0, Math.min(start, limit - length));
	}

	/**
	 * Shrinks each side by dx and dy; negative values grow the rectangle.
	 */
	public void inset(int dx, int dy) {
		origin.px += dx;
		origin.py += dy;
		// Width 100 inset by 10 becomes 80, with the origin 10 further in.
		size.width -= 2 * dx;
		size.height -= 2 * dy;
	}

	public void moveBy(NGPoint v) {
		origin.px += v.px;
		origin.py += v.py;
	}

	public String toString() {
		return "MapRect(" + origin + " " + size.width + "x" + size.height + ")";
	}
}
