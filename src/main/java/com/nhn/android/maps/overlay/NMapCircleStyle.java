package com.nhn.android.maps.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.nhn.android.maps.NMapOverlay;
import com.nhn.android.maps.NMapOverlayItem;

/**
 * 원 오버레이의 모양을 설정하는 클래스
 */
public class NMapCircleStyle {

	private final float density;
	private float strokeWidth;
	private final Paint strokePaint;
	private final Paint fillPaint;
	private int lineType;
	private DashPathEffect dashPathEffect;
	private final Drawable circleImage;

    private static final float[] dashIntervals = {6.67f, 3.33f};

    /**
     * 생성자 (원)
     * 
     * @param context 화면 밀도를 얻기 위한 컨텍스트
     */
	public NMapCircleStyle(Context context) {
		// The circle style needs the display density, so a context is mandatory.
		if (context == null) {
			throw new IllegalArgumentException("NMapCircleStyle cannot be created without instances of context.");
        }
		density = context.getResources().getDisplayMetrics().density;

		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		// Defaults are a white fill at about half alpha (127 of 255) and a 6-unit stroke scaled by
		// density.
		setFillColor(0xffffffff, 127);

		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAntiAlias(true);
		setStrokeWidth(6.0f);
		setStrokeColor(0xff0f88fd, 255);

		lineType = NMapPathLineStyle.TYPE_SOLID; // Solid line type

		float[] intervals = new float[2];
		intervals[0] = density * dashIntervals[0];
		intervals[1] = density * dashIntervals[1];
		// Dash lengths are scaled by density so the dash looks the same on any screen; for
		// example, at density 2 the intervals are 13.34 and 6.66 px.
		dashPathEffect = new DashPathEffect(intervals, 1);

		circleImage = null;
	}

	/**
	 * 생성자 (이미지)
	 * 
	 * @param context 리소스를 읽기 위한 컨텍스트
	 * @param imageResourceId 원 대신 그릴 이미지의 리소스 ID
	 */
	public NMapCircleStyle(Context context, int imageResourceId) {
		if (context == null) {
			throw new IllegalArgumentException("NMapCircleStyle cannot be created without instances of context.");
        }

		// Image styles have no paints, and density 1 keeps setStrokeWidth harmless; the setters
		// skip null paints.
		density = 1;
		fillPaint = null;
        strokePaint = null;
		circleImage = context.getResources().getDrawable(imageResourceId);
		if (circleImage == null) {
			throw new IllegalArgumentException("NMapCircleStyle cannot be created without instances of marker.");
        }

		if (circleImage.getBounds().isEmpty()) {
			// An image with no bounds is centred on the drawing point.
			NMapOverlayItem.boundCenter(circleImage);
		}
	}

	/**
	 * 생성자 (이미지)
	 * 
	 * @param circleImage 원 대신 그릴 이미지
	 */
	public NMapCircleStyle(Drawable circleImage) {
		if (circleImage == null) {
			throw new IllegalArgumentException("NMapCircleStyle cannot be created without instances of marker.");
		}

		density = 1;
		fillPaint = null;
		strokePaint = null;
		this.circleImage = circleImage;

		if (this.circleImage.getBounds().isEmpty()) {
			NMapOverlayItem.boundCenter(this.circleImage);
		}
	}

	/**
	 * The image, when present, takes precedence and radius is ignored; otherwise the fill is drawn
	 * first and then the stroke on top.
	 */
	public void drawCircle(Canvas canvas, float dstX, float dstY, float radius) {
        if (circleImage != null) {
            NMapOverlay.drawAt(canvas, circleImage, Math.round(dstX), Math.round(dstY), false);
        } else {
            // The path effect is set on each draw because lineType may change after construction;
            // only 0x02 produces dashes.
            if (lineType == NMapPathLineStyle.TYPE_DASH) {
                strokePaint.setPathEffect(dashPathEffect);
            } else {
                strokePaint.setPathEffect(null);
            }

            canvas.drawCircle(dstX, dstY, radius, fillPaint);
            canvas.drawCircle(dstX, dstY, radius, this.strokePaint);
        }
    }

	/**
	 * @return marker 이미지가 있는지 여부를 반환한다.
	 */
	public boolean hasCircleImage() {
		return (circleImage != null);
	}

	/**
	 * Custom dash
	 * 
	 * @param dashPathEffect 점선 형태일 때 사용할 효과
	 */
	public void setDashPathEffect(DashPathEffect dashPathEffect) {
		this.dashPathEffect = dashPathEffect;
	}

	/**
	 * 지정한 RGB와 투명도로 원 안쪽을 채운다.
	 * 
	 * @param rgb RGB값을 나타내는 int값
	 * @param alpha 투명도값
	 */
	public void setFillColor(int rgb, int alpha) {
		if (fillPaint != null) {
			fillPaint.setColor(rgb);
			fillPaint.setAlpha(alpha);
		}
	}

	/**
	 * [옵션] 원 선의 형태를 설정한다.
	 * 
	 * @param lineType 원 선 형태를 나타내는 값, TYPE_SOLID(1), TYPE_DASH(2)
	 */
	public void setLineType(int lineType) {
		this.lineType = lineType;
	}

	/**
	 * @param rgb 원선의 RGB값을 나타내는 int값
	 * @param alpha 투명도값
	 */
	public void setStrokeColor(int rgb, int alpha) {
		if (strokePaint != null) {
			strokePaint.setColor(rgb);
			strokePaint.setAlpha(alpha);
		}
	}

	/**
	 * @param width 선 굵기값
	 */
	public void setStrokeWidth(float width) {
		// Width is stored already multiplied by density, even when there is no stroke paint.
		strokeWidth = width * density;

		if (strokePaint != null) {
			strokePaint.setStrokeWidth(strokeWidth);
		}
	}
}
