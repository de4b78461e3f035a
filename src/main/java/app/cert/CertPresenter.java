/*
 * Drives the certificate screen. It loads the certificate status and the signing and encryption
 * certificates from the server, builds an SM2 signing key together with the server, uploads that
 * key, and submits a certificate request. Each call builds a string map with CMD and Token, sends
 * it through KeyRequestApi and registers the returned Disposable with the TaskManager. The
 * callbacks update the shared status, signCert and encCert fields and then notify the view. The
 * key flow runs in order: generateSm2Key, then the genkey reply, then saveKeyToServer, and only
 * then status "1" and onCertStatusChanged.
 */
package app.cert;

import com.alibaba.fastjson.JSON;
import com.prinevia.suremobilekey.struct.KeyCert;
import com.prinevia.suremobilekey.struct.KeyInfo;
import com.prinevia.suremobilekey.struct.RtInfo;

import app.callback.ResultCallback;
import app.device.CertificateUtils;
import app.device.PrefsHelper;
import app.rtinfo.KeyRequestApi;
import app.rtinfo.KeyRequestApiImpl;
import app.sm2.Sm2Engine;
import app.sm2.Sm2KeyStructure;
import app.sm2.Sm2TransKeys;
import common.GlobalState;
import io.reactivex.disposables.Disposable;
import app.task.TaskManager;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

public class CertPresenter implements CertManager {

    private CertView view;
    /**
     * Holds the Disposable of each request started by this presenter.
     */
    private TaskManager taskManager;
    private KeyRequestApi httpClient;

    /**
     * Both certificates stay null until a getCertInfos or requestCert response carries certificate
     * data, and each such response replaces them.
     */
    private X509Certificate signCert = null;
    private X509Certificate encCert = null;

    /**
     * The server's status string, null before the first response. loadCertInfo takes it from the
     * certificate, or sets "0" on code 1002, and a successful key upload sets "1".
     */
    private String status = null;

    public CertPresenter(CertView view) {
        this.view = view;
        taskManager = new TaskManager();
        httpClient = new KeyRequestApiImpl();
    }

    /**
     * Sends the finished key as one alg:prik:pubk string under setSM2KeyCli; for example alg SM2,
     * prik P and pubk Q give "SM2:P:Q". Only on code 0 is the same KeyInfo stored locally for the
     * current user id, so the local copy matches what the server accepted.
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

                // The null check runs first, so getCode is never called on a missing response;
                // null and non-zero codes both show an error.
                if (data != null && data.getCode().equals("0")) {
                    PrefsHelper.saveSignKey(view.getContext(), PrefsHelper.getUserId(view.getContext()), keyInfo);
                    view.onKeySaved();

                    // Status is set before onCertStatusChanged so that getStatus already returns
                    // "1" inside that callback.
                    status = "1";
                    view.onCertStatusChanged();
                } else {
                    view.showError(data == null ? "网络请求错误" : data.getMsg());
                }
            }
        });
        taskManager.add(disposable);
    }

    @Override
    public void loadCertInfo() {
        // Sends the token together with the app's own package name and that package's signature
        // hash.
        final String token = PrefsHelper.getToken(view.getContext());

        Map<String, String> data = new HashMap<String, String>();
        data.put("CMD", "getCertInfos");
        data.put("Token", token);
        data.put("AppPkgName", view.getContext().getPackageName());
        data.put("AppSignCertHash", PrefsHelper.getSignatureHash(view.getContext(), view.getContext().getPackageName()));

        Disposable disposable = httpClient.requestRtInfo(data, new ResultCallback<RtInfo>() {
            @Override
            public void onFailure() {
                view.showCertError("获取证书失败");
            }

            @Override
            public void onSuccess(RtInfo data) {
                // There are four outcomes: no response, code 0 with certificate data, code 1002
                // meaning no certificate yet, and any other code shown with the server message.
                if (data == null) {
                    view.showCertError("获取证书失败");
                } else if (data.getCode().equals("0")) {
                    // The data string is parsed as KeyCert JSON, and a null result is reported as
                    // a load failure.
                    KeyCert cert = JSON.parseObject(data.getData(), KeyCert.class);
                    if (cert != null) {
                        status = cert.getStatus();
                        signCert = CertificateUtils.certificateFromString(cert.getSignCert());
                        encCert = CertificateUtils.certificateFromString(cert.getEncCert());
                        // A signing key returned by the server replaces the locally stored one
                        if(Integer.parseInt(cert.getStatus())>=1){
                            KeyInfo keyInfo = PrefsHelper.getKeyInfo(view.getContext(), PrefsHelper.getUserId(view.getContext()));
                            String signPrikeyCli = cert.getSignPrikeyCli();
                            if(signPrikeyCli!=null&&!"".equals(signPrikeyCli)){
                                // The parts are taken in order as alg, prik and pubk, so "SM2:A:B"
                                // gives alg SM2, prik A and pubk B, and any parts after the third
                                // are ignored. With fewer than three parts, or an alg other than
                                // RSA or SM2, keyInfo stays the locally stored key and that key is
                                // saved back unchanged.
                                String[] signPrikeyArr = signPrikeyCli.split(":");
                                if(signPrikeyArr.length>=3){
                                    if(signPrikeyArr[0].equals("RSA")||signPrikeyArr[0].equals("SM2")){
                                        keyInfo = new KeyInfo();
                                        keyInfo.setAlg(signPrikeyArr[0]);
                                        keyInfo.setPrik(signPrikeyArr[1]);
                                        keyInfo.setPubk(signPrikeyArr[2]);
                                    }
                                }
                                PrefsHelper.saveSignKey(view.getContext(), PrefsHelper.getUserId(view.getContext()), keyInfo);
                            }
                        }
                        view.onCertStatusChanged();
                    } else {
                        //加载失败
                        view.showCertError("获取证书失败");
                    }


                } else if (data.getCode().equals("1002")) {
                    // Code 1002 is not an error here: status becomes "0" and the view just
                    // refreshes.
                    status = "0";
                    view.onCertStatusChanged();
                } else {
                    view.showCertError(data.getMsg());
                }
            }
        });
        taskManager.add(disposable);
    }

    @Override
    public X509Certificate getEncCert() {
        return encCert;
    }

    @Override
    public void generateSm2Key() {
        final String token = PrefsHelper.getToken(view.getContext());

        final KeyInfo keyInfo = new KeyInfo();
        String prik = null;

        KeyPair keyPair = null;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("SM2", "PrineviaJCE");
            generator.initialize(256);
            keyPair = generator.generateKeyPair();
        } catch (Exception e) {
            e.printStackTrace();
        }


        if (keyPair == null) {
            view.showError("生成密钥失败");
            return;
        }


        // The engine and the partial key are final because the response callback needs these same
        // objects to finish the key.
        final Sm2Engine sm2Engine = new Sm2Engine();

        final Sm2KeyStructure key = sm2Engine.generateKeyWithTransKeys();

        keyInfo.setAlg("SM2");
        // The public key exists only after the server's share is applied, so the request carries
        // an empty pubk.
        keyInfo.setPubk("");
        try {
            // prik is the Base64 of the transfer keys' encoded bytes, and it stays null if
            // encoding throws.
            prik = PrefsHelper.base64Encode(key.getTransKeys().encodeToBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }

        Map<String, String> data = new HashMap<String, String>();
        data.put("CMD", "genkey");
        data.put("Token", token);
        data.put("alg", "SM2");
        data.put("bitlen", "256");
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
                    Sm2TransKeys keys = null;
                    try {
                        // The response data is Base64 of the server's transfer keys; a decode or
                        // parse failure leaves keys null and shows the error ending in 1009.
                        keys = Sm2TransKeys.getInstance(PrefsHelper.base64Decode(data.getData()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (keys == null) {
                        view.showError("生成密钥失败,错误码：1009");
                        return;
                    }
                    // Applying the server's transfer keys to the local partial key yields the
                    // final key, whose encoding becomes prik and whose public key becomes pubk.
                    Sm2KeyStructure applyKey = sm2Engine.applyTransKeys(key, keys);

                    try {
                        keyInfo.setPrik(PrefsHelper.base64Encode(applyKey.encodeToBytes()));
                        keyInfo.setPubk(PrefsHelper.base64Encode(applyKey.getPublicKey().getEncoded()));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }


                    // Local storage and the status change happen only in this upload's success
                    // callback.
                    saveKeyToServer(keyInfo);


                } else if (data != null && data.getCode().equals("9999")) {
                    // Code 9999 gets its own message; every other failing code is appended to the
                    // generic message, so code 1005 shows a message ending in 1005.
                    view.showError("登录信息失效,请重新登录");
                } else {
                    view.showError(data == null ? "生成密钥失败,服务端返回失败" : "生成密钥失败,错误码：" + data.getCode());
                }

            }
        });
        taskManager.add(disposable);
    }

    @Override
    public void requestCert(String p10) {

        String token = PrefsHelper.getToken(view.getContext());

        Map<String, String> data = new HashMap<String, String>();
        data.put("CMD", "requestCert");
        data.put("Token", token);
        data.put("AppPkgName", view.getContext().getPackageName());
        data.put("AppSignCertHash", PrefsHelper.getSignatureHash(view.getContext(), view.getContext().getPackageName()));
        data.put("P10", p10);

        // Marks the certificate request as pending; cleared when the response arrives
        GlobalState.lastRequestTime = System.currentTimeMillis();

        Disposable disposable = httpClient.requestRtInfoRetry(data, new ResultCallback<RtInfo>() {
            @Override
            public void onFailure() {
                // Both callbacks reset the marker first, so it is cleared on failure, on a null
                // response and on every response code.
                GlobalState.lastRequestTime = 0L;
                view.showRequestError("请求错误");
            }

            @Override
            public void onSuccess(RtInfo data) {
                GlobalState.lastRequestTime = 0L;

                if (data == null) {
                    view.showRequestError("请求错误");
                } else if (data.getCode().equals("0") || data.getCode().equals("4112")) {
                    KeyCert cert = JSON.parseObject(data.getData(), KeyCert.class);
                    if (cert != null) {
                        status = cert.getStatus();
                        signCert = CertificateUtils.certificateFromString(cert.getSignCert());
                        encCert = CertificateUtils.certificateFromString(cert.getEncCert());
                        if (signCert != null) {
                            view.onCertRequestSuccess(data.getMsg());
                        } else {
                            // 加载失败
                            view.showRequestError(data.getMsg());
                        }
                    } else {
                        //加载失败
                        view.showRequestError(data.getMsg());
                    }


                } else {
                    view.showRequestError(data.getMsg());
                }
            }
        });
        taskManager.add(disposable);
    }

    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public X509Certificate getSignCert() {
        return signCert;
    }
}
