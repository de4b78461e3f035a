package signing;

import android.content.Context;

import com.prinevia.suremobilekey.SureResultVo;
import com.prinevia.suremobilekey.struct.RtInfo;
import com.prinevia.suremobilekey.struct.SignInfo;

import app.callback.ResultCallback;
import app.device.CryptoUtils;
import app.device.PrefsHelper;
import app.device.SureResultListener;
import app.rtinfo.SignRtInfoApiImpl;
import app.task.TaskManager;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Map;

/**
 * Signs a pushed sign request with the user's key (two-party SM2 through the key server, see
 * CryptoUtils) and sends the outcome to the key server (signResult): the base64 signature, or ""
 * when the user rejects the request.
 */
public class SignManager {
    private SignCallback view;
    private TaskManager taskManager;
    private SignRtInfoApiImpl signService;

    public SignManager(SignCallback view) {
        this.view = view;
        taskManager = new TaskManager();
        signService = new SignRtInfoApiImpl();
    }

    /**
     * Signs content for appId's request appCode; digest "1" means content is already the digest
     * and is signed as it is.
     */
    public void sign(String pin, String appId, String appCode, byte[] content, String signType, String digest) {
        Context context = view.getContext();
        String pkgName = context.getPackageName();
        CryptoUtils.signWithPinAndMode(context, appId, appCode, pkgName,
                PrefsHelper.getSignatureHash(context, pkgName), content, signType, pin,
                "1".equals(digest) ? 1 : 0, new SureResultListener() {
                    @Override
                    public void onResult(SureResultVo result) {
                        if (result.getData() != null) {
                            view.onSignatureReady(PrefsHelper.base64Encode(result.getData()));
                        } else if (result.getErrorMsg() != null) {
                            view.onPinError(result.getErrorMsg());
                        } else {
                            view.onSignFailed(String.valueOf(result.getErrorCode()));
                        }
                    }
                });
    }

    /** sigValue is the base64 signature, or "" to reject the request */
    public void submitResult(SignInfo signInfo, final String sigValue) {
        Map<String, String> params = new HashMap<>();
        params.put("CMD", "signResult");
        params.put("Token", PrefsHelper.getToken(view.getContext()));
        params.put("AppId", signInfo.getAppId());
        params.put("AppCode", signInfo.getAppCode());
        params.put("SigValue", sigValue);
        Disposable disposable = signService.requestSign(params, new ResultCallback<RtInfo>() {
            @Override
            public void onSuccess(RtInfo rtInfo) {
                if ("0".equals(rtInfo.getCode())) {
                    view.onSignResult("".equals(sigValue) ? 1 : 0);
                } else {
                    view.onSignFailed(rtInfo.getMsg());
                }
            }

            @Override
            public void onFailure() {
                view.onSignFailed("网络请求错误");
            }
        });
        taskManager.add(disposable);
    }
}
