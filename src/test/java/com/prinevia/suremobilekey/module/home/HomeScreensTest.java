/*
 * Drives the home screen and the personal screen under Robolectric against an in-process key
 * server. Each test taps views and checks which activity is started next, which dialogs and toasts
 * appear, and what the server or the preferences hold afterwards. setUp starts the app with a
 * logged-in user and the notification permission, and tearDown calls Rx.reset after every test.
 * The helpers read the next started activity, press buttons on the latest alert dialog, paint a QR
 * code into the app's files directory, and feed the capture activity's result back into the home
 * screen. The update tests poll the main looper because the download finishes on another thread.
 */
package com.prinevia.suremobilekey.module.home;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.prinevia.suremobilekey.R;
import com.prinevia.suremobilekey.module.WebActivity;
import com.prinevia.suremobilekey.module.about.AboutActivity;
import com.prinevia.suremobilekey.module.cancel.CancelAccountActivity;
import com.prinevia.suremobilekey.module.cert.CertActivity;
import com.prinevia.suremobilekey.module.login.LoginActivity;
import com.prinevia.suremobilekey.module.login.LoginSettingsActivity;
import com.prinevia.suremobilekey.module.nosecret.NoSecretActivity;
import com.prinevia.suremobilekey.module.password.ChangePasswordActivity;
import com.prinevia.suremobilekey.module.password.CustomPinActivity;
import com.prinevia.suremobilekey.module.personal.PersonalActivity;
import com.prinevia.suremobilekey.module.personal.ProfileActivity;
import com.prinevia.suremobilekey.module.settings.SettingsActivity;
import com.prinevia.suremobilekey.module.sign.SignActivity;
import com.prinevia.suremobilekey.module.welcome.WelcomeActivity;
import com.yzq.zxinglibrary.android.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import app.device.PrefsHelper;
import keyserver.KeyServer;
import testsupport.PinPad;
import testsupport.Rx;
import testsupport.TestServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home (checks, scan and sign, pending requests, tiles, guard) and the personal screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreensTest {
    /**
     * Key server from TestServer.setUpApp; tests edit account state on it directly (noPinUntil),
     * publish APKs, and send raw commands to it.
     */
    private KeyServer server;
    private Application app;
    /**
     * The logged-in user's mobile; the scan test swaps in a fresh user from userWithKey before
     * building the home screen, so record lookups go to that account.
     */
    private String mobile;

    @Before
    public void setUp() {
        server = TestServer.setUpApp();
        app = RuntimeEnvironment.getApplication();
        // Granted before any screen is built, so every activity created later already holds it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        mobile = TestServer.loggedInUser();
    }

    @After
    public void tearDown() {
        Rx.reset();
    }

    /**
     * Each call pops one intent from the shadow's started-activity queue, so two calls in a row
     * read two different starts; null means nothing else was started.
     */
    private static String next(Activity a) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static HomeActivity home() {
        // setup runs the whole create-to-resume sequence, so dialogs and checks the home screen
        // makes on start have already run when this returns.
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /**
     * Latest alert dialog across the whole session, not only the given activity;
     * ShadowDialog.reset clears what getShownDialogs reports.
     */
    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** taps a button of the latest dialog (its click is delivered through the main looper) */
    private static void press(int button) {
        // Without the idle that follows, a click posted to the main looper would not run before
        // the next assertion.
        latestDialog().getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** the picture the scanner stand-in sees: a QR code of text */
    private void camera(String text) throws Exception {
        // Encodes the text as a 300×300 module matrix, then copies each module into one pixel,
        // black for set and white for clear.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        // Written to files/camera.png; try-with-resources closes the stream even if compress
        // throws.
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "camera.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** runs the scanner the home screen started and hands its result back */
    private static void runScanner(HomeActivity home) {
        Intent scan = shadowOf(home).getNextStartedActivity();
        // Fails at once if home started anything other than CaptureActivity.
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // Building the capture activity with the scan intent runs its decode during setup; its
        // result code and intent are then passed to home the way the system returns a result.
        Activity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        shadowOf(home).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
    }

    @Test
    public void sureAuthQrScannedFromHomeIsSignedAndAcceptedByTheServer() throws Exception {
        mobile = TestServer.userWithKey(false);
        HomeActivity home = home();

        // First payload has Head OTHER, which home rejects with a wrong-format toast instead of
        // starting the PIN pad.
        camera("{\"Head\":\"OTHER\",\"Data\":\"x\"}");
        home.findViewById(R.id.home_scan).performClick();
        // The first scan tap shows a prompt; its positive button leads to the camera permission
        // request checked next.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.CAMERA, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Replays a grant for request code 1001, which lets home go on and start the scanner.
        home.onRequestPermissionsResult(1001, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        runScanner(home);
        assertEquals("不是预期的二维码格式！", ShadowToast.getTextOfLatestToast());

        camera("{\"Head\":\"SUREAUTH\",\"AppId\":\"portal\",\"Data\":\"login 4711\",\"AuthCode\":\"A1\"}");
        // The permission is held now, so this tap goes straight to the scanner without a prompt.
        home.findViewById(R.id.home_scan).performClick();
        runScanner(home);
        // A SUREAUTH payload makes home start CustomPinActivity with SignType SUREAUTH.
        Intent pin = shadowOf(home).getNextStartedActivity();
        assertEquals(CustomPinActivity.class.getName(), pin.getComponent().getClassName());
        assertEquals("SUREAUTH", pin.getStringExtra("SignType"));
        ActivityController<CustomPinActivity> controller = Robolectric.buildActivity(CustomPinActivity.class, pin);
        // Set on the shadow before setup so it is already in place when the pad's lifecycle runs.
        shadowOf(controller.get()).setCallingPackage(app.getPackageName());
        CustomPinActivity pad = controller.setup().get();
        PinPad.enter(pad, KeyServer.INITIAL_PIN);
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        // The pad's OK result goes back to home, which completes the signing and shows the success
        // toast.
        shadowOf(home).receiveResult(pin, Activity.RESULT_OK, shadowOf(pad).getResultIntent());

        assertEquals("扫码签名成功", ShadowToast.getTextOfLatestToast());
        // The newest record is last; result "0" is what the assertion expects for the accepted
        // auth.
        List<Map<String, String>> records = TestServer.records(mobile);
        Map<String, String> record = records.get(records.size() - 1);
        assertEquals("auth", record.get("type"));
        assertEquals("portal", record.get("appId"));
        assertEquals("login 4711", record.get("content"));
        assertEquals("0", record.get("result"));
    }

    @Test
    public void notificationTileOpensOneSignActivityPerPendingRequest() {
        HomeActivity home = home();
        // With nothing queued, the tile only shows a toast and starts nothing.
        home.findViewById(R.id.home_notification).performClick();
        assertEquals("没有最新消息", ShadowToast.getTextOfLatestToast());

        // queueSign returns an id that home puts into each SignActivity's signInfo extra.
        String first = TestServer.queueSign(mobile, "bank", "a".getBytes());
        String second = TestServer.queueSign(mobile, "shop", "b".getBytes());
        home.findViewById(R.id.home_notification).performClick();
        String infos = "";
        // The order of the two starts is not fixed by the assertion: both extras are joined and
        // each id is looked up in the joined text.
        for (int i = 0; i < 2; i++) {
            Intent sign = shadowOf(home).getNextStartedActivity();
            assertEquals(SignActivity.class.getName(), sign.getComponent().getClassName());
            infos += sign.getStringExtra("signInfo");
        }
        assertTrue(infos.contains(first) && infos.contains(second));
        // Exactly one SignActivity per pending request, with no third start.
        assertNull(next(home));
    }

    @Test
    public void pinFreeExpiryPromptsAndCheckExpire() {
        // Forty-eight hours left makes the home screen open with the nearly-due prompt.
        server.account(mobile).noPinUntil = System.currentTimeMillis() + 48 * 3600 * 1000L;
        home();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog prompt = latestDialog();
        assertTrue(shadowOf(prompt).getMessage().toString().contains("快要到期"));
        // The neutral button clears the show flag, so the next home screen shows no dialog.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(PrefsHelper.isNoSecretShow(app));
        ShadowDialog.reset();
        home();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        // ended, with PIN-free signing on: the "expired" prompt leads to the PIN-free settings
        PrefsHelper.setNoSecretShow(app, true);
        PrefsHelper.setNoSecret(app, true);
        // Zero marks PIN-free signing as ended, which together with both flags set gives the
        // expired prompt.
        server.account(mobile).noPinUntil = 0;
        HomeActivity home = home();
        prompt = latestDialog();
        assertTrue(shadowOf(prompt).getMessage().toString().contains("已到期"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(NoSecretActivity.class.getName(), next(home));

        // under a day left: no prompt, but checkExpire has the server queue its notice
        ShadowDialog.reset();
        // Twelve hours is under a day: home shows no prompt, but the server queues a notice whose
        // signInfo contains nopinDead, read through the notification tile.
        server.account(mobile).noPinUntil = System.currentTimeMillis() + 12 * 3600 * 1000L;
        home = home();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        home.findViewById(R.id.home_notification).performClick();
        assertTrue(shadowOf(home).getNextStartedActivity().getStringExtra("signInfo").contains("nopinDead"));
    }

    @Test
    public void expiredSessionShowsCertificateGuideTilesBackTwiceAndGuard() {
        HomeActivity home = home();
        // tiles and screens are parallel arrays; classes that are not imported are named by
        // string.
        int[] tiles = {R.id.home_cert, R.id.home_password, R.id.home_seal, R.id.home_record, R.id.home_my};
        String[] screens = {CertActivity.class.getName(),
                "com.prinevia.suremobilekey.module.password.PasswordActivity",
                "com.prinevia.suremobilekey.module.seal.MySealActivity",
                "com.prinevia.suremobilekey.module.record.RecordActivity", PersonalActivity.class.getName()};
        for (int i = 0; i < tiles.length; i++) {
            home.findViewById(tiles[i]).performClick();
            assertEquals(screens[i], next(home));
        }
        // The first back press only shows the press-again toast; a second one finishes the
        // activity.
        home.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());

        // With this token the session counts as ended; idling lets the certificate guide appear on
        // the window, and its dismiss view opens CertActivity.
        PrefsHelper.setToken(app, "ended");
        home = home();
        shadowOf(getMainLooper()).idle();
        home.getWindow().getDecorView().findViewById(R.id.tv_dismiss).performClick();
        assertEquals(CertActivity.class.getName(), next(home));

        // An empty token makes home start WelcomeActivity with logout=true.
        PrefsHelper.setToken(app, "");
        Intent welcome = shadowOf(home()).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        assertTrue(welcome.getBooleanExtra("logout", false));
    }

    @Test
    public void logoutReturnsToWelcomeAndThenLogin() {
        // With the welcome agreement stored, WelcomeActivity forwards straight to LoginActivity at
        // the end of the test.
        PrefsHelper.setWelcomeAgree(app, true);
        String token = PrefsHelper.getToken(app);
        // The controller is kept so home can be stopped while the personal screen is in front and
        // restarted after logout.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.get().findViewById(R.id.home_my).performClick();
        Intent open = shadowOf(home.get()).getNextStartedActivity();
        home.pause().stop();
        PersonalActivity personal = Robolectric.buildActivity(PersonalActivity.class, open).setup().get();
        assertEquals(mobile, ((TextView) personal.findViewById(R.id.nick_name)).getText().toString());

        personal.findViewById(R.id.rl_personal_logout).performClick();
        AlertDialog confirm = latestDialog();
        assertEquals(app.getString(R.string.logout_message), shadowOf(confirm).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(personal.isFinishing());
        assertEquals("", PrefsHelper.getToken(app));
        // After logout the old token is rejected with code 1002.
        assertTrue(server.call("CMD", "checkLogin", "Token", token).contains("\"code\":\"1002\""));

        // On restart home sees no token, starts WelcomeActivity and finishes itself.
        home.restart().start().resume();
        Intent welcome = shadowOf(home.get()).getNextStartedActivity();
        assertTrue(home.get().isFinishing());
        WelcomeActivity start = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        assertEquals(LoginActivity.class.getName(), next(start));
    }

    @Test
    public void personalRowsOpenTheirScreens() {
        PersonalActivity personal = Robolectric.buildActivity(PersonalActivity.class).setup().get();
        assertEquals("我的", ((TextView) personal.findViewById(R.id.title_text)).getText().toString());
        // The update-check row is hidden for this ordinary user; the manager tests below tap it.
        assertEquals(android.view.View.GONE, personal.findViewById(R.id.rl_personal_remind).getVisibility());
        // rows and screens are parallel arrays; title_right opens SettingsActivity.
        int[] rows = {R.id.rl_personal_profile, R.id.rl_personal_about, R.id.rl_login_passwd,
                R.id.rl_cancel_account, R.id.rl_no_secret, R.id.rl_login_setting, R.id.rl_privacy_policy, R.id.title_right};
        Class<?>[] screens = {ProfileActivity.class, AboutActivity.class, ChangePasswordActivity.class,
                CancelAccountActivity.class, NoSecretActivity.class, LoginSettingsActivity.class, WebActivity.class,
                SettingsActivity.class};
        for (int i = 0; i < rows.length; i++) {
            personal.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), next(personal));
        }
        // Even with a network config stored, the privacy row still opens WebActivity.
        PrefsHelper.setNetConfig(app, "http://127.0.0.1:80/");
        personal.findViewById(R.id.rl_privacy_policy).performClick();
        assertEquals(WebActivity.class.getName(), next(personal));
        personal.findViewById(R.id.title_back).performClick();
        assertTrue(personal.isFinishing());
    }

    @Test
    public void managersUpdateCheckDownloadsTheApkAndOpensTheInstaller() throws Exception {
        TestServer.login(TestServer.newManager());
        // Install permission and mounted external storage let the download be written and the
        // installer opened.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PersonalActivity personal = Robolectric.buildActivity(PersonalActivity.class).setup().get();
        personal.findViewById(R.id.rl_personal_remind).performClick();
        // Before any newer APK is published the check reports the current version as latest.
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());

        // A 5000-byte body whose first byte is 'P'; the byte-for-byte comparison below proves the
        // file was written as served.
        byte[] apk = new byte[5000];
        apk[0] = 'P';
        server.publishApk(2, "2.0", apk);
        try {
            personal.findViewById(R.id.rl_personal_remind).performClick();
            press(DialogInterface.BUTTON_POSITIVE);
            Intent install = null;
            // Polls up to 200 × 50 ms = 10 s, idling the looper each time so the download thread's
            // posted work can run.
            for (int i = 0; i < 200 && install == null; i++) {
                Thread.sleep(50);
                shadowOf(getMainLooper()).idle();
                install = shadowOf(personal).getNextStartedActivity();
            }
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The data URI's authority is the app's package name, and the saved file must match
            // the published bytes exactly.
            assertEquals("com.prinevia.suremobilekey", install.getData().getAuthority());
            assertArrayEquals(apk, Files.readAllBytes(new File(app.getExternalFilesDir(null), "Selnerix.apk").toPath()));
        } finally {
            // Restores version 1 so later tests find no update.
            server.publishApk(1, "1.0", null);
        }
    }

    /** waits up to 10 s for the download thread's toast */
    private static void awaitToast(String text) throws InterruptedException {
        // Stops early as soon as the expected toast shows; the assert after the loop reports a
        // timeout.
        for (int i = 0; i < 200 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedUpdateDownloadClosesTheProgressDialogAndSaysSo() throws Exception {
        TestServer.login(TestServer.newManager());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Unmounted external storage makes the download fail.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        server.publishApk(2, "2.0", new byte[10]);
        try {
            PersonalActivity personal = Robolectric.buildActivity(PersonalActivity.class).setup().get();
            personal.findViewById(R.id.rl_personal_remind).performClick();
            press(DialogInterface.BUTTON_POSITIVE);
            // Captured before waiting, so the check below sees this same progress dialog closed.
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            awaitToast("下载失败");
            assertFalse(progress.isShowing());
        } finally {
            server.publishApk(1, "1.0", null);
        }

        // home's download (after the install permission) fails the same way
        ShadowToast.reset();
        HomeActivity home = home();
        // A storage grant for request code 1002 sends home straight into its download, which fails
        // with the same toast.
        home.onRequestPermissionsResult(1002, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        awaitToast("下载失败");
        assertFalse(progress.isShowing());
    }
}
