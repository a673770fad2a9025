package com.lorsavan.martmanSunmart01.martutils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static helpers the screens and the push service share.
 */
public class Utils {
    /**
     * Sizes a list that sits inside a scrolling page to the sum of its rows' heights, so it shows
     * all its rows instead of scrolling on its own.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        if (adapter == null || params == null) return;
        // Before the list is laid out its width is 0, so rows are then measured with no width
        // limit.
        int width = listView.getWidth() > 0 ? View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST) : View.MeasureSpec.UNSPECIFIED;
        int height = 0;
        for (int n = 0; n < adapter.getCount(); n++) {
            // Rows are inflated fresh, without a reused view, so this costs one getView per item
            // each time it runs.
            View row = adapter.getView(n, null, listView);
            row.measure(width, View.MeasureSpec.UNSPECIFIED);
            height += row.getMeasuredHeight();
        }
        // Dividers only sit between rows. For example, 3 rows of 100 px with a 2 px divider give
        // 300 + 2 × 2 = 304.
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /** The same for two lists stacked in one page. */
    public static void setListViewHeightBasedOnChildren(ListView first, ListView second) {
        setListViewHeightBasedOnChildren(first);
        setListViewHeightBasedOnChildren(second);
    }

    /** Whether today falls within a sale period, both ends ("yyyy-MM-dd") included. */
    public static boolean todayProd(String start, String end) {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Plain string comparison works because "yyyy-MM-dd" sorts in date order. start and end
        // must be non-null, in that form and zero-padded.
        return today.compareTo(start) >= 0 && today.compareTo(end) <= 0;
    }

    /**
     * Posts a notification: title and text, opening onTap when touched, with sound and vibration
     * (pattern, or a short default) only as asked. On Android 8+ it goes to a channel made for that
     * sound/vibration choice, since there the channel decides them.
     */
    public static Notification notifyTalk(Context ctx, int id, String title, String text, Intent onTap, boolean ongoing, boolean autoCancel, boolean sound, boolean vibrate, long[] pattern) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The default pattern: no delay, buzz 300 ms, pause 100 ms, buzz 300 ms.
        if (vibrate && pattern == null) pattern = new long[] {0, 300, 100, 300};
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // There is one channel per sound/vibration choice, e.g. "talk_sound_vib" or plain
            // "talk". A channel's sound and vibration cannot be changed after it is created.
            String channelId = "talk" + (sound ? "_sound" : "") + (vibrate ? "_vib" : "");
            NotificationChannel channel = new NotificationChannel(channelId, "알림", NotificationManager.IMPORTANCE_DEFAULT);
            if (!sound) channel.setSound(null, null);
            channel.enableVibration(vibrate);
            if (vibrate) channel.setVibrationPattern(pattern);
            // Creating a channel whose id already exists keeps its first sound and vibration
            // settings.
            nm.createNotificationChannel(channel);
            b = new Notification.Builder(ctx, channelId);
        } else {
            b = new Notification.Builder(ctx);
        }
        // The request code is id, so each notification id has its own PendingIntent.
        // FLAG_UPDATE_CURRENT puts onTap's extras into an earlier one with the same id.
        b.setSmallIcon(com.lorsavan.martmanSunmart01.R.drawable.ic_launcher).setContentTitle(title).setContentText(text).setTicker(title)
                .setContentIntent(PendingIntent.getActivity(ctx, id, onTap, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(ongoing).setAutoCancel(autoCancel);
        if (sound) b.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        if (vibrate) b.setVibrate(pattern);
        Notification notification = b.build();
        nm.notify(id, notification);
        return notification;
    }
}
