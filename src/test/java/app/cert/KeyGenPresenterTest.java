/*
 * Tests key generation through KeyGenPresenter. A null reply from its key request client must
 * reach the view as an error. An SM2 key generated against the test server must be stored locally
 * and match the public key the server reports for the user's certificate. A two-party signature
 * made with the PIN must verify only for the content that was signed, and a wrong PIN must give an
 * error code and no signature.
 */
package app.cert;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.prinevia.suremobilekey.SureResultVo;
import com.prinevia.suremobilekey.struct.KeyCert;
import com.prinevia.suremobilekey.struct.KeyInfo;
import com.prinevia.suremobilekey.struct.RtInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.callback.ResultCallback;
import app.device.CryptoUtils;
import app.device.PrefsHelper;
import app.rtinfo.KeyRequestApi;
import app.rtinfo.KeyRequestApiImpl;
import keyserver.KeyServer;
import testsupport.NullReply;
import testsupport.Rx;
import testsupport.Sm2;
import testsupport.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class KeyGenPresenterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestServer.setUpApp();
    }

    @After
    public void tearDown() {
        Rx.reset();
    }

    /** A presenter whose view writes what it is shown into events. */
    private KeyGenPresenter presenter(final List<String> events) {
        // The view appends each event in call order, so a test compares the whole sequence at once
        // as a list string such as "[saved]".
        return new KeyGenPresenter(new KeyGenView() {
            public Context getContext() {
                return context;
            }

            public void showError(String msg) {
                events.add("error " + msg);
            }

            public void onKeySaved() {
                events.add("saved");
            }
        });
    }

    @Test
    public void nullKeyReplyShowsTheError() {
        final List<String> events = new ArrayList<>();
        KeyGenPresenter presenter = presenter(events);
        // The private field httpClient is looked up by name and swapped for the KeyRequestApi from
        // NullReply, so renaming that field breaks this test.
        ReflectionHelpers.setField(presenter, "httpClient", NullReply.of(KeyRequestApi.class));
        presenter.generateKey("SM2", "256");
        // Exactly one showError with this message is expected, and no onKeySaved.
        assertEquals("[error 生成密钥失败,服务端返回失败]", events.toString());
    }

    @Test
    public void sm2KeyIsSharedWithServerAndSignsThroughIt() throws Exception {
        TestServer.loggedInUser();
        final List<String> events = new ArrayList<>();
        presenter(events).generateKey("SM2", "256");
        assertEquals("[saved]", events.toString());

        KeyInfo key = PrefsHelper.getKeyInfo(context, PrefsHelper.getUserId(context));
        assertEquals("SM2", key.getAlg());
        // The stored public key is base64. It is decoded and loaded as an SM2 key with the
        // PrineviaJCE provider so that it can be compared as a PublicKey with the key the server
        // reports.
        PublicKey stored = CryptoUtils.loadPublicKey(PrefsHelper.base64Decode(key.getPubk()), "SM2", "PrineviaJCE");

        // the server reports the same public key
        Map<String, String> params = new HashMap<>();
        params.put("CMD", "getCertInfos");
        params.put("Token", PrefsHelper.getToken(context));
        params.put("AppPkgName", context.getPackageName());
        params.put("AppSignCertHash", PrefsHelper.getSignatureHash(context, context.getPackageName()));
        final RtInfo[] reply = new RtInfo[1];
        new KeyRequestApiImpl().requestRtInfo(params, new ResultCallback<RtInfo>() {
            public void onSuccess(RtInfo data) {
                reply[0] = data;
            }

            public void onFailure() {
            }
        });
        // Code "0" is success; its data is KeyCert JSON, and its signPubkey is loaded the same way
        // as the stored key.
        assertEquals("0", reply[0].getCode());
        KeyCert cert = JSON.parseObject(reply[0].getData(), KeyCert.class);
        PublicKey reported = CryptoUtils.loadPublicKey(PrefsHelper.base64Decode(cert.getSignPubkey()), "SM2", "PrineviaJCE");
        // Equal PublicKey objects show that the phone and the server hold the same public key.
        assertEquals(stored, reported);

        // a two-party signature with the PIN verifies with that key
        byte[] content = "transfer 100".getBytes(StandardCharsets.UTF_8);
        final SureResultVo[] result = new SureResultVo[1];
        // The result is read right after signWithPin returns, so the listener must have been
        // called by then; KeyServer.INITIAL_PIN is the PIN the new key accepts.
        CryptoUtils.signWithPin(context, "key", "code", context.getPackageName(),
                PrefsHelper.getSignatureHash(context, context.getPackageName()), content, "SURESIGN",
                KeyServer.INITIAL_PIN, r -> result[0] = r);
        assertEquals(0, result[0].getErrorCode());
        assertNotNull(result[0].getData());
        assertTrue(Sm2.verifies(reported, content, result[0].getData()));
        // The same signature must fail for different content, so the verification above cannot
        // pass trivially.
        assertFalse(Sm2.verifies(reported, "transfer 900".getBytes(StandardCharsets.UTF_8), result[0].getData()));

        // a wrong PIN: the server's code and message reach the listener, no signature
        CryptoUtils.signWithPin(context, "key", "code", context.getPackageName(),
                PrefsHelper.getSignatureHash(context, context.getPackageName()), content, "SURESIGN",
                "000000", r -> result[0] = r);
        // Only a nonzero code and null data are required; the server's message itself is not
        // checked.
        assertTrue(result[0].getErrorCode() != 0);
        assertEquals(null, result[0].getData());
    }
}
