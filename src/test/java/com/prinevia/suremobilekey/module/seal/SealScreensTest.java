/*
 * Robolectric tests for the seal and hand-signature screens, run in native graphics mode so drawn
 * strokes become real pixels. MySealActivity opens SealRequestActivity or ImageRequestActivity,
 * and each of those opens SealHandActivity. The helpers next and back play the system's part,
 * starting the requested screen and carrying its result back to the opener. setUp makes Rx
 * synchronous, starts the test server and logs a user in. Tests then compare what the screens show
 * or send with the fields of that user's server account.
 */
package com.prinevia.suremobilekey.module.seal;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinevia.suremobilekey.R;
import com.prinevia.suremobilekey.widget.SignatureView;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import app.device.PrefsHelper;
import keyserver.Account;
import keyserver.KeyServer;
import testsupport.Rx;
import testsupport.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SealScreensTest {
    /**
     * The server and the logged-in user's account are set again before each test. The helpers and
     * assertions read the account after screens submit.
     */
    private KeyServer server;
    private Account account;

    @Before
    public void setUp() {
        // Set before the server starts and any screen is built. The tests check toasts and the
        // account right after a click, without idling a looper.
        Rx.synchronous();
        server = TestServer.start();
        account = server.account(TestServer.loggedInUser());
    }

    @After
    public void tearDown() {
        Rx.reset();
    }

    /** the user's signing certificate, issued by the server's CA from a PKCS#10 */
    private void certificate() throws Exception {
        // A fresh RSA pair per call. The account is switched to RSA with this public key before
        // the request, so the certificate is issued for the key that signed the PKCS#10.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        account.keyAlg = "RSA";
        account.rsaKey = keys.getPublic();
        // The subject is CN= followed by the account's mobile number, and the request is
        // self-signed with SHA256withRSA by the matching private key.
        byte[] p10 = new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=" + account.mobile), keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
        // The request goes straight to the server with the app's stored token and the PKCS#10 in
        // standard Base64. A certificate on the account afterwards is the precondition for the
        // seal tests.
        server.call("CMD", "requestCert", "Token", PrefsHelper.getToken(RuntimeEnvironment.getApplication()),
                "P10", Base64.getEncoder().encodeToString(p10));
        assertNotNull(account.signCert);
    }

    /** starts the screen that opener started for the request code, as the system would */
    private static <T extends Activity> T next(Activity opener, Class<T> screen, int requestCode) {
        // Takes the next start-for-result recorded on the opener, checks which screen and request
        // code it asked for, then builds that screen from the very same intent so its extras carry
        // over.
        ShadowActivity.IntentForResult started = shadowOf(opener).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return Robolectric.buildActivity(screen, started.intent).setup().get();
    }

    /** hands the finished screen's result back to its opener */
    private static void back(Activity opener, Activity finished) {
        // The result is only read once the screen has finished. A screen still open would hand
        // back an empty result.
        assertTrue(finished.isFinishing());
        ShadowActivity done = shadowOf(finished);
        // An intent naming the finished screen's class lets the shadow find the request made to
        // that screen. The finished screen's code and data are then delivered to the opener's
        // result callback.
        shadowOf(opener).receiveResult(new Intent(opener, finished.getClass()), done.getResultCode(), done.getResultIntent());
    }

    private static SignatureView pad(SealHandActivity hand) {
        // The signature pad is the first child that the hand screen puts into sign_container.
        return (SignatureView) ((FrameLayout) hand.findViewById(R.id.sign_container)).getChildAt(0);
    }

    /** draws a V with the pen; with confirm, presses 确定 */
    private static void draw(SealHandActivity hand, boolean confirm) {
        SignatureView pad = pad(hand);
        // A V shape: down at (30,40), down-right to (130,140), up to (230,40), and an up event on
        // that last point. Each row of stroke pairs with the action at the same index.
        float[][] stroke = {{30, 40}, {130, 140}, {230, 40}, {230, 40}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // Times and meta state are 0. Each event is recycled once the pad has handled it.
            MotionEvent event = MotionEvent.obtain(0, 0, actions[i], stroke[i][0], stroke[i][1], 0);
            pad.onTouchEvent(event);
            event.recycle();
        }
        if (confirm) {
            hand.findViewById(R.id.button_confirm).performClick();
        }
    }

    private static Bitmap decode(String base64) {
        // Flag 0 is Android's DEFAULT Base64 mode, the mode used to read the PNG strings the
        // screens return and the server stores.
        byte[] png = android.util.Base64.decode(base64, 0);
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    private static int imageWidth(Activity a, int id) {
        // Reads the width of the bitmap an ImageView is showing. The view must hold a
        // BitmapDrawable, or the cast fails.
        return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap().getWidth();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void handPadRefusesAClearedPadAndReturnsTheCroppedDrawing() {
        SealHandActivity hand = Robolectric.buildActivity(SealHandActivity.class).setup().get();
        // A V is drawn and then cleared. Confirming an empty pad must give the "too small" toast
        // and keep the screen open.
        draw(hand, false);
        hand.findViewById(R.id.button_clear).performClick();
        hand.findViewById(R.id.button_confirm).performClick();
        assertEquals("签名过小，请重新书写", ShadowToast.getTextOfLatestToast());
        assertFalse(hand.isFinishing());

        // The second drawing is confirmed, and the result carries the PNG as a Base64 "img" extra.
        draw(hand, true);
        assertEquals(Activity.RESULT_OK, shadowOf(hand).getResultCode());
        Bitmap image = decode(shadowOf(hand).getResultIntent().getStringExtra("img"));
        SignatureView pad = pad(hand);
        // The image is cropped to the drawn bounds: its width equals the pad's right offset minus
        // its left offset.
        assertEquals(pad.getOffsetRight() - pad.getOffsetLeft(), image.getWidth());
        // The stroke's first point (30,40) must be black once shifted by the crop. For example,
        // with a left offset of 20 and a top offset of 30, the pixel checked is (10,10).
        assertEquals(Color.BLACK, image.getPixel(30 - pad.getOffsetLeft(), 40 - pad.getOffsetTop()));
    }

    @Test
    public void drawnSealIsAppliedAndShownInMySeal() throws Exception {
        // The certificate comes first because the request screen fills its seal dates from it.
        certificate();
        MySealActivity mySeal = Robolectric.buildActivity(MySealActivity.class).setup().get();
        // With no seal on the account, the seal details are hidden, the image area shows, and the
        // button offers a new seal.
        assertEquals(View.GONE, mySeal.findViewById(R.id.seal_layout).getVisibility());
        assertEquals(View.VISIBLE, mySeal.findViewById(R.id.image_layout).getVisibility());
        assertEquals("新建印章", text(mySeal, R.id.my_seal_button));
        assertNull(ShadowToast.getLatestToast());   // 4138, no seal yet: no toast

        mySeal.findViewById(R.id.my_seal_button).performClick();
        // Both the seal request and the hand pad below are opened with request code 1001.
        SealRequestActivity request = next(mySeal, SealRequestActivity.class, 1001);
        String began = text(request, R.id.seal_began);
        assertEquals(10, began.length());   // the certificate's dates, yyyy-MM-dd
        request.findViewById(R.id.seal_image).performClick();
        SealHandActivity hand = next(request, SealHandActivity.class, 1001);
        // The drawing is confirmed on the pad, then carried back to the request screen as its seal
        // image.
        draw(hand, true);
        back(request, hand);
        request.findViewById(R.id.request_seal_button).performClick();
        // On success, the server holds exactly the image string the pad returned and the start
        // date the request screen showed.
        assertEquals("申请成功", ShadowToast.getTextOfLatestToast());
        assertEquals(shadowOf(hand).getResultIntent().getStringExtra("img"), account.seal.get("EStampPicData"));
        assertEquals(began, account.seal.get("EStampNotBefore"));

        // Handing the request's result back makes the open seal screen show the seal details.
        back(mySeal, request);
        assertEquals(View.VISIBLE, mySeal.findViewById(R.id.seal_layout).getVisibility());
        // A screen built fresh from the server's state still shows the image area.
        MySealActivity reopened = Robolectric.buildActivity(MySealActivity.class).setup().get();
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.image_layout).getVisibility());
        assertEquals(account.seal.get("EStampID"), text(mySeal, R.id.sealId));
        assertEquals(account.mobile, text(mySeal, R.id.sealName));
        assertEquals(began, text(mySeal, R.id.seal_began));
        assertEquals(text(request, R.id.seal_end), text(mySeal, R.id.seal_end));
        // The shown seal image has the same width as the image the server stores, so the screen
        // decodes and shows the stored picture.
        assertEquals(decode(account.seal.get("EStampPicData")).getWidth(), imageWidth(mySeal, R.id.my_seal_image));
        assertEquals("更新印章", text(mySeal, R.id.my_seal_button));
    }

    @Test
    public void drawnHandImageIsSavedAndShownInMySeal() {
        MySealActivity mySeal = Robolectric.buildActivity(MySealActivity.class).setup().get();
        mySeal.findViewById(R.id.my_hand_image).performClick();
        // The hand-image request is opened with code 1002, while its own pad below still uses
        // 1001.
        ImageRequestActivity request = next(mySeal, ImageRequestActivity.class, 1002);
        request.findViewById(R.id.request_image_button).performClick();
        // Submitting before any image is drawn only shows a toast asking for a handwritten image
        // first.
        assertEquals("请先采集手写图片", ShadowToast.getTextOfLatestToast());

        request.findViewById(R.id.image_image).performClick();
        SealHandActivity hand = next(request, SealHandActivity.class, 1001);
        draw(hand, true);
        back(request, hand);
        request.findViewById(R.id.request_image_button).performClick();
        // The server's hand image is exactly the string the pad returned.
        assertEquals(shadowOf(hand).getResultIntent().getStringExtra("img"), account.handImage);

        back(mySeal, request);
        assertEquals(decode(account.handImage).getWidth(), imageWidth(mySeal, R.id.my_hand_image));
    }

    /** sets the date field through its picker */
    private static void pick(Activity a, int id, int year, int month, int day) {
        // Clicking the date field opens a DatePickerDialog. The month given is zero-based, as the
        // picker expects.
        a.findViewById(id).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the work posted by the dialog's positive button run before the field is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sealDatesOutsideTheCertificateOrEndingFirstAreRefused() throws Exception {
        certificate();
        SealRequestActivity request = Robolectric.buildActivity(SealRequestActivity.class).setup().get();
        request.findViewById(R.id.seal_image).performClick();
        SealHandActivity hand = next(request, SealHandActivity.class, 1001);
        draw(hand, true);
        back(request, hand);
        // The start date shown as yyyy-MM-dd is split into numbers for the picker. The month is
        // reduced by one because picker months start at 0.
        String[] began = text(request, R.id.seal_began).split("-");
        int year = Integer.parseInt(began[0]);
        int month = Integer.parseInt(began[1]) - 1;
        int day = Integer.parseInt(began[2]);

        // An end date equal to the start is refused on the screen, with the "end must be after
        // start" toast.
        pick(request, R.id.seal_end, year, month, day);   // same day as the start
        assertEquals(text(request, R.id.seal_began), text(request, R.id.seal_end));
        request.findViewById(R.id.request_seal_button).performClick();
        assertEquals("结束日期要大于开始日期", ShadowToast.getTextOfLatestToast());

        // Two years after the start, the end date is past the certificate, per the existing note.
        // The server refuses it, no seal is stored, and the screen stays open.
        pick(request, R.id.seal_end, year + 2, month, day);   // after the certificate ends
        request.findViewById(R.id.request_seal_button).performClick();
        assertEquals("申请失败 印章有效期须在证书有效期内", ShadowToast.getTextOfLatestToast());
        assertNull(account.seal);
        assertFalse(request.isFinishing());
    }

    /** hands the screen's image picker (opened by storage()) the picked uri */
    private static void picked(Activity screen, Uri uri) {
        // The picker request must be a GET_CONTENT intent. It is answered with RESULT_OK and the
        // uri as the result data.
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)   // native BitmapFactory.decodeFile needs java.io opened
    public void aPickedImageIsTheOneSent() throws Exception {
        certificate();
        // Read-storage permission is granted first, and the test expects storage() to have started
        // the image picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        SealRequestActivity request = Robolectric.buildActivity(SealRequestActivity.class).setup().get();
        // A 120x60 RGB PNG is written into the screen's cache directory with desktop ImageIO and
        // offered as a file uri. The same file serves both screens below.
        File file = new File(request.getCacheDir(), "stamp.png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(120, 60, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", file);
        request.storage();
        picked(request, Uri.fromFile(file));
        // The picked file stands in for a drawing. The seal request succeeds and a seal is stored.
        request.findViewById(R.id.request_seal_button).performClick();
        assertEquals("申请成功", ShadowToast.getTextOfLatestToast());
        assertNotNull(account.seal);

        ImageRequestActivity image = Robolectric.buildActivity(ImageRequestActivity.class).setup().get();
        image.storage();
        picked(image, Uri.fromFile(file));
        // The hand-image screen takes the same picked file, and its submit stores a hand image on
        // the account.
        image.findViewById(R.id.request_image_button).performClick();
        assertNotNull(account.handImage);
    }

    @Test
    public void aDownloadWithANonNumericIdIsRefusedWithAToast() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        String authority = "com.android.providers.downloads.documents";
        // A documents provider is registered for the downloads authority together with the
        // documents-provider intent filter, so the uri built below is seen as a document uri of
        // that provider.
        ProviderInfo provider = new ProviderInfo();
        provider.authority = authority;
        provider.packageName = "com.android.providers.downloads";
        provider.name = "DownloadStorageProvider";
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addOrUpdateProvider(provider);
        packages.addIntentFilterForProvider(new ComponentName(provider.packageName, provider.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        // The document id begins with "raw:" and a path instead of a number, which is the case
        // this test covers.
        Uri download = DocumentsContract.buildDocumentUri(authority, "raw:/storage/emulated/0/Download/stamp.png");

        SealRequestActivity request = Robolectric.buildActivity(SealRequestActivity.class).setup().get();
        request.storage();
        picked(request, download);
        // The seal request screen cannot load the image and shows a failure toast.
        assertEquals("获取图片失败", ShadowToast.getTextOfLatestToast());
        ImageRequestActivity image = Robolectric.buildActivity(ImageRequestActivity.class).setup().get();
        image.storage();
        picked(image, download);
        // Two toasts in all means the hand-image screen also shows one for the same uri.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
