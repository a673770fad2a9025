/*
 * Robolectric tests of the Intro launch screen and the phone log-in screen. setUp recreates the
 * server and stores a saved id and password, which Intro uses to log in. The tests cover a
 * successful log-in into MainActivity, a refusal back to Agreement, no network, an unreachable
 * server, and the update and notice dialogs the server's answer can trigger. Most checks go
 * through AppTesting.await or awaitStarted, because the requests finish on background threads and
 * post their results to the main looper.
 */
package com.lorsavan.martmanSunmart01;

import static com.lorsavan.martmanSunmart01.AppTesting.await;
import static com.lorsavan.martmanSunmart01.AppTesting.awaitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.lorsavan.martmanSunmart01.martsync.client.NetworkManager;
import com.lorsavan.martmanSunmart01.server.ShopServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {
    private ShopServer server;

    @Before
    public void setUp() throws Exception {
        server = ShopServer.forApp();
        // The preference file name and keys must match what Intro reads. commit() writes
        // synchronously, so the values are stored before the activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("andmart_pref", Activity.MODE_PRIVATE).edit()
                .putString("key_id", "010-1234-5678").putString("key_pw", "1111").commit();
    }

    private Intro intro() {
        return Robolectric.buildActivity(Intro.class).setup().get();
    }

    @Test
    public void aMemberLogsInAndTheMainScreenGetsItsState() {
        Intent next = awaitStarted(intro());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Intro fills these static MainActivity fields from the log-in reply before starting the
        // next screen.
        assertEquals("8801234567890", MainActivity.msImgPointCard);
        assertEquals(1, MainActivity.msMemberIdx);
        assertEquals(ShopServer.today(), MainActivity.mToday);
        assertEquals(2, MainActivity.ContentCoupon.size());

        awaitStarted(intro()); // a restart from Intro loads the lists anew
        // The list sizes must equal the number of product rows the server flags with "_sale" or
        // "_daily" set to "1".
        assertEquals(server.rows("product", "_sale", "1").size(), MainActivity.ContentMainSale.size());
        assertEquals(server.rows("product", "_daily", "1").size(), MainActivity.ContentDailySale.size());
    }

    @Test
    public void aRefusedLogInGoesBackToTheAgreement() {
        // Overwriting only the saved password makes the server refuse the log-in; the screen must
        // then return to Agreement with the refusal toast.
        RuntimeEnvironment.getApplication().getSharedPreferences("andmart_pref", Activity.MODE_PRIVATE).edit().putString("key_pw", "0000").commit();
        Intent next = awaitStarted(intro());
        assertEquals(Agreement.class.getName(), next.getComponent().getClassName());
        assertEquals("다른 기기에서 사용하고 있습니다. 삭제후 다시 설치해주세요!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnreachableServerIsReported() {
        // Evicting pooled connections keeps an earlier kept-alive connection from being reused, so
        // the next request has to open a new one under the changed proxy setting.
        NetworkManager.getInstance(RuntimeEnvironment.getApplication()).getClient().connectionPool().evictAll();
        System.setProperty("http.proxyPort", "1");
        Intro intro = intro();
        await(() -> "접속이 원할화지 않습니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(intro).getNextStartedActivity());
    }

    @Test
    public void noNetworkShowsTheToastAndStaysPut() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the toast is checked without waiting, so Intro must show it
        // while the activity is being set up and must start nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        Intro intro = intro();
        assertEquals("네트워크 연결을 확인해주세요!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(intro).getNextStartedActivity());
    }

    @Test
    public void theServersAnswerCanAskForAnUpdateOrShowANotice() {
        // A bg_color that differs from the installed version makes Intro offer an update; the
        // negative button declines it and continues to MainActivity.
        server.table("login").get(0).put("bg_color", "9");
        Intro intro = intro();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(" 업데이트 안내", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(MainActivity.class.getName(), awaitStarted(intro).getComponent().getClassName());

        server.table("login").get(0).put("bg_color", "1"); // the installed version: no update
        server.table("login").get(1).put("todo_prod1", "시스템 점검 중입니다.");
        intro = intro();
        // getLatestAlertDialog still returns the earlier update dialog, so the wait is for a
        // different dialog instance.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        assertEquals("시스템 점검 중입니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(shadowOf(intro).getNextStartedActivity());
    }

    @Test
    public void phoneLogInNamesAnEmptyFieldAndAWrongCode() {
        LogInPhoneNum login = Robolectric.buildActivity(LogInPhoneNum.class).setup().get();
        // Tapping the button with an empty phone field must show the toast at once; a filled field
        // sends a code, and that result is awaited.
        login.findViewById(R.id.btnCertReq).performClick();
        assertEquals("휴대폰 번호를 입력해주세요.", ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.edtPhone)).setText("010-1234-5678");
        login.findViewById(R.id.btnCertReq).performClick();
        await(() -> "인증번호를 발송했습니다.".equals(ShadowToast.getTextOfLatestToast()));
        login.findViewById(R.id.btnLogIn).performClick();
        assertEquals("인증번호를 입력해주세요.", ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.edtCert)).setText("x" + server.smsCode("010-1234-5678"));
        ((EditText) login.findViewById(R.id.edtName)).setText("김민수");
        ((EditText) login.findViewById(R.id.edtPw)).setText("1111");
        // The entered code carries an extra prefix, so it can never equal the code the server
        // sent; the mismatch toast must appear and nothing may start.
        login.findViewById(R.id.btnLogIn).performClick();
        await(() -> "인증번호가 일치하지 않습니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
