/*
 * Fetches pending sign requests and notices with the getPushMsg command and routes the result to a
 * NotifyView. checkNotifications needs a stored login token; it sends the request through a
 * LoggingSignInfoRequest and hands the Disposable to a TaskManager. The callback then picks one of
 * three view outcomes: the list, nothing new, or a message.
 */
package push;

import com.prinevia.suremobilekey.struct.ResultInfo;
import com.prinevia.suremobilekey.struct.SignInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.callback.ResultCallback;
import app.device.PrefsHelper;
import app.rtinfo.LoggingSignInfoRequest;
import app.rtinfo.SignInfoRequest;
import app.task.TaskManager;
import io.reactivex.disposables.Disposable;

/**
 * Asks the key server for the pending sign requests and notices (getPushMsg) when the user taps
 * "check" on the foreground notification.
 */
public class NotifyChecker {
    private NotifyView view;
    private TaskManager taskManager;
    private SignInfoRequest pushService;

    public NotifyChecker(NotifyView view) {
        this.view = view;
        taskManager = new TaskManager();
        pushService = new LoggingSignInfoRequest();
    }

    public void checkNotifications() {
        String token = PrefsHelper.getToken(view.getContext());
        // Without a login token nothing is sent, and only a message is shown.
        if ("".equals(token)) {
            view.showMessage("未登录");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("CMD", "getPushMsg");
        params.put("Token", token);
        Disposable disposable = pushService.request(params, new ResultCallback<ResultInfo<List<SignInfo>>>() {
            @Override
            public void onSuccess(ResultInfo<List<SignInfo>> result) {
                // This reply's code is an int, and only 0 counts as success. A null result gets
                // the fixed request-error text, and any other code shows the server's message.
                if (result == null || result.getCode() != 0) {
                    view.showMessage(result == null ? "请求错误" : result.getMsg());
                } else if (result.getData() != null && result.getData().size() > 0) {
                    view.showSignNotifications(result.getData());
                } else {
                    view.onNoNewMessage();
                }
            }

            @Override
            public void onFailure() {
                view.showMessage("请求错误");
            }
        });
        taskManager.add(disposable);
    }
}
