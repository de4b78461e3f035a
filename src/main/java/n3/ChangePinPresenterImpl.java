/*
 * Sends changePin with the token and SHA-1 hex digests of both PINs. A "0" reply counts as
 * success; any other reply, or a failed request, reaches the view as a failure message.
 */
package n3;

import com.prinevia.suremobilekey.struct.RtInfo;

import app.callback.ResultCallback;
import app.device.PrefsHelper;
import app.rtinfo.LoggingRtInfoLoader;
import app.rtinfo.RtInfoLoader;
import app.task.TaskManager;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Map;

/**
 * Changes the PIN through the key server's changePin (both PINs as lower-case hex SHA-1, like
 * every Pin field); the server refuses a wrong current PIN.
 */
public class ChangePinPresenterImpl implements ChangePinPresenter {
    private ChangePinView view;
    private TaskManager executor;
    private RtInfoLoader client;

    public ChangePinPresenterImpl(ChangePinView view) {
        this.view = view;
        executor = new TaskManager();
        client = new LoggingRtInfoLoader();
    }

    @Override
    public void changePin(String oldPin, final String newPin) {
        Map<String, String> params = new HashMap<>();
        params.put("CMD", "changePin");
        params.put("Token", PrefsHelper.getToken(view.getContext()));
        // Only digests are sent, never the PIN text.
        params.put("Pin", PrefsHelper.sha1HexOfString(oldPin));
        params.put("NewPin", PrefsHelper.sha1HexOfString(newPin));

        Disposable disposable = client.request(params, new ResultCallback<RtInfo>() {
            @Override
            public void onSuccess(RtInfo rtInfo) {
                // A null reply is treated as a failure with the generic "请求失败" message.
                if (rtInfo != null && "0".equals(rtInfo.getCode())) {
                    // the PIN kept for fingerprint signing follows the change
                    String stored = PrefsHelper.getPinCode(view.getContext());
                    // The stored PIN is replaced only when one is already kept, so a change never
                    // turns fingerprint signing on.
                    if (stored != null && !"".equals(stored)) {
                        PrefsHelper.setPinCode(view.getContext(), newPin);
                    }
                    view.onPinChangeSuccess();
                } else {
                    // The server's own message is shown when a reply arrived.
                    view.onChangePinFailed(rtInfo == null ? "请求失败" : rtInfo.getMsg());
                }
            }

            @Override
            public void onFailure() {
                view.onChangePinFailed("请求失败");
            }
        });
        // Kept so the pending request can be disposed together with the presenter's tasks.
        executor.add(disposable);
    }
}
