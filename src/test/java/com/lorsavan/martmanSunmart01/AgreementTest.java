/*
 * Robolectric tests of the Agreement consent screen. They click its checkboxes and buttons, then
 * check enabled states, dialogs and the started intent. Each test builds a fresh activity after
 * ShopServer.forApp() in setUp. The tests pin down the screen's rules: boxes 2 and 3 are required
 * to enable the agree button, and box 1 follows and sets all the others.
 */
package com.lorsavan.martmanSunmart01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.lorsavan.martmanSunmart01.server.ShopServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AgreementTest {
    private Agreement agreement;

    @Before
    public void setUp() throws Exception {
        // This is called before the activity is built, so the server set-up is in place when the
        // activity starts.
        ShopServer.forApp();
        agreement = Robolectric.buildActivity(Agreement.class).setup().get();
    }

    private CheckBox box(int id) {
        return (CheckBox) agreement.findViewById(id);
    }

    private void click(int id) {
        agreement.findViewById(id).performClick();
    }

    @Test
    public void requiredBoxesEnableAgreeAndAllFollowsTheOthers() {
        View agree = agreement.findViewById(R.id.btnAgreeMent);
        // Box 2 alone leaves the agree button disabled; adding box 3 enables it, but box 1 stays
        // unchecked until boxes 4 and 5 are also checked.
        click(R.id.ckAgreement2);
        assertFalse(agree.isEnabled());
        click(R.id.ckAgreement3);
        assertTrue(agree.isEnabled());
        assertFalse(box(R.id.ckAgreement1).isChecked());
        click(R.id.ckAgreement4);
        click(R.id.ckAgreement5);
        assertTrue(box(R.id.ckAgreement1).isChecked());
        // Tapping box 1 while everything is checked clears every box, including the required box
        // 3, so the agree button disables again.
        click(R.id.ckAgreement1);
        assertFalse(box(R.id.ckAgreement3).isChecked());
        assertFalse(agree.isEnabled());
    }

    @Test
    public void missingRequiredConsentAsksToAgreeToAll() {
        // Box 1 checks everything, then box 2 removes a required consent. The dialog's positive
        // button must restore all the boxes, and no activity may start.
        click(R.id.ckAgreement1);
        click(R.id.ckAgreement2);
        click(R.id.btnAgreeMent);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The recheck is awaited because the dialog listener's effect may reach the views only
        // after the main looper runs.
        AppTesting.await(() -> box(R.id.ckAgreement2).isChecked() && box(R.id.ckAgreement5).isChecked());
        assertNull(shadowOf(agreement).getNextStartedActivity());
    }

    @Test
    public void optionalConsentIsWarnedOnceThenPushIsOff() {
        // Only the required boxes are checked. The first tap on agree shows a notice dialog and
        // starts nothing; the second tap goes on to LogInPhoneNum, finishes the screen and passes
        // pushOn as the string "false".
        click(R.id.ckAgreement2);
        click(R.id.ckAgreement3);
        click(R.id.btnAgreeMent);
        assertEquals("서비스 안내", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(shadowOf(agreement).getNextStartedActivity());
        click(R.id.btnAgreeMent);
        Intent next = shadowOf(agreement).getNextStartedActivity();
        assertEquals(LogInPhoneNum.class.getName(), next.getComponent().getClassName());
        assertEquals("false", next.getStringExtra("pushOn"));
        assertTrue(agreement.isFinishing());
    }

    @Test
    public void termsLinksOpenTheServersPages() {
        // The terms link must open webViewActivity with the goWeb action and a url extra built
        // from the server's web-view page.
        click(R.id.tvA2);
        Intent next = shadowOf(agreement).getNextStartedActivity();
        assertEquals(webViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("goWeb", next.getAction());
        assertEquals("http://mart-server.example/shoping/mobile_webview.php?type=xSave", next.getStringExtra("url"));
    }

    @Test
    public void phoneStatePermissionAnsweredEitherWayHidesThePrompt() {
        // The prompt hides without the permission. The test then shows it again and grants
        // READ_PHONE_STATE to cover the other branch.
        click(R.id.btnAgConf);
        assertEquals(View.GONE, agreement.findViewById(R.id.agLay).getVisibility());
        agreement.findViewById(R.id.agLay).setVisibility(View.VISIBLE);
        shadowOf(agreement.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");
        click(R.id.btnAgConf);
        assertEquals(View.GONE, agreement.findViewById(R.id.agLay).getVisibility());
    }
}
