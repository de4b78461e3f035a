package com.prinevia.suremobilekey.module;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import com.prinevia.suremobilekey.R;
import com.prinevia.suremobilekey.module.config.NetConfigActivity;
import com.prinevia.suremobilekey.module.register.RegisterActivity;
import com.prinevia.suremobilekey.module.reset.ResetActivity;
import com.prinevia.suremobilekey.module.settings.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import app.api.ApiClient;
import app.device.PrefsHelper;
import common.GlobalState;
import keyserver.KeyServer;
import testsupport.Rx;
import testsupport.TestServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Server address, registration, password reset and settings, from their screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    private KeyServer server;
    private Context context;

    @Before
    public void setUp() {
        Rx.synchronous();
        server = TestServer.start();
        ApiClient.init();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        Rx.reset();
        GlobalState.zeroTrustSupported = true;
    }

    private static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String freshMobile() {
        return String.format("137%08d", System.nanoTime() % 100000000L);
    }

    @Test
    public void netConfigSavesAddressWithSlashAndClientReachesServer() {
        NetConfigActivity a = Robolectric.buildActivity(NetConfigActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.zero_layout).getVisibility());
        String base = server.baseUrl();
        type(a, R.id.net_config, base.substring(0, base.length() - 1));
        a.findViewById(R.id.save).performClick();

        assertEquals(base, PrefsHelper.getNetConfig(context));
        assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        Map<String, String> params = new HashMap<>();
        params.put("CMD", "checkUpdate");
        assertEquals("0", ApiClient.getInstance().getApiService().requestRtInfo(params).blockingFirst().getCode());
    }

    @Test
    public void netConfigRefusesBadAddressAndHidesZeroTrustRowWhenUnsupported() {
        NetConfigActivity a = Robolectric.buildActivity(NetConfigActivity.class).setup().get();
        type(a, R.id.net_config, "127.0.0.1:8443");
        a.findViewById(R.id.save).performClick();
        assertEquals("请确认网络配置是否正确！", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        GlobalState.zeroTrustSupported = false;
        a = Robolectric.buildActivity(NetConfigActivity.class).setup().get();
        assertEquals(View.GONE, a.findViewById(R.id.zero_layout).getVisibility());
    }

    @Test
    public void registerWithSmsCode() {
        String mobile = freshMobile();
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(a, R.id.register_mobile, mobile);
        a.findViewById(R.id.register_code_button).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(a.findViewById(R.id.register_code_button).isEnabled());

        type(a, R.id.register_password, "abc12345");
        type(a, R.id.register_code, TestServer.lastSms(mobile));
        a.findViewById(R.id.register_button).performClick();

        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        assertEquals("abc12345", server.account(mobile).password);
    }

    @Test
    public void registerWithWrongCodeIsRefused() {
        String mobile = freshMobile();
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(a, R.id.register_mobile, mobile);
        a.findViewById(R.id.register_code_button).performClick();
        String wrong = "000000".equals(TestServer.lastSms(mobile)) ? "111111" : "000000";

        type(a, R.id.register_password, "abc12345");
        type(a, R.id.register_code, wrong);
        a.findViewById(R.id.register_button).performClick();

        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertNull(server.account(mobile));
    }

    @Test
    public void resetPasswordWithSmsCode() {
        String mobile = TestServer.newUser();
        ResetActivity a = Robolectric.buildActivity(ResetActivity.class).setup().get();
        type(a, R.id.reset_mobile, mobile);
        a.findViewById(R.id.reset_code_button).performClick();

        type(a, R.id.reset_password, "newpass1");
        type(a, R.id.reset_code, TestServer.lastSms(mobile));
        a.findViewById(R.id.reset_button).performClick();

        assertEquals("重置密码成功", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        assertEquals("newpass1", server.account(mobile).password);
    }

    @Test
    public void settingsTogglesPinAuto() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Switch pinAuto = a.findViewById(R.id.pin_auto_switch);
        boolean before = PrefsHelper.isPinAuto(context);
        assertEquals(before, pinAuto.isChecked());
        pinAuto.performClick();
        assertEquals(!before, PrefsHelper.isPinAuto(context));
    }
}
