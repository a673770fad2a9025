package com.lorsavan.martmanSunmart01;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsavan.martmanSunmart01.server.ShopServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: the shop server stand-in, then Intro, the launcher activity, in Robolectric,
 * which plays the device. Each activity the app starts is started in turn, and each screen
 * reached is printed with its visible texts. Run with README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // The loopback shop server must be up before any activity makes a request.
        ShopServer.forApp();
        // -Dstart.activity=<name> starts that activity of the app instead, e.g. MartMapActivity
        Intent next = new Intent(Intent.ACTION_MAIN).setClassName("com.lorsavan.martmanSunmart01",
                "com.lorsavan.martmanSunmart01." + System.getProperty("start.activity", "Intro"));
        // an intent without a component (e.g. the system's permission request) ends the walk
        while (next != null && next.getComponent() != null) {
            // Each activity runs through its lifecycle with the intent that started it.
            Activity activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            Intent[] started = new Intent[1];
            // Each screen gets up to 5 seconds to start the next activity. One that starts nothing
            // ends the walk after the wait.
            long end = System.currentTimeMillis() + 5000;
            while (started[0] == null && System.currentTimeMillis() < end) {
                // Running the main looper lets posted work and delayed messages fire, so the
                // screen can move on.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                started[0] = shadowOf(activity).getNextStartedActivity();
                Thread.sleep(50);
            }
            StringBuilder texts = new StringBuilder();
            collect(activity.getWindow().getDecorView(), texts);
            System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : "") + texts);
            next = started[0];
        }
    }

    private static void collect(View view, StringBuilder texts) {
        // Hidden views and everything under them are left out.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.append("\n   ").append(((TextView) view).getText());
        if (view instanceof ViewGroup) for (int n = 0; n < ((ViewGroup) view).getChildCount(); n++) collect(((ViewGroup) view).getChildAt(n), texts);
    }
}
