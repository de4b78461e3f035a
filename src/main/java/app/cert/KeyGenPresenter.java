/*
 * Generates a signing key of the chosen algorithm and size together with the server, then uploads
 * it. generateKey first checks that the provider can make a pair for the given algorithm and size,
 * then prepares the request per algorithm and sends genkey. On success it passes the finished
 * KeyInfo to saveKeyToServer, which stores the key locally only once the server accepts it. The
 * view hears only of errors or onKeySaved, and no certificate or status state is kept.
 */
package app.cert;

import app.callback.ResultCallback;
import app.device.PrefsHelper;
import app.rtinfo.KeyRequestApi;
import app.rtinfo.KeyRequestApiImpl;
import app.sm2.Sm2Engine;
import app.sm2.Sm2KeyStructure;
import app.sm2.Sm2TransKeys;
import io.reactivex.disposables.Disposable;
import app.task.TaskManager;
import com.prinevia.suremobilekey.struct.KeyInfo;
import com.prinevia.suremobilekey.struct.RtInfo;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.Map;

public class KeyGenPresenter implements KeyGenManager {

    private TaskManager taskManager;
    private KeyRequestApi httpClient;
    private KeyGenView view;

    public KeyGenPresenter(KeyGenView view) {
        this.view = view;
        taskManager = new TaskManager();
        httpClient = new KeyRequestApiImpl();
    }

    /**
     * Uploads the key as alg:prik:pubk under setSM2KeyCli and saves it locally for the current
     * user only on code 0; unlike the certificate presenter, no status is set here.
     */
    private void saveKeyToServer(final KeyInfo keyInfo) {
        String token = PrefsHelper.getToken(view.getContext());
        Map<String, String> data = new HashMap<String, String>();
        data.put("CMD", "setSM2KeyCli");
        data.put("Token", token);
        data.put("SignPrikeyCli", keyInfo.getAlg() + ":" + keyInfo.getPrik() + ":" + keyInfo.getPubk());

        Disposable disposable = httpClient.requestRtInfoFallback(data, new ResultCallback<RtInfo>() {
            @Override
            public void onFailure() {
                view.showError("网络请求错误");
            }

            @Override
            public void onSuccess(RtInfo data) {

                if (data != null && data.getCode().equals("0")) {
                    PrefsHelper.saveSignKey(view.getContext(), PrefsHelper.getUserId(view.getContext()), keyInfo);
                    view.onKeySaved();
                } else {
                    view.showError(data == null ? "网络请求错误" : data.getMsg());
                }
            }
        });
        taskManager.add(disposable);
    }

    @Override
    public void generateKey(final String alg, String bitLen) {


        final String token = PrefsHelper.getToken(view.getContext());

        final KeyInfo keyInfo = new KeyInfo();
        String prik = null;

        KeyPair keyPair = null;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(alg, "PrineviaJCE");
            generator.initialize(Integer.parseInt(bitLen));
            keyPair = generator.generateKeyPair();
        } catch (Exception e) {
            e.printStackTrace();
        }


        if (keyPair == null) {
            view.showError("生成密钥失败");
            return;
        }


        final Sm2Engine sm2Engine = new Sm2Engine();

        final Sm2KeyStructure key = sm2Engine.generateKeyWithTransKeys();

        // For SM2, only the transfer keys of the local partial key are sent, and the final key
        // comes from the server's reply. For RSA, the full pair made above fills keyInfo now, and
        // prik is sent empty alongside the public key. For any other alg, keyInfo gets no
        // algorithm and prik stays null.
        if ("SM2".equals(alg)) {
            keyInfo.setAlg("SM2");
            keyInfo.setPubk("");
            try {
                prik = PrefsHelper.base64Encode(key.getTransKeys().encodeToBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if ("RSA".equals(alg)) {
            keyInfo.setAlg("RSA");
            keyInfo.setPrik(PrefsHelper.base64Encode(keyPair.getPrivate().getEncoded()));
            keyInfo.setPubk(PrefsHelper.base64Encode(keyPair.getPublic().getEncoded()));
            prik = "";
        }

        Map<String, String> data = new HashMap<String, String>();
        data.put("CMD", "genkey");
        data.put("Token", token);
        // The caller's alg and bitLen strings are forwarded unchanged, for example "RSA" and
        // "2048".
        data.put("alg", alg);
        data.put("bitlen", bitLen);
        data.put("AppPkgName", view.getContext().getPackageName());
        data.put("AppSignCertHash", PrefsHelper.getSignatureHash(view.getContext(), view.getContext().getPackageName()));
        data.put("prik", prik);
        data.put("pubk", keyInfo.getPubk());


        Disposable disposable = httpClient.requestKey(data, new ResultCallback<RtInfo>() {
            @Override
            public void onFailure() {
                view.showError("生成密钥失败,服务端返回失败");
            }

            @Override
            public void onSuccess(RtInfo data) {
                if (data != null && data.getCode().equals("0")) {
                    // An RSA key is already complete, so the response data is read only for SM2;
                    // both paths then upload keyInfo.
                    if ("SM2".equals(alg)) {
                        Sm2TransKeys keys = null;
                        try {
                            keys = Sm2TransKeys.getInstance(PrefsHelper.base64Decode(data.getData()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (keys == null) {
                            view.showError("生成密钥失败,错误码：1009");
                            return;
                        }
                        // The server's transfer keys complete the partial key made before the
                        // request, giving the final prik and pubk.
                        Sm2KeyStructure applyKey = sm2Engine.applyTransKeys(key, keys);

                        try {
                            keyInfo.setPrik(PrefsHelper.base64Encode(applyKey.encodeToBytes()));
                            keyInfo.setPubk(PrefsHelper.base64Encode(applyKey.getPublicKey().getEncoded()));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    saveKeyToServer(keyInfo);


                } else if (data != null && data.getCode().equals("9999")) {
                    // Code 9999 has its own message; other codes are appended to the generic
                    // failure message.
                    view.showError("登录信息失效,请重新登录");
                } else {
                    view.showError(data == null ? "生成密钥失败,服务端返回失败" : "生成密钥失败,错误码：" + data.getCode());
                }

            }
        });
        taskManager.add(disposable);

    }
}
