/*
 * Robolectric tests of the member screens, run against data served by ShopServer.forApp(). setUp
 * opens the app database and fills MainActivity's static member fields, which the screens read
 * when they are created, so every test starts from the same member: points, point date, card
 * number, edit permission and index. Navigation is checked by taking the next started intent from
 * the shadow of the calling screen and opening that intent as the next screen. The static helpers
 * build activities from intents, read text views and list rows, wait for list adapters and read
 * the model given to Glide by reflection.
 */
package com.lorsavan.martmanSunmart01;

import static com.lorsavan.martmanSunmart01.AppTesting.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsavan.martmanSunmart01.server.ShopServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

/** My info and card, notices, board, customer voice, settings, stored messages, pop-up, flyer page. */
@RunWith(RobolectricTestRunner.class)
public class MemberScreensTest {
    /**
     * Kept so that tests can empty a table or read the rows it received.
     */
    private ShopServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = ShopServer.forApp();
        app = RuntimeEnvironment.getApplication();
        // Opened before any screen is built; storeMessage and the message screens go through this
        // helper.
        MainActivity.mMartDatabaseHelper = new MartDatabaseAdapter(app).open();
        // 15300 is shown with grouping as "15,300원".
        MainActivity.mPpoint = 15300;
        // The point date drives the date caption under the points; an empty value leaves the
        // caption blank.
        MainActivity.mPpointDate = "2026-12-01 09:00";
        MainActivity.msImgPointCard = "8801234567890";
        // When true, the card-change button fBtnWish is visible; when false, it is hidden.
        MainActivity.msMemberEdit = true;
        // Sent as the _member value when a customer-voice entry is posted.
        MainActivity.msMemberIdx = 1;
    }

    /**
     * setClassName aims any intent at the given type, including one captured from another screen,
     * and setup() runs the full start-up lifecycle.
     */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent.setClassName(RuntimeEnvironment.getApplication(), type.getName())).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Builds a fresh row view for the given position because convertView is null.
     */
    static String rowText(ListView list, int row, int id) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    /** What Glide was asked to load into the view (its request's model). */
    static Object glideModel(View view) throws Exception {
        // Glide keeps its request as the view's tag. The request's private field named model holds
        // what was asked for, so this depends on that field name.
        Object request = view.getTag();
        Field model = request.getClass().getDeclaredField("model");
        model.setAccessible(true);
        return model.get(request);
    }

    static ListView loadedList(Activity a) {
        ListView list = (ListView) a.findViewById(android.R.id.list);
        // The adapter is only set once the list request has answered.
        await(() -> list.getAdapter() != null);
        return list;
    }

    static void click(ListView list, int row) {
        // Passes the row number as both position and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    @Test
    public void myInfoShowsPointsCardAndOpensItsMenus() throws Exception {
        MyInfo info = open(MyInfo.class, new Intent());
        assertEquals(View.VISIBLE, info.findViewById(R.id.linMenuPoint).getVisibility());
        assertEquals("15,300원", text(info, R.id.txtPointMenu));
        assertEquals("12월01일 기준", text(info, R.id.txtPointMenuDate));
        // The info screen and the full-screen card build the barcode URL on different hosts, each
        // with the card number as the text parameter.
        assertEquals("http://mart-server.example/barcode/test_ean13.php?text=8801234567890", glideModel(info.findViewById(R.id.backdrop)));

        info.findViewById(R.id.backdrop).performClick();
        Intent card = shadowOf(info).getNextStartedActivity();
        MemCardActivity memCard = open(MemCardActivity.class, card);
        assertEquals("http://store-server.example/barcode/test_ean13.php?text=8801234567890", glideModel(memCard.findViewById(R.id.memNum)));
        memCard.findViewById(R.id.memCloseBtn).performClick();
        assertTrue(memCard.isFinishing());

        // The notice screen is started with action "BBS".
        info.findViewById(R.id.btnMenuNotic).performClick();
        Intent notice = shadowOf(info).getNextStartedActivity();
        assertEquals(Notice.class.getName(), notice.getComponent().getClassName());
        assertEquals("BBS", notice.getAction());
        info.findViewById(R.id.btnMenuCustom).performClick();
        // The customer-voice menu marks its intent with type "CVoice".
        assertEquals("CVoice", shadowOf(info).getNextStartedActivity().getStringExtra("type"));
        info.findViewById(R.id.btnMenuset).performClick();
        assertEquals(SettingsApp.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pointsCardIsHiddenAtZeroAndDateTextNeedsADate() {
        // Zero points hides the whole points section.
        MainActivity.mPpoint = 0;
        assertEquals(View.GONE, open(MyInfo.class, new Intent()).findViewById(R.id.linMenuPoint).getVisibility());
        // Seven digits gain two group separators.
        MainActivity.mPpoint = 1234567;
        MainActivity.mPpointDate = "";
        MyInfo info = open(MyInfo.class, new Intent());
        assertEquals("1,234,567원", text(info, R.id.txtPointMenu));
        assertEquals("", text(info, R.id.txtPointMenuDate));
        MainActivity.msMemberEdit = false;
        assertEquals(View.GONE, open(MyInfo.class, new Intent()).findViewById(R.id.fBtnWish).getVisibility());
    }

    /**
     * Enters the number in the first dialog and then confirms it in a second one. The looper is
     * idled after each click so the next dialog exists before getLatestAlertDialog reads it.
     */
    private void changeCard(MyInfo info, String number) {
        info.findViewById(R.id.fBtnWish).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.digPasswd)).setText(number);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("정말 수정하시겠습니까?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the full-screen card, opened by a tap on my info's barcode, loads. */
    private Object memCardModel(MyInfo info) throws Exception {
        info.findViewById(R.id.backdrop).performClick();
        return glideModel(open(MemCardActivity.class, shadowOf(info).getNextStartedActivity()).findViewById(R.id.memNum));
    }

    @Test
    public void cardNumberChangeIsKeptAndEmptyMeansTheMembersCard() throws Exception {
        MyInfo info = open(MyInfo.class, new Intent());
        changeCard(info, "8809999999999");
        // The new number is kept in andmart_pref under key_mem_card.
        assertEquals("8809999999999", app.getSharedPreferences("andmart_pref", Activity.MODE_PRIVATE).getString("key_mem_card", null));
        assertEquals("http://mart-server.example/barcode/test_ean13.php?text=8809999999999", glideModel(info.findViewById(R.id.backdrop)));
        assertEquals("http://store-server.example/barcode/test_ean13.php?text=8809999999999", memCardModel(info));
        // A newly opened info screen reads the saved number rather than msImgPointCard.
        info = open(MyInfo.class, new Intent());
        assertEquals("http://mart-server.example/barcode/test_ean13.php?text=8809999999999", glideModel(info.findViewById(R.id.backdrop)));

        // An empty entry is stored as "", and both screens then fall back to the member's own card
        // number from msImgPointCard.
        changeCard(info, "");
        assertEquals("", app.getSharedPreferences("andmart_pref", Activity.MODE_PRIVATE).getString("key_mem_card", null));
        assertEquals("http://mart-server.example/barcode/test_ean13.php?text=8801234567890", glideModel(info.findViewById(R.id.backdrop)));
        assertEquals("http://store-server.example/barcode/test_ean13.php?text=8801234567890", memCardModel(info));
    }

    @Test
    public void noticesListAndOpen() throws Exception {
        MyInfo info = open(MyInfo.class, new Intent());
        info.findViewById(R.id.btnMenuNotic).performClick();
        Notice notice = open(Notice.class, shadowOf(info).getNextStartedActivity());
        ListView list = loadedList(notice);
        // The server answers with two notices, the first being the one checked below.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("연말 영업시간 안내", rowText(list, 0, R.id.noticeTitle));
        assertEquals("2026-12-01", rowText(list, 0, R.id.noticeDate));

        click(list, 0);
        NoticeView view = open(NoticeView.class, shadowOf(notice).getNextStartedActivity());
        // The notice body arrives asynchronously after the screen opens.
        await(() -> text(view, R.id.noticeContent).length() > 0);
        assertEquals("12월 31일은 오후 6시까지 영업합니다.", text(view, R.id.noticeContent));
        assertEquals("http://shop.example/shoping/upload/notice/notice1.png", glideModel(view.findViewById(R.id.noticeImg)));
    }

    @Test
    public void boardListsAndOpens() {
        BbsList board = open(BbsList.class, new Intent());
        ListView list = loadedList(board);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("주차장 이용 문의", rowText(list, 0, R.id.noticeTitle));
        click(list, 0);
        BbsListView view = open(BbsListView.class, shadowOf(board).getNextStartedActivity());
        await(() -> text(view, R.id.noticeContent).length() > 0);
        assertEquals("마트 이용 고객은 2시간 무료 주차입니다.", text(view, R.id.noticeContent));
    }

    @Test
    public void emptyBoardAnswersShowAnEmptyListAndLeaveThePostBlank() {
        // With the bbs table empty, the list still gets an adapter, with zero rows and a toast.
        server.table("bbs").clear();
        ListView list = loadedList(open(BbsList.class, new Intent()));
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("검색된 공지가 없습니다.", ShadowToast.getTextOfLatestToast());

        // Opening post "1" of part "bbs" against the empty table gives an empty answer: a toast
        // and a blank body.
        BbsListView view = open(BbsListView.class, new Intent("MY_ORDER").putExtra("data", "1").putExtra("part", "bbs"));
        await(() -> "검색된 상품이 없습니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text(view, R.id.noticeContent));
    }

    @Test
    public void customVoiceListsAndSends() {
        CustomVoice voice = open(CustomVoice.class, new Intent("BBS").putExtra("type", "CVoice"));
        ListView list = loadedList(voice);
        assertEquals(1, list.getAdapter().getCount());
        click(list, 0);
        // Tapping an entry shows a dialog whose message ends with the answer text.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("[답변] 다음 주부터 입고됩니다. 감사합니다."));

        // Empty text is refused with a toast before anything is sent.
        voice.findViewById(R.id.btnVoiceSend).performClick();
        assertEquals("내용을 입력해주세요.", ShadowToast.getTextOfLatestToast());
        ((EditText) voice.findViewById(R.id.edtVoice)).setText("계산대를 늘려주세요.");
        voice.findViewById(R.id.btnVoiceSend).performClick();
        // After a send the list reloads, and the new entry comes first.
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals("계산대를 늘려주세요.", rowText(list, 0, R.id.noticeTitle));
        // The server row is found by its sync_flag column holding the sent text, and its member is
        // msMemberIdx.
        assertEquals("1", server.row("cvoice", "sync_flag", "계산대를 늘려주세요.").get("_member"));
    }

    @Test
    public void settingsChangeWhatThePushCodeReads() {
        SettingsApp settings = Robolectric.buildActivity(SettingsApp.class).setup().get();
        // All eight push preference keys must exist on the settings screen.
        for (String key : new String[] {"push_no", "push_task", "push_sound", "push_vib", "push_task_admin", "push_sound_admin", "push_vib_admin", "push_vib_rec_admin"})
            assertTrue(key, settings.findPreference(key) != null);
        ((CheckBoxPreference) settings.findPreference("push_task")).setChecked(true);
        ((CheckBoxPreference) settings.findPreference("push_vib")).setChecked(false);
        // Checking the boxes writes straight to the default shared preferences, which is where
        // these values are read back.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("push_task", false));
        assertTrue(!PreferenceManager.getDefaultSharedPreferences(app).getBoolean("push_vib", true));
    }

    /** A message as the push service stores it; dates are "yy-MM-dd". */
    static long storeMessage(String title, String from, String to) {
        ContentValues cv = new ContentValues();
        cv.put("r_datetime", System.currentTimeMillis());
        cv.put("msg_title", title);
        cv.put("msg_msg", title + " 행사를 확인하세요");
        cv.put("msg_period1", from);
        cv.put("msg_period2", to);
        cv.put("msg_image", "http://image-host.example/shoping/upload/push/big.png");
        cv.put("msg_image_s", "http://image-host.example/shoping/upload/push/small.png");
        cv.put("msg_saleid", "7");
        cv.put("msg_type", "img_txt");
        return MainActivity.mMartDatabaseHelper.insertMsg("table_Msg", cv);
    }

    static String day(int offset) {
        // offset is widened to long when multiplied by DAY_IN_MILLIS, so day(-1) is yesterday and
        // day(6) is six days ahead, both in "yy-MM-dd".
        return new SimpleDateFormat("yy-MM-dd").format(new Date(System.currentTimeMillis() + offset * DateUtils.DAY_IN_MILLIS));
    }

    @Test
    public void messagesListCurrentOnesAndATapOpensThePopUpAndMarksItRead() {
        // This one ended yesterday, so the list leaves it out; the other two are current.
        storeMessage("지난 행사", day(-10), day(-1));
        long today = storeMessage("오늘만 특가", day(0), day(0));
        long week = storeMessage("주간 행사", day(-1), day(6));
        Messge messages = open(Messge.class, new Intent());
        ListView list = (ListView) messages.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());

        // The test does not fix the row order, so the first row's title decides which stored id it
        // belongs to.
        View row = list.getAdapter().getView(0, null, list);
        String title = ((TextView) row.findViewById(R.id.Txt_memberName)).getText().toString();
        long id = title.equals("주간 행사") ? week : today;
        // An unread message shows the new marker; once it is read, the marker becomes INVISIBLE.
        assertEquals(View.VISIBLE, row.findViewById(R.id.ivPushNew).getVisibility());
        // The list date comes from r_datetime, which is today.
        assertEquals(new SimpleDateFormat("yyyy년 MM월 dd일").format(new Date()), ((TextView) row.findViewById(R.id.msgDate)).getText().toString());
        for (int n = 0; n < 2; n++) {
            View r = list.getAdapter().getView(n, null, list);
            boolean isWeek = ((TextView) r.findViewById(R.id.Txt_memberName)).getText().toString().equals("주간 행사");
            // The period line shows only for the multi-day message and is hidden for the one-day
            // one.
            assertEquals(isWeek ? View.VISIBLE : View.GONE, r.findViewById(R.id.msgProd).getVisibility());
            if (isWeek) assertEquals("기간:" + day(-1) + " ~ " + day(6), ((TextView) r.findViewById(R.id.msgProd)).getText().toString());
        }

        // The click passes the row's database id, which the screen uses to mark that message as
        // read.
        list.performItemClick(row, 0, id);
        Intent pop = shadowOf(messages).getNextStartedActivity();
        assertEquals("POP", pop.getAction());
        assertEquals(title, pop.getStringExtra("sale_title"));
        assertEquals("img_txt", pop.getStringExtra("pop_type"));
        // Reads msg_read straight from the database to confirm the click set it to 1.
        Cursor c = MainActivity.mMartDatabaseHelper.query("table_Msg", new String[] {"msg_read"}, "_id=?", new String[] {String.valueOf(id)}, null, null, null);
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        c.close();
        list = (ListView) open(Messge.class, new Intent()).findViewById(android.R.id.list);
        assertEquals(View.INVISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.ivPushNew).getVisibility());

        PopUpActivity popUp = open(PopUpActivity.class, pop);
        assertEquals(title, text(popUp, R.id.popTitle));
        assertEquals(title + " 행사를 확인하세요", text(popUp, R.id.popSubTitle));
        popUp.findViewById(R.id.popClose).performClick();
        assertTrue(popUp.isFinishing());
    }

    @Test
    public void popUpShowsThePictureItsTypeAsks() throws Exception {
        // Base intent copied with new Intent(pop) for each type, so each screen gets its own
        // pop_type.
        Intent pop = new Intent("POP").putExtra("sale_title", "과일 세일").putExtra("img_big", "http://image-host.example/big.png").putExtra("img_small", "http://image-host.example/small.png");
        // "img" loads the big image and hides the subtitle, while "img_list" loads the small one.
        PopUpActivity img = open(PopUpActivity.class, new Intent(pop).putExtra("pop_type", "img"));
        assertEquals("http://image-host.example/big.png", glideModel(img.findViewById(R.id.popImg)));
        assertEquals(View.GONE, img.findViewById(R.id.popSubTitle).getVisibility());
        PopUpActivity list = open(PopUpActivity.class, new Intent(pop).putExtra("pop_type", "img_list"));
        assertEquals("http://image-host.example/small.png", glideModel(list.findViewById(R.id.popImg)));
    }

    @Test
    public void flyerPageLoadsItsUrlAndHomeCloses() {
        String url = "http://mart-server.example/shoping/mobile_event.php";
        JunDanActivity flyer = open(JunDanActivity.class, new Intent("GO_URL").putExtra("url", url));
        // The WebView loads exactly the url extra.
        assertEquals(url, shadowOf((WebView) flyer.findViewById(R.id.wvBd)).getLastLoadedUrl());
        flyer.findViewById(R.id.homeBtn).performClick();
        assertTrue(flyer.isFinishing());
    }
}
