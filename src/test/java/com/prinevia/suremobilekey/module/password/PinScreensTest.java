package com.prinevia.suremobilekey.module.password;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.prinevia.suremobilekey.R;
import com.prinevia.suremobilekey.module.SureApplication;
import com.prinevia.suremobilekey.module.cert.CertGenKeyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.security.PublicKey;

import app.cert.KeyGenPresenter;
import app.cert.KeyGenView;
import app.device.PrefsHelper;
import common.GlobalState;
import keyserver.Account;
import testsupport.AppSignature;
import testsupport.Rx;
import testsupport.TestServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PinScreensTest {

    private static final int[] KEYS = {R.id.pin_key_0, R.id.pin_key_1, R.id.pin_key_2, R.id.pin_key_3,
            R.id.pin_key_4, R.id.pin_key_5, R.id.pin_key_6, R.id.pin_key_7, R.id.pin_key_8, R.id.pin_key_9};

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        TestServer.start();
        Rx.synchronous();
        AppSignature.install(context);
    }

    @After
    public void tearDown() {
        Rx.reset();
    }

    /** taps the PIN's digits on the pad */
    static void enter(Activity pad, String pin) {
        for (char c : pin.toCharArray()) {
            pad.findViewById(KEYS[c - '0']).performClick();
        }
    }

    /** a logged-in user whose two-party signing key is made (KeyGenPresenter, as CertActivity does) */
    private String userWithKey(boolean manager) {
        String mobile = manager ? TestServer.newManager() : TestServer.newUser();
        TestServer.login(mobile);
        new KeyGenPresenter(new KeyGenView() {
            public void showError(String msg) {
                throw new AssertionError(msg);
            }

            public void onKeySaved() {
            }

            public Context getContext() {
                return context;
            }
        }).generateKey("SM2", "256");
        return mobile;
    }

    private static boolean verifies(PublicKey key, byte[] data, byte[] sig) throws Exception {
        java.security.Signature s = java.security.Signature.getInstance("SM3withSM2", "BC");
        s.initVerify(key);
        s.update(data);
        return s.verify(sig);
    }

    private CustomPinActivity customPin(String caller, Intent intent) {
        ActivityController<CustomPinActivity> c = Robolectric.buildActivity(CustomPinActivity.class,
                intent.putExtra("type", 4));
        shadowOf(c.get()).setCallingPackage(caller);
        return c.setup().get();
    }

    @Test
    public void verifyPinReturnsTheEnteredPin() {
        VerifyPinActivity pad = Robolectric.buildActivity(VerifyPinActivity.class,
                new Intent().putExtra("type", 4)).setup().get();
        enter(pad, "135790");
        assertTrue(pad.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        assertEquals("135790", shadowOf(pad).getResultIntent().getStringExtra("pin"));
    }

    @Test
    public void customPinSignsForThisAppAnotherAppAndAFingerprintAndRefusesAWrongPin() throws Exception {
        String mobile = userWithKey(false);
        PublicKey key = TestServer.server().account(mobile).signPublicKey();
        byte[] data = "{\"login\":\"abc\"}".getBytes();

        CustomPinActivity own = customPin(context.getPackageName(),
                new Intent().putExtra("SignType", "SUREAUTH").putExtra("Data", data));
        enter(own, "123456");
        assertEquals(Activity.RESULT_OK, shadowOf(own).getResultCode());
        byte[] sig = shadowOf(own).getResultIntent().getByteArrayExtra("Data");
        assertEquals("SUREAUTH", shadowOf(own).getResultIntent().getStringExtra("SignType"));
        assertTrue(verifies(key, data, sig));
        assertTrue(GlobalState.hasLastSigData);
        assertArrayEquals(sig, GlobalState.lastSigData);

        PackageInfo bank = new PackageInfo();
        bank.packageName = "com.example.bank";
        bank.signatures = new Signature[]{new Signature("3082bb02")};
        shadowOf(context.getPackageManager()).installPackage(bank);
        CustomPinActivity other = customPin("com.example.bank", new Intent().putExtra("SignType", "SURESIGN")
                .putExtra("Data", data).putExtra("AppId", "bank").putExtra("AppCode", "c1"));
        enter(other, "123456");
        assertEquals(Activity.RESULT_OK, shadowOf(other).getResultCode());
        assertTrue(verifies(key, data, shadowOf(other).getResultIntent().getByteArrayExtra("Data")));

        CustomPinActivity wrong = customPin(context.getPackageName(),
                new Intent().putExtra("SignType", "SUREAUTH").putExtra("Data", data));
        enter(wrong, "654321");
        assertTrue(wrong.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(wrong).getResultCode());
        assertEquals("PIN码错误", ShadowToast.getTextOfLatestToast());

        // fingerprint on (NoSecretActivity stored the PIN): a matching finger signs with it
        PrefsHelper.setFpCheck(context, true);
        PrefsHelper.setPinCode(context, "123456");
        ShadowFingerprintManager fingerprints = Shadow.extract(context.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        CustomPinActivity finger = customPin(context.getPackageName(),
                new Intent().putExtra("SignType", "SUREAUTH").putExtra("Data", data));
        fingerprints.authenticationSucceeds();
        assertEquals(Activity.RESULT_OK, shadowOf(finger).getResultCode());
        assertTrue(verifies(key, data, shadowOf(finger).getResultIntent().getByteArrayExtra("Data")));
    }

    @Test
    public void changePinTakesTheCurrentPinAndTheNewOneTwice() {
        String mobile = TestServer.loggedInUser();
        Account account = TestServer.server().account(mobile);
        ChangePinActivity pad = Robolectric.buildActivity(ChangePinActivity.class,
                new Intent().putExtra("type", 2)).setup().get();
        enter(pad, "123456");
        enter(pad, "111111");
        enter(pad, "111111");
        assertTrue(pad.isFinishing());
        assertEquals(PrefsHelper.sha1HexOfString("111111"), account.pinSha1);
    }

    @Test
    public void changePinRefusesMismatchingNewPinsAndAWrongCurrentPin() {
        String mobile = TestServer.loggedInUser();
        Account account = TestServer.server().account(mobile);
        String initial = account.pinSha1;
        ChangePinActivity pad = Robolectric.buildActivity(ChangePinActivity.class,
                new Intent().putExtra("type", 2)).setup().get();
        enter(pad, "123456");
        enter(pad, "222222");
        enter(pad, "333333");
        assertEquals("新口令两次输入不一致", ShadowToast.getTextOfLatestToast());
        assertFalse(pad.isFinishing());
        assertEquals(initial, account.pinSha1);

        pad = Robolectric.buildActivity(ChangePinActivity.class, new Intent().putExtra("type", 2)).setup().get();
        enter(pad, "999999");
        enter(pad, "222222");
        enter(pad, "222222");
        assertEquals("修改PIN失败", ShadowToast.getTextOfLatestToast());
        assertFalse(pad.isFinishing());
        assertEquals(initial, account.pinSha1);
    }

    @Test
    public void passwordMenuOpensChangePinAndForAManagerTheKeyUpdate() {
        TestServer.loggedInUser();
        PasswordActivity menu = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        assertEquals("修改口令", ((TextView) menu.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, menu.findViewById(R.id.rl_change_signkey).getVisibility());
        menu.findViewById(R.id.rl_change_pin).performClick();
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(ChangePinActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("type", 0));

        TestServer.login(TestServer.newManager());
        menu = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        assertEquals("密钥管理", ((TextView) menu.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, menu.findViewById(R.id.self_test).getVisibility());
        menu.findViewById(R.id.rl_change_signkey).performClick();
        assertEquals(CertGenKeyActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void certGenKeyRegeneratesTheSigningKeyAfterConfirming() {
        String mobile = userWithKey(true);
        PublicKey before = TestServer.server().account(mobile).signPublicKey();
        CertGenKeyActivity screen = Robolectric.buildActivity(CertGenKeyActivity.class).setup().get();
        screen.findViewById(R.id.confirm).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        PublicKey after = TestServer.server().account(mobile).signPublicKey();
        assertNotEquals(before, after);
        assertEquals(PrefsHelper.base64Encode(after.getEncoded()),
                PrefsHelper.getKeyInfo(context, PrefsHelper.getUserId(context)).getPubk());
    }

    @Test
    public void serviceStateSwitchesShowAndSetTheApplicationsStates() {
        SureApplication app = (SureApplication) RuntimeEnvironment.getApplication();
        app.setStartState(false);
        ServiceStateActivity screen = Robolectric.buildActivity(ServiceStateActivity.class).setup().get();
        Switch state = screen.findViewById(R.id.state_switch);
        Switch start = screen.findViewById(R.id.start_switch);
        assertTrue(state.isChecked());
        assertFalse(start.isChecked());
        state.performClick();
        start.performClick();
        assertFalse(app.getServiceState());
        assertTrue(app.getStartState());
    }
}
