/*
 * Handles push messages whose "msg" value is present and not "installed": it stores each one as a
 * row in the local message table, refreshes the launcher badge with a count of unread, unexpired
 * rows, and then shows a notification or popup chosen by the message's fields. onMessageReceived
 * opens the database and reads the data value into the static c2dm_msg. GET_GCM then splits that
 * text on commas and routes by field 6, reading the user's switches from the default shared
 * preferences. For image and text events it hands the message to AsyncDownload, which fetches a
 * picture off the main thread and posts a styled notification under the same NOTIFICATION_ID the
 * other notification paths use.
 */
package com.lorsavan.martmanSunmart01;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lorsavan.martmanSunmart01.martutils.Utils;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.entity.BufferedHttpEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.InputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /*****************************************************************************************************/
    /*************************************** member 선언변수            *************************************/
    /*****************************************************************************************************/
    private static final String TAG = "===FCMIntentService===";
    /**
     * Holds the raw "msg" text of the message being handled. GET_GCM reads it instead of taking a
     * parameter, so onMessageReceived must set it first. Being static, a newer message overwrites
     * it, which is why AsyncTaskInfo keeps its own reference.
     */
    static String c2dm_msg;
    private boolean mVibratorFlag = false;
    private Vibrator mVibrator;
    /**
     * Application context, set at the start of onMessageReceived and used by GET_GCM for the badge
     * broadcast; it stays null until a message arrives.
     */
    private Context mCtx;
    private SharedPreferences myPreference;
    /**
     * Opened per message in initDatabaseHelper. Each branch of onMessageReceived closes it; the
     * GET_GCM branch closes it inside its insert block.
     */
    private MartDatabaseAdapter mMartDatabaseHelper;
    /**
     * Row id returned by insertMsg for the current message, or -1 before any insert. It is passed
     * as text to AsyncDownload, which puts it on the notification intent as the "dBidx" extra.
     */
    public long dBid = -1;

    /*****************************************************************************************************/
    /**************************************** method 선언    **********************************************/
    /*****************************************************************************************************/

    /**
     * 데이터베이스 접속
     */
    private void initDatabaseHelper() {
        // Must run before any insertMsg or query call; onMessageReceived calls it first for every
        // message.
        mMartDatabaseHelper = new MartDatabaseAdapter(this);
        mMartDatabaseHelper.open();    //데이터베이스 접속.
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        mCtx = getApplicationContext();
        initDatabaseHelper();
        // The whole payload lives in the data map under "msg". "installed" and a missing value
        // only close the database; anything else goes to GET_GCM.
        c2dm_msg = remoteMessage.getData().get("msg");
        Log.i(TAG, "aaaaffffgggg:" + c2dm_msg);
        if (c2dm_msg != null) {
            if (c2dm_msg.equals("installed")) {
                Log.i(TAG, "aaaaffffgggg2222:" + c2dm_msg);
                mMartDatabaseHelper.close();
            } else {
                Log.i(TAG, "aaaaffffgggg3333:" + c2dm_msg);
                Log.i(TAG, c2dm_msg);
                GET_GCM();
            }
        } else mMartDatabaseHelper.close();
    }

    /**
     * Expects c2dm_msg to hold at least nine comma-separated fields: 0 title, 1 text, 2 large
     * image URL, 3 and 4 the period bounds, 5 small image URL, 6 the routing kind, 7 the popup
     * type and 8 the sale id. Java's split drops trailing empty fields, so
     * "a,b,c,d,e,f,event,img," yields eight elements and reading index 8 throws
     * ArrayIndexOutOfBoundsException.
     */
    public void GET_GCM() {
        Context context = this.getApplicationContext();
        /* push 기능설정*/
        myPreference = PreferenceManager.getDefaultSharedPreferences(this);
        // The push switches act as block flags: pushNo true suppresses the popups at the end, and
        // pushTask true suppresses event notifications. Sound defaults to off and vibration to on.
        boolean pushNo = myPreference.getBoolean("push_no", false); // 푸시알림 차단해제
        boolean pushTask = myPreference.getBoolean("push_task", false); // 이벤트 알림 차단해제
        boolean pushSound = myPreference.getBoolean("push_sound", false); // 벨소리 설정
        boolean pushVib = myPreference.getBoolean("push_vib", true); // 진동설정

        String[] spString = c2dm_msg.split(",");

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        //팝업구분
        String popUpType = spString[7];
        if (!powerManager.isScreenOn()) {
            spString[7] = "app";
        } else // isScreenOn is true when screen is on
        {
            spString[7] = "app";
        }
        // Field 7 was set to "app" above, so this test passes: the message is stored and the
        // database closed here, before routing.
        if (spString[7].equals("img") || spString[7].equals("img_txt") || spString[7].equals("img_list") || spString[7].equals("app") ) {
            Calendar now = Calendar.getInstance();
            ContentValues cv = new ContentValues();
            // An empty text field falls back to the title, so the stored row has a body.
            if(spString[1].equals("")){
                spString[1] = spString[0];
            }
            cv.put("r_datetime", now.getTimeInMillis());
            cv.put("msg_title", spString[0]);
            cv.put("msg_msg", spString[1]);
            cv.put("msg_image", spString[5]);
            cv.put("msg_saleid", spString[8]);
            cv.put("msg_period1", spString[3]);
            cv.put("msg_period2", spString[4]);
            // ContentValues.put replaces an earlier value for the same key, so msg_image ends up
            // holding field 2 rather than the field 5 value set above.
            cv.put("msg_image", spString[2]); //msg_img_url : 큰 이미지 URL
            cv.put("msg_image_s", spString[5]); //msg_img_url_s : 작은 이미지 URL
            cv.put("msg_type", popUpType); //msg_type : 팝업구분
            dBid = mMartDatabaseHelper.insertMsg("table_Msg", cv);
            Log.i("MyFirbases", "value:" + dBid);

            Calendar ca = new GregorianCalendar();
            int nYear = ca.get(Calendar.YEAR);
            int nMonth = ca.get(Calendar.MONTH);
            int nDay = ca.get(Calendar.DATE);
            // Today as a string: the year minus 2000, then the zero-based Calendar.MONTH plus one,
            // then the day, with month and day padded to two digits.
            String _eDate = String.format("%d-%02d-%02d", nYear - 2000, nMonth + 1, nDay);
            String[] _qColumn = {"_id", "r_datetime", "msg_title", "msg_msg", "msg_read", "msg_image", "msg_image_s", "msg_saleid", "msg_type", "msg_period1", "msg_period2"};
            // Counts rows not yet read whose msg_period2 compares greater than or equal to today's
            // string; the row just inserted is counted when its period end qualifies.
            String _qWhere = "msg_period2>=? and msg_read != 1";
            String[] _qWValue = {_eDate};
            Cursor mQuery = mMartDatabaseHelper.query("table_Msg", _qColumn, _qWhere, _qWValue, null, null, null);
            int sum = 0;
            if(mQuery != null) {
                sum = mQuery.getCount();
                mQuery.close();
            }

            // The count goes out as a BADGE_COUNT_UPDATE broadcast naming this package and its
            // Intro class, for launchers that read that action to draw an icon badge.
            Intent badgeIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            badgeIntent.putExtra("badge_count", sum);
            badgeIntent.putExtra("badge_count_package_name", mCtx.getPackageName());
            badgeIntent.putExtra("badge_count_class_name", mCtx.getPackageName() + ".Intro");
            mCtx.sendBroadcast(badgeIntent);

            // This close pairs with the open in onMessageReceived; the database is not touched
            // again for this message.
            mMartDatabaseHelper.close();
        }

        // Field 6 picks the route. "admin" notifies through another installed app. "s_event" and
        // "t_event" download a picture and post a big-picture or big-text notification. "event"
        // saves event keys and notifies with Intro as the target. Any other value posts no
        // notification here.
        if (spString[6].equals("admin")) {
            if (isAppInstalled("com.linksu00119.martmng")) {
                boolean pushTask_admin = myPreference.getBoolean("push_task_admin", false); // 이벤트 알림 차단해제
                boolean pushSound_admin = myPreference.getBoolean("push_sound_admin", false); // 벨소리 설정
                boolean pushVib_admin = myPreference.getBoolean("push_vib_admin", false); // 진동설정
                // The repeat count is stored as a string. Each repeat adds an off and an on step
                // of 500 ms, so "2" gives a four-entry pattern and "3" gives six; a non-numeric
                // value makes parseInt throw.
                String mPushVib_admin = myPreference.getString("push_vib_rec_admin", "2"); // 진동 반복 횟수

                if (mPushVib_admin == null)
                    mPushVib_admin = "2";
                int pLen = Integer.parseInt(mPushVib_admin);
                pLen = pLen * 2;
                long[] pattern = new long[pLen];
                for (int p = 0; p < pattern.length; p++) {
                    pattern[p] = 500;
                }

                // Tapping the notification launches the other package's entry activity, reusing an
                // instance already on top instead of stacking a new one.
                Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.linksu00119.martmng");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);

                if (!pushTask_admin) {
                    Utils.notifyTalk(context, NOTIFICATION_ID, spString[0], spString[1], intent, false, true, pushSound_admin, pushVib_admin, pattern);
                }
            }
        } else if (spString[6].equals("s_event")) {
            if (!pushTask) {
                AsyncTaskInfo sTask = new AsyncTaskInfo();


                // Field 5 is the picture fetched for the notification; dBid is the row just
                // inserted, turned into text for the Intro extra.
                sTask.url = spString[5];
                sTask.type = "img";
                sTask.dbId = Long.toString(dBid);
                sTask.msg = c2dm_msg;
                AsyncDownload download = new AsyncDownload();
                download.setContext(MyFirebaseMessagingService.this);
                download.execute(sTask);

            }
        } else if (spString[6].equals("t_event")) {
            if (!pushTask) {
                AsyncTaskInfo sTask = new AsyncTaskInfo();
                sTask.url = spString[5];
                // Same as s_event except type "txt", so onPostExecute uses the big-text style; the
                // picture is still downloaded but not shown.
                sTask.type = "txt";
                sTask.dbId = Long.toString(dBid);
                sTask.msg = c2dm_msg;
                AsyncDownload download = new AsyncDownload();
                download.setContext(MyFirebaseMessagingService.this);
                download.execute(sTask);
            }
        } else if (spString[6].equals("event")) {
            /* shared event-no, title 입력 */
            SharedPreferences prefs = getSharedPreferences("andmart_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = prefs.edit();
            prefEditor.putString("key_event", spString[2]);
            prefEditor.putString("key_event_title", spString[0]);
            // key_event_no gets the sender's original field 7, not the "app" value written above.
            prefEditor.putString("key_event_no", popUpType);
            prefEditor.commit();

            if (!pushTask) {
                Intent intent = new Intent();
                // Here the notification opens this app's Intro and passes no vibration pattern.
                intent.setClass(context, Intro.class);
                Utils.notifyTalk(context, NOTIFICATION_ID, spString[0], spString[1],
                        intent, false, true, pushSound, pushVib, null);
            }
        }
        // pushNo true skips every popup. Only "img", "img_txt" and "img_list" start PopUpActivity,
        // each with FLAG_ACTIVITY_NEW_TASK, because a service has no task of its own to start an
        // activity in.
        if (!pushNo && spString[7] != null) {
            if (spString[7].equals("img")) {
                Intent intent = new Intent(MyFirebaseMessagingService.this, PopUpActivity.class);
                intent.setAction("POP");
                intent.putExtra("sale_title", spString[0]);
                intent.putExtra("sale_id", spString[8]);
                intent.putExtra("img_big", spString[2]);
                intent.putExtra("img_small", spString[5]);
                intent.putExtra("pop_type", spString[7]);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else if (spString[7].equals("img_txt")) {
                //txt_msg 저장
                SharedPreferences prefs = getSharedPreferences("andmart_pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefEditor = prefs.edit();
                // img_txt also keeps the title, text and field 3 in andmart_pref under the
                // key_push_* keys before opening the popup.
                prefEditor.putString("key_push_title", spString[0]);
                prefEditor.putString("key_push_text", spString[1]);
                prefEditor.putString("key_push_date", spString[3]);
                prefEditor.commit();
                Intent intent = new Intent(MyFirebaseMessagingService.this, PopUpActivity.class);
                intent.setAction("POP");
                intent.putExtra("sale_title", spString[0]);
                intent.putExtra("sale_sub_title", spString[1]);
                intent.putExtra("sale_id", spString[8]);
                intent.putExtra("img_big", spString[2]);
                intent.putExtra("img_small", spString[5]);
                intent.putExtra("pop_type", spString[7]);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                Toast.makeText(getBaseContext(), "이미지+텍스트", Toast.LENGTH_SHORT).show();
            } else if (spString[7].equals("img_list")) {
                Intent intent = new Intent(MyFirebaseMessagingService.this, PopUpActivity.class);
                intent.setAction("POP");
                intent.putExtra("sale_title", spString[0]);
                intent.putExtra("sale_id", spString[8]);
                intent.putExtra("img_big", spString[2]);
                intent.putExtra("img_small", spString[5]);
                intent.putExtra("pop_type", spString[7]);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else if (spString[7].equals("app")) {
            }
        }
    }


    /**
     * Downloads the picture on a background thread, then builds and posts the notification back on
     * the main thread. setContext must be called before execute, since onPostExecute uses ctx for
     * preferences, the pending intent and the notification service. data is set in doInBackground
     * and read later in onPostExecute.
     */
    public static class AsyncDownload extends AsyncTask<AsyncTaskInfo, Void, Bitmap> {
        AsyncTaskInfo data;
        Context ctx;

        public void setContext(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        protected Bitmap doInBackground(AsyncTaskInfo... params) {
            data = params[0];
            Bitmap bp = null;
            try {
                // Any failure, such as a bad URL or a network error, leaves bp null; onPostExecute
                // still posts the notification, just without a scaled picture.
                bp = downloadBitmap(data.url);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bp;

        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            Bitmap scaled = null;
            if (bitmap != null) {
                // Scales to exactly 800 by 400 without keeping the source aspect ratio; false
                // turns off bilinear filtering.
                scaled = Bitmap.createScaledBitmap(bitmap, 800, 400, false);
            }

            NotificationManager mNotifyMgr;

            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            long[] mVibratePattern = {0, 300, 100, 300};

            // The text is the message this download was started for, as dbId is.
            String[] spString = data.msg.split(",");

            // Writes the same three event keys as the "event" route in GET_GCM. Field 7 here is
            // the sender's original value, because it comes from re-splitting the saved message
            // text.
            SharedPreferences prefs = ctx.getSharedPreferences("andmart_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = prefs.edit();
            prefEditor.putString("key_event", spString[2]);
            prefEditor.putString("key_event_title", spString[0]);
            prefEditor.putString("key_event_no", spString[7]);
            prefEditor.commit();

            Intent intent = new Intent("notifi");
            Log.i("MyFirbases", "value2:" + data.dbId);
            intent.setClass(ctx, Intro.class);
            intent.putExtra("dBidx", data.dbId);
            mNotifyMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Request code 0 with FLAG_UPDATE_CURRENT means a later notification updates the
            // extras of the pending intent from an earlier one, so only the newest dBidx is
            // delivered.
            PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification.Builder mBuilder  = null;

            // From API level O a notification must belong to a channel, so the channel is
            // registered before the builder names it; older versions use the channel-less builder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final String CHANNEL_ID = "channel_id";
                final String CHANNEL_NM = "channel_name";

                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,CHANNEL_NM, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setDescription("channel description");
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.GREEN);
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{100, 200, 100, 200});
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

                mNotifyMgr.createNotificationChannel(notificationChannel);

                // On O and later, the channel's importance and vibration pattern apply; the
                // builder's priority, sound and vibrate settings take effect on older versions.
                mBuilder = new Notification.Builder(ctx, (String) null)
                        .setChannelId(CHANNEL_ID)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setContentTitle(spString[0])
                        .setContentText(spString[1])
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setTicker(spString[0])
                        .setSound(alarmSound)
                        .setVibrate(mVibratePattern)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);
            }else{
                mBuilder = new Notification.Builder(ctx)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setContentTitle(spString[0])
                        .setContentText(spString[1])
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setTicker(spString[0])
                        .setSound(alarmSound)
                        .setVibrate(mVibratePattern)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);
            }

            Notification notification = null;
            // GET_GCM sets type only to "img" or "txt", choosing one of these two styles.
            if (data.type.equals("img")) {
                // The second setSummaryText replaces the first, so the summary shows field 1.
                notification = new Notification.BigPictureStyle(mBuilder)
                        .setSummaryText("알림차단: 내정보 > 설정")
                        .bigPicture(scaled)
                        .setBigContentTitle(spString[0])
                        .setSummaryText(spString[1])
                        .build();
            } else if (data.type.equals("txt")) {
                notification = new Notification
                        .BigTextStyle(mBuilder)
                        .setSummaryText("알림차단: 내정보 > 설정")
                        .bigText(spString[1])
                        .build();
            }

            // NOTIFICATION_ID is shared with the Utils.notifyTalk calls, so this replaces
            // whichever of the app's notifications was showing under that id.
            mNotifyMgr.notify(NOTIFICATION_ID, notification);
        }
    }

    public void showMsg(String msg, int showFor) {
        Toast.makeText(this, msg, showFor).show();
    }

    /**
     * Plain HTTP GET whose whole body is buffered in memory before decoding. Network errors
     * propagate to the caller, and BitmapFactory returns null when the bytes are not an image.
     */
    private static Bitmap downloadBitmap(String url) throws Exception {
        HttpGet request = new HttpGet(url);
        HttpClient httpClient = new DefaultHttpClient();
        HttpResponse response = httpClient.execute(request);
        HttpEntity entity = response.getEntity();
        BufferedHttpEntity buffer = new BufferedHttpEntity(entity);
        InputStream is = buffer.getContent();
        return BitmapFactory.decodeStream(is);
    }

    /**
     * Carries what AsyncDownload needs from the service: the picture URL, the style type ("img" or
     * "txt"), the inserted row id as text, and the full message text.
     */
    public static class AsyncTaskInfo {
        public String url;
        public String type;
        public String dbId;
        public String msg;
    }

    private static final int NOTIFICATION_ID = 0;

    /**
     * The package counts as installed when getPackageInfo finds it; NameNotFoundException means it
     * is absent.
     */
    boolean isAppInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }
}
