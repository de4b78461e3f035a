/*
 * Sends changePassword with the session token and both passwords. On success it rewrites the kept
 * biometric login with the new password, then tells the view; the server's message goes to the
 * view on error.
 */
package n3;

import com.prinevia.suremobilekey.struct.RtInfo;

import app.callback.ReplyCallback;
import app.device.PrefsHelper;
import app.rtinfo.RtInfoRequest;
import app.rtinfo.SilentRtInfoRequest;
import app.task.TaskManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Changes the login password of the signed-in user; the server checks the old one.
 */
public class ChangePasswordPresenterImpl implements ChangePasswordPresenter {
    private ChangePasswordView view;
    private TaskManager executor;
    private RtInfoRequest client;

    public ChangePasswordPresenterImpl(ChangePasswordView inView) {
        view = inView;
        executor = new TaskManager();
        client = new SilentRtInfoRequest();
    }

    @Override
    public void changePassword(String oldPassword, final String newPassword) {
        String token = PrefsHelper.getToken(view.getContext());
        // An empty token means no one is signed in, so nothing is sent.
        if (token.equals("")) {
            view.onChangeFailed("未登录");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("CMD", "changePassword");
        params.put("Token", token);
        params.put("oldPassword", oldPassword);
        params.put("newPassword", newPassword);

        // The executor holds the request so it can be disposed with the screen.
        executor.add(client.request(params, new ReplyCallback() {
            @Override
            protected void onDone(RtInfo rtInfo) {
                // The login kept for biometric login ("mobile:identity:password") takes the new
                // password, so that login keeps working.
                String userLogin = PrefsHelper.getUserLogin(view.getContext());
                if (userLogin != null) {
                    // The limit of 3 keeps a password containing ":" whole; "m:user:a:b" splits
                    // into "m", "user", "a:b", and becomes "m:user:new".
                    String[] parts = userLogin.split(":", 3);
                    PrefsHelper.setUserLogin(view.getContext(), parts[0] + ":" + parts[1] + ":" + newPassword);
                }
                view.onChangeSuccess();
            }

            @Override
            protected void onError(String msg) {
                view.onChangeFailed(msg);
            }
        }));
    }
}
