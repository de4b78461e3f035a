/*
 * Robolectric tests that drive the welcome, login, network-config and biometric-login screens
 * against the key server that TestServer sets up. Each test changes PrefsHelper state or fills and
 * clicks views, then builds an activity and checks what happened: the next activity it started,
 * the latest toast, field errors and the values saved back into preferences. A new server and
 * application context are taken before every test, and Rx is reset after it. The helper next reads
 * and consumes the latest started intent. The helpers welcome and login build a screen, and login
 * also fills in its form and submits it.
 */
package com.prinevia.suremobilekey.module.welcome;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.prinevia.suremobilekey.R;
import com.prinevia.suremobilekey.module.WebActivity;
import com.prinevia.suremobilekey.module.config.NetConfigActivity;
import com.prinevia.suremobilekey.module.home.HomeActivity;
import com.prinevia.suremobilekey.module.login.BiometricLoginActivity;
import com.prinevia.suremobilekey.module.login.LoginActivity;
import com.prinevia.suremobilekey.module.register.RegisterActivity;
import com.prinevia.suremobilekey.module.reset.ResetActivity;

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

import app.api.ApiClient;
import app.device.DeviceFingerprint;
import app.device.PrefsHelper;
import keyserver.KeyServer;
import testsupport.Rx;
import testsupport.TestServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start (consent, routing), password login, zero-trust login and biometric login. */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {
    /**
     * Server handle for sending commands directly, such as logout or checkLogin, alongside what
     * the screens do.
     */
    private KeyServer server;
    private Context context;

    @Before
    public void setUp() {
        // Runs before every test, so each test starts from the state that setUpApp gives.
        server = TestServer.setUpApp();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // JUnit runs @After methods even when a test fails, so the Rx reset always happens.
        Rx.reset();
    }

    /** the screen an activity started last */
    private static String next(Activity a) {
        // Robolectric's getNextStartedActivity removes the intent it returns, so a second call
        // gives the following start or null. The biometric test relies on this to prove that only
        // one screen was opened.
        Intent intent = shadowOf(a).getNextStartedActivity();
        // A null result means the activity started nothing, which is what assertNull(next(a))
        // checks.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static WelcomeActivity welcome(Intent intent) {
        // setup() takes the activity through create, start and resume, so any routing done at
        // startup has already run when get() returns.
        return Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
    }

    private LoginActivity login(String mobile, String password, boolean manager) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.edittext_login_username)).setText(mobile);
        ((EditText) a.findViewById(R.id.edittext_login_pwd)).setText(password);
        // Selects the manager or user identity, which the server then checks against the account's
        // role.
        a.findViewById(manager ? R.id.identity_mgr : R.id.identity_user).performClick();
        // On a newly built activity, a single click ticks the agreement box. Without it, login
        // stops at the agreement toast checked in loginRefusesIncompleteInput.
        a.findViewById(R.id.agree_checkbox).performClick();
        a.findViewById(R.id.btn_login).performClick();
        return a;
    }

    @Test
    public void firstStartShowsConsentAndReachesLogin() {
        WelcomeActivity a = welcome(new Intent());
        // Just starting the welcome screen is enough to register the push notification channel.
        assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel("prinevia.push"));
        Dialog consent = ShadowDialog.getLatestDialog();
        // The consent text has to name the privacy policy, which appears in Chinese title marks.
        assertTrue(((TextView) consent.findViewById(R.id.welcome_prompt)).getText().toString().contains("《隐私政策》"));
        consent.findViewById(R.id.welcome_agree).performClick();
        assertTrue(PrefsHelper.isWelcomeAgree(context));
        // Agreeing saves the consent, opens password login and finishes the welcome screen.
        assertEquals(LoginActivity.class.getName(), next(a));
        assertTrue(a.isFinishing());

        // agreed once: the next start asks nothing
        ShadowDialog.reset();
        assertEquals(LoginActivity.class.getName(), next(welcome(new Intent())));
        assertNull(ShadowDialog.getLatestDialog());

        // With consent withdrawn the dialog comes back. Declining finishes the welcome screen
        // without opening anything.
        PrefsHelper.setWelcomeAgree(context, false);
        a = welcome(new Intent());
        ShadowDialog.getLatestDialog().findViewById(R.id.welcome_not_agree).performClick();
        assertTrue(a.isFinishing());
        assertNull(next(a));
    }

    @Test
    public void startRoutesBySessionAndNetConfig() {
        // Consent is set directly so the dialog doesn't block routing.
        PrefsHelper.setWelcomeAgree(context, true);
        // With a live session left by loggedInUser, the welcome screen goes straight to Home.
        String mobile = TestServer.loggedInUser();
        assertEquals(HomeActivity.class.getName(), next(welcome(new Intent())));

        // the biometric login is chosen for a remembered login, unless the user logged out
        PrefsHelper.setUserRemember(context, true);
        // A remembered login is stored as "mobile:user:password", the same format the biometric
        // test uses.
        PrefsHelper.setUserLogin(context, mobile + ":user:" + TestServer.PASSWORD);
        ((ShadowBiometricManager) Shadow.extract(context.getSystemService(BiometricManager.class)))
                .setCanAuthenticate(true);
        // Logging out on the server ends the session. With a remembered login and biometrics
        // available, the welcome screen then picks biometric login, but a "logout" extra forces
        // password login.
        server.call("CMD", "logout", "Token", PrefsHelper.getToken(context));
        assertEquals(BiometricLoginActivity.class.getName(), next(welcome(new Intent())));
        assertEquals(LoginActivity.class.getName(), next(welcome(new Intent().putExtra("logout", true))));

        // An unusable address still leads to password login, with a toast about the bad network
        // setting.
        PrefsHelper.setNetConfig(context, "no address");
        assertEquals(LoginActivity.class.getName(), next(welcome(new Intent().putExtra("logout", true))));
        assertEquals("网络配置错误，请重新配置！", ShadowToast.getTextOfLatestToast());

        // With no address saved, starting the screen writes a default address, which is read back
        // two lines below.
        PrefsHelper.clearNetConfig(context);
        assertEquals(LoginActivity.class.getName(), next(welcome(new Intent().putExtra("logout", true))));
        assertEquals("https://203.0.113.10:14161/", PrefsHelper.getNetConfig(context));
    }

    @Test
    public void loginRefusesIncompleteInput() {
        // With no address, login is refused by a toast before the form is checked.
        // TestServer.start is needed before the checks that follow.
        PrefsHelper.clearNetConfig(context);
        login("13900000000", "x", false);
        assertEquals("请先设置网络地址", ShadowToast.getTextOfLatestToast());
        TestServer.start();

        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText mobile = a.findViewById(R.id.edittext_login_username);
        EditText password = a.findViewById(R.id.edittext_login_pwd);
        // The checks run in this order: agreement, empty mobile, mobile length, empty password.
        // "1390000" has 7 digits and gets the length error, while 11 digits passes.
        a.findViewById(R.id.btn_login).performClick();
        assertEquals("请先阅读并同意用户协议和隐私政策", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.agree_checkbox).performClick();
        a.findViewById(R.id.btn_login).performClick();
        assertEquals("请输入手机号", mobile.getError().toString());
        mobile.setText("1390000");
        a.findViewById(R.id.btn_login).performClick();
        assertEquals("手机号长度错误", mobile.getError().toString());
        mobile.setText("13900000000");
        a.findViewById(R.id.btn_login).performClick();
        assertEquals("请输入密码", password.getError().toString());
        // None of the refused attempts opened a screen.
        assertNull(next(a));
    }

    @Test
    public void loginWithRegisteredUserReachesHomeAndWrongPasswordShowsServersMessage() {
        String mobile = TestServer.newUser();
        // A wrong password shows the server's own message and goes nowhere.
        LoginActivity a = login(mobile, "wrong", false);
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertNull(next(a));
        // A correct password with the manager identity on a plain user is refused, and no token is
        // saved.
        a = login(mobile, TestServer.PASSWORD, true);
        assertEquals("该账号不是管理员", ShadowToast.getTextOfLatestToast());
        assertEquals("", PrefsHelper.getToken(context));

        a = login(mobile, TestServer.PASSWORD, false);
        assertEquals(HomeActivity.class.getName(), next(a));
        assertTrue(a.isFinishing());
        assertEquals(mobile, PrefsHelper.getUser(context).getMobile());
        // The saved token is valid on the server: checkLogin answers with code "0".
        assertTrue(server.call("CMD", "checkLogin", "Token", PrefsHelper.getToken(context)).contains("\"code\":\"0\""));

        String manager = TestServer.newManager();
        assertEquals(HomeActivity.class.getName(), next(login(manager, TestServer.PASSWORD, true)));
        // A manager's login saves the identity "mgr".
        assertEquals("mgr", PrefsHelper.getUser(context).getIdentity());
    }

    @Test
    public void zeroTrustLoginAfterAnAddressChangeBindsTheSessionToTheDeviceAddress() {
        PrefsHelper.setWelcomeAgree(context, true);
        // the client built at start has an old address; the new one is saved with zero trust
        PrefsHelper.setNetConfig(context, "https://127.0.0.1:1/");
        ApiClient.init();
        NetConfigActivity config = Robolectric.buildActivity(NetConfigActivity.class).setup().get();
        ((EditText) config.findViewById(R.id.net_config)).setText(server.baseUrl());
        config.findViewById(R.id.zero_trust).performClick();
        config.findViewById(R.id.save).performClick();
        assertTrue(PrefsHelper.isZeroTrust(context));
        String mobile = TestServer.newUser();
        assertEquals(HomeActivity.class.getName(), next(login(mobile, TestServer.PASSWORD, false)));
        // A zero-trust login records the device's current IP, and the welcome screen reuses the
        // session while that IP matches.
        assertEquals(DeviceFingerprint.getIpAddress(context), PrefsHelper.getZeroIp(context));
        assertEquals(HomeActivity.class.getName(), next(welcome(new Intent())));

        // the session is not reused from another address
        PrefsHelper.setZeroIp(context, "198.51.100.7");
        assertEquals(LoginActivity.class.getName(), next(welcome(new Intent())));
    }

    @Test
    public void loginLinks() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With no remembered login the biometric link is hidden, but performClick still triggers
        // its handler.
        assertEquals(View.GONE, a.findViewById(R.id.biometric_login).getVisibility());
        // The two arrays run in parallel: clicking links[i] must open screens[i].
        int[] links = {R.id.config, R.id.tv_login_register, R.id.tv_login_question, R.id.biometric_login};
        Class<?>[] screens = {NetConfigActivity.class, RegisterActivity.class, ResetActivity.class, BiometricLoginActivity.class};
        for (int i = 0; i < links.length; i++) {
            a.findViewById(links[i]).performClick();
            assertEquals(screens[i].getName(), next(a));
        }
        a.findViewById(R.id.policy_text).performClick();
        // The policy links open WebActivity and pass the page title as the "title" extra.
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("隐私政策", page.getStringExtra("title"));
        a.findViewById(R.id.user_policy_text).performClick();
        assertEquals("用户协议", shadowOf(a).getNextStartedActivity().getStringExtra("title"));

        // an address on port 80: its last part ("80/") is shorter than four characters
        PrefsHelper.setNetConfig(context, "http://127.0.0.1:80/");
        // The titles stay the same with this short address, so opening the pages copes with it.
        a.findViewById(R.id.policy_text).performClick();
        assertEquals("隐私政策", shadowOf(a).getNextStartedActivity().getStringExtra("title"));
        a.findViewById(R.id.user_policy_text).performClick();
        assertEquals("用户协议", shadowOf(a).getNextStartedActivity().getStringExtra("title"));
    }

    @Test
    public void biometricLoginReachesHome() {
        String mobile = TestServer.newUser();
        PrefsHelper.setUserRemember(context, true);
        // A remembered login and biometrics that can authenticate are what the biometric screen
        // needs to offer its prompt.
        PrefsHelper.setUserLogin(context, mobile + ":user:" + TestServer.PASSWORD);
        ((ShadowBiometricManager) Shadow.extract(context.getSystemService(BiometricManager.class)))
                .setCanAuthenticate(true);

        BiometricLoginActivity a = Robolectric.buildActivity(BiometricLoginActivity.class).setup().get();
        // The screen shows the remembered mobile number.
        assertEquals(mobile, ((TextView) a.findViewById(R.id.username)).getText().toString());
        // The first idle lets the prompt appear before the simulated successful authentication.
        // The second idle delivers its callback.
        shadowOf(getMainLooper()).idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(getMainLooper()).idle();
        assertEquals(HomeActivity.class.getName(), next(a));
        // The first next consumed the Home intent, so null here proves the success path opened
        // Home only once.
        assertNull("one login, one Home", next(a));
        assertTrue(a.isFinishing());
        // The biometric login saved a non-empty token.
        assertFalse(PrefsHelper.getToken(context).isEmpty());

        a = Robolectric.buildActivity(BiometricLoginActivity.class).setup().get();
        // The password link switches to the password login screen.
        a.findViewById(R.id.pass_login).performClick();
        assertEquals(LoginActivity.class.getName(), next(a));
    }
}
