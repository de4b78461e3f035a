package presenter;

import com.alibaba.fastjson.JSON;
import com.prinevia.suremobilekey.R;
import com.prinevia.suremobilekey.struct.RtInfo;
import com.prinevia.suremobilekey.struct.User;

import app.callback.ResultCallback;
import app.device.PrefsHelper;
import app.rtinfo.RtInfoRequest;
import app.rtinfo.SilentRtInfoRequest;
import app.task.TaskManager;

import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Map;

/**
 * Saves the profile shown on the screen; the user the server sends back replaces the stored one.
 */
public class ProfilePresenterImpl implements ProfilePresenter {
    private ProfileView view;
    private TaskManager executor;
    private RtInfoRequest client;

    public ProfilePresenterImpl(ProfileView inView) {
        view = inView;
        executor = new TaskManager();
        client = new SilentRtInfoRequest();
    }

    /**
     * sex is the displayed text (R.string.male or R.string.female); the server takes "0" for
     * male and "1" for female, as User.getSex does. The mobile number is the account's own and
     * is not sent.
     */
    @Override
    public void saveProfile(String name, String sex, String mobile, String cardNum) {
        String token = PrefsHelper.getToken(view.getContext());
        if (token.equals("")) {
            view.onError("未登录");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("CMD", "saveProfile");
        params.put("Token", token);
        params.put("Name", name);
        params.put("Sex", view.getContext().getString(R.string.female).equals(sex) ? "1" : "0");
        params.put("CardNum", cardNum);

        Disposable disposable = client.request(params, new ResultCallback<RtInfo>() {
            @Override
            public void onSuccess(RtInfo rtInfo) {
                if (rtInfo == null || !rtInfo.getCode().equals("0")) {
                    view.onError(rtInfo == null ? "请求失败" : rtInfo.getMsg());
                    return;
                }
                try {
                    PrefsHelper.setUser(view.getContext(), JSON.parseObject(rtInfo.getData(), User.class));
                } catch (Exception e) {
                    view.onError("数据错误");
                    return;
                }
                view.onSaveSuccess();
            }

            @Override
            public void onFailure() {
                view.onError("请求失败");
            }
        });
        executor.add(disposable);
    }
}
