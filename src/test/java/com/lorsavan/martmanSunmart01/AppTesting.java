package com.lorsavan.martmanSunmart01;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waits for the app's background tasks the way a user waits for the screen to change. */
public final class AppTesting {
    private AppTesting() {
    }

    /** Runs the main looper until the condition holds (AsyncTasks run on real threads). */
    public static void await(BooleanSupplier condition) {
        // 15-second limit. The condition is checked before the deadline, so one that holds on the
        // last pass still passes.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Delivers work posted from background threads to the main looper before checking.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the activity to start another one and returns that intent. */
    public static Intent awaitStarted(Activity activity) {
        Intent[] started = new Intent[1];
        // The array lets the lambda keep the intent; getNextStartedActivity removes it from the
        // queue, so a second call would not see it.
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }
}
