package startup;

import com.prinevia.suremobilekey.struct.RtInfo;

import java.util.HashMap;
import java.util.Map;

import app.api.ApiClient;
import app.callback.ResultCallback;
import app.device.PrefsHelper;
import app.rtinfo.RtInfoRequest;
import app.rtinfo.SilentRtInfoRequest;
import app.task.TaskManager;
import io.reactivex.disposables.Disposable;

/**
 * Asks the key server (CMD checkLogin) whether the stored token is still a valid session.
 */
public class DefaultStartupChecker implements StartupChecker {
    private LoginCallback view;
    private TaskManager executor;
    private RtInfoRequest client;

    public DefaultStartupChecker(LoginCallback view) {
        this.view = view;
        executor = new TaskManager();
        client = new SilentRtInfoRequest();
    }

    /**
     * Rebuilds the client from the stored net config first, so a malformed address throws
     * IllegalArgumentException here. Without a token no request is sent.
     */
    @Override
    public void check() {
        ApiClient.init();
        String token = PrefsHelper.getToken(view.getContext());
        if ("".equals(token)) {
            view.onLoginRequired();
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("CMD", "checkLogin");
        params.put("Token", token);
        Disposable disposable = client.request(params, new ResultCallback<RtInfo>() {
            @Override
            public void onSuccess(RtInfo rtInfo) {
                if (rtInfo != null && "0".equals(rtInfo.getCode())) {
                    view.onVerified();
                } else {
                    view.onLoginRequired();
                }
            }

            @Override
            public void onFailure() {
                view.onLoginRequired();
            }
        });
        executor.add(disposable);
    }
}
