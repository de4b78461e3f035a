/*
 * Tests SelneRixClient against the in-process key server through Recorder, which appends one
 * string per callback it cares about. One test fetches pushed messages before and after a sign
 * request is queued. Another replaces three service fields by reflection with proxies that answer
 * with null. The third stores a token the server does not know and checks how both the client and
 * CertPresenter react to it.
 */
package selnerix.client;

import android.content.Context;

import com.prinevia.suremobilekey.struct.SignInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import app.cert.CertPresenter;
import app.cert.CertView;
import app.device.PrefsHelper;
import app.rtinfo.KeyRequestApi;
import app.rtinfo.RtInfoLoader;
import app.rtinfo.RtInfoUpload;
import testsupport.NullReply;
import testsupport.Rx;
import testsupport.TestServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SelneRixClientTest {

    /** records what the client reports */
    static class Recorder implements SelneRixCallback {
        final List<String> events = new ArrayList<>();
        /**
         * The last list given to onPushMessages, left null until one arrives.
         */
        List<SignInfo> messages;

        public Context getContext() {
            return RuntimeEnvironment.getApplication();
        }

        public void onPinCount(int count) {
            events.add("pinCount " + count);
        }

        /**
         * Records nothing, as does onDownloadProgress, so sizes and progress never show up in the
         * event lists that the tests compare exactly.
         */
        public void onTotalSize(int size) {
        }

        public void onSignError(String msg) {
            events.add("signError " + msg);
        }

        public void onError(String msg) {
            events.add("error " + msg);
        }

        public void onPushMessages(List<SignInfo> list) {
            messages = list;
            events.add("messages");
        }

        public void onDownloadProgress(int total) {
        }

        public void onAuthSuccess() {
            events.add("authSuccess");
        }

        public void showMessage(String msg) {
            events.add("message " + msg);
        }

        public void onSessionExpired() {
            events.add("sessionExpired");
        }
    }

    @Before
    public void setUp() {
        TestServer.setUpApp();
    }

    @After
    public void tearDown() {
        Rx.reset();
    }

    @Test
    public void fetchPushMessagesReturnsQueuedRequest() {
        String mobile = TestServer.loggedInUser();
        Recorder view = new Recorder();
        SelneRixClient client = new SelneRixClient(view);

        // With no request queued for the user, the fetch reports an error instead of an empty
        // list.
        client.fetchPushMessages();
        assertEquals("[error 没有最新消息]", view.events.toString());

        byte[] content = "contract 7".getBytes(StandardCharsets.UTF_8);
        // queueSign stores the content Base64-encoded under the type "sign" and returns the
        // appCode. The message's fields are compared against those same values.
        String appCode = TestServer.queueSign(mobile, "bank", content);
        view.events.clear();
        client.fetchPushMessages();
        assertEquals("[messages]", view.events.toString());
        assertEquals(1, view.messages.size());
        SignInfo info = view.messages.get(0);
        assertEquals("sign", info.getMsgType());
        assertEquals("bank", info.getAppId());
        assertEquals(appCode, info.getAppCode());
        assertEquals(Base64.getEncoder().encodeToString(content), info.getContent());
    }

    @Test
    public void nullRepliesAreReportedAsErrors() {
        PrefsHelper.setToken(RuntimeEnvironment.getApplication(), "t");
        Recorder view = new Recorder();
        SelneRixClient client = new SelneRixClient(view);
        // The field names must match the client's private fields, or ReflectionHelpers fails.
        ReflectionHelpers.setField(client, "noPinService", NullReply.of(RtInfoLoader.class));
        ReflectionHelpers.setField(client, "authService", NullReply.of(RtInfoUpload.class));
        ReflectionHelpers.setField(client, "certService", NullReply.of(KeyRequestApi.class));
        client.requestNoPin();
        client.authPush("sig", "app", "data", "code");
        client.fetchCertInfos();
        // Three calls yield only two events: requestNoPin reports through showMessage, authPush
        // through onSignError, and fetchCertInfos adds nothing.
        assertEquals("[message 请求失败, signError 扫码签名失败]", view.events.toString());
    }

    @Test
    public void wrongTokenIsReportedAsSessionExpired() {
        TestServer.loggedInUser();
        final Context context = RuntimeEnvironment.getApplication();
        // Overwrites the token from the login with one the server does not know, while the stored
        // user stays in place.
        PrefsHelper.setToken(context, "no-such-token");

        Recorder view = new Recorder();
        new SelneRixClient(view).fetchCertInfos();
        assertEquals("[sessionExpired]", view.events.toString());

        final List<String> events = new ArrayList<>();
        CertPresenter cert = new CertPresenter(new CertView() {
            public Context getContext() {
                return context;
            }

            public void showCertError(String msg) {
                events.add("certError " + msg);
            }

            public void onCertStatusChanged() {
                events.add("status");
            }

            public void showError(String msg) {
            }

            public void showRequestError(String msg) {
            }

            public void onKeySaved() {
            }

            public void onCertRequestSuccess(String msg) {
            }
        });
        // With the same unknown token, CertPresenter reports a status change instead of a
        // certificate error, and its status reads "0".
        cert.loadCertInfo();
        assertEquals("[status]", events.toString());
        assertEquals("0", cert.getStatus());
    }
}
