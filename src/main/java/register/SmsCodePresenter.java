package register;

import com.prinevia.suremobilekey.struct.RtInfo;

import app.callback.ReplyCallback;
import app.rtinfo.RtInfoRequest;
import app.rtinfo.SilentRtInfoRequest;
import app.task.TaskManager;

import java.util.HashMap;
import java.util.Map;

/**
 * What registration and password reset share: the server sends an SMS code to the mobile number
 * (sendSms of the given type), then takes the form sent with that code.
 */
public abstract class SmsCodePresenter {
    private final SmsCodeView view;
    private final String type;
    private final TaskManager executor;
    private final RtInfoRequest client;

    protected SmsCodePresenter(SmsCodeView view, String type) {
        this.view = view;
        this.type = type;
        executor = new TaskManager();
        client = new SilentRtInfoRequest();
    }

    public void sendVerificationCode(String mobile) {
        Map<String, String> params = new HashMap<>();
        params.put("CMD", "sendSms");
        params.put("mobile", mobile);
        params.put("type", type);

        executor.add(client.request(params, new ReplyCallback() {
            @Override
            protected void onDone(RtInfo rtInfo) {
                view.startCountdown();
            }

            @Override
            protected void onError(String msg) {
                view.showToast(msg);
            }
        }));
    }

    /**
     * Sends the form that goes with the code: onSubmitted when the server takes it, else its
     * message as an error.
     */
    protected void submit(Map<String, String> params) {
        executor.add(client.request(params, new ReplyCallback() {
            @Override
            protected void onDone(RtInfo rtInfo) {
                onSubmitted();
            }

            @Override
            protected void onError(String msg) {
                view.showError(msg);
            }
        }));
    }

    protected abstract void onSubmitted();
}
