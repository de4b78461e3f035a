/*
 * Checks that ApiClient.init refuses a stored net config that is not an address, and that a
 * request through a client built from a well-formed but unreachable address ends in onFailure
 * rather than onSuccess.
 */
package app.api;

import android.content.Context;

import com.prinevia.suremobilekey.struct.RtInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import app.callback.ResultCallback;
import app.device.PrefsHelper;
import app.rtinfo.LoggingRtInfoLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        testsupport.Rx.synchronous();
    }

    @After
    public void tearDown() {
        testsupport.Rx.reset();
    }

    @Test
    public void badAddressAndUnreachableServer() {
        PrefsHelper.setNetConfig(context, "not an address");
        assertThrows(IllegalArgumentException.class, ApiClient::init);

        // nothing listens on port 1: the request ends in onFailure
        PrefsHelper.setNetConfig(context, "https://127.0.0.1:1/");
        // init is called again so the client is built from the new config; this address is
        // well-formed, so no exception is expected here.
        ApiClient.init();
        final String[] outcome = new String[1];
        Map<String, String> params = new HashMap<>();
        params.put("CMD", "getNoPin");
        params.put("Token", "t");
        new LoggingRtInfoLoader().request(params, new ResultCallback<RtInfo>() {
            public void onSuccess(RtInfo data) {
                outcome[0] = "success";
            }

            public void onFailure() {
                outcome[0] = "failure";
            }
        });
        // The outcome is read as soon as request returns, so the callback must already have run by
        // then; otherwise outcome[0] stays null and the test fails.
        assertEquals("failure", outcome[0]);
    }
}
