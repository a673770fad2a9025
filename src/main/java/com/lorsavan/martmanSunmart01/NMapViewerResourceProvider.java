/*
 * Supplies marker, callout and location images to the map overlays. getDrawable first maps a
 * marker type to a drawable resource through a small fixed table. When that gives nothing,
 * numbered markers are drawn by painting the number onto a base image, and setBounds then sets the
 * result's bounds and the item's anchor. The getBitmap overloads render any of these drawables
 * into an ARGB_8888 bitmap at its intrinsic size. The callout methods choose background, button,
 * accessory and text colors based on whether a POI item shows a right button or has a right
 * accessory. Every text-marker call reuses one Paint and one Rect held on the instance.
 */
package com.lorsavan.martmanSunmart01;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.nhn.android.maps.NMapOverlayItem;
import com.nhn.android.maps.overlay.NMapPOIitem;
import com.nhn.android.mapviewer.overlay.NMapResourceProvider;

public class NMapViewerResourceProvider extends NMapResourceProvider implements NMapCalloutCustomOldOverlay.ResourceProvider {

	private static final String LOG_TAG = "NMapViewerResourceProvider";
	private static final boolean DEBUG = false;

	// desired configuration for Bitmap image
	private static final Bitmap.Config BITMAP_CONFIG_DEFAULT = Bitmap.Config.ARGB_8888; // 32bits per pixel

	/**
	 * Vertical offset in dp used by getDrawableWithAlphabet; any nonzero offset makes
	 * getBitmapWithText place the text down from the top instead of centering it vertically.
	 */
	private static final float POI_FONT_OFFSET_ALPHABET = 6;
	/**
	 * Text size in dp for numbered markers, multiplied by mScaleFactor when drawn.
	 */
	private static final float POI_FONT_SIZE_NUMBER = 10;
	/**
	 * Numbered markers use this gray text when unfocused and the white alphabet color when
	 * focused, as chosen in getDrawableForMarker.
	 */
	private static final int POI_FONT_COLOR_NUMBER = 0xFF909090;
	private static final int POI_FONT_COLOR_ALPHABET = 0xFFFFFFFF;
	/**
	 * Left null, so getBitmapWithText never calls setTypeface and the paint keeps its default;
	 * setting a Typeface here applies it to every text marker.
	 */
	private static final Typeface POI_FONT_TYPEFACE = null; // default system typeface

	// text color of balloon title
	private static final int CALLOUT_TEXT_COLOR_NORMAL = 0xFFFFFFFF;
	/**
	 * Only the pressed state differs; getCalloutTextColors puts it at index 1 and white in the
	 * other three slots.
	 */
	private static final int CALLOUT_TEXT_COLOR_PRESSED = 0xFF9CA1AA;
	private static final int CALLOUT_TEXT_COLOR_SELECTED = 0xFFFFFFFF;
	private static final int CALLOUT_TEXT_COLOR_FOCUSED = 0xFFFFFFFF;

	/**
	 * Scratch rectangle and paint shared by every getBitmapWithText call for measuring and drawing
	 * text, so each call overwrites the color and size left by the previous one.
	 */
	private final Rect mTempRect = new Rect();
	private final Paint mTextPaint = new Paint();

	/**
	 * Pairs a marker type with its normal and focused drawable resource ids for the lookup table
	 * below.
	 */
	private class ResourceIdsOnMap {
		int markerId;
		int resourceId;
		int resourceIdFocused;

		ResourceIdsOnMap(int markerId, int resourceId, int resourceIdFocused) {
			this.markerId = markerId;
			this.resourceId = resourceId;
			this.resourceIdFocused = resourceIdFocused;
		}
	}

	/**
	 * Scanned in order by getResourceIdOnMapView, and the first entry whose markerId matches wins;
	 * several types can share images, as the first two entries do.
	 */
	private final ResourceIdsOnMap[] mResourceIdsForMarkerOnMap = {
			new ResourceIdsOnMap(258, R.drawable.ic_pin_01, R.drawable.ic_pin_02),
			new ResourceIdsOnMap(257, R.drawable.ic_pin_01, R.drawable.ic_pin_02),

			new ResourceIdsOnMap(513, R.drawable.ic_map_start, R.drawable.ic_map_start_over),
			new ResourceIdsOnMap(514, R.drawable.ic_map_arrive, R.drawable.ic_map_arrive_over),
	};

	/**
	 * Looks up only marker types below 1279 and returns 0 for anything else or for no match;
	 * getDrawable treats 0 as the signal to fall back to getDrawableForMarker. For example, type
	 * 513 with focused true yields ic_map_start_over.
	 */
	@Override
	protected int findResourceIdForMarker(int poiMarkerType, boolean focused) {
		int resId = 0;
		if (poiMarkerType < 1279) {
			resId = getResourceIdOnMapView(poiMarkerType, focused, mResourceIdsForMarkerOnMap);
			if (resId > 0) {
				return resId;
			}
		}
		return resId;
	}

	/**
	 * Linear search over mappingResources. It returns 0 when no entry has the given type, and
	 * callers test for a value above 0.
	 */
	private int getResourceIdOnMapView(int resType, boolean focused, ResourceIdsOnMap[] mappingResources) {
		for (ResourceIdsOnMap id : mappingResources) {
			if (id.markerId == resType) {
				return (focused) ? id.resourceIdFocused : id.resourceId;
			}
		}
		return 0;
	}

	/**
	 * Builds an image only for ids in the numbered range, so getDrawable returns null for any type
	 * that is neither in the table nor numbered. The label is the offset from NUMBER_BASE:
	 * NUMBER_BASE + 7 draws "7". Passing offset 0 makes getBitmapWithText center the text
	 * vertically.
	 */
	@Override
	protected Drawable getDrawableForMarker(int markerId, boolean focused, NMapOverlayItem item) {
		Drawable d = null;

		// numbered markers: 4096 + number
		if (markerId >= NMapPOIflagType.NUMBER_BASE && markerId < NMapPOIflagType.NUMBER_END) {
			// A focused numbered marker swaps both the background image and the text color.
			int color = (focused) ? POI_FONT_COLOR_ALPHABET : POI_FONT_COLOR_NUMBER;
			int resId = (focused) ? R.drawable.ic_map_no_02 : R.drawable.ic_map_no_01;
			d = getDrawableWithNumber(resId, String.valueOf(markerId - NMapPOIflagType.NUMBER_BASE), 0, color, POI_FONT_SIZE_NUMBER);
		}

		return d;
	}

	/**
	 * Assigns default bounds only when the drawable has none yet, so centered bounds already set
	 * by getDrawableWithNumber or getDrawableWithAlphabet are kept. Centered types anchor the item
	 * at its middle (0.5, 0.5). All other types anchor at the bottom center (0.5, 1.0), which puts
	 * the bottom edge of the image on the point.
	 */
	@Override
	protected void setBounds(Drawable itemDrawable, int markerId, NMapOverlayItem item) {
		if (NMapPOIflagType.isBoundsCentered(markerId)) {
			if (itemDrawable.getBounds().isEmpty()) {
				NMapOverlayItem.boundCenter(itemDrawable);
			}
			// A null item only skips the anchor update; the drawable still gets its bounds.
			if (item != null) {
				item.setAnchorRatio(0.5f, 0.5f);
			}
		} else {
			if (itemDrawable.getBounds().isEmpty()) {
				NMapOverlayItem.boundCenterBottom(itemDrawable);
			}
			if (item != null) {
				item.setAnchorRatio(0.5f, 1.0f);
			}
		}
	}

	/**
	 * Anti-aliasing is set once here because mTextPaint is reused for every text marker.
	 */
	public NMapViewerResourceProvider(Context context) {
		super(context);
		mTextPaint.setAntiAlias(true);
	}

	/**
	 * POI items that show a right button get the speech-bubble background. Every other item,
	 * including items that are not NMapPOIitem, gets the plain balloon background.
	 */
	@Override
	public Drawable getCalloutBackground(NMapOverlayItem overlayItem) {
		Drawable drawable = null;
		// set background of callout.

		// callout with right button
		if(overlayItem instanceof NMapPOIitem) {
			NMapPOIitem poiItem = (NMapPOIitem)overlayItem;
			if (poiItem.showRightButton()) {
				drawable = mContext.getResources().getDrawable(R.drawable.bg_speech);
				return drawable;
			}
		}
		drawable = mContext.getResources().getDrawable(R.drawable.pin_ballon_bg);
		return drawable;
	}

	/**
	 * Returns the done label only when a right button is shown, and null otherwise, following the
	 * same test as getCalloutRightButton.
	 */
	@Override
	public String getCalloutRightButtonText(NMapOverlayItem overlayItem) {
		if(overlayItem instanceof NMapPOIitem) {
			NMapPOIitem poiItem = (NMapPOIitem)overlayItem;
			if (poiItem.showRightButton()) {
				return mContext.getResources().getString(R.string.str_done);
			}
		}
		return null;
	}

	/**
	 * Returns three drawables for the normal, pressed and highlighted states at indexes 0 to 2, or
	 * null when the item has no right button.
	 */
	@Override
	public Drawable[] getCalloutRightButton(NMapOverlayItem overlayItem) {
		// set right button of callout.

		Drawable[] drawable = null;

		if(overlayItem instanceof NMapPOIitem) {
			NMapPOIitem poiItem = (NMapPOIitem)overlayItem;
			if (poiItem.showRightButton()) {
				drawable = new Drawable[3];
				drawable[0] = mContext.getResources().getDrawable(R.drawable.btn_green_normal);
				drawable[1] = mContext.getResources().getDrawable(R.drawable.btn_green_pressed);
				drawable[2] = mContext.getResources().getDrawable(R.drawable.btn_green_highlight);
			}
		}

		return drawable;
	}

	/**
	 * A three-slot array is allocated for any item that has an accessory with a positive id, but
	 * only id 6097 fills it. Any other positive id returns an array holding three nulls, and
	 * everything else returns null.
	 */
	@Override
	public Drawable[] getCalloutRightAccessory(NMapOverlayItem overlayItem) {
		// set right accessory of callout.

		Drawable[] drawable = null;

		if(overlayItem instanceof NMapPOIitem) {
			NMapPOIitem poiItem = (NMapPOIitem)overlayItem;
			if (poiItem.hasRightAccessory() && poiItem.getRightAccessoryId() > 0) {
				drawable = new Drawable[3];

				if (poiItem.getRightAccessoryId() == 6097) {


					drawable[0] = mContext.getResources().getDrawable(R.drawable.pin_ballon_arrow);
					drawable[1] = mContext.getResources().getDrawable(R.drawable.pin_ballon_on_arrow);
					drawable[2] = mContext.getResources().getDrawable(R.drawable.pin_ballon_on_arrow);

				}
			}
		}

		return drawable;
	}

	/**
	 * A new array is built on every call, so callers can modify it without affecting later calls.
	 */
	@Override
	public int[] getCalloutTextColors(NMapOverlayItem overlayItem) {
		// set text colors for normal, pressed, selected and focused states.

		int[] textColor = new int[4];

		textColor[0] = CALLOUT_TEXT_COLOR_NORMAL;
		textColor[1] = CALLOUT_TEXT_COLOR_PRESSED;
		textColor[2] = CALLOUT_TEXT_COLOR_SELECTED;
		textColor[3] = CALLOUT_TEXT_COLOR_FOCUSED;

		return textColor;
	}

	/**
	 * Central lookup behind getBitmap(int, boolean, item): the table resource comes first, then
	 * the generated numbered image, then setBounds for bounds and anchor. Returns null when
	 * neither source produces an image, and skips setBounds in that case.
	 */
	public Drawable getDrawable(int markerId, boolean focused, NMapOverlayItem item) {
		Drawable d = null;

		int resId = findResourceIdForMarker(markerId, focused);
		if (resId > 0) {
			d = mContext.getResources().getDrawable(resId);
		} else {
			d = getDrawableForMarker(markerId, focused, item);
		}

		if (d != null) {
			setBounds(d, markerId, item);
		}

		return d;
	}

	/**
	 * Returns null when getDrawable finds no image for the marker.
	 */
	public Bitmap getBitmap(int markerId, boolean focused, NMapOverlayItem item) {
		Drawable d = getDrawable(markerId, focused, item);

		Bitmap bitmap = null;
		if (d != null) {
			bitmap = getBitmap(d);
		}

		return bitmap;
	}

	/**
	 * Renders at intrinsic size and resets the drawable's bounds to (0, 0, w, h), replacing any
	 * centered bounds set earlier. A drawable that reports no intrinsic size (-1) or zero makes
	 * Bitmap.createBitmap throw.
	 */
	public Bitmap getBitmap(Drawable drawable) {
		Bitmap bitmap = null;

		if (drawable != null) {
			int w = drawable.getIntrinsicWidth();
			int h = drawable.getIntrinsicHeight();

			bitmap = Bitmap.createBitmap(w, h, BITMAP_CONFIG_DEFAULT);
			drawable.setBounds(0, 0, w, h);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.TRANSPARENT); // before drawing the Bitmap should be 0x00(Transparent).
			drawable.draw(canvas);
		}

		return bitmap;
	}

	/**
	 * Ids of 0 or less return null without touching resources.
	 */
	public Bitmap getBitmap(int resId) {
		Bitmap bitmap = null;

		Drawable d = null;
		if (resId > 0) {
			d = mContext.getResources().getDrawable(resId);
		}

		if (d != null) {
			bitmap = getBitmap(d);
		}

		return bitmap;
	}

	/**
	 * Rasterizes the drawable from getDrawableWithNumber; getBitmap resets its centered bounds to
	 * start at the origin.
	 */
	public Bitmap getBitmapWithNumber(int resId, String text, float textOffsetDP, int textColor, float textSizeDP) {
		Bitmap bitmap = null;

		Drawable d = getDrawableWithNumber(resId, text, textOffsetDP, textColor, textSizeDP);
		if (d != null) {
			bitmap = getBitmap(d);
		}

		return bitmap;
	}

	/**
	 * Bounds are centered here, so setBounds, called later from getDrawable, finds them non-empty
	 * and leaves them as they are.
	 */
	public Drawable getDrawableWithNumber(int resId, String text, float textOffsetDP, int textColor, float textSizeDP) {

		// draw text on the marker image
		Bitmap bitmap = getBitmapWithText(resId, text, textColor, textSizeDP, textOffsetDP);

		// create drawable
		BitmapDrawable drawable = new BitmapDrawable(mContext.getResources(), bitmap);

		// set bounds
		NMapOverlayItem.boundCenter(drawable);

		return drawable;
	}

	/**
	 * Uses the fixed 6 dp top offset and anchors at the bottom center, while numbered markers are
	 * centered.
	 */
	public Drawable getDrawableWithAlphabet(int resId, String text, int textColor, float textSizeDP) {

		// draw text on the marker image
		Bitmap bitmap = getBitmapWithText(resId, text, textColor, textSizeDP, POI_FONT_OFFSET_ALPHABET);

		// create drawable
		BitmapDrawable drawable = new BitmapDrawable(mContext.getResources(), bitmap);

		// set bounds
		NMapOverlayItem.boundCenterBottom(drawable);

		return drawable;
	}

	/**
	 * Decodes the resource, copies it into a new ARGB_8888 bitmap of the same size, and draws the
	 * text on that copy, horizontally centered. The horizontal position uses integer math: w=40
	 * with text bounds width 12 and left 1 gives textX = (40-12)/2 - 1 = 13; subtracting left
	 * cancels the glyph's side bearing.
	 */
	private Bitmap getBitmapWithText(int resId, String text, int textColor, float textSizeDP, float textOffsetDP) {

		// create bitmap
		Bitmap bitmapSource = BitmapFactory.decodeResource(mContext.getResources(), resId);
		int w = bitmapSource.getWidth();
		int h = bitmapSource.getHeight();
		Bitmap bitmap = Bitmap.createBitmap(w, h, BITMAP_CONFIG_DEFAULT);
		Canvas canvas = new Canvas(bitmap);

		canvas.drawBitmap(bitmapSource, 0, 0, null); // dx:0, dy:0, paint:null

		// drawing text on bitmap
		mTextPaint.setColor(textColor);
		mTextPaint.setTextSize(textSizeDP * mScaleFactor);

		if (POI_FONT_TYPEFACE != null) {
			mTextPaint.setTypeface(POI_FONT_TYPEFACE);
		}

		mTextPaint.getTextBounds(text, 0, text.length(), mTempRect);
		float textX = (w - mTempRect.width()) / 2 - mTempRect.left;
		float textY = 0;
		if (textOffsetDP == 0) {
			// Centers the measured text box: with h=40 and text height 10, textY = (40-10)/2 + 10
			// = 25, so the box spans roughly 15 to 25.
			textY = (h - mTempRect.height()) / 2 + mTempRect.height();
		} else {
			// Converts the offset from dp with mScaleFactor, as for the text size. The text box
			// then starts at the offset: 6 dp at scale 2 with height 10 gives textY = 12 + 10 =
			// 22.
			float offsetY = textOffsetDP * mScaleFactor;
			textY = offsetY + mTempRect.height();
		}

		canvas.drawText(text, textX, textY, mTextPaint);

		return bitmap;
	}

    /**
     * This and the overlapped-list hooks below return null or 0, so no custom resources are
     * supplied for the info layer or the overlapped-item list.
     */
    @Override
    public Drawable getDrawableForInfoLayer(NMapOverlayItem arg0) {
        return null;
    }

    @Override
    public int getLayoutIdForOverlappedListView() {
        return 0;
    }

    @Override
    public int getListItemDividerId() {
        return 0;
    }

    @Override
    public int getListItemImageViewId() {
        return 0;
    }

    @Override
    public int getListItemLayoutIdForOverlappedListView() {
        return 0;
    }

    @Override
    public int getListItemTailTextViewId() {
        return 0;
    }

    @Override
    public int getListItemTextViewId() {
        return 0;
    }

    @Override
    public int getOverlappedListViewId() {
        return 0;
    }

    @Override
    public int getParentLayoutIdForOverlappedListView() {
        return 0;
    }

    /**
     * Both overlapped-list setters do nothing.
     */
    @Override
    public void setOverlappedItemResource(NMapPOIitem arg0, ImageView arg1) {
        return;
    }

    @Override
    public void setOverlappedListViewLayout(ListView arg0, int arg1, int arg2, int arg3) {
        return;
    }

    /**
     * Index 0 is the off image and index 1 the on image. Each is bounded around the origin so it
     * draws centered on the location point. Integer halving makes odd sizes lose a pixel: a width
     * of 25 gives bounds -12 to 12, which is 24 wide.
     */
    @Override
    public Drawable[] getLocationDot() {
        Drawable[] locationDot = new Drawable[2];
        locationDot[0] = mContext.getResources().getDrawable(R.drawable.pubtrans_ic_mylocation_off);
        locationDot[1] = mContext.getResources().getDrawable(R.drawable.pubtrans_ic_mylocation_on);

        for(int i = 0; i < locationDot.length; i++) {
            int iIntrinsicWidth = locationDot[i].getIntrinsicWidth();
            int iIntrinsicHeight = locationDot[i].getIntrinsicHeight();
            int iIntrinsicCenterX = iIntrinsicWidth/2;
            int iIntrinsicCenterY = iIntrinsicHeight/2;
            locationDot[i].setBounds(-iIntrinsicCenterX, -iIntrinsicCenterY, iIntrinsicCenterX, iIntrinsicCenterY);
        }

        return locationDot;
    }

    /**
     * Uses the same origin-centered bounds as getLocationDot; the null check only skips setting
     * the bounds.
     */
    @Override
    public Drawable getDirectionArrow() {
        Drawable arrowDrawable = mContext.getResources().getDrawable(R.drawable.ic_angle);
        if (null != arrowDrawable) {
            int iIntrinsicWidth = arrowDrawable.getIntrinsicWidth();
            int iIntrinsicHeight = arrowDrawable.getIntrinsicHeight();
            int iIntrinsicCenterX = iIntrinsicWidth/2;
            int iIntrinsicCenterY = iIntrinsicHeight/2;
            arrowDrawable.setBounds(-iIntrinsicCenterX, -iIntrinsicCenterY, iIntrinsicCenterX, iIntrinsicCenterY);
        }
        return arrowDrawable;
    }
}
