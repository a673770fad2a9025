/*
 * Holds one map marker's data: a position, title and snippet, a marker drawable and an optional
 * info-layer drawable. The position is stored either as a geographic NGeoPoint or as a UTM-K
 * NGPoint. The other form is converted through NMapConverter on first request and cached, and
 * setPoint drops the cached form. Screen placement is computed by shifting the marker's relative
 * bounds to a screen point into reused Rect fields. The info layer's bounds are derived from those
 * with extra offsets. Drawable state is chosen from a bitmask of pressed, selected and focused
 * flags.
 */
package com.nhn.android.maps;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.nhn.android.maps.maplib.NGPoint;
import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.maps.maplib.NMapConverter;

public class NMapOverlayItem {

	/**
	 * Same values as View.GONE, View.INVISIBLE and View.VISIBLE.
	 */
	public static final int GONE = 0x00000008;		
	public static final int INVISIBLE = 0x00000004;		

	public static final int VISIBLE = 0x00000000;

	
	public static final int ITEM_STATE_FOCUSED_MASK = 4;

	public static final int ITEM_STATE_PRESSED_MASK = 1;

	public static final int ITEM_STATE_SELECTED_MASK = 2;

	/**
	 * Indexed by the state bitmask: pressed = 1, selected = 2, focused = 4. For example, state 5
	 * selects row 5, which is focused, not selected, pressed. Valid states are 0 to 7.
	 */
	private static final int[][] STATE_DRAWABLE_STATES = {
			{-android.R.attr.state_focused, -android.R.attr.state_selected,	-android.R.attr.state_pressed},
			{-android.R.attr.state_focused, -android.R.attr.state_selected,	android.R.attr.state_pressed},
			{-android.R.attr.state_focused, android.R.attr.state_selected, -android.R.attr.state_pressed},
			{-android.R.attr.state_focused, android.R.attr.state_selected, android.R.attr.state_pressed},
			{android.R.attr.state_focused, -android.R.attr.state_selected, -android.R.attr.state_pressed},
			{android.R.attr.state_focused, -android.R.attr.state_selected, android.R.attr.state_pressed},
			{android.R.attr.state_focused, android.R.attr.state_selected, -android.R.attr.state_pressed},
			{android.R.attr.state_focused, android.R.attr.state_selected, android.R.attr.state_pressed}
	};

	protected NGeoPoint mPoint;

	/**
	 * Only one of mPoint and mUtmk is set by the constructors and setPoint; the other is filled
	 * lazily by the getters.
	 */
	protected NGPoint mUtmk;
	protected String mTitle;
	protected String mSnippet;

	protected Drawable mMarker;

	protected Drawable mInfoLayer;

	protected int mVisibility;

	private Point infoLayerOffset;
	private String headText;
	private String tailText;
	private float anchorXRatio;
	private float anchorYRatio;
	private Rect infoLayerBounds = new Rect();
	private Rect boundsInScreen = new Rect();
	private int infoLayerVisibility;

	
	public NMapOverlayItem(NGeoPoint point, String title, String snippet, Drawable marker) {
		resetFields();

		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
		mMarker = marker;

		updateVisibility();
	}

	public NMapOverlayItem(NGPoint pointInUtmk, String title, String snippet, Drawable marker) {
		resetFields();

		mTitle = title;
		mSnippet = snippet;
		mMarker = marker;
		mUtmk = pointInUtmk;

		updateVisibility();
	}

	private void resetFields() {
		mPoint = null;
		mTitle = null;
		mSnippet = null;
		mMarker = null;

		tailText = null;
		headText = null;

		mUtmk = null;
		// The info layer starts hidden until setInfoLayerVisibility is called.
		infoLayerVisibility = NMapOverlayItem.GONE;

	}

	private void updateVisibility() {
		// An item without any position is GONE; setPoint recomputes this and overrides any
		// setVisibility value.
		mVisibility = (mPoint != null || mUtmk != null) ? VISIBLE : GONE;
	}

	/**
	 * Centers the drawable on the origin. For example, 20x30 gives bounds (-10, -15, 10, 15).
	 */
	public static Drawable boundCenter(Drawable drawable) {
		int width = drawable.getIntrinsicWidth();
		int dx = width / 2;
		int height = drawable.getIntrinsicHeight();
		int dy = height / 2;
		drawable.setBounds(-dx, -dy, width - dx, height - dy);
		return drawable;
	}

	public static Drawable boundCenterBottom(Drawable drawable) {
		int width = drawable.getIntrinsicWidth();
		int dx = width / 2;
		// For example, 20x30 gives bounds (-10, -29, 10, 1): the bottom row sits on the origin,
		// with the height still 30.
		int dy = 1 - drawable.getIntrinsicHeight();
		drawable.setBounds(-dx, dy, width - dx, 1);
		return drawable;
	}

	/**
	 * Places the top edge at the origin, centered horizontally.
	 */
	public static Drawable boundCenterTop(Drawable drawable) {
		int width = drawable.getIntrinsicWidth();
		int dx = width / 2;
		int dy = 0;
		drawable.setBounds(-dx, dy, width - dx, dy + drawable.getIntrinsicHeight());
		return drawable;
	}

	public static boolean isFocusedState(int state) {
		return (state & ITEM_STATE_FOCUSED_MASK) != 0;
	}

	public static boolean isPressedState(int state) {
		return (state & ITEM_STATE_PRESSED_MASK) != 0;
	}

	public static boolean isSelectedState(int state) {
		return (state & ITEM_STATE_SELECTED_MASK) != 0;
	}

	/**
	 * state must be 0 to 7, or the table lookup throws.
	 */
	public static void setState(Drawable drawable, int state) {
		drawable.setState(STATE_DRAWABLE_STATES[state]);
	}

	protected void clearMarker() {
		mMarker = null;
	}

	protected void drawBounds(Canvas canvas) {
		Paint paint = new Paint();
		// Semi-transparent black (alpha 0x7f) fill over the last computed screen bounds.
		paint.setColor(0x7f000000);
		canvas.drawRect(boundsInScreen, paint);
	}

	public float getAnchorXRatio() {
		return anchorXRatio;
	}

	public float getAnchorYRatio() {
		return anchorYRatio;
	}

	public Rect getBoundsInScreen() {
		return boundsInScreen;
	}

	public String getHeadText() {
		return headText;
	}

	protected Drawable getInfoLayer() {
		return mInfoLayer;
	}

	/**
	 * Shifts the marker's screen bounds by the caller's offset plus this item's infoLayerOffset.
	 * It also adds the item offset into the passed Point. For example, bounds (0,0,10,10), offset
	 * (5,5) and item offset (2,-3) give (7,2,17,12), and the point becomes (7,2).
	 */
	protected Rect getInfoLayerBoundsInScreen(Rect boundsInScreen, Point infoLayerOffsetInScreen) {
		if (boundsInScreen != null) {
			infoLayerBounds.set(boundsInScreen);
			infoLayerBounds.offset(infoLayerOffsetInScreen.x, infoLayerOffsetInScreen.y);
			if (infoLayerOffset != null) {
				infoLayerBounds.offset(infoLayerOffset.x, infoLayerOffset.y);
				infoLayerOffsetInScreen.x += infoLayerOffset.x;
				infoLayerOffsetInScreen.y += infoLayerOffset.y;
			}
			// The same Rect instance is returned on every call and overwritten by the next one.
			return infoLayerBounds;
		}
		return null;
	}

	protected int getInfoLayerVisibility() {
		return infoLayerVisibility;
	}

	public Drawable getMarker() {
		return mMarker;
	}

	/**
	 * Changes the state of the shared marker drawable, which affects every other user of that
	 * drawable.
	 */
	public Drawable getMarker(int state) {
		if (mMarker != null) {
			setState(mMarker, state);
		}
		return mMarker;
	}

	public NGeoPoint getPoint() {
		if (mPoint == null && mUtmk != null) {
			// Converted once and cached until the next setPoint.
			mPoint = NMapConverter.utmK2Grs(mUtmk);
		}

		return mPoint;
	}

	public NGPoint getPointInUtmk() {
		if (mUtmk == null && mPoint != null) {
			mUtmk = NMapConverter.grs2UtmK(mPoint);
		}

		return mUtmk;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public String getTailText() {
		return tailText;
	}

	public String getTitle() {
		return mTitle;
	}

	public int getVisibility() {
		return mVisibility;
	}

	public boolean isTitleEmpty() {
		return mTitle == null || mTitle.length() == 0;
	}

	public void setAnchorRatio(float anchorXRatio, float anchorYRatio) {
		this.anchorXRatio = anchorXRatio;
		this.anchorYRatio = anchorYRatio;
	}

	/**
	 * Converts marker-relative bounds to screen coordinates by offsetting them by the item's
	 * screen position. The result is stored in the reused boundsInScreen, which drawBounds paints.
	 */
	protected Rect setBoundsInScreen(Rect boundsFromMarker, Point posinScreen) {
		if (boundsFromMarker != null) {
			boundsInScreen.set(boundsFromMarker);
			boundsInScreen.offset(posinScreen.x, posinScreen.y);
			return boundsInScreen;
		}
		return null;
	}

	public void setHeadText(String text) {
		headText = text;
	}

	protected void setInfoLayer(Drawable infoLayer) {
		mInfoLayer = infoLayer;
	}

	public void setInfoLayerOffset(Point infoLayerOffset) {
		this.infoLayerOffset = infoLayerOffset;
	}

	protected void setInfoLayerVisibility(int visibility) {
		infoLayerVisibility = visibility;
	}

	public void setMarker(Drawable marker) {
		mMarker = marker;
	}

	public void setPoint(NGPoint pointInUtmk) {
		mPoint = null;
		mUtmk = pointInUtmk;
		updateVisibility();
	}

	public void setPoint(NGeoPoint point) {
		mPoint = point;
		mUtmk = null;
		updateVisibility();
	}

	public void setSnippet(String snippet) {
		mSnippet = snippet;
	}

	public void setTailText(String text) {
		tailText = text;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setVisibility(int visibility) {
		mVisibility = visibility;
	}

	@Override
	public String toString() {
		// Requires a position; with neither form set, getPoint returns null and this throws.
		return (float) getPoint().getLongitude() + "," + (float) getPoint().getLatitude();
	}
}
