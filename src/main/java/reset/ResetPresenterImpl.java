package reset;

import com.prinevia.suremobilekey.struct.RtInfo;

import app.callback.ResultCallback;
import app.rtinfo.RtInfoRequest;
import app.rtinfo.SilentRtInfoRequest;
import app.task.TaskManager;

import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Map;

/**
 * Password reset: the server sends an SMS code to a registered mobile number, then sets the new
 * password when the code matches.
 */
public class ResetPresenterImpl implements ResetPresenter {
    private ResetView view;
    private TaskManager executor;
    private RtInfoRequest client;

    public ResetPresenterImpl(ResetView inView) {
        view = inView;
        executor = new TaskManager();
        client = new SilentRtInfoRequest();
    }

    @Override
    public void sendVerificationCode(String mobile) {
        Map<String, String> params = new HashMap<>();
        params.put("CMD", "sendSms");
        params.put("mobile", mobile);
        params.put("type", "reset");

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
    public void resetPassword(String mobile, String code, String password) {
        Map<String, String> params = new HashMap<>();
        params.put("CMD", "resetPassword");
        params.put("mobile", mobile);
        params.put("code", code);
        params.put("password", password);

        Disposable disposable = client.request(params, new ResultCallback<RtInfo>() {
            @Override
            public void onSuccess(RtInfo rtInfo) {
                if (rtInfo == null || !rtInfo.getCode().equals("0")) {
                    view.showError(rtInfo == null ? "请求失败" : rtInfo.getMsg());
                    return;
                }
                view.onResetSuccess();
            }

            @Override
            public void onFailure() {
                view.showError("请求失败");
            }
        });
        executor.add(disposable);
    }
}
