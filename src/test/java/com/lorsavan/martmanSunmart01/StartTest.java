/*
 * Walks a first launch with no saved credentials from Intro through the agreement screen, then
 * phone login with an SMS code read back from the shop server, then a second Intro, to
 * MainActivity. Each step builds the next activity from the intent the previous one started, as
 * returned by awaitStarted. Each step also checks that intent's target, action and extras before
 * going on.
 */
package com.lorsavan.martmanSunmart01;

import static com.lorsavan.martmanSunmart01.AppTesting.await;
import static com.lorsavan.martmanSunmart01.AppTesting.awaitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.lorsavan.martmanSunmart01.server.ShopServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private ShopServer server;

    @Before
    public void setUp() throws Exception {
        server = ShopServer.forApp();
    }

    @Test
    public void newUserAgreesJoinsAndReachesTheMainScreen() {
        Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
        Intent next = awaitStarted(intro);
        assertEquals(Agreement.class.getName(), next.getComponent().getClassName());

        Agreement agreement = Robolectric.buildActivity(Agreement.class, next).setup().get();
        // Only the first agreement box is ticked; that is enough for the agree button to move on,
        // with pushOn set to "true".
        agreement.findViewById(R.id.ckAgreement1).performClick();
        agreement.findViewById(R.id.btnAgreeMent).performClick();
        next = awaitStarted(agreement);
        assertEquals(LogInPhoneNum.class.getName(), next.getComponent().getClassName());
        assertEquals("AGREE", next.getAction());
        assertEquals("true", next.getStringExtra("pushOn"));

        LogInPhoneNum login = Robolectric.buildActivity(LogInPhoneNum.class, next).setup().get();
        ((EditText) login.findViewById(R.id.edtPhone)).setText("010-5555-1234");
        login.findViewById(R.id.btnCertReq).performClick();
        // The code request completes asynchronously, so the test waits until the server holds a
        // code for this phone before typing it in.
        await(() -> server.smsCode("010-5555-1234") != null);
        ((EditText) login.findViewById(R.id.edtCert)).setText(server.smsCode("010-5555-1234"));
        ((EditText) login.findViewById(R.id.edtName)).setText("이영희");
        ((EditText) login.findViewById(R.id.edtPw)).setText("abcd");
        login.findViewById(R.id.btnLogIn).performClick();
        next = awaitStarted(login);
        // A successful login saves the phone as key_id and returns to Intro rather than going
        // straight to the main screen.
        assertEquals(Intro.class.getName(), next.getComponent().getClassName());
        assertEquals("010-5555-1234", login.getSharedPreferences("andmart_pref", Activity.MODE_PRIVATE).getString("key_id", ""));

        intro = Robolectric.buildActivity(Intro.class, next).setup().get();
        next = awaitStarted(intro);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("INTRO", next.getAction());
        // Intro passes MainActivity the action INTRO and sub "1". Before MainActivity is built, it
        // has also filled the static ContentCataRes with three lists, the second holding two
        // entries.
        assertEquals("1", next.getStringExtra("sub"));
        assertTrue(MainActivity.ContentCataRes.length == 3 && MainActivity.ContentCataRes[1].size() == 2);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertNotNull(main.mViewPager);
    }
}
