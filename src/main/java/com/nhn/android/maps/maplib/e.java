package com.nhn.android.maps.maplib;

import android.view.animation.Interpolator;

/**
 * FloatAnimator under short names: a(from, to) sets the range, a(forward) starts, b(time) tells
 * whether it has finished, c(time) gives the value, a() whether it is still running and b() stops
 * it.
 */
public class e extends FloatAnimator {

	public e(Interpolator interpolator, long duration) {
		super(interpolator, duration);
	}

	public void a(float from, float to) {
		setRange(from, to);
	}

	public void a(boolean forward) {
		start(forward);
	}

	public boolean b(long time) {
		return isFinished(time);
	}

	public float c(long time) {
		return getValue(time);
	}

	public boolean a() {
		return isRunning();
	}

	public void b() {
		stop();
	}
}
