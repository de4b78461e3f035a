/*
 * Sends PIN commands to a server as string parameter maps and reports each outcome to a PinView.
 * Each public method reads the stored token and stops with a not-logged-in error if it is empty.
 * Otherwise it builds a map with a CMD name and the token and hands it to the RtInfoLoader with a
 * callback. A reply counts as success only when it is non-null with code "0"; otherwise the
 * reply's message, or a generic failure text, goes to the view. Every request's Disposable is
 * added to the shared TaskManager.
 */
package pin.presenter;

import com.prinevia.suremobilekey.struct.RtInfo;

import app.rtinfo.LoggingRtInfoLoader;
import app.rtinfo.RtInfoLoader;

import app.callback.ResultCallback;

import io.reactivex.disposables.Disposable;
import app.task.TaskManager;

import app.device.PrefsHelper;

import java.util.HashMap;
import java.util.Map;

public class PinPresenterImpl implements PinPresenter {
    /**
     * Receives every result and error, and also supplies the Context used for all preference reads
     * and writes.
     */
    private PinView view;
    /**
     * Collects the Disposable of each request started by this presenter.
     */
    private TaskManager taskManager;

    private RtInfoLoader client;

    public PinPresenterImpl(PinView inView) {
        view = inView;
        taskManager = new TaskManager();

        client = new LoggingRtInfoLoader();
    }
    @Override
    public void getNoPin() {
        String token = PrefsHelper.getToken(view.getContext());
        // An empty token means no login, so no request is sent and only the error reaches the
        // view.
        if (token.equals("")) {
            view.showError("未登录");
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("CMD", "getNoPin");
        params.put("Token", token);


        Disposable disposable = client.request(params, new ResultCallback<RtInfo>() {
            @Override
            public void onFailure() {
                view.showError("请求失败");
            }

            @Override
            public void onSuccess(RtInfo rtInfo) {
                // A null reply shows the generic failure text, while a reply with any code other
                // than "0" shows the server's own message.
                if(rtInfo == null ||  !rtInfo.getCode().equals("0")) {
                    view.showError(rtInfo == null ? "请求失败" : rtInfo.getMsg());
                    return;
                }

                if (rtInfo.getCode().equals("0")) {
                    try {
                        // The data field must hold the period as a decimal integer, for example
                        // "30" gives 30; non-numeric or null data throws and is reported as a data
                        // error.
                        int period = Integer.parseInt(rtInfo.getData());
                        view.onPeriodLoaded(period);
                    } catch (Exception e) {
                        view.showError("数据错误");
                    }

                } else {
                    view.showError(rtInfo.getMsg());
                }
            }
        });

        // Registered so this request is tracked alongside every other request in taskManager.
        taskManager.add(disposable);
    }

    @Override
    public void setNoPin(final int period, final String pin) {
        String token = PrefsHelper.getToken(view.getContext());
        if (token.equals("")) {
            view.showError("未登录");
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("CMD", "setNoPin");
        params.put("Token", token);
        // The period travels as text, so 0 is sent as "0".
        params.put("period", String.valueOf(period));
        // The PIN is passed through PrefsHelper.sha1HexOfString before it is put in the request.
        params.put("Pin", PrefsHelper.sha1HexOfString(pin));


        Disposable disposable = client.request(params, new ResultCallback<RtInfo>() {
            @Override
            public void onFailure() {
                // Setting failures go to showSetPinError rather than showError, so the view can
                // handle them separately.
                view.showSetPinError("请求失败");
            }

            @Override
            public void onSuccess(RtInfo rtInfo) {
                if(rtInfo == null ||  !rtInfo.getCode().equals("0")) {
                    view.showSetPinError(rtInfo == null ? "请求失败" : rtInfo.getMsg());
                    return;
                }

                if (rtInfo.getCode().equals("0")) {
                    // Local preferences are updated only after the server accepts. A period of 0
                    // clears the no-secret state; any other value turns it on and clears the
                    // no-secret show flag.
                    if(period == 0) {
                        PrefsHelper.clearNoSecret(view.getContext());
                    } else {
                        PrefsHelper.setNoSecret(view.getContext(), true);
                        PrefsHelper.clearNoSecretShow(view.getContext());
                    }

                    view.onPinSet();
                } else {
                    view.showSetPinError(rtInfo.getMsg());
                }
            }
        });

        taskManager.add(disposable);
    }

    @Override
    public void verifyPin(final String pin) {
        String token = PrefsHelper.getToken(view.getContext());
        if (token.equals("")) {
            view.showError("未登录");
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("CMD", "verifyPin");
        params.put("Token", token);
        params.put("Pin", PrefsHelper.sha1HexOfString(pin));


        Disposable disposable = client.request(params, new ResultCallback<RtInfo>() {
            @Override
            public void onFailure() {
                // A transport failure goes to showError, while a rejected reply below goes to
                // showVerifyError.
                view.showError("请求失败");
            }

            @Override
            public void onSuccess(RtInfo rtInfo) {
                if(rtInfo == null ||  !rtInfo.getCode().equals("0")) {
                    view.showVerifyError(rtInfo == null ? "请求失败" : rtInfo.getMsg());
                    return;
                }

                if (rtInfo.getCode().equals("0")) {
                    // Once the server accepts the hashed PIN, the fp check flag is set and the PIN
                    // is stored exactly as the caller passed it.
                    PrefsHelper.setFpCheck(view.getContext(), true);
                    PrefsHelper.setPinCode(view.getContext(), pin);
                    view.onVerifySucceeded();
                } else {
                    view.showVerifyError(rtInfo.getMsg());
                }
            }
        });

        taskManager.add(disposable);
    }
}
