package com.nhn.android.maps.maplib;

import android.view.animation.Interpolator;

/**
 * Interpolates a float over a fixed duration. The clock starts at the first time passed to
 * isFinished or getValue after start, so callers can use their drawing time.
 */
public class FloatAnimator {
	private final Interpolator interpolator;
	private final long duration;
	private float from;
	private float to;
	private boolean forward = true;
	/**
	 * -1 means not started; the first call to elapsed takes its time as the start.
	 */
	private long startTime = -1;
	private boolean running;

	public FloatAnimator(Interpolator interpolator, long duration) {
		this.interpolator = interpolator;
		this.duration = duration;
	}

	public void setRange(float from, float to) {
		this.from = from;
		this.to = to;
	}

	/**
	 * Starts again from the beginning: from to to when forward, to to from otherwise.
	 */
	public void start(boolean forward) {
		this.forward = forward;
		this.startTime = -1;
		this.running = true;
	}

	public boolean isFinished(long time) {
		if (!running) {
			return true;
		}
		// With a duration of 0 or less the first check already reports finished.
		if (elapsed(time) >= duration) {
			running = false;
			return true;
		}
		return false;
	}

	public float getValue(long time) {
		// t is capped at 1, so calls after the end keep giving the end value.
		float t = duration <= 0 ? 1.0f : Math.min(1.0f, elapsed(time) / (float) duration);
		if (!forward) {
			t = 1.0f - t;
		}
		return from + (to - from) * interpolator.getInterpolation(t);
	}

	public float getEndValue() {
		return forward ? to : from;
	}

	public boolean isRunning() {
		return running;
	}

	public void stop() {
		running = false;
	}

	private long elapsed(long time) {
		if (startTime < 0) {
			startTime = time;
		}
		return time - startTime;
	}
}
