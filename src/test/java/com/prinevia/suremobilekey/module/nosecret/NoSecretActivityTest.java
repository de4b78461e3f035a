/*
 * Tests the PIN-free and fingerprint screen under Robolectric against the test key server, with Rx
 * made synchronous and a fingerprint sensor reporting one enrolled print. Switch taps go through
 * tap, because the screen reacts only to pressed switches. Each change the screen makes asks
 * VerifyPinActivity (type 4) for the PIN, and answerPin returns a PIN result while pausing and
 * resuming the screen around it. Outcomes are checked on the server account's noPinUntil, on
 * stored preferences, and on the remaining-time text.
 */
package com.prinevia.suremobilekey.module.nosecret;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.prinevia.suremobilekey.R;
import com.prinevia.suremobilekey.module.password.VerifyPinActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import app.device.PrefsHelper;
import keyserver.Account;
import testsupport.Rx;
import testsupport.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NoSecretActivityTest {
    private Context context;
    /**
     * The logged-in user's server account; tests write noPinUntil directly and read it back after
     * the screen acts.
     */
    private Account account;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        TestServer.start();
        // Synchronous Rx lets each server call finish before the next assertion runs.
        Rx.synchronous();
        account = TestServer.server().account(TestServer.loggedInUser());
        // Hardware present and one enrolled print, so the fingerprint switch can be used.
        fingerprints().setIsHardwareDetected(true);
        fingerprints().setDefaultFingerprints(1);
    }

    private ShadowFingerprintManager fingerprints() {
        return Shadow.extract(context.getSystemService(FingerprintManager.class));
    }

    @After
    public void tearDown() {
        Rx.reset();
    }

    /** a tap on the switch (the screen acts only on pressed switches) */
    private static void tap(Switch s) {
        // The pressed state is cleared again so each tap starts from an unpressed switch.
        s.setPressed(true);
        s.performClick();
        s.setPressed(false);
    }

    /** answers the VerifyPinActivity the screen started with the PIN; the screen resumes */
    private static void answerPin(ActivityController<NoSecretActivity> c, int requestCode, String pin) {
        // Request code 1001 belongs to the PIN-free switch and 1002 to the fingerprint switch.
        ShadowActivity.IntentForResult asked = shadowOf(c.get()).getNextStartedActivityForResult();
        assertEquals(VerifyPinActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(4, asked.intent.getIntExtra("type", 0));
        assertEquals(requestCode, asked.requestCode);
        // Pausing before the result and resuming after it matches returning from another activity.
        c.pause();
        shadowOf(c.get()).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("pin", pin));
        c.resume();
    }

    private static String time(NoSecretActivity screen) {
        // Idling runs the countdown text update posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) screen.findViewById(R.id.secret_time)).getText().toString();
    }

    @Test
    public void showsTheRemainingPinFreeTime() {
        // 26 h + 90 s = 1 day, 2 h, 1 min, 30 s, so the text starts with 01天 02:01: while seconds
        // tick.
        account.noPinUntil = System.currentTimeMillis() + (26 * 3600 + 90) * 1000L;
        NoSecretActivity screen = Robolectric.buildActivity(NoSecretActivity.class).setup().get();
        assertTrue(((Switch) screen.findViewById(R.id.secret_switch)).isChecked());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.secret_time_layout).getVisibility());
        assertTrue(time(screen), time(screen).startsWith("01天 02:01:"));
    }

    @Test
    public void setsAPeriodAfterThePinAndSwitchesItOff() {
        ActivityController<NoSecretActivity> c = Robolectric.buildActivity(NoSecretActivity.class).setup();
        NoSecretActivity screen = c.get();
        Switch secret = screen.findViewById(R.id.secret_switch);
        assertFalse(secret.isChecked());

        tap(secret);
        AlertDialog periods = (AlertDialog) ShadowDialog.getLatestDialog();
        // The third item in the period list; the check after the correct PIN shows it sets four
        // hours.
        periods.getListView().performItemClick(null, 2, 2);
        // A wrong PIN shows the error toast and leaves noPinUntil at 0.
        answerPin(c, 1001, "654321");
        assertEquals("PIN码错误", ShadowToast.getTextOfLatestToast());
        assertEquals(0, account.noPinUntil);

        tap(secret);
        periods = (AlertDialog) ShadowDialog.getLatestDialog();
        periods.getListView().performItemClick(null, 2, 2);
        answerPin(c, 1001, "123456");
        long left = account.noPinUntil - System.currentTimeMillis();
        // Within a minute of four hours, allowing for time spent in the test.
        assertTrue(left > 4 * 3600 * 1000L - 60000 && left <= 4 * 3600 * 1000L);
        assertTrue(secret.isChecked());
        // Exactly 04:00:00 when no whole second has passed yet, otherwise 03:59:xx.
        assertTrue(time(screen), time(screen).startsWith("03:59:") || time(screen).equals("04:00:00"));
        assertTrue(PrefsHelper.isNoSecret(context));

        // Turning the switch off asks only for the PIN; no period list appears.
        tap(secret);
        answerPin(c, 1001, "123456");
        assertEquals(0, account.noPinUntil);
        assertFalse(secret.isChecked());
        assertFalse(PrefsHelper.isNoSecret(context));
    }

    @Test
    public void fingerprintGoesOnWithThePinAndOffWithAFingerprint() {
        ActivityController<NoSecretActivity> c = Robolectric.buildActivity(NoSecretActivity.class).setup();
        NoSecretActivity screen = c.get();
        Switch fp = screen.findViewById(R.id.fp_switch);

        tap(fp);
        answerPin(c, 1002, "000000");
        assertEquals("验证Pin码失败", ShadowToast.getTextOfLatestToast());
        assertFalse(fp.isChecked());
        assertFalse(PrefsHelper.isFpCheck(context));

        tap(fp);
        answerPin(c, 1002, "123456");
        assertTrue(fp.isChecked());
        assertTrue(PrefsHelper.isFpCheck(context));
        // The verified PIN is kept in preferences while fingerprint checking is on.
        assertEquals("123456", PrefsHelper.getPinCode(context));

        // Turning it off shows the fingerprint dialog tagged fpFragment; a recognised finger
        // clears the flag and the stored PIN.
        tap(fp);
        shadowOf(Looper.getMainLooper()).idle();
        FingerprintDialogFragment dialog =
                (FingerprintDialogFragment) screen.getFragmentManager().findFragmentByTag("fpFragment");
        assertTrue(dialog.isAdded());
        fingerprints().authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PrefsHelper.isFpCheck(context));
        assertNull(PrefsHelper.getPinCode(context));
        assertFalse(fp.isChecked());
    }

    @Test
    public void aClosingFingerprintErrorStaysAfterAFailedTouch() throws Exception {
        // Both preferences are set so the switch starts on and a tap asks for a fingerprint.
        PrefsHelper.setFpCheck(context, true);
        PrefsHelper.setPinCode(context, "123456");
        NoSecretActivity screen = Robolectric.buildActivity(NoSecretActivity.class).setup().get();
        tap(screen.findViewById(R.id.fp_switch));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ((FingerprintDialogFragment) screen.getFragmentManager().findFragmentByTag("fpFragment")).getDialog();
        fingerprints().authenticationFails();
        // The error is sent through the shadow's private static pendingCallback field, which is
        // read by reflection; 7 is the platform's lockout error code.
        Field pending = ShadowFingerprintManager.class.getDeclaredField("pendingCallback");
        pending.setAccessible(true);
        ((FingerprintManager.AuthenticationCallback) pending.get(null)).onAuthenticationError(7, "locked out");
        // Two seconds of idle let any delayed tip reset run; the error text must still be shown
        // afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("locked out", ((TextView) dialog.findViewById(R.id.dialog_fp_tip)).getText().toString());
    }
}
