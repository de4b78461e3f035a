/*
 * setUp prepares the application and creates a user with a signing key before each test. Sign
 * requests are queued on TestServer and reach the app either through NotifyService, driven by
 * broadcasts to its notification buttons or through its socket, or through an intent built by the
 * test. SignActivity is approved with the PIN pad via enterPin, with the shadow fingerprint
 * manager, or rejected with its cancel button, and the outcome is read from TestServer.records as
 * result "0" or "1". The socket tests poll with await, because the socket delivers on its own
 * threads. trustServerCertificate sets JVM trust-store properties, which tearDown clears again.
 */
package com.prinevia.suremobilekey.module.sign;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.prinevia.suremobilekey.R;
import com.prinevia.suremobilekey.module.NotificationWebActivity;
import com.prinevia.suremobilekey.module.cancel.CancelAccountActivity;
import com.prinevia.suremobilekey.module.notification.HWHmsMessageService;
import com.prinevia.suremobilekey.module.notification.NotifyService;
import com.prinevia.suremobilekey.module.password.VerifyPinActivity;
import com.prinevia.suremobilekey.module.record.RecordActivity;
import com.prinevia.suremobilekey.struct.SignInfo;

import org.java_websocket.client.WebSocketClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLSocket;

import app.device.PrefsHelper;
import keyserver.KeyServer;
import net.SslContextHelper;
import testsupport.PinPad;
import testsupport.Rx;
import testsupport.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Sign requests queued by a relying party on the key-server stand-in, from the notification
 * service (getPushMsg and the WebSocket) through SignActivity (PIN, fingerprint, reject) to the
 * server's records; the records list; cancelling the account; the Huawei push service.
 */
@RunWith(RobolectricTestRunner.class)
public class SignRequestsTest {
    /**
     * The fixed payload to be signed. The screen shows it in Base64, and one test sends its
     * SHA-256 instead.
     */
    private static final byte[] CONTENT = "pay 100 to Bob".getBytes(StandardCharsets.UTF_8);

    private Application app;
    /**
     * The mobile number of the user made in setUp. Requests are queued and records read under it.
     */
    private String mobile;

    @Before
    public void setUp() {
        TestServer.setUpApp();
        app = RuntimeEnvironment.getApplication();
        mobile = TestServer.userWithKey(false);
    }

    @After
    public void tearDown() {
        Rx.reset();
        // The trust-store properties are cleared after every test, so a later test does not pick
        // up another test's temporary store.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStoreType");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    @Test
    public void requestFromGetPushMsgIsSignedWithThePinAndVerifiedByTheServer() {
        // Creating the service puts it in the foreground with a notification.
        NotifyService service = Robolectric.buildService(NotifyService.class).create().get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // A check with nothing queued shows the "no new notice" toast. The second check, after
        // queueing, finds the request.
        notificationButton("notification.check");
        assertEquals("没有检测到最新通知", ShadowToast.getTextOfLatestToast());
        String appCode = TestServer.queueSign(mobile, "bank", CONTENT);
        notificationButton("notification.check");

        Notification notice = notificationOrNull("请求签名");
        // The sign notification's pending intent holds the intent that opens SignActivity, and the
        // test starts it directly.
        Intent open = shadowOf(notice.contentIntent).getSavedIntent();
        SignActivity sign = Robolectric.buildActivity(SignActivity.class, open).setup().get();
        assertEquals(java.util.Base64.getEncoder().encodeToString(CONTENT),
                ((android.widget.TextView) sign.findViewById(R.id.sign_content)).getText().toString());

        // A wrong PIN leaves the screen open, shows an error toast and records nothing on the
        // server.
        enterPin(sign, "000000");
        assertEquals("PIN码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(sign.isFinishing());
        assertTrue(TestServer.records(mobile).isEmpty());

        // The server's initial PIN signs. The newest record has the request's appCode and result
        // "0".
        enterPin(sign, KeyServer.INITIAL_PIN);
        assertTrue(sign.isFinishing());
        Map<String, String> record = last(TestServer.records(mobile));
        assertEquals(appCode, record.get("appCode"));
        assertEquals("0", record.get("result"));

        // The notification's other button makes the service stop itself.
        notificationButton("notification.button");
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void requestOverTheSocketOpensSignActivityAndIsRejected() throws Exception {
        // The server's certificate is trusted before the service is created, so the socket the
        // service opens can connect.
        trustServerCertificate();
        NotifyService service = Robolectric.buildService(NotifyService.class).create().get();
        final WebSocketClient socket = openSocket(service);

        String appCode = TestServer.queueSign(mobile, "bank", CONTENT);
        // The request arrives over the socket, and the service starts SignActivity through the
        // application, where the shadow records the start.
        Intent open = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(SignActivity.class.getName(), open.getComponent().getClassName());
        SignActivity sign = Robolectric.buildActivity(SignActivity.class, open).setup().get();
        // Rejecting the request finishes the screen and records result "1" for the same appCode.
        sign.findViewById(R.id.sign_cancel).performClick();
        assertTrue(sign.isFinishing());
        Map<String, String> record = last(TestServer.records(mobile));
        assertEquals(appCode, record.get("appCode"));
        assertEquals("1", record.get("result"));

        // an expiry notice becomes a notification that opens the notice page
        TestServer.server().queue(mobile, "certDead", "", "", "0");
        // The polling ends once a notification with that title has been posted.
        Notification notice = await(() -> notificationOrNull("证书到期提示"));
        Intent page = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(NotificationWebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("1", page.getStringExtra("msgType"));

        // logging out on the server closes the socket with 1002, which stops the service
        TestServer.server().call("CMD", "logout", "Token", PrefsHelper.getToken(app));
        // The check returns null until the service has stopped itself, so await keeps polling
        // until then.
        await(() -> shadowOf(service).isStoppedBySelf() ? true : null);
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void socketClosedTwiceWithinFiveMinutesReconnectsWhenTheyAreUp() throws Exception {
        trustServerCertificate();
        NotifyService service = Robolectric.buildService(NotifyService.class).create().get();
        final WebSocketClient socket = openSocket(service);
        // After the first close, the socket must open again within await's polling window.
        socket.closeBlocking();
        await(() -> socket.isOpen() ? true : null);
        socket.closeBlocking();
        // After a second close, the main looper's clock is moved on five minutes so the delayed
        // reconnect can run. The socket must then open again.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMinutes(5));
        await(() -> socket.isOpen() ? true : null);
    }

    @Test
    public void notifyServiceTakesBroadcastsOnlyFromTheAppAndTheSystem() {
        Robolectric.buildService(NotifyService.class).create();
        List<ShadowApplication.Wrapper> receivers = shadowOf(app).getRegisteredReceivers();
        // Creating the service registers exactly two receivers, and each must be registered as not
        // exported.
        assertEquals(2, receivers.size());
        for (ShadowApplication.Wrapper receiver : receivers) {
            assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags);
        }
    }

    @Test
    public void fingerprintApprovesADataUriRequestAndTheRecordsListBoth() throws Exception {
        // Fingerprint is switched on and the PIN is stored before the screen is built, so the
        // screen opens in fingerprint mode.
        PrefsHelper.setFpCheck(app, true);
        PrefsHelper.setPinCode(app, KeyServer.INITIAL_PIN);
        ShadowFingerprintManager fingerprints = enrolledFingerprint();

        // a request whose content is already the digest (digest "1"), opened through a data URI
        String digest = java.util.Base64.getEncoder().encodeToString(
                java.security.MessageDigest.getInstance("SHA-256").digest(CONTENT));
        // The queued content is the Base64 SHA-256 of CONTENT, and its digest flag is "1". The
        // same values go into the signInfo passed to the screen.
        String appCode = TestServer.server().queue(mobile, "sign", "bank", digest, "1");
        SignActivity sign = Robolectric.buildActivity(SignActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("suresign://sign?signInfo=" + Uri.encode(signInfo("bank", appCode, digest, "1"))))).setup().get();
        // In fingerprint mode the fingerprint layout shows and the PIN layout is hidden.
        assertEquals(View.VISIBLE, sign.findViewById(R.id.fp_recognize_layout).getVisibility());
        assertEquals(View.GONE, sign.findViewById(R.id.sign_layout).getVisibility());
        fingerprints.authenticationSucceeds();
        // Idling runs what the success callback posted to the main thread, before the finishing
        // and record checks.
        shadowOf(getMainLooper()).idle();
        assertTrue(sign.isFinishing());
        assertEquals("0", last(TestServer.records(mobile)).get("result"));

        // A second request from another app arrives through a plain extra and is rejected, so the
        // server now has two records.
        SignActivity reject = Robolectric.buildActivity(SignActivity.class, new Intent()
                .putExtra("signInfo", signInfo("shop", TestServer.queueSign(mobile, "shop", CONTENT), "", "0"))).setup().get();
        reject.findViewById(R.id.sign_cancel).performClick();

        RecordActivity records = Robolectric.buildActivity(RecordActivity.class).setup().get();
        ListView list = records.findViewById(R.id.lvContact);
        // The list shows the records newest first: the rejection ("1") at position 0 and the
        // fingerprint approval ("0") at position 1.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("1", ((Map<?, ?>) list.getAdapter().getItem(0)).get("result"));
        assertEquals("0", ((Map<?, ?>) list.getAdapter().getItem(1)).get("result"));
    }

    @Test
    public void fingerprintEnrolledAfterTheScreenOpensLeavesThePinLayout() {
        // Only the PIN is stored here. Fingerprint stays off when the screen opens, so the PIN
        // layout shows.
        PrefsHelper.setPinCode(app, KeyServer.INITIAL_PIN);
        ActivityController<SignActivity> c = Robolectric.buildActivity(SignActivity.class, new Intent()
                .putExtra("signInfo", signInfo("bank", TestServer.queueSign(mobile, "bank", CONTENT), "", "0"))).setup();
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.sign_layout).getVisibility());
        PrefsHelper.setFpCheck(app, true);
        ShadowFingerprintManager fingerprints = enrolledFingerprint();
        // Switching fingerprint on and then pausing and resuming does not start listening. With no
        // pending call, the shadow throws on success.
        c.pause().resume();
        assertThrows(IllegalStateException.class, fingerprints::authenticationSucceeds);   // no listening
    }

    @Test
    public void aClosingFingerprintErrorStaysAfterAFailedTouch() throws Exception {
        PrefsHelper.setFpCheck(app, true);
        PrefsHelper.setPinCode(app, KeyServer.INITIAL_PIN);
        ShadowFingerprintManager fingerprints = enrolledFingerprint();
        SignActivity sign = Robolectric.buildActivity(SignActivity.class, new Intent()
                .putExtra("signInfo", signInfo("bank", TestServer.queueSign(mobile, "bank", CONTENT), "", "0"))).setup().get();
        // A failed touch comes first, and the error must still replace the tip afterwards.
        fingerprints.authenticationFails();
        // The shadow keeps the pending callback in a static field, read here by reflection with a
        // null target, so an error with a message can be delivered.
        Field pending = ShadowFingerprintManager.class.getDeclaredField("pendingCallback");
        pending.setAccessible(true);
        ((FingerprintManager.AuthenticationCallback) pending.get(null)).onAuthenticationError(7, "locked out");
        // Two seconds of looper time pass, and the tip must still show the error's message.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals("locked out", ((android.widget.TextView) sign.findViewById(R.id.fp_tip)).getText().toString());
    }

    @Test
    public void cancellingTheAccountClearsTheSessionAndStopsNotifications() {
        // The real token is kept so it can be restored after the refused attempt.
        String token = PrefsHelper.getToken(app);
        NotifyService service = Robolectric.buildService(NotifyService.class).create().get();
        // With a token the server does not know, the cancel is refused with the "login expired"
        // toast and the screen stays open.
        PrefsHelper.setToken(app, "ended");
        CancelAccountActivity screen = Robolectric.buildActivity(CancelAccountActivity.class).setup().get();
        confirmCancel(screen);
        assertEquals("登录已过期,请重新登录", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        PrefsHelper.setToken(app, token);
        // With the real token, the cancel finishes the screen, clears the stored token, stops
        // NotifyService and deletes the server account.
        confirmCancel(screen);
        assertTrue(screen.isFinishing());
        assertEquals("", PrefsHelper.getToken(app));
        assertEquals(NotifyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(TestServer.server().account(mobile));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void huaweiPushSavesANewTokenAndStopsTheSocketService() {
        HWHmsMessageService service = Robolectric.buildService(HWHmsMessageService.class).create().get();
        // An empty token is not saved as a new one, and no service is stopped.
        service.onNewToken("");
        assertNull(shadowOf(app).getNextStoppedService());
        // A real token is saved as the push token and stops NotifyService.
        service.onNewToken("hms-token");
        assertEquals("hms-token", PrefsHelper.getPushToken(app));
        assertEquals(NotifyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // An empty message must be handled without throwing.
        service.onMessageReceived(new com.huawei.hms.push.RemoteMessage());
    }

    /** approves with the PIN pad, as the user does after tapping "sign" */
    private static void enterPin(SignActivity sign, String pin) {
        sign.findViewById(R.id.sign_button).performClick();
        // The sign button starts VerifyPinActivity for a result, and the pad is built from that
        // same intent.
        Intent request = shadowOf(sign).getNextStartedActivityForResult().intent;
        assertEquals(VerifyPinActivity.class.getName(), request.getComponent().getClassName());
        VerifyPinActivity pad = Robolectric.buildActivity(VerifyPinActivity.class, request).setup().get();
        PinPad.enter(pad, pin);
        // RESULT_OK is always passed along with the PIN the pad returned. Refusing a wrong PIN is
        // therefore left to SignActivity's own check, as the wrong-PIN case shows.
        shadowOf(sign).receiveResult(request, Activity.RESULT_OK, shadowOf(pad).getResultIntent());
        // Idling runs the work SignActivity posts after receiving the PIN, before the caller's
        // assertions.
        shadowOf(getMainLooper()).idle();
    }

    private static void confirmCancel(CancelAccountActivity screen) {
        // The button only opens a confirmation dialog. Its positive button starts the cancel, and
        // idling runs the work it posted.
        screen.findViewById(R.id.cancel_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static String signInfo(String appId, String appCode, String content, String digest) {
        // Builds the JSON that SignActivity reads from the "signInfo" extra or uri parameter,
        // always with msgType "sign".
        SignInfo info = new SignInfo();
        info.setMsgType("sign");
        info.setAppId(appId);
        info.setAppCode(appCode);
        info.setContent(content);
        info.setDigest(digest);
        return new Gson().toJson(info);
    }

    /** a tap on a button of the service's foreground notification */
    private void notificationButton(String action) {
        // The service listens for these actions through its registered receivers. Idling delivers
        // the broadcast and runs what it posts.
        app.sendBroadcast(new Intent(action));
        shadowOf(getMainLooper()).idle();
    }

    private Notification notificationOrNull(String title) {
        // Searches every posted notification by its title extra. It returns null when none
        // matches, so await can keep polling.
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                return n;
            }
        }
        return null;
    }

    private static Map<String, String> last(List<Map<String, String>> records) {
        // Gives the newest record, which is the last in the list. An empty list throws.
        return records.get(records.size() - 1);
    }

    private static Object field(Object o, String name) throws Exception {
        // Only fields declared on the object's own class are found, not inherited ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** polls for up to 10 s (work done on the socket's threads) */
    private static <T> T await(Callable<T> check) throws Exception {
        // 200 tries with a 50 ms sleep after each gives the 10 s limit. Each try first idles the
        // main looper, so work posted from the socket threads runs before the check.
        for (int i = 0; i < 200; i++) {
            shadowOf(getMainLooper()).idle();
            T value = check.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** Fingerprint hardware with one enrolled finger. */
    private ShadowFingerprintManager enrolledFingerprint() {
        // Both settings must be in place before a SignActivity is built or resumed if it is to use
        // them.
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        return fingerprints;
    }

    /** The service's push socket, once it is open. */
    private static WebSocketClient openSocket(NotifyService service) throws Exception {
        // Reads the service's private socketClient field and returns it only once the socket
        // reports open.
        final WebSocketClient socket = (WebSocketClient) field(service, "socketClient");
        await(() -> socket.isOpen() ? true : null);
        return socket;
    }

    /**
     * NotifyService checks the server's certificate with the platform's trust store: the test puts
     * the stand-in's self-signed certificate there, as a phone would have its CA installed.
     */
    private static void trustServerCertificate() throws Exception {
        KeyServer server = TestServer.server();
        X509Certificate cert;
        // The server's leaf certificate is fetched over a TLS connection made with the app's own
        // SslContextHelper socket factory.
        try (SSLSocket s = (SSLSocket) SslContextHelper.getSocketFactory().createSocket("127.0.0.1", server.getPort())) {
            cert = (X509Certificate) s.getSession().getPeerCertificates()[0];
        }
        // An empty JKS store holds just that certificate. It is written to a temporary file that
        // is deleted when the JVM exits.
        KeyStore store = KeyStore.getInstance("JKS");
        store.load(null, null);
        store.setCertificateEntry("keyserver", cert);
        File file = File.createTempFile("keyserver", ".jks");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, "changeit".toCharArray());
        }
        // These properties name the default trust store that the JVM's TLS reads. tearDown clears
        // all three after each test.
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "JKS");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }
}
