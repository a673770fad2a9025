/*
 * Draws a callout for one item: the background drawable, the title text and an optional right-hand
 * button or accessory image, sized from density-scaled dp constants and centred above the item's
 * marker. The constructor reads every drawable, the button text and the colours from the
 * ResourceProvider once. getBounds measures the title and projects the item on every call, and
 * draw calls it first, so the rectangle follows the map as it moves. The base class's mPressed
 * flag selects index 1 of the drawable and colour arrays; otherwise index 0 is used.
 */
package com.nhn.android.mapviewer.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.nhn.android.maps.NMapOverlay;
import com.nhn.android.maps.NMapOverlayItem;
import com.nhn.android.maps.NMapView;

/**
 * Callout drawn from the app's resources: the item title on the background drawable, with an
 * optional right button (drawable and text) or right accessory image, centred above the marker.
 */
public class NMapCalloutCustomOverlay extends NMapCalloutOverlay {

	/**
	 * Arrays of drawables are {normal, pressed, highlighted}; text colours are {normal, pressed,
	 * selected, focused}.
	 */
	public static interface ResourceProvider {
		Drawable getCalloutBackground(NMapOverlayItem item);

		String getCalloutRightButtonText(NMapOverlayItem item);

		Drawable[] getCalloutRightButton(NMapOverlayItem item);

		Drawable[] getCalloutRightAccessory(NMapOverlayItem item);

		int[] getCalloutTextColors(NMapOverlayItem item);
	}

	// sizes in dp
	private static final float PADDING = 10.0f;
	private static final float TEXT_SIZE = 14.0f;
	private static final float MIN_BUTTON_WIDTH = 40.0f;

	private final Drawable background;
	private final String buttonText;
	private final Drawable[] rightButton;
	private final Drawable[] rightAccessory;
	private final int[] textColors;
	private final Paint textPaint = new Paint();
	private final Rect bounds = new Rect();
	private final Rect textBounds = new Rect();
	private final Point itemPoint = new Point();

	public NMapCalloutCustomOverlay(NMapOverlay itemOverlay, NMapOverlayItem overlayItem, Rect itemBounds,
			ResourceProvider resourceProvider) {
		super(itemOverlay, overlayItem, itemBounds);
		this.background = resourceProvider.getCalloutBackground(overlayItem);
		this.buttonText = resourceProvider.getCalloutRightButtonText(overlayItem);
		this.rightButton = resourceProvider.getCalloutRightButton(overlayItem);
		this.rightAccessory = resourceProvider.getCalloutRightAccessory(overlayItem);
		this.textColors = resourceProvider.getCalloutTextColors(overlayItem);
		this.textPaint.setAntiAlias(true);
	}

	private float density(NMapView mapView) {
		return mapView.getContext().getResources().getDisplayMetrics().density;
	}

	private String title() {
		return mOverlayItem.getTitle() == null ? "" : mOverlayItem.getTitle();
	}

	private int buttonWidth(NMapView mapView) {
		float d = density(mapView);
		if (rightButton != null && rightButton[0] != null) {
			int textWidth = buttonText == null ? 0 : (int) textPaint.measureText(buttonText);
			// The button is as wide as the widest of its image, the minimum width and its text
			// plus one padding. With density 2, a 60-px image and 50-px text, that is max(max(60,
			// 80), 50 + 20) = 80.
			return Math.max(Math.max(rightButton[0].getIntrinsicWidth(), (int) (MIN_BUTTON_WIDTH * d)),
					textWidth + (int) (PADDING * d));
		}
		if (rightAccessory != null && rightAccessory[0] != null) {
			// getIntrinsicWidth returns -1 for a drawable without an intrinsic size, so the clamp
			// turns that case into "no side slot".
			return Math.max(rightAccessory[0].getIntrinsicWidth(), 0);
		}
		return 0;
	}

	@Override
	protected Rect getBounds(NMapView mapView) {
		float d = density(mapView);
		// The text size has to be set before anything is measured. buttonWidth measures the button
		// text with this same paint, and draw relies on getBounds having set the size.
		textPaint.setTextSize(TEXT_SIZE * d);
		String title = title();
		textPaint.getTextBounds(title, 0, title.length(), textBounds);
		int pad = (int) (PADDING * d);
		int width = textBounds.width() + 2 * pad;
		int extra = buttonWidth(mapView);
		// With density 1, a 100-px title gives 100 + 2·10 = 120; a 40-px button adds 40 + 10 for
		// the gap, giving 170.
		if (extra > 0) {
			width += extra + pad;
		}
		int height = (int) (TEXT_SIZE * d) + 2 * pad;

		mapView.getMapProjection().toPixels(mOverlayItem.getPointInUtmk(), itemPoint);
		int centerX = itemPoint.x + mItemBounds.centerX();
		// mItemBounds is relative to the item's anchor, so the callout's bottom edge sits on the
		// marker's top edge and its centre lines up with the marker's centre.
		int bottom = itemPoint.y + mItemBounds.top;
		// The right edge is left + width rather than centerX + width/2, so an odd width keeps all
		// its pixels. For width 171, left is c − 85 and right is c + 86.
		bounds.set(centerX - width / 2, bottom - height, centerX - width / 2 + width, bottom);
		return bounds;
	}

	@Override
	public void draw(Canvas canvas, NMapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		Rect r = getBounds(mapView);
		float d = density(mapView);
		int pad = (int) (PADDING * d);
		int state = mPressed ? 1 : 0;

		if (background != null) {
			// An empty state array returns a stateful background to its normal look after a press.
			background.setState(mPressed ? new int[] { android.R.attr.state_pressed } : new int[0]);
			background.setBounds(r);
			background.draw(canvas);
		}

		// If the colours are missing or too short for the current state, the text is drawn in
		// opaque white.
		textPaint.setColor(textColors != null && textColors.length > state ? textColors[state] : 0xFFFFFFFF);
		// ascent is negative and descent positive, so this centres the glyphs on the rectangle.
		// With ascent −13 and descent 3, the baseline is centerY + 5.
		float baseline = r.centerY() - (textPaint.ascent() + textPaint.descent()) / 2;
		canvas.drawText(title(), r.left + pad, baseline, textPaint);

		int extra = buttonWidth(mapView);
		if (extra > 0) {
			// The side slot is right-aligned inside the padding and inset vertically by half a
			// padding.
			Rect side = new Rect(r.right - pad - extra, r.top + pad / 2, r.right - pad, r.bottom - pad / 2);
			Drawable[] images = rightButton != null ? rightButton : rightAccessory;
			// When the array has no image for the pressed index, the normal image at index 0 is
			// drawn instead.
			Drawable image = images.length > state && images[state] != null ? images[state] : images[0];
			image.setBounds(side);
			image.draw(canvas);
			if (rightButton != null && buttonText != null) {
				// The button text is centred horizontally in the slot and shares the title's
				// baseline.
				canvas.drawText(buttonText, side.centerX() - textPaint.measureText(buttonText) / 2, baseline, textPaint);
			}
		}
	}
}
