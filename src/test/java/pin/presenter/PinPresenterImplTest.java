/*
 * Exercises PinPresenterImpl against the in-process key server. An anonymous PinView records each
 * callback into events, or into period for onPeriodLoaded. setUp makes RxJava synchronous, so
 * every callback has run before the next assertion, and tearDown undoes it. One test walks
 * setting, reading and ending a PIN-free period for a logged-in user. The other swaps the
 * presenter's client for one that answers with null and checks which error each call reports.
 */
package pin.presenter;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import app.device.PrefsHelper;
import app.rtinfo.RtInfoLoader;
import keyserver.KeyServer;
import testsupport.NullReply;
import testsupport.Rx;
import testsupport.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PinPresenterImplTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * Starts at -1, so a reported period of 0 can be told apart from no report at all.
     */
    private int period = -1;

    private final PinView view = new PinView() {
        public Context getContext() {
            return context;
        }

        public void onPeriodLoaded(int seconds) {
            period = seconds;
        }

        public void onPinSet() {
            events.add("set");
        }

        public void showError(String msg) {
            events.add("error " + msg);
        }

        public void showSetPinError(String msg) {
            events.add("setError " + msg);
        }

        public void showVerifyError(String msg) {
            events.add("verifyError " + msg);
        }

        public void onVerifySucceeded() {
            events.add("verified");
        }
    };

    @Before
    public void setUp() {
        TestServer.setUpApp();
    }

    @After
    public void tearDown() {
        Rx.reset();
    }

    @Test
    public void setGetAndEndPinFreePeriod() {
        TestServer.loggedInUser();
        PinPresenterImpl presenter = new PinPresenterImpl(view);

        presenter.getNoPin();
        assertEquals(0, period);

        // A wrong PIN goes to showSetPinError and leaves the no-secret flag off.
        presenter.setNoPin(24, "999999");
        assertEquals("[setError PIN码错误]", events.toString());
        assertFalse(PrefsHelper.isNoSecret(context));

        events.clear();
        presenter.setNoPin(24, KeyServer.INITIAL_PIN);
        assertEquals("[set]", events.toString());
        assertTrue(PrefsHelper.isNoSecret(context));
        presenter.getNoPin();
        // 24 hours is 86400 seconds. The 60-second window allows for time passing between setting
        // the period and reading back what remains.
        assertTrue(period > 24 * 3600 - 60 && period <= 24 * 3600);

        // Zero hours ends the period, which turns the flag off and makes the next read report 0.
        presenter.setNoPin(0, KeyServer.INITIAL_PIN);
        assertFalse(PrefsHelper.isNoSecret(context));
        presenter.getNoPin();
        assertEquals(0, period);
    }

    @Test
    public void nullRepliesShowTheErrors() {
        PrefsHelper.setToken(context, "t");
        PinPresenterImpl presenter = new PinPresenterImpl(view);
        // Replaces the private field named "client". Only the token "t" is stored, with no login,
        // so no request reaches the server.
        ReflectionHelpers.setField(presenter, "client", NullReply.of(RtInfoLoader.class));
        presenter.getNoPin();
        presenter.setNoPin(24, KeyServer.INITIAL_PIN);
        presenter.verifyPin(KeyServer.INITIAL_PIN);
        // Each call reports through its own callback: getNoPin through showError, setNoPin through
        // showSetPinError and verifyPin through showVerifyError.
        assertEquals("[error 请求失败, setError 请求失败, verifyError 请求失败]", events.toString());
    }
}
