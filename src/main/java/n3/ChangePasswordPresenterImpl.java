package n3;

import com.prinevia.suremobilekey.struct.RtInfo;

import app.callback.ResultCallback;
import app.device.PrefsHelper;
import app.rtinfo.RtInfoRequest;
import app.rtinfo.SilentRtInfoRequest;
import app.task.TaskManager;

import io.reactivex.disposables.Disposable;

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
        if (token.equals("")) {
            view.onChangeFailed("未登录");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("CMD", "changePassword");
        params.put("Token", token);
        params.put("oldPassword", oldPassword);
        params.put("newPassword", newPassword);

        Disposable disposable = client.request(params, new ResultCallback<RtInfo>() {
            @Override
            public void onSuccess(RtInfo rtInfo) {
                if (rtInfo == null || !rtInfo.getCode().equals("0")) {
                    view.onChangeFailed(rtInfo == null ? "请求失败" : rtInfo.getMsg());
                    return;
                }
                // The login kept for biometric login ("mobile:identity:password") takes the new
                // password, so that login keeps working.
                String userLogin = PrefsHelper.getUserLogin(view.getContext());
                if (userLogin != null) {
                    String[] parts = userLogin.split(":", 3);
                    PrefsHelper.setUserLogin(view.getContext(), parts[0] + ":" + parts[1] + ":" + newPassword);
                }
                view.onChangeSuccess();
            }

            @Override
            public void onFailure() {
                view.onChangeFailed("请求失败");
            }
        });
        executor.add(disposable);
    }
}
