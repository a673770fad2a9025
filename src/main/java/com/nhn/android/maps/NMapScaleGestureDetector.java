/*
 * Adapts a ScaleGestureDetector to a single-float listener. onTouchEvent records whether the event
 * carries more than one pointer before handing it to the wrapped detector. The inner ScaleListener
 * forwards a scale only while that flag is set and a listener exists, and it stores the focus
 * point for getFocusX and getFocusY.
 */
package com.nhn.android.maps;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;

public class NMapScaleGestureDetector {
    private OnScaleGestureListener listener = null;
    private boolean multiTouch = false;
    private float focusY = 0.0f;
    private float focusX = 0.0f;
    private ScaleGestureDetector scaleDetector = null;

    public interface OnScaleGestureListener {
        boolean onScale(float scale);
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private ScaleListener() {
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Single-pointer scale callbacks, or those arriving with no listener set, fall back to
            // the default handling.
            if (NMapScaleGestureDetector.this.listener == null || !NMapScaleGestureDetector.this.multiTouch) {
                return super.onScale(detector);
            }
            // The focus is stored before the listener runs, so the listener can read it through
            // getFocusX and getFocusY.
            NMapScaleGestureDetector.this.focusX = detector.getFocusX();
            NMapScaleGestureDetector.this.focusY = detector.getFocusY();
            return NMapScaleGestureDetector.this.listener.onScale(detector.getScale());
        }
    }

    public NMapScaleGestureDetector(Context context, Rect viewArea) {
        this.scaleDetector = new ScaleGestureDetector(context, new ScaleListener(), viewArea);
    }

    public float getFocusY() {
        return this.focusY;
    }

    public float getFocusX() {
        return this.focusX;
    }

    public void setOnScaleGestureListener(OnScaleGestureListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        boolean isMultiTouch = true;
        // The pointer count comes from LegacyDataProvider. The flag must be set before the
        // detector runs, because the detector's scale callback reads it synchronously.
        if (LegacyDataProvider.getInstance().getPointerCount(ev) <= 1) {
            isMultiTouch = false;
        }
        this.multiTouch = isMultiTouch;
        return this.scaleDetector != null ? this.scaleDetector.onTouchEvent(ev) : false;
    }
}
