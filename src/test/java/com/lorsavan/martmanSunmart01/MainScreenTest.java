/*
 * End-to-end Robolectric tests of MainActivity after a log-in through Intro, against the in-memory
 * ShopServer tables. They cover the pager pages, product rows, cart counter, coupon dialogs and
 * header buttons. The helpers read the screen as it is drawn. page() switches the pager and finds
 * the fragment by the tag FragmentPagerAdapter gives it. row() binds a fresh view holder for one
 * adapter position. cart() joins the count and total texts. Checks are awaited when the screen's
 * requests run on background threads; the last group pins down formatting, date-range and
 * reply-handling rules.
 */
package com.lorsavan.martmanSunmart01;

import static com.lorsavan.martmanSunmart01.AppTesting.await;
import static com.lorsavan.martmanSunmart01.AppTesting.awaitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsavan.martmanSunmart01.martutils.Utils;
import com.lorsavan.martmanSunmart01.server.ShopServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The main screen after log-in: its pages, product lists, cart, coupons and buttons. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private ShopServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = ShopServer.forApp();
    }

    /** Member 1 logs in as Intro does it with the saved id and password; the main screen Intro starts opens. */
    private void logIn() {
        logIn(null);
    }

    /** As logIn(), with the main screen's background tasks handed to the given list (null: run as usual). */
    private void logIn(List<Runnable> tasks) {
        RuntimeEnvironment.getApplication().getSharedPreferences("andmart_pref", Activity.MODE_PRIVATE).edit()
                .putString("key_id", "010-1234-5678").putString("key_pw", "1111").putString("key_frist_con", "true").commit();
        Intent next = awaitStarted(Robolectric.buildActivity(Intro.class).setup().get());
        // The executor is overridden only after Intro has finished, so only the main screen's
        // background tasks are collected and the test decides when they run.
        if (tasks != null) ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        controller = Robolectric.buildActivity(MainActivity.class, next).setup().visible();
        main = controller.get();
        // An always-true condition makes await idle the main looper once, running whatever setup
        // posted.
        await(() -> true);
    }

    private Fragment page(int n) {
        main.mViewPager.getViewPager().setCurrentItem(n);
        // The fragment is found by the pager adapter's tag, "android:switcher:" plus the pager id
        // and the position.
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + main.mViewPager.getViewPager().getId() + ":" + n);
    }

    /** Row n of a page's product list as the list draws it (0 is the header). */
    private View row(int page, int n) {
        RecyclerView list = (RecyclerView) page(page).getView();
        RecyclerView.Adapter adapter = list.getAdapter();
        // Creating and binding a holder directly gives the row's content without layout or
        // scrolling, so off-screen positions can be read too.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(n));
        adapter.bindViewHolder(holder, n);
        return holder.itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private List<String> names(int page) {
        List<String> names = new ArrayList<>();
        // Position 0 is the header, so counting starts at 1. Non-breaking spaces are turned into
        // plain spaces so the names compare with ordinary strings.
        for (int n = 1; n < ((RecyclerView) page(page).getView()).getAdapter().getItemCount(); n++) names.add(text(row(page, n), R.id.Txt_prodName).replace('\u00A0', ' '));
        return names;
    }

    private String cart() {
        return text(main.getWindow().getDecorView(), R.id.txtCartCnt) + "/" + text(main.getWindow().getDecorView(), R.id.txtCartTotal);
    }

    private AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps a dialog button; its listener runs from the main looper. */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // The button's listener runs from the main looper, so idling it makes the dialog's effect
        // visible before the next step.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Sets a row's quantity with its quantity dialog, then taps its cart button. */
    private void addToCart(int page, int n, String cnt) {
        row(page, n).findViewById(R.id.cntRowBtn).performClick();
        ((TextView) dialog().findViewById(R.id.digCnt)).setText(cnt);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // The cart button is tapped on a freshly bound row, so it sees the quantity the dialog
        // just set.
        row(page, n).findViewById(R.id.jangBtn).performClick();
    }

    @Test
    public void afterLogInTheMainScreenShowsTheSaleList() {
        logIn();
        assertEquals(List.of("사과 1.5kg", "배 3입"), names(0));
        assertEquals("이번 주 행사", text(row(0, 0), R.id.headerTitle));
        // An empty cart reads "0/0", count then total.
        assertEquals("0/0", cart());
    }

    @Test
    public void aCategoryTappedInTheMenuShowsItsProducts() {
        logIn();
        ListView categories = (ListView) page(2).getView().findViewById(R.id.list_cate);
        // Tapping the second category reloads page 0's list; the names are awaited until the new
        // products arrive.
        categories.performItemClick(null, 1, 1);
        await(() -> names(0).contains("양파 1망"));
        assertEquals(List.of("양파 1망", "생수 2L 6입", "대파 1단"), names(0));
        assertEquals("채소", text(row(0, 0), R.id.headerTitle));
        assertEquals(Intro.msImgSvr + "/shoping/upload/category/veg.png", MainActivity.mSvrImg);
        ((ListView) page(2).getView().findViewById(R.id.list_cate_max)).performItemClick(null, 1, 1);
        // Choosing the second entry of the upper list swaps the categories shown in the lower
        // list, whose first entry is checked.
        assertEquals("정육", categories.getAdapter().getItem(0));
        categories.performItemClick(null, 0, 0);
        await(() -> names(0).equals(List.of("한우 등심 300g")));
    }

    @Test
    public void aSaleRowOpensItsList() {
        logIn();
        ((ListView) page(3).getView().findViewById(R.id.list_cate)).performItemClick(null, 1, 1);
        await(() -> names(0).equals(List.of("한우 등심 300g")));
    }

    @Test
    public void anAlwaysCellOpensItsList() {
        logIn();
        ListView grid = (ListView) page(4).getView().findViewById(R.id.listview);
        await(() -> grid.getAdapter() != null);
        android.view.ViewGroup cells = (android.view.ViewGroup) grid.getAdapter().getView(1, null, grid);
        cells.getChildAt(1).performClick();
        await(() -> names(0).equals(List.of("우유 1L")));
        // Opening a list from a page-4 cell must also switch the pager back to page 0.
        assertEquals(0, main.mViewPager.getViewPager().getCurrentItem());
    }

    @Test
    public void addingThreeRaisesTheCartByWhatTheServerComputed() {
        logIn();
        addToCart(0, 1, "3");
        // Three units give a total of 29700, so one unit costs 9900. Adding one more keeps a
        // single cart line and raises the total to 4 × 9900 = 39600, which shows the server adds
        // to the existing line's quantity.
        await(() -> cart().equals("1/29700"));
        assertEquals("3", server.rows("cart", "_member", "1").get(0).get("cnt"));
        addToCart(0, 1, "1");
        await(() -> cart().equals("1/39600"));
    }

    @Test
    public void anOptionProductAsksForItsOptionFirst() {
        logIn();
        row(0, 2).findViewById(R.id.jangBtn).performClick();
        // For a product with options, the cart button first shows a two-entry option list, and
        // nothing reaches the server's cart until an option is picked.
        assertEquals(2, dialog().getListView().getCount());
        assertTrue(server.table("cart").isEmpty());
        shadowOf(dialog()).clickOnItem(1);
        await(() -> cart().equals("1/8500"));
        assertEquals("일반포장", server.table("cart").get(0).get("option"));
    }

    @Test
    public void aDailyProductOutsideItsPeriodIsRefused() {
        logIn();
        assertEquals(List.of("삼겹살 500g", "딸기 500g"), names(1));
        // Row 2 of the daily page is outside its sale period and must be refused with a dialog;
        // row 1 is inside its period and adds normally.
        row(1, 2).findViewById(R.id.jangBtn).performClick();
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("아직 행사 기간이 아닙니다."));
        row(1, 1).findViewById(R.id.jangBtn).performClick();
        await(() -> cart().equals("1/12900"));
        assertEquals(1, server.table("cart").size());
    }

    @Test
    public void aPreOrderProductTakesAReservation() {
        // The added daily product carries a comment_count value that marks it as a pre-order, so
        // its row hides the cart buttons and offers a reservation instead.
        server.table("product").add(new java.util.LinkedHashMap<>(java.util.Map.of("sync_okid", "110", "sync_flag", "수박 1통", "biz_sync_id", "19900",
                "comment_count", "(사전예약)", "table_name", "upload/prod/110.png", "_daily", "1")));
        logIn();
        View melon = row(1, 3);
        assertEquals(View.INVISIBLE, melon.findViewById(R.id.layCartBtn).getVisibility());
        melon.findViewById(R.id.saResBtn).performClick();
        ((TextView) dialog().findViewById(R.id.digCnt)).setText("2");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        await(() -> "사전예약이 접수되었습니다.".equals(ShadowToast.getTextOfLatestToast()));
        // The reservation row must keep the quantity from the dialog and the logged-in member's
        // index.
        assertEquals("2", server.table("reservation").get(0).get("cnt"));
        assertEquals("1", server.table("reservation").get(0).get("_member"));
    }

    /** Coupon row n, scrolled into view and laid out. */
    private View couponRow(int n) {
        RecyclerView list = (RecyclerView) page(5).getView();
        // The holder exists only after the adapter has the row and the list has been scrolled,
        // measured and laid out at its current size; otherwise findViewHolderForAdapterPosition
        // could return null.
        await(() -> list.getAdapter().getItemCount() > n);
        list.scrollToPosition(n);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(n).itemView;
    }

    /** Taps coupon row n as a finger would (a down and an up on it). */
    private void tapCoupon(int n) {
        View child = couponRow(n);
        RecyclerView list = (RecyclerView) child.getParent();
        // The child's left and top are relative to the list, so a point 5 px inside its corner
        // lands on the row when dispatched to the list.
        float x = child.getLeft() + 5, y = child.getTop() + 5;
        // The down and up events, 10 ms apart at the same point, make the list register a tap on
        // the row.
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    private String useCouponWith(String code) {
        tapCoupon(0);
        ((TextView) dialog().findViewById(R.id.digPasswd)).setText(code);
        AlertDialog use = dialog();
        press(use, AlertDialog.BUTTON_POSITIVE);
        // If pressing the button opened no new dialog, the use dialog is still the latest and ""
        // is returned; otherwise the newer dialog's title is.
        return dialog() == use ? "" : shadowOf(dialog()).getTitle().toString();
    }

    @Test
    public void aCouponNeedingACodeTakesOnlyTheRightOneAndShowsUsedAfterwards() {
        logIn();
        // An empty code and a wrong code each raise their own dialog, and neither records a use on
        // the server.
        assertEquals("인증번호 요청", useCouponWith(""));
        assertEquals("인증번호 불일치", useCouponWith("9999"));
        assertTrue(server.table("coupon_used").isEmpty());
        useCouponWith("1234");
        // A correct code must record the use and mark the coupon with table_name "yes"; after
        // that, tapping the coupon reports it as already used and its row shows the used suffix.
        await(() -> !server.table("coupon_used").isEmpty() && MainActivity.ContentCoupon.get(0).getTable_name().equals("yes"));
        tapCoupon(0);
        assertEquals("이미 사용된 쿠폰입니다.", shadowOf(dialog()).getMessage().toString());
        assertTrue(text(couponRow(0), R.id.cpDisp).endsWith("사용됨"));
    }

    @Test
    public void theScreenRecreatedAfterARotationShowsItsMenus() {
        logIn();
        // recreate() rebuilds the activity the way a rotation does, so the menus must be filled
        // again on the new instance.
        controller.recreate();
        main = controller.get();
        assertEquals("과일", ((ListView) page(2).getView().findViewById(R.id.list_cate)).getAdapter().getItem(0));
        ListView grid = (ListView) page(4).getView().findViewById(R.id.listview);
        await(() -> grid.getAdapter() != null);
    }

    @Test
    public void repliesThatArriveAfterTheScreenIsGoneAreDropped() {
        List<Runnable> tasks = new ArrayList<>();
        logIn(tasks);
        ((ListView) page(2).getView().findViewById(R.id.list_cate)).performItemClick(null, 1, 1);
        addToCart(0, 1, "1");
        // The screen is destroyed before its captured tasks run, so their replies arrive with no
        // screen left. The requests still reach the server, which holds one cart line, and
        // handling the late replies must not fail the test.
        controller.pause().stop().destroy();
        for (Runnable task : tasks) task.run();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, server.table("cart").size());
    }

    @Test
    public void theButtonsOpenTheMemberScreensAndTheEventPage() {
        logIn();
        main.findViewById(R.id.btnEvent).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(JunDanActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("GO_URL", next.getAction());
        assertEquals("http://mart-server.example/shoping/mobile_event.php", next.getStringExtra("url"));
        main.findViewById(R.id.btnMyInfo).performClick();
        assertEquals(MyInfo.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.btnMsg).performClick();
        assertEquals(Messge.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.btnBbs).performClick();
        assertEquals(BbsList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    // The rules the jobs rest on.

    @Test
    public void salePercentIsTruncatedAndUnderOnePercentShowsDc() {
        logIn();
        // The percentage is truncated, not rounded; a row with no sale hides the percentage view.
        assertEquals("17%", text(row(0, 1), R.id.Txt_salePer));
        assertEquals(View.GONE, row(0, 2).findViewById(R.id.salePer).getVisibility());
        ((ListView) page(2).getView().findViewById(R.id.list_cate)).performItemClick(null, 1, 1);
        await(() -> names(0).size() == 3);
        assertEquals("13%", text(row(0, 2), R.id.Txt_salePer));
        // Under one percent, the label shows "DC" instead of a number and the old price is hidden.
        assertEquals("DC", text(row(0, 3), R.id.Txt_salePer));
        assertEquals(View.GONE, row(0, 3).findViewById(R.id.prodOldPrice).getVisibility());
    }

    @Test
    public void todayProdIncludesBothEnds() {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The range includes both ends: a range that starts and ends today counts, while ranges
        // wholly in the future or the past do not.
        assertTrue(Utils.todayProd(today, today));
        assertTrue(Utils.todayProd("2000-01-01", "2099-12-31"));
        assertFalse(Utils.todayProd("2099-01-01", "2099-12-31"));
        assertFalse(Utils.todayProd("2000-01-01", "2000-12-31"));
    }

    @Test
    public void cartRepliesTextPopupAndEmpty() {
        logIn();
        ((ListView) page(2).getView().findViewById(R.id.list_cate)).performItemClick(null, 1, 1);
        await(() -> names(0).size() == 3);
        // Six units exceed the server's limit of five per order, so a popup must appear and the
        // cart must stay "0/0"; two units then give 1/7800 and a toast with the server's text.
        addToCart(0, 2, "6");
        await(() -> "장바구니 안내".equals(shadowOf(dialog()).getTitle()));
        assertEquals("1회 최대 5개까지 구매 가능합니다.", shadowOf(dialog()).getMessage().toString());
        assertEquals("0/0", cart());
        addToCart(0, 2, "2");
        await(() -> cart().equals("1/7800"));
        assertEquals("무거운 상품은 현관 앞에 두고 갑니다.", ShadowToast.getTextOfLatestToast());
        // Removing product 104 from the server makes the next add report a price change.
        // Confirming it finishes the screen and restarts Intro, and the cart counter stays
        // unchanged.
        server.table("product").removeIf(product -> product.get("sync_okid").equals("104"));
        addToCart(0, 1, "1");
        await(() -> "변경된 가격 정보가 있습니다.".equals(shadowOf(dialog()).getTitle()));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        assertEquals(Intro.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1/7800", cart());
    }

    @Test
    public void couponDialogsForNotYetValidViewOnlyAndPlainCoupons() {
        // The copy of coupon 1 with biz_sync_id "3" becomes a third, view-only coupon. Coupon 1
        // becomes a plain coupon that needs no code, and coupon 0 gets a start date far in the
        // future.
        java.util.Map<String, String> viewOnly = new java.util.LinkedHashMap<>(server.table("coupon").get(1));
        viewOnly.put("biz_sync_id", "3");
        server.table("coupon").add(viewOnly);
        server.table("coupon").get(1).put("event_pid", "plain");
        server.table("coupon").get(0).put("todo_prod1", "2099-01-01");
        logIn();
        tapCoupon(0);
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("사용기간: 2099.01.01~2099.12.31"));
        assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        tapCoupon(2);
        assertEquals(View.GONE, dialog().findViewById(R.id.digPasswd).getVisibility());
        assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        tapCoupon(1);
        assertEquals(View.GONE, dialog().findViewById(R.id.digPasswd).getVisibility());
        // A plain coupon is used straight from its dialog, and the server records it under coupon
        // "2".
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        await(() -> server.table("coupon_used").size() == 1);
        assertEquals("2", server.table("coupon_used").get(0).get("coupon"));
    }
}
