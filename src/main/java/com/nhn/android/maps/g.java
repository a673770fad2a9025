package com.nhn.android.maps;

import android.graphics.Canvas;

/**
 * Canvas check used by the focus animation of POI overlays: true for a hardware-accelerated
 * canvas, where the animation is skipped.
 */
public class g {
	private static final g instance = new g();

	public static g a() {
		return instance;
	}

	public boolean a(Canvas canvas) {
		return TouchCanvasCompat.getInstance().isCanvasAccelerated(canvas);
	}
}
