/*
 * Listens to the device orientation sensor, corrects the azimuth for the screen rotation, smooths
 * it over the last ten readings and pushes the result to registered listeners. enableCompass and
 * disableCompass register and unregister the sensor. onSensorChanged runs each reading through
 * orientation correction, wrap handling and the MovingAverage, then dispatchHeading stores the
 * heading and notifies listeners. The sensor path and the listener list are guarded by the
 * instance lock, while heading and enabled are volatile so the getters read them without it.
 */
package com.nhn.android.maps;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Surface;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Read compass sensor values and smoothing.
 */
public class NMapCompassManager implements SensorEventListener {

	/**
	 * Ring buffer of the newest capacity samples: head is the next slot to write and count
	 * saturates at capacity. Pushing 10, 20 and 30 into capacity 10 averages 20, and after the
	 * eleventh push the oldest value is overwritten.
	 */
	public static class MovingAverage {

		private final int capacity;
		private final float[] samples;
		private int head, count;

		public MovingAverage(final int capacity) {
			this.capacity = capacity;
			this.samples = new float[capacity];
			reset();
		}

		/**
		 * Summing the first count slots covers exactly the stored samples, because slots fill from
		 * zero before head wraps and count then stays at capacity.
		 */
		private float sum() {
			float ret = 0;
			for (int i = 0; i < count; i++) {
				ret += samples[i];
			}
			return ret;
		}

		private void push(float item) {
			samples[head] = item;
			head++;
			if (head >= capacity) {
				head = 0;
			}
			count++;
			if (count > capacity) {
				count = capacity;
			}
		}

		float addSampleAndAverage(float item) {
			push(item);
			return sum() / count;
		}

		/**
		 * Only the indices are cleared; stale values are ignored because sum reads just count
		 * slots.
		 */
		void reset() {
			head = 0;
			count = 0;
		}
	}

	public static interface OnCompassChangeListener {
		public boolean onSensorChanged(NMapCompassManager compassManager, float heading);
	}

	private final Activity activity;

	private final MovingAverage smoother = new MovingAverage(10);
	private float lastHeading;
	private int lastOrientation;
	private int lastRotation;
	private volatile float heading;
	private volatile boolean enabled;

	private final List<OnCompassChangeListener> listeners = new LinkedList<OnCompassChangeListener>();

	public NMapCompassManager(Activity activity) {
		this.activity = activity;

		resetState();
	}

	private void resetState() {
		enabled = false;
		heading = Float.NaN;
		this.smoother.reset();
	}

	/**
	 * A listener that returns false is removed through the iterator during the loop, so it
	 * receives no further headings.
	 */
	private void dispatchHeading(float heading) {
		this.heading = heading;

		for (Iterator<OnCompassChangeListener> iter = listeners.iterator(); iter.hasNext();) {
			OnCompassChangeListener listener = iter.next();

			boolean needListening = listener.onSensorChanged(this, this.heading);
			if (!needListening) {
				iter.remove();
			}
		}
	}

	public synchronized void disableCompass() {
		if (enabled) {
			SensorManager sensorManager = ((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
			if (sensorManager != null) {
				try {
					sensorManager.unregisterListener(this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// resetState sets heading back to NaN, so isHeadingValid reports false until a new
			// reading arrives after enabling again.
			resetState();
		}
	}

	/**
	 * This returns false when no SensorManager is available or the orientation sensor could not
	 * be registered. Exceptions from registration are printed.
	 */
	public synchronized boolean enableCompass() {
		// When already registered, this returns true without registering a second time.
		if (enabled) {
			return enabled;
		}

		SensorManager sensorManager = ((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
		if (sensorManager != null) {
			try {
				enabled = sensorManager.registerListener(this,
						sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
						SensorManager.SENSOR_DELAY_GAME);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Log.w(NMapCompassManager.class.getSimpleName(), "enableCompass: Compass SensorManager was unavailable.");
		}
		return enabled;
	}

	public float getHeading() {
		return heading;
	}

	public boolean isCompassEnabled() {
		return enabled;
	}

	public boolean isHeadingValid() {
		return !Float.isNaN(heading);
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public synchronized void onSensorChanged(SensorEvent event) {
		// Readings that still arrive after disableCompass are dropped here.
		if (!enabled)
			return;

		float azimuth = event.values[0];
		// values[2] is compared against plus or minus 30 to pick rotation 90 or 270 for a tilted
		// device.
		float pitch = event.values[2];
		int currentOrientation = activity.getResources().getConfiguration().orientation;
		int currentRotation = activity.getWindowManager().getDefaultDisplay().getOrientation();
		int orientation = currentOrientation;
		int rotation = currentRotation;
		// A strong tilt at rotation 0 is treated as the other orientation.
		if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
			if (currentRotation == Surface.ROTATION_0) {
				if (pitch < -30) {
					orientation = Configuration.ORIENTATION_LANDSCAPE;
					rotation = Surface.ROTATION_270;
				} else if (pitch > 30) {
					orientation = Configuration.ORIENTATION_LANDSCAPE;
					rotation = Surface.ROTATION_90;
				}
			}
		} else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (currentRotation == Surface.ROTATION_0) {
				if (pitch < -30) {
					orientation = Configuration.ORIENTATION_PORTRAIT;
					rotation = Surface.ROTATION_270;
				} else if (pitch > 30) {
					orientation = Configuration.ORIENTATION_PORTRAIT;
					rotation = Surface.ROTATION_90;
				}
			}
		}
		// The first reading after the effective orientation or rotation changes is only recorded
		// and not dispatched, so a heading is produced only once two readings in a row agree.
		if (orientation != lastOrientation || rotation != lastRotation) {
			lastOrientation = orientation;
			lastRotation = rotation;
			return;
		}
		lastOrientation = orientation;
		lastRotation = rotation;

		// The rotation offset is applied the same way in both orientations: for rotation 90 an
		// azimuth of 100 becomes 190, which the step below maps to -170.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (rotation == Surface.ROTATION_270) {
				azimuth -= 90;
			} else if (rotation == Surface.ROTATION_180) {
				azimuth += 180;
			} else if (rotation == Surface.ROTATION_90) {
				azimuth += 90;
			}
		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (rotation == Surface.ROTATION_270) {
				azimuth -= 90;
			} else if (rotation == Surface.ROTATION_180) {
				azimuth += 180;
			} else if (rotation == Surface.ROTATION_90) {
				azimuth += 90;
			}
		}

		if (azimuth > 180) {
			azimuth -= 360;
		}
		// A jump of more than 180 degrees, as from 170 to -175, means the value crossed the wrap
		// point; clearing the smoother stops it from averaging those two into a heading near zero.
		float delta = azimuth - lastHeading;
		if (delta > 180 || delta < -180) {
			smoother.reset();
		}
		lastHeading = azimuth;
		dispatchHeading(smoother.addSampleAndAverage(azimuth));
	}

	public synchronized void setOnCompassChangeListener(OnCompassChangeListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

}
