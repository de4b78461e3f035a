package presenter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.prinevia.suremobilekey.struct.RtInfo;
import com.prinevia.suremobilekey.struct.User;

import app.callback.ResultCallback;
import app.device.PrefsHelper;
import app.rtinfo.RtInfoRequest;
import app.rtinfo.SilentRtInfoRequest;
import app.task.TaskManager;

import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Map;

/**
 * Password, biometric and zero-trust login, and the password check that turns biometric login
 * on. A login stores the session token and the user; the login kept for biometric login is
 * "mobile:identity:password" (identity "user" or "mgr"), so that the screens' split(":")[0]
 * reads the mobile number.
 */
public class LoginPresenterImpl implements LoginPresenter {
    private LoginView view;
    private TaskManager executor;
    private RtInfoRequest client;

    public LoginPresenterImpl(LoginView inView) {
        view = inView;
        executor = new TaskManager();
        client = new SilentRtInfoRequest();
    }

    private Map<String, String> loginParams(String cmd, String mobile, String password, String identity,
                                            int type, String pushToken, String deviceId) {
        Map<String, String> params = new HashMap<>();
        params.put("CMD", cmd);
        params.put("mobile", mobile);
        params.put("password", password);
        params.put("identity", identity);
        params.put("type", String.valueOf(type));
        params.put("pushToken", pushToken);
        params.put("deviceId", deviceId);
        return params;
    }

    /**
     * Sends "login"; on success stores the token and user, and with remember also keeps this
     * login for biometric login.
     */
    private void sendLogin(final String mobile, final String password, final String identity, int type,
                           String pushToken, String deviceId, final boolean remember) {
        Map<String, String> params = loginParams("login", mobile, password, identity, type, pushToken, deviceId);

        Disposable disposable = client.request(params, new ResultCallback<RtInfo>() {
            @Override
            public void onSuccess(RtInfo rtInfo) {
                if (rtInfo == null || !rtInfo.getCode().equals("0")) {
                    view.onLoginFailed(rtInfo == null ? "请求失败" : rtInfo.getMsg());
                    return;
                }
                try {
                    JSONObject data = JSON.parseObject(rtInfo.getData());
                    String token = data.getString("Token");
                    User user = data.getObject("User", User.class);
                    PrefsHelper.setToken(view.getContext(), token);
                    PrefsHelper.setUser(view.getContext(), user);
                } catch (Exception e) {
                    view.onLoginFailed("数据错误");
                    return;
                }
                if (remember) {
                    PrefsHelper.setUserLogin(view.getContext(), mobile + ":" + identity + ":" + password);
                    PrefsHelper.setUserRemember(view.getContext(), true);
                }
                view.onLoginSuccess();
            }

            @Override
            public void onFailure() {
                view.onLoginFailed("请求失败");
            }
        });
        executor.add(disposable);
    }

    /**
     * Sends "zeroTrustLogin"; when the credentials pass, the screen is asked to send the login.
     */
    private void sendZeroTrustLogin(String mobile, String password) {
        Map<String, String> params = new HashMap<>();
        params.put("CMD", "zeroTrustLogin");
        params.put("mobile", mobile);
        params.put("password", password);

        Disposable disposable = client.request(params, new ResultCallback<RtInfo>() {
            @Override
            public void onSuccess(RtInfo rtInfo) {
                if (rtInfo == null || !rtInfo.getCode().equals("0")) {
                    view.onLoginFailed(rtInfo == null ? "请求失败" : rtInfo.getMsg());
                    return;
                }
                view.onRetryLogin();
            }

            @Override
            public void onFailure() {
                view.onLoginFailed("请求失败");
            }
        });
        executor.add(disposable);
    }

    /**
     * The login kept for biometric login as {mobile, identity, password}, or null.
     */
    private String[] rememberedLogin() {
        String userLogin = PrefsHelper.getUserLogin(view.getContext());
        if (userLogin == null) {
            view.onLoginFailed("未开启生物识别登录");
            return null;
        }
        return userLogin.split(":", 3);
    }

    @Override
    public void login(String mobile, String password, boolean isUser, int type, String pushToken, String deviceId) {
        sendLogin(mobile, password, isUser ? "user" : "mgr", type, pushToken, deviceId, false);
    }

    @Override
    public void zeroTrustLogin(String mobile, String password) {
        sendZeroTrustLogin(mobile, password);
    }

    @Override
    public void biometricLogin(boolean remember, int type, String pushToken, String deviceId) {
        String[] login = rememberedLogin();
        if (login == null) {
            return;
        }
        sendLogin(login[0], login[2], login[1], type, pushToken, deviceId, remember);
    }

    @Override
    public void zeroTrustBiometricLogin() {
        String[] login = rememberedLogin();
        if (login == null) {
            return;
        }
        sendZeroTrustLogin(login[0], login[2]);
    }

    /**
     * Checks the signed-in user's password; when it is right, the login is kept for biometric
     * login and the remember flag set.
     */
    @Override
    public void verifyPassword(final String mobile, final String password, boolean isUser, int type,
                               String pushToken, String deviceId) {
        final String identity = isUser ? "user" : "mgr";
        Map<String, String> params = loginParams("verifyPassword", mobile, password, identity, type, pushToken, deviceId);
        params.put("Token", PrefsHelper.getToken(view.getContext()));

        Disposable disposable = client.request(params, new ResultCallback<RtInfo>() {
            @Override
            public void onSuccess(RtInfo rtInfo) {
                if (rtInfo == null || !rtInfo.getCode().equals("0")) {
                    view.onPasswordVerifyFailed(rtInfo == null ? "请求失败" : rtInfo.getMsg());
                    return;
                }
                PrefsHelper.setUserLogin(view.getContext(), mobile + ":" + identity + ":" + password);
                PrefsHelper.setUserRemember(view.getContext(), true);
                view.onLoginCancelled();
            }

            @Override
            public void onFailure() {
                view.onPasswordVerifyFailed("请求失败");
            }
        });
        executor.add(disposable);
    }
}
