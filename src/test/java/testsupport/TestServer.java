package testsupport;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.prinevia.suremobilekey.struct.User;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import app.device.PrefsHelper;
import keyserver.KeyServer;

/**
 * The key-server stand-in for tests: started in-process once (a free port on 127.0.0.1, HTTPS),
 * with the app's net config pointed at it, and short helpers for users, sessions, SMS codes,
 * queued sign requests and records. Call {@link #start()} in each test's setup (Robolectric
 * gives every test fresh preferences).
 */
public final class TestServer {
    public static final String PASSWORD = "pass1234";

    private static KeyServer server;
    private static int nextMobile = 10000000;

    private TestServer() {
    }

    /** starts the server once, installs the phone's JCA providers and points the app's net config at it */
    public static synchronized KeyServer start() {
        Providers.install();
        if (server == null) {
            try {
                server = KeyServer.start(0, true);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        PrefsHelper.setNetConfig(context(), server.baseUrl());
        return server;
    }

    public static KeyServer server() {
        return start();
    }

    /** a new registered account (password {@link #PASSWORD}, PIN {@link KeyServer#INITIAL_PIN}); its mobile */
    public static synchronized String newUser() {
        String mobile = "139" + (nextMobile++);
        start().addAccount(mobile, PASSWORD, "user");
        return mobile;
    }

    /** a new manager account ("mgr"); its mobile */
    public static synchronized String newManager() {
        String mobile = "139" + (nextMobile++);
        start().addAccount(mobile, PASSWORD, "mgr");
        return mobile;
    }

    /**
     * Logs the account in through the server's login command and stores the token and the User
     * on the phone as the login presenter does; returns the token.
     */
    public static String login(String mobile) {
        String identity = start().account(mobile).identity;
        JSONObject reply = JSON.parseObject(server.call("CMD", "login", "mobile", mobile,
                "password", server.account(mobile).password, "identity", identity));
        JSONObject data = JSON.parseObject(reply.getString("data"));
        String token = data.getString("Token");
        PrefsHelper.setToken(context(), token);
        PrefsHelper.setUser(context(), JSON.parseObject(data.getString("User"), User.class));
        return token;
    }

    /** a new user, logged in on the phone; its mobile */
    public static String loggedInUser() {
        String mobile = newUser();
        login(mobile);
        return mobile;
    }

    /** the last SMS code the server sent to the mobile, null when none */
    public static String lastSms(String mobile) {
        return start().lastSms(mobile);
    }

    /** queues a sign request of appId for the user (pushed over an open socket); its appCode */
    public static String queueSign(String mobile, String appId, byte[] content) {
        return start().queue(mobile, "sign", appId, java.util.Base64.getEncoder().encodeToString(content), "0");
    }

    /** the user's sign records, oldest first: time, type, appId, appCode, content, result */
    public static List<Map<String, String>> records(String mobile) {
        return start().records(mobile);
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
