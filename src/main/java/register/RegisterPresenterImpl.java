package register;

import com.prinevia.suremobilekey.struct.RtInfo;

import app.callback.ResultCallback;
import app.rtinfo.RtInfoRequest;
import app.rtinfo.SilentRtInfoRequest;
import app.task.TaskManager;

import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Map;

/**
 * Registration: the server sends an SMS code to the mobile number, then creates the account
 * from mobile, password and that code.
 */
public class RegisterPresenterImpl implements RegisterPresenter {
    private RegisterView view;
    private TaskManager executor;
    private RtInfoRequest client;

    public RegisterPresenterImpl(RegisterView inView) {
        view = inView;
        executor = new TaskManager();
        client = new SilentRtInfoRequest();
    }

    @Override
    public void sendVerificationCode(String mobile) {
        Map<String, String> params = new HashMap<>();
        params.put("CMD", "sendSms");
        params.put("mobile", mobile);
        params.put("type", "register");

        Disposable disposable = client.request(params, new ResultCallback<RtInfo>() {
            @Override
            public void onSuccess(RtInfo rtInfo) {
                if (rtInfo == null || !rtInfo.getCode().equals("0")) {
                    view.showToast(rtInfo == null ? "请求失败" : rtInfo.getMsg());
                    return;
                }
                view.startCountdown();
            }

            @Override
            public void onFailure() {
                view.showToast("请求失败");
            }
        });
        executor.add(disposable);
    }

    @Override
    public void register(String mobile, String password, String code) {
        Map<String, String> params = new HashMap<>();
        params.put("CMD", "register");
        params.put("mobile", mobile);
        params.put("password", password);
        params.put("code", code);

        Disposable disposable = client.request(params, new ResultCallback<RtInfo>() {
            @Override
            public void onSuccess(RtInfo rtInfo) {
                if (rtInfo == null || !rtInfo.getCode().equals("0")) {
                    view.showError(rtInfo == null ? "请求失败" : rtInfo.getMsg());
                    return;
                }
                view.onRegisterSuccess();
            }

            @Override
            public void onFailure() {
                view.showError("请求失败");
            }
        });
        executor.add(disposable);
    }
}
