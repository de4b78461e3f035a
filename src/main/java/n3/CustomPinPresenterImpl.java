/*
 * prepare asks the key server for the app's own certificate information and, when it holds a
 * usable SignPrikeyCli, stores that key half as the signing key of the current user on the phone.
 * sign then runs CryptoUtils.signWithPin with the PIN and maps the SureResultVo to the view: data
 * on success, otherwise the server message or a message built from the error code. prepare's reply
 * may arrive after sign starts; a failed or refused prepare leaves the stored key as it was.
 */
package n3;

import com.alibaba.fastjson.JSON;
import com.prinevia.suremobilekey.SureResultVo;
import com.prinevia.suremobilekey.struct.KeyCert;
import com.prinevia.suremobilekey.struct.KeyInfo;
import com.prinevia.suremobilekey.struct.RtInfo;

import app.callback.ResultCallback;
import app.device.CryptoUtils;
import app.device.PrefsHelper;
import app.device.SureResultListener;
import app.rtinfo.KeyRequestApi;
import app.rtinfo.KeyRequestApiImpl;
import app.task.TaskManager;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Map;

/**
 * Signs for CustomPinActivity through CryptoUtils.signWithPin: two-party SM2, the key server
 * finishing the signature (SM2_SIGN_B) after checking the PIN.
 */
public class CustomPinPresenterImpl implements CustomPinPresenter {
    private CustomPinView view;
    private TaskManager taskManager;
    private KeyRequestApi httpClient;

    public CustomPinPresenterImpl(CustomPinView view) {
        this.view = view;
        taskManager = new TaskManager();
        httpClient = new KeyRequestApiImpl();
    }

    @Override
    public void prepare() {
        Map<String, String> data = new HashMap<String, String>();
        data.put("CMD", "getCertInfos");
        data.put("Token", PrefsHelper.getToken(view.getContext()));
        // The app asks as itself: its own package name and its own signature hash.
        data.put("AppPkgName", view.getContext().getPackageName());
        data.put("AppSignCertHash", PrefsHelper.getSignatureHash(view.getContext(), view.getContext().getPackageName()));

        Disposable disposable = httpClient.requestRtInfo(data, new ResultCallback<RtInfo>() {
            @Override
            public void onFailure() {
                // signing goes on with the key stored on the phone
            }

            @Override
            public void onSuccess(RtInfo rtInfo) {
                // A refused or empty reply changes nothing on the phone.
                if (rtInfo == null || !"0".equals(rtInfo.getCode())) {
                    return;
                }
                KeyCert cert = JSON.parseObject(rtInfo.getData(), KeyCert.class);
                // the server's SignPrikeyCli ("alg:prik:pubk") is the phone's half of the key it signs with
                if (cert != null && cert.getSignPrikeyCli() != null) {
                    // No split limit: "SM2:a:b" gives alg SM2, prik a, pubk b, and any fourth part
                    // is ignored.
                    String[] parts = cert.getSignPrikeyCli().split(":");
                    // Fewer than three parts or another algorithm leaves the stored key untouched.
                    if (parts.length >= 3 && ("SM2".equals(parts[0]) || "RSA".equals(parts[0]))) {
                        KeyInfo keyInfo = new KeyInfo();
                        keyInfo.setAlg(parts[0]);
                        keyInfo.setPrik(parts[1]);
                        keyInfo.setPubk(parts[2]);
                        // Saved under the current user id, replacing the key kept there.
                        PrefsHelper.saveSignKey(view.getContext(), PrefsHelper.getUserId(view.getContext()), keyInfo);
                    }
                }
            }
        });
        taskManager.add(disposable);
    }

    @Override
    public void sign(String pin, String appId, String appCode, String callingPkg, String signKey, byte[] data,
                     String signType) {
        CryptoUtils.signWithPin(view.getContext(), appId, appCode, callingPkg, signKey, data, signType, pin,
                new SureResultListener() {
                    @Override
                    public void onResult(SureResultVo result) {
                        // Success needs both error code 0 and data; code 0 without data is
                        // reported as a failure.
                        if (result.getErrorCode() == 0 && result.getData() != null) {
                            view.onSignSuccess(result.getData());
                        } else if (result.getErrorMsg() != null && !"".equals(result.getErrorMsg())) {
                            view.onSignFailed(result.getErrorMsg());
                        } else {
                            // With no message the code is shown, e.g. "签名失败,错误码：5".
                            view.onSignFailed("签名失败,错误码：" + result.getErrorCode());
                        }
                    }
                });
    }
}
