/*
 * Sends a cancelAccount command with the stored token and turns the reply into a view call. Code
 * "0" reports success, any other code passes on the server's message, and a failed request gives a
 * fixed network-error text. Every request started is added to the task manager.
 */
package cancel;

import com.prinevia.suremobilekey.struct.RtInfo;

import java.util.HashMap;
import java.util.Map;

import app.callback.ResultCallback;
import app.device.PrefsHelper;
import app.rtinfo.KeyRequestApi;
import app.rtinfo.KeyRequestApiImpl;
import app.task.TaskManager;
import io.reactivex.disposables.Disposable;

/**
 * Cancels the logged-in user's account on the key server (cancelAccount).
 */
public class CancelAccountPresenter {
    private CancelAccountView view;
    private TaskManager taskManager;
    private KeyRequestApi httpClient;

    public CancelAccountPresenter(CancelAccountView view) {
        this.view = view;
        taskManager = new TaskManager();
        httpClient = new KeyRequestApiImpl();
    }

    public void cancelAccount() {
        Map<String, String> params = new HashMap<>();
        params.put("CMD", "cancelAccount");
        // The token is read from preferences through the view's context at the moment of the call.
        params.put("Token", PrefsHelper.getToken(view.getContext()));
        Disposable disposable = httpClient.requestRtInfo(params, new ResultCallback<RtInfo>() {
            @Override
            public void onSuccess(RtInfo rtInfo) {
                // Written as "0".equals, so a null code goes to the error branch.
                if ("0".equals(rtInfo.getCode())) {
                    view.onCancelSuccess();
                } else {
                    view.onCancelError(rtInfo.getMsg());
                }
            }

            @Override
            public void onFailure() {
                view.onCancelError("网络请求错误");
            }
        });
        // The request is held here so that clearing the task manager disposes it.
        taskManager.add(disposable);
    }
}
