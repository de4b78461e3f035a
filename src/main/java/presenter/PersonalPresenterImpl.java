/*
 * Sends the personal screen's server commands and passes their outcomes to a PersonalView.
 * checkUpdate and logout each build a map of CMD and the stored Token, send it through a
 * SilentRtInfoRequest and hand the returned Disposable to a TaskManager, and their callbacks then
 * pick the view's success or error method. downloadApk does not go through that client: it runs a
 * SelneRixClient directly and returns its File, passing only the size and progress to the view.
 */
package presenter;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.prinevia.suremobilekey.struct.RtInfo;
import com.prinevia.suremobilekey.struct.SignInfo;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.callback.ResultCallback;
import app.device.PrefsHelper;
import app.rtinfo.RtInfoRequest;
import app.rtinfo.SilentRtInfoRequest;
import app.task.TaskManager;
import io.reactivex.disposables.Disposable;
import selnerix.client.SelneRixCallback;
import selnerix.client.SelneRixClient;

/**
 * The personal screen's requests: the update check, the APK download (through SelneRixClient,
 * its progress passed on to the view) and logout.
 */
public class PersonalPresenterImpl implements PersonalPresenter {
    /**
     * Every result goes to this view, and it also supplies the Context used to read the stored
     * Token and version code.
     */
    private PersonalView view;
    private TaskManager executor;
    private RtInfoRequest client;

    public PersonalPresenterImpl(PersonalView view) {
        this.view = view;
        executor = new TaskManager();
        client = new SilentRtInfoRequest();
    }

    /**
     * A version code above the installed one with an APK address gives onNewVersion(address).
     */
    @Override
    public void checkUpdate() {
        Map<String, String> params = new HashMap<>();
        params.put("CMD", "checkUpdate");
        params.put("Token", PrefsHelper.getToken(view.getContext()));
        Disposable disposable = client.request(params, new ResultCallback<RtInfo>() {
            @Override
            public void onSuccess(RtInfo rtInfo) {
                // A null reply gets the fixed failure text, and any code other than "0" shows the
                // server's own message.
                if (rtInfo == null || !"0".equals(rtInfo.getCode())) {
                    view.onUpdateError(rtInfo == null ? "检查更新失败" : rtInfo.getMsg());
                    return;
                }
                JSONObject data = JSON.parseObject(rtInfo.getData());
                // The stored version code must be a decimal integer string, or parseInt throws
                // inside this callback.
                int installed = Integer.parseInt(PrefsHelper.getVersionCode(view.getContext()));
                String url = data.getString("url");
                // An update needs both a higher versionCode and a non-empty url. Server 12 against
                // installed 11 with a url gives onNewVersion, while 11 against 11, or 12 with no
                // url, gives onAlreadyLatest. fastjson's getIntValue reads a missing versionCode
                // as 0.
                if (data.getIntValue("versionCode") > installed && url != null && !"".equals(url)) {
                    view.onNewVersion(url);
                } else {
                    view.onAlreadyLatest();
                }
            }

            @Override
            public void onFailure() {
                view.onUpdateError("检查更新失败");
            }
        });
        // The subscription is handed to this presenter's TaskManager.
        executor.add(disposable);
    }

    @Override
    public File downloadApk(String url) {
        // This runs on the caller's thread and returns whatever SelneRixClient.downloadApk
        // returns. Only the Context, the total size and the progress are wired to the view; the
        // other callbacks have empty bodies, so those events reach nothing.
        return new SelneRixClient(new SelneRixCallback() {
            @Override
            public Context getContext() {
                return view.getContext();
            }

            @Override
            public void onTotalSize(int fileSize) {
                view.onDownloadMax(fileSize);
            }

            @Override
            public void onDownloadProgress(int total) {
                view.onDownloadProgress(total);
            }

            @Override
            public void onPinCount(int count) {
            }

            @Override
            public void onSignError(String msg) {
            }

            @Override
            public void onError(String msg) {
            }

            @Override
            public void onPushMessages(List<SignInfo> list) {
            }

            @Override
            public void onAuthSuccess() {
            }

            @Override
            public void showMessage(String message) {
            }

            @Override
            public void onSessionExpired() {
            }
        }).downloadApk(url);
    }

    /**
     * A session the server has already ended ("1002") counts as logged out too.
     */
    @Override
    public void logout() {
        Map<String, String> params = new HashMap<>();
        params.put("CMD", "logout");
        params.put("Token", PrefsHelper.getToken(view.getContext()));
        Disposable disposable = client.request(params, new ResultCallback<RtInfo>() {
            @Override
            public void onSuccess(RtInfo rtInfo) {
                // Either "0" or "1002" leads to onLogout, so a session the server had already
                // ended still ends at onLogout. A null reply or any other code goes to onError.
                if (rtInfo != null && ("0".equals(rtInfo.getCode()) || "1002".equals(rtInfo.getCode()))) {
                    view.onLogout();
                } else {
                    view.onError(rtInfo == null ? "退出登录失败" : rtInfo.getMsg());
                }
            }

            @Override
            public void onFailure() {
                view.onError("退出登录失败");
            }
        });
        executor.add(disposable);
    }
}
