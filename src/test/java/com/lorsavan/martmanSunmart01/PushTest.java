/*
 * Drives the app's messaging service directly with comma-separated push payloads and checks what
 * follows from each kind of message. The checks cover rows stored in the message table, the badge
 * count broadcast, saved preferences, and notifications read back through Robolectric's
 * NotificationManager shadow. setUp starts the shop server first because message() builds its
 * image URLs on that server's port. It also installs a fresh MartDatabaseAdapter in MainActivity's
 * static field, which stored() and storedId() query. Some tests go on from a notification's tap
 * intent into Intro and MainActivity, or call the token service.
 */
package com.lorsavan.martmanSunmart01;

import static com.lorsavan.martmanSunmart01.AppTesting.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.lorsavan.martmanSunmart01.server.ShopServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;
import java.util.List;

/** Each kind of push message through the real service, and the token registration. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private ShopServer server;
    private Application app;
    /**
     * Shadow of the application's NotificationManager, so posted notifications can be counted and
     * read back.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        server = ShopServer.forApp();
        app = RuntimeEnvironment.getApplication();
        // stored() and storedId() read messages through this static field, so it is set before any
        // test pushes.
        MainActivity.mMartDatabaseHelper = new MartDatabaseAdapter(app).open();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** What the shop's push sender sends: title,body,bigImage,date,endDate,smallImage,kind,popupType,saleId. */
    private String message(String title, String kind, String from, String to) {
        // Image URLs point at the port of the server started in setUp, so a picture notification's
        // download reaches it.
        String img = "http://127.0.0.1:" + server.port() + "/shoping/upload/push/";
        // Nine fields in the order listed above. The body is the title followed by a fixed suffix,
        // so tests can predict notification text, and popup type and sale id are the same for
        // every message.
        return String.join(",", title, title + " 안내", img + "big.png", from, to, img + "small.png", kind, "img_txt", "7");
    }

    /** The push stand-in: delivers the message to the app's messaging service. */
    private void push(String msg) {
        // Builds a new service instance for each push; the test that pushes twice during one
        // download uses a single instance instead.
        push(Robolectric.setupService(MyFirebaseMessagingService.class), msg);
    }

    private static void push(MyFirebaseMessagingService service, String msg) {
        // The payload travels in the data map under the key msg, the only key set.
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("msg", msg)));
    }

    /** The id of the stored message with this title. */
    private static String storedId(String title) {
        // Takes the first row whose title matches, so tests give each pushed message a distinct
        // title.
        Cursor c = MainActivity.mMartDatabaseHelper.query("table_Msg", new String[] {"_id"}, "msg_title=?", new String[] {title}, null, null, null);
        c.moveToFirst();
        String id = c.getString(0);
        c.close();
        return id;
    }

    private int stored() {
        // Counts every row in the message table, read or not.
        Cursor c = MainActivity.mMartDatabaseHelper.query("table_Msg", new String[] {"_id"}, null, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private int lastBadge() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the most recent broadcast is checked, and it must be the badge update; -1 comes
        // back if the count extra is absent.
        Intent badge = sent.get(sent.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        return badge.getIntExtra("badge_count", -1);
    }

    private void setPref(String key, boolean value) {
        // commit() writes synchronously, so the service sees the value on the very next push.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
    }

    @Test
    public void eventIsStoredSavedAndNotified() {
        // One stored message with a period from day(0) to day(2) is expected to give a badge of 1.
        push(message("주말 특가", "event", MemberScreensTest.day(0), MemberScreensTest.day(2)));
        assertEquals(1, stored());
        assertEquals(1, lastBadge());
        assertEquals("주말 특가", app.getSharedPreferences("andmart_pref", Context.MODE_PRIVATE).getString("key_event_title", null));
        // key_event_no holds the payload's popup type field, img_txt, not the sale id 7.
        assertEquals("img_txt", app.getSharedPreferences("andmart_pref", Context.MODE_PRIVATE).getString("key_event_no", null));
        Notification n = notifications.getAllNotifications().get(0);
        assertEquals("주말 특가", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("주말 특가 안내", n.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification is expected to open Intro, not MainActivity directly.
        assertEquals(Intro.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void tappedPictureEventLeadsThroughIntroToItsPopUp() {
        // Credentials are stored so that Intro's started intent can be fed to MainActivity in the
        // second half of the test.
        app.getSharedPreferences("andmart_pref", Context.MODE_PRIVATE).edit().putString("key_id", "010-1234-5678").putString("key_pw", "1111").commit();
        push(message("과일 세일", "s_event", MemberScreensTest.day(0), MemberScreensTest.day(2)));
        // Unlike the plain event kind, this notification is awaited rather than read at once.
        await(() -> notifications.size() == 1);
        Notification n = notifications.getAllNotifications().get(0);
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intro.class.getName(), tap.getComponent().getClassName());
        // The tap intent carries the stored row's _id as the string extra dBidx, which ties the
        // notification to its message.
        assertEquals(storedId("과일 세일"), tap.getStringExtra("dBidx"));

        Intent main = AppTesting.awaitStarted(Robolectric.buildActivity(Intro.class, tap).setup().get());
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        Intent pop;
        // Skips any other activities MainActivity starts first, taking started intents one by one
        // until the PopUpActivity intent comes up.
        while (!PopUpActivity.class.getName().equals((pop = shadowOf(mainActivity).getNextStartedActivity()).getComponent().getClassName())) { }
        assertEquals("과일 세일", pop.getStringExtra("sale_title"));
        assertEquals("img_txt", pop.getStringExtra("pop_type"));
        // Intro.msPopId is expected to be back at -1 once the popup has been started.
        assertEquals(-1, Intro.msPopId);
        // Reaching the popup also marks the message read: msg_read becomes 1 for the row named by
        // dBidx.
        Cursor c = MainActivity.mMartDatabaseHelper.query("table_Msg", new String[] {"msg_read"}, "_id=?", new String[] {tap.getStringExtra("dBidx")}, null, null, null);
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        c.close();
    }

    @Test
    public void pictureNotificationKeepsItsOwnMessageWhenAnotherArrivesDuringTheDownload() {
        // one service, no looper turn between the two: the picture is still on its way
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        push(service, message("과일 세일", "s_event", MemberScreensTest.day(0), MemberScreensTest.day(2)));
        push(service, message("주말 특가", "event", MemberScreensTest.day(0), MemberScreensTest.day(2)));
        // The picture notification is at index 0. Once its picture is present, its title, text and
        // dBidx must still be those of the first message, not of the one pushed meanwhile.
        await(() -> notifications.getAllNotifications().get(0).extras.getParcelable(Notification.EXTRA_PICTURE) != null);
        Notification n = notifications.getAllNotifications().get(0);
        assertEquals("과일 세일", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("과일 세일 안내", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(storedId("과일 세일"), shadowOf(n.contentIntent).getSavedIntent().getStringExtra("dBidx"));
    }

    @Test
    public void textEventPostsTheBigText() {
        push(message("배송 안내", "t_event", MemberScreensTest.day(0), MemberScreensTest.day(0)));
        await(() -> notifications.size() == 1);
        // The big-text style shows the body, which is the title followed by the suffix that
        // message() appends.
        assertEquals("배송 안내 안내", notifications.getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void adminMessageNotifiesOnlyWithTheAdminAppInstalled() {
        // Without the admin app, nothing is posted, but the message is still stored, as the count
        // of 2 at the end shows.
        push(message("신규 주문", "admin", MemberScreensTest.day(0), MemberScreensTest.day(0)));
        assertEquals(0, notifications.size());

        ComponentName admin = new ComponentName("com.linksu00119.martmng", "com.linksu00119.martmng.Main");
        // Registers the admin package's main activity with a MAIN/LAUNCHER filter, so a launch
        // lookup for that package finds it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(admin);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(admin, launcher);
        // Turns on vibration for admin messages with the repeat setting "3"; the expected
        // vibration pattern is then 6 entries long.
        setPref("push_vib_admin", true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("push_vib_rec_admin", "3").commit();
        push(message("신규 주문", "admin", MemberScreensTest.day(0), MemberScreensTest.day(0)));
        Notification n = notifications.getAllNotifications().get(0);
        assertEquals("신규 주문", n.extras.getString(Notification.EXTRA_TITLE));
        // The tap intent targets the admin app's component instead of Intro.
        assertEquals(admin, shadowOf(n.contentIntent).getSavedIntent().getComponent());
        assertEquals(6, n.vibrate.length);
        assertEquals(2, stored());
    }

    @Test
    public void installedIsIgnored() {
        // The bare string installed is no message: nothing is stored and nothing is posted.
        push("installed");
        assertEquals(0, stored());
        assertEquals(0, notifications.size());
    }

    @Test
    public void blockedEventsAreStoredButNotNotified() throws Exception {
        // With push_task set, each of the three event kinds is still stored, but no notification
        // should appear.
        setPref("push_task", true);
        for (String kind : new String[] {"event", "s_event", "t_event"}) push(message(kind, kind, MemberScreensTest.day(0), MemberScreensTest.day(1)));
        // The sleep and the main looper idle give background picture or text work time to finish,
        // so a late notification would still be counted.
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(3, stored());
        assertEquals(0, notifications.size());

        // Setting push_no and starting Intro with stored credentials is expected to set push_off
        // to 1 on that member's server row.
        setPref("push_no", true);
        app.getSharedPreferences("andmart_pref", Context.MODE_PRIVATE).edit().putString("key_id", "010-1234-5678").putString("key_pw", "1111").commit();
        Robolectric.buildActivity(Intro.class).setup();
        await(() -> "1".equals(server.row("member", "id", "010-1234-5678").get("push_off")));
    }

    @Test
    public void unreadCountLeavesOutReadAndEndedMessages() {
        // A message whose period ended at day(-1) is stored but leaves the badge at 0.
        push(message("지난 행사", "event", MemberScreensTest.day(-5), MemberScreensTest.day(-1)));
        assertEquals(0, lastBadge());
        push(message("첫 행사", "event", MemberScreensTest.day(0), MemberScreensTest.day(3)));
        push(message("둘째 행사", "event", MemberScreensTest.day(0), MemberScreensTest.day(3)));
        // The two current messages count and the ended one does not, giving 2.
        assertEquals(2, lastBadge());
        // Row _id 2 is the first current message. Once it is marked read, the third push brings
        // the unread count back to 2: rows 3 and 4.
        MainActivity.mMartDatabaseHelper.msgUpdate(2, 1);
        push(message("셋째 행사", "event", MemberScreensTest.day(0), MemberScreensTest.day(3)));
        assertEquals(2, lastBadge());
    }

    @Test
    public void storedMessagesShowTheirPeriodInMessge() {
        push(message("주간 행사", "event", MemberScreensTest.day(-1), MemberScreensTest.day(5)));
        push(message("오늘 행사", "event", MemberScreensTest.day(0), MemberScreensTest.day(0)));
        // MemberScreensTest.open builds the Messge screen, whose list is expected to show both
        // stored messages.
        ListView list = (ListView) MemberScreensTest.open(Messge.class, new Intent()).findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        for (int n = 0; n < 2; n++) {
            TextView period = (TextView) list.getAdapter().getView(n, null, list).findViewById(R.id.msgProd);
            // A period is checked only when visible, and only the multi-day range is expected, so
            // the same-day message must be the one hidden.
            if (period.getVisibility() == android.view.View.VISIBLE) assertEquals("기간:" + MemberScreensTest.day(-1) + " ~ " + MemberScreensTest.day(5), period.getText().toString());
        }
        // Exactly one of the two rows shows its period, whichever order the list uses.
        assertTrue(list.getAdapter().getView(0, null, list).findViewById(R.id.msgProd).getVisibility() != list.getAdapter().getView(1, null, list).findViewById(R.id.msgProd).getVisibility());
    }

    @Test
    public void refreshedTokenIsRecordedForTheMember() {
        app.getSharedPreferences("andmart_pref", Context.MODE_PRIVATE).edit().putString("key_id", "010-1234-5678").putString("key_pw", "1111").commit();
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onTokenRefresh();
        // After a refresh, the member's server row holds the current token.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.row("member", "id", "010-1234-5678").get("token"));

        // The stored password no longer matches the member, so the refresh after the instance id
        // is deleted is expected to leave the row at the earlier token.
        app.getSharedPreferences("andmart_pref", Context.MODE_PRIVATE).edit().putString("key_pw", "9999").commit();
        String before = FirebaseInstanceId.getInstance().getToken();
        try {
            FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onTokenRefresh();
        assertEquals(before, server.row("member", "id", "010-1234-5678").get("token"));
    }
}
