package com.prinevia.suremobilekey.module.cert;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.prinevia.suremobilekey.R;
import com.prinevia.suremobilekey.module.password.CustomPinActivity;
import com.prinevia.suremobilekey.struct.CertDetailInfo;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.Date;

import app.device.CertificateUtils;
import app.device.PrefsHelper;
import app.sm2.Sm2KeyStructure;
import common.GlobalState;
import keyserver.KeyServer;
import testsupport.AppSignature;
import testsupport.Rx;
import testsupport.TestServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CertScreensTest {

    private static final int[] KEYS = {R.id.pin_key_0, R.id.pin_key_1, R.id.pin_key_2, R.id.pin_key_3,
            R.id.pin_key_4, R.id.pin_key_5, R.id.pin_key_6, R.id.pin_key_7, R.id.pin_key_8, R.id.pin_key_9};

    @Before
    public void setUp() {
        Rx.synchronous();
        AppSignature.install(RuntimeEnvironment.getApplication());
        TestServer.start();
        GlobalState.lastRequestTime = 0L;
    }

    @After
    public void tearDown() {
        Rx.reset();
    }

    private static CertActivity open() {
        CertActivity cert = Robolectric.buildActivity(CertActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return cert;
    }

    private static String info(Activity a) {
        return ((TextView) a.findViewById(R.id.cert_sign_keyinfo)).getText().toString();
    }

    /**
     * A manager with no key opens the screen, follows the guide and confirms: the two-party key is
     * made and the PIN screen is asked to sign the request's data. Returns the PIN screen's intent.
     */
    private static Intent requestUpToPin(CertActivity cert) {
        assertEquals("无证书，请先申请证书！", info(cert));
        cert.getWindow().getDecorView().findViewById(R.id.tv_dismiss).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent pin = shadowOf(cert).getNextStartedActivityForResult().intent;
        assertEquals(CustomPinActivity.class.getName(), pin.getComponent().getClassName());
        assertEquals("request", pin.getStringExtra("SignType"));
        return pin;
    }

    /** enters the PIN on the PIN screen and hands its result back to the certificate screen */
    private static void pinAndReturn(CertActivity cert, Intent pinIntent, String pin) {
        ActivityController<CustomPinActivity> started = Robolectric.buildActivity(CustomPinActivity.class, pinIntent);
        shadowOf(started.get()).setCallingPackage(cert.getPackageName());
        CustomPinActivity pad = started.setup().get();
        for (char c : pin.toCharArray()) {
            pad.findViewById(KEYS[c - '0']).performClick();
        }
        shadowOf(getMainLooper()).idle();
        assertTrue(pad.isFinishing());
        shadowOf(cert).receiveResult(pinIntent, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void managerWithoutKeyGetsKeyAndCertificateSignedWithPin() throws Exception {
        String mobile = TestServer.newManager();
        String token = TestServer.login(mobile);
        CertActivity cert = open();
        Intent pin = requestUpToPin(cert);
        pinAndReturn(cert, pin, KeyServer.INITIAL_PIN);

        // the issued certificate shows, and its key is the two-party key
        assertEquals("", info(cert));
        ListView list = cert.findViewById(R.id.sign_cert);
        assertEquals("颁发给：CN=" + mobile + ",T=" + mobile + ",C=CN", list.getAdapter().getItem(0));
        assertEquals(View.GONE, cert.findViewById(R.id.menu_layout).getVisibility());
        PublicKey twoParty = Sm2KeyStructure.getInstance(PrefsHelper.base64Decode(
                PrefsHelper.getKeyInfo(cert, PrefsHelper.getUserId(cert)).getPrik())).getPublicKey();
        X509Certificate issued = TestServer.server().account(mobile).signCert;
        assertEquals(((ECPublicKey) twoParty).getW(), ((ECPublicKey) issued.getPublicKey()).getW());

        // BC verifies the PKCS#10 the app sent, and the certificate chains to the stand-in's CA
        PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(cert.certRequest.getEncoded());
        assertTrue(p10.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC").build(issued.getPublicKey())));
        String root = JSON.parseObject(JSON.parseObject(TestServer.server().call("CMD", "getCertInfos", "Token", token))
                .getString("data")).getString("RootCert");
        X509Certificate ca = CertificateUtils.certificateFromString(root);
        issued.verify(ca.getPublicKey(), "BC");
        assertEquals(ca.getSubjectX500Principal(), issued.getIssuerX500Principal());

        // a row opens the details of the whole certificate
        shadowOf(list).performItemClick(2);
        CertDetailActivity detail = Robolectric.buildActivity(CertDetailActivity.class,
                shadowOf(cert).getNextStartedActivity()).setup().get();
        ListView rows = detail.findViewById(R.id.cert_item_list);
        assertEquals(10, rows.getAdapter().getCount());
        CertDetailInfo serial = (CertDetailInfo) rows.getAdapter().getItem(1);
        CertDetailInfo subject = (CertDetailInfo) rows.getAdapter().getItem(6);
        assertEquals(issued.getSerialNumber().toString(16), serial.getValue());
        assertEquals("使用者", subject.getKey());
        assertEquals(issued.getSubjectDN().toString(), subject.getValue());
    }

    @Test
    public void wrongPinLeavesTheStatusUnchanged() {
        String mobile = TestServer.newManager();
        TestServer.login(mobile);
        CertActivity cert = open();
        Intent pin = requestUpToPin(cert);
        pinAndReturn(cert, pin, "000000");

        assertEquals("无证书，请先申请证书！", info(cert));
        assertEquals("1", TestServer.server().account(mobile).status());
        assertNull(TestServer.server().account(mobile).signCert);
    }

    @Test
    public void expiringCertificateOffersRenewalToManagersWithThrottle() throws Exception {
        String manager = TestServer.newManager();
        TestServer.login(manager);
        TestServer.server().account(manager).signCert = certificate(10);
        CertActivity cert = open();
        View menu = cert.findViewById(R.id.menu_layout);
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertTrue(((String) ((ListView) cert.findViewById(R.id.sign_cert)).getAdapter().getItem(4)).startsWith("序列号："));

        // the sign/encryption toggle: no encryption certificate here
        cert.findViewById(R.id.btn_cert_enc).performClick();
        assertEquals("无加密证书", info(cert));
        cert.findViewById(R.id.btn_cert_sign).performClick();
        assertEquals(5, ((ListView) cert.findViewById(R.id.sign_cert)).getAdapter().getCount());

        // within 90 s of a request the menu only says to try later
        GlobalState.lastRequestTime = System.currentTimeMillis();
        menu.performClick();
        assertEquals("请稍后再试", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        GlobalState.lastRequestTime = 0L;
        menu.performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // a certificate far from expiry, or a plain user, gets no menu
        TestServer.server().account(manager).signCert = certificate(100);
        assertEquals(View.GONE, open().findViewById(R.id.menu_layout).getVisibility());
        String user = TestServer.newUser();
        TestServer.login(user);
        TestServer.server().account(user).signCert = certificate(10);
        assertEquals(View.GONE, open().findViewById(R.id.menu_layout).getVisibility());
    }

    /** a self-signed certificate that expires in the given number of days */
    private static X509Certificate certificate(int days) throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC", "BC");
        gen.initialize(256);
        KeyPair keys = gen.generateKeyPair();
        X500Name name = new X500Name("CN=Expiring,C=CN");
        long now = System.currentTimeMillis();
        return new JcaX509CertificateConverter().setProvider("BC").getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.TEN, new Date(now - 1000), new Date(now + days * 86400000L), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider("BC").build(keys.getPrivate())));
    }
}
