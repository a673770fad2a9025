package com.nhn.android.maps.overlay;

import android.content.Context;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

/**
 * Path 데이타가 그려지는 외형을 정의한다. 
 */
public class NMapPathLineStyle {
	private final float density;
	private float lineWidth;
	private final Paint paint = new Paint();
	/**
	 * This is created lazily by setFillColor; it stays null until a fill is requested.
	 */
	private Paint fillPaint = null;

	private DashPathEffect dashPathEffect;

    private static final float[] dashIntervals = {6.67f, 3.33f};

    /**
     * 선 타입 - 실선(solid), Default
     */
    public static final int TYPE_SOLID = 0x01;

    /** 점선 */
    public static final int TYPE_DASH = 0x02;

    /** 데이타 타입 - polyline(선형), Default  */
    public static final int DATA_TYPE_POLYLINE = 0x00;

    /** 데이타 타입 - polygon(면형) */
    public static final int DATA_TYPE_POLYGON = 0x01;

	private int dataType;

	/**
	 * 선의 스타일 타입 플래그가 유효한 값인지 여부를 반환한다.
	 * 
	 * @param nLineType 선 스타일 타입 플래그
	 * @return true이면 유효한 값이다.
	 */
	public static boolean isValidLineType(int nLineType) {
		return (nLineType == TYPE_SOLID || nLineType == TYPE_DASH);
	}

    /**
     * 생성자
     * 
     * @param context 화면 밀도를 얻기 위한 컨텍스트
     */
	public NMapPathLineStyle(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("NMapPathLineStyle cannot be created without instances of context.");
        }

        density = context.getResources().getDisplayMetrics().density;

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        // Round joins avoid spikes at sharp turns in wide lines.
        paint.setStrokeJoin(Paint.Join.ROUND);

        setLineWidth(6.0f);
        // The default line alpha is 204 of 255, which is about 80 percent.
        setLineColor(0xff0f88fd, 204);

        float[] intervals = new float[2];
        intervals[0] = density * dashIntervals[0];
        intervals[1] = density * dashIntervals[1];
        // Dash intervals are scaled by density, for example 10.005 and 4.995 px at density 1.5.
        dashPathEffect = new DashPathEffect(intervals, 1);

        dataType = DATA_TYPE_POLYLINE;
    }

    public Paint getFillPaint() {
        return fillPaint;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public Paint getPaint() {
        return paint;
    }

    public int getPataDataType() {
        return dataType;
    }

    /**
     * Custom dash
     * 
     * @param dashPathEffect 점선 스타일일 때 사용할 효과
     */
    public void setDashPathEffect(DashPathEffect dashPathEffect) {
        this.dashPathEffect = dashPathEffect;
    }

    public void setFillColor(int rgb, int alpha) {
        if (fillPaint == null) {
            fillPaint = new Paint();
            fillPaint.setStyle(Paint.Style.FILL);
        }
        fillPaint.setColor(rgb);
        fillPaint.setAlpha(alpha);
    }

    /**
     * @param rgb 선 컬러
     * @param alpha alpha blending값, 0-255
     */
    public void setLineColor(int rgb, int alpha) {
        paint.setColor(rgb);
        paint.setAlpha(alpha);
    }

    /**
     * Path데이타 선의 스타일을 설정한다.
     * 
     * @param nLineType 선 스타일 타입, TYPE_SOLID 또는 TYPE_DASH
     */
    public void setLineStyle(int nLineType) {
        // A dash is applied only if an effect exists, with butt caps so the gaps stay visible; any
        // other value falls back to a solid line with round caps.
        if (nLineType == TYPE_DASH && dashPathEffect != null) {
            paint.setPathEffect(dashPathEffect);
            paint.setStrokeCap(Paint.Cap.BUTT);
        }
        else {
            paint.setPathEffect(null);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }
    }

    /**
     * @param width 선의 두께 (화면 밀도를 곱해 적용된다)
     */
    public void setLineWidth(float width) {
        // The stored width already includes density, so getLineWidth returns pixels, for example 6
        // times 3 gives 18 at density 3.
        lineWidth = width * density;
        paint.setStrokeWidth(lineWidth);
    }

    /**
     * Path data type을 설정한다.
     * 
     * @param type 데이터 타입 플래그. 선형인 경우에는 {@link NMapPathLineStyle#DATA_TYPE_POLYLINE}, 면형인 경우에는 {@link NMapPathLineStyle#DATA_TYPE_POLYGON}
     */
    public void setPataDataType(int type) {
        // The value is not validated against the DATA_TYPE constants.
        this.dataType = type;
    }

}
