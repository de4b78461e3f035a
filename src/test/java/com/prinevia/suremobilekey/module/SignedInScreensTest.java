/*
 * Drives the screens a signed-in user reaches: changing the password, turning biometric login on
 * and off in LoginSettingsActivity, and editing the profile through its child screens. setUp logs
 * a user in on the test server. It also makes the shadow BiometricManager report that
 * authentication is possible, so the biometric steps run. Results are checked through toasts,
 * finishing state, server accounts and PrefsHelper.
 */
package com.prinevia.suremobilekey.module;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.prinevia.suremobilekey.R;
import com.prinevia.suremobilekey.module.login.LoginSettingsActivity;
import com.prinevia.suremobilekey.module.password.ChangePasswordActivity;
import com.prinevia.suremobilekey.module.personal.ProfileActivity;
import com.prinevia.suremobilekey.module.personal.ProfileNameSettingActivity;
import com.prinevia.suremobilekey.module.personal.ProfileSexSettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.device.PrefsHelper;
import keyserver.KeyServer;
import presenter.LoginPresenterImpl;
import testsupport.Rx;
import testsupport.TestServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Change password, login settings and profile, for a signed-in user, from their screens. */
@RunWith(RobolectricTestRunner.class)
public class SignedInScreensTest {
    private KeyServer server;
    private Context context;
    private String mobile;

    @Before
    public void setUp() {
        server = TestServer.setUpApp();
        context = RuntimeEnvironment.getApplication();
        // loggedInUser returns the mobile number of the user whose session the screens use.
        mobile = TestServer.loggedInUser();
        ((ShadowBiometricManager) Shadow.extract(context.getSystemService(BiometricManager.class)))
                .setCanAuthenticate(true);
    }

    @After
    public void tearDown() {
        Rx.reset();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Fills the old, new and confirm fields and clicks confirm; the activity is returned so
     * callers can check whether it finished.
     */
    private ChangePasswordActivity changePassword(String oldPassword, String newPassword, String confirm) {
        ChangePasswordActivity a = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(a, R.id.passwd_old, oldPassword);
        type(a, R.id.passwd_new, newPassword);
        type(a, R.id.passwd_new2, confirm);
        a.findViewById(R.id.confirm).performClick();
        return a;
    }

    @Test
    public void changePassword() {
        // TestServer.PASSWORD is the current password of the signed-in user.
        ChangePasswordActivity a = changePassword(TestServer.PASSWORD, "newpass99", "newpass99");
        assertEquals("修改密码成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        assertEquals("newpass99", server.account(mobile).password);
    }

    @Test
    public void changePasswordRefusesWrongOldPasswordAndMismatch() {
        ChangePasswordActivity a = changePassword("wrongpass", "newpass99", "newpass99");
        assertEquals("原密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        a = changePassword(TestServer.PASSWORD, "newpass99", "other999");
        assertEquals("两次输入新密码不一致", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // Neither refused attempt changed the password on the server.
        assertEquals(TestServer.PASSWORD, server.account(mobile).password);
    }

    /** Flips the switch as a touch does (the screen acts only on a pressed switch). */
    private static void press(Switch s, boolean checked) {
        // Only a change made while pressed counts as a touch; releasing afterwards leaves the
        // switch as a finger would.
        s.setPressed(true);
        s.setChecked(checked);
        s.setPressed(false);
    }

    private void confirmPassword(String password) {
        // The password dialog is the latest one shown; its field is filled and its confirm button
        // clicked.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.user_pass)).setText(password);
        dialog.findViewById(R.id.user_pass_confirm).performClick();
    }

    @Test
    public void biometricLoginOnThenOff() {
        LoginSettingsActivity a = Robolectric.buildActivity(LoginSettingsActivity.class).setup().get();
        Switch loginSwitch = a.findViewById(R.id.user_login_switch);
        // A fresh login starts with biometric login off.
        assertFalse(loginSwitch.isChecked());

        press(loginSwitch, true);
        confirmPassword(TestServer.PASSWORD);
        assertTrue(loginSwitch.isChecked());
        assertTrue(PrefsHelper.isUserRemember(context));
        // The remembered login holds the mobile number before its first colon, as in the
        // mobile:user:password form used in the cancel test.
        assertEquals(mobile, PrefsHelper.getUserLogin(context).split(":")[0]);

        // the remembered login is what BiometricLoginActivity logs in with
        PrefsHelper.setToken(context, "");
        new LoginPresenterImpl(a).biometricLogin(false, 0, "", "device");
        assertFalse(PrefsHelper.getToken(context).isEmpty());

        press(loginSwitch, false);
        // Turning off asks for the biometric prompt: idling shows it, the shadow then reports
        // success, and idling again delivers the callback that forgets the login.
        shadowOf(getMainLooper()).idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(getMainLooper()).idle();
        assertFalse(PrefsHelper.isUserRemember(context));
        assertNull(PrefsHelper.getUserLogin(context));

        a.findViewById(R.id.change_password_layout).performClick();
        // The change password row starts ChangePasswordActivity.
        assertEquals(ChangePasswordActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void biometricLoginOnRefusesWrongPassword() {
        LoginSettingsActivity a = Robolectric.buildActivity(LoginSettingsActivity.class).setup().get();
        Switch loginSwitch = a.findViewById(R.id.user_login_switch);
        press(loginSwitch, true);
        confirmPassword("wrongpass");

        assertEquals("验证密码失败", ShadowToast.getTextOfLatestToast());
        // A refused password turns the switch back off and remembers nothing.
        assertFalse(loginSwitch.isChecked());
        assertFalse(PrefsHelper.isUserRemember(context));
        assertNull(PrefsHelper.getUserLogin(context));
    }

    @Test
    public void cancellingTheBiometricPromptLeavesTheBiometricLoginOn() {
        // Stores the remembered state that turning the switch on would, so the screen opens with
        // it on.
        PrefsHelper.setUserRemember(context, true);
        PrefsHelper.setUserLogin(context, mobile + ":user:" + TestServer.PASSWORD);
        LoginSettingsActivity a = Robolectric.buildActivity(LoginSettingsActivity.class).setup().get();
        Switch loginSwitch = a.findViewById(R.id.user_login_switch);
        press(loginSwitch, false);
        shadowOf(getMainLooper()).idle();
        // Cancelling the prompt arrives as an error callback; it must leave both the stored flag
        // and the switch on.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "取消");
        shadowOf(getMainLooper()).idle();
        assertTrue(PrefsHelper.isUserRemember(context));
        assertTrue(loginSwitch.isChecked());
    }

    /** Starts the child screen the profile asked for, lets it act, and hands its result back. */
    private void childResult(ProfileActivity profile, Class<? extends Activity> child, int clickId, String name) {
        Intent started = shadowOf(profile).getNextStartedActivity();
        assertEquals(child.getName(), started.getComponent().getClassName());
        Activity c = Robolectric.buildActivity(child, started).setup().get();
        if (name != null) {
            type(c, R.id.et_name_name, name);
        }
        c.findViewById(clickId).performClick();
        assertTrue(c.isFinishing());
        shadowOf(profile).receiveResult(started, Activity.RESULT_OK, shadowOf(c).getResultIntent());
    }

    @Test
    public void profileEditsAreSaved() {
        ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals(mobile, ((TextView) a.findViewById(R.id.mobile)).getText().toString());
        // A new account shows 男 as its sex.
        assertEquals("男", ((TextView) a.findViewById(R.id.sex)).getText().toString());

        a.findViewById(R.id.nick_name_container).performClick();
        childResult(a, ProfileNameSettingActivity.class, R.id.btn_name_ok, "张三");
        a.findViewById(R.id.sex_container).performClick();
        // Choosing female shows 女 and, once saved, is stored as sex 1 on the server and in the
        // local user.
        childResult(a, ProfileSexSettingActivity.class, R.id.sex_female, null);
        assertEquals("女", ((TextView) a.findViewById(R.id.sex)).getText().toString());

        // Confirm sends the edits; both the server account and PrefsHelper's stored user must hold
        // them.
        a.findViewById(R.id.confirm).performClick();
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        assertEquals("张三", server.account(mobile).name);
        assertEquals(1, server.account(mobile).sex);
        assertEquals("张三", PrefsHelper.getUser(context).getName());
        assertEquals(1, PrefsHelper.getUser(context).getSex());
    }
}
