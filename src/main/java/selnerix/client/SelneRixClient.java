/*
 * Turns each SelneRixApi call into a parameter map holding a CMD name and the stored token, sends
 * it through one of several request services, and reports the outcome to the SelneRixCallback
 * view. Service requests return a Disposable, which is handed to a single TaskManager owned by
 * this client. Those services answer later through ResultCallback. downloadApk instead blocks the
 * calling thread while it streams the response body to a local file and reports size and progress.
 * The string code "0" marks success for RtInfo replies, and other codes map to messages or session
 * expiry.
 */
package selnerix.client;

import android.os.Build;
import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.prinevia.suremobilekey.struct.KeyCert;
import com.prinevia.suremobilekey.struct.KeyInfo;
import com.prinevia.suremobilekey.struct.ResultInfo;
import com.prinevia.suremobilekey.struct.RtInfo;
import com.prinevia.suremobilekey.struct.SignInfo;

import app.device.PrefsHelper;
import app.rtinfo.KeyRequestApi;
import app.rtinfo.KeyRequestApiImpl;
import app.rtinfo.LoggingRtInfoLoader;
import app.rtinfo.LoggingSignInfoRequest;
import app.rtinfo.RtInfoLoader;
import app.rtinfo.RtInfoSessionApi;
import app.rtinfo.RtInfoUpload;
import app.rtinfo.SignRtInfoApi;
import app.rtinfo.SignRtInfoApiImpl;
import app.rtinfo.SignInfoRequest;
import app.rtinfo.SilentRtInfoUpload;

import app.callback.ResultCallback;

import io.reactivex.disposables.Disposable;
import app.task.TaskManager;

import app.api.ApiClient;
import net.SslContextHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class SelneRixClient implements SelneRixApi {
    private SelneRixCallback view;
    private TaskManager executor;
    /**
     * Shared by requestNoPin and checkExpire.
     */
    private RtInfoLoader noPinService;
    private RtInfoSessionApi apkService;
    private RtInfoUpload authService;
    private SignRtInfoApi signService;
    private KeyRequestApi certService;
    private SignInfoRequest pushService;

    /**
     * Each client builds its own TaskManager and service objects. view must be non-null, because
     * every request reads its Context or calls back into it.
     */
    public SelneRixClient(SelneRixCallback view){
        this.view = view;
        executor = new TaskManager();
        authService = new SilentRtInfoUpload();
        apkService = new KeyRequestApiImpl();
        signService = new SignRtInfoApiImpl();
        certService = new KeyRequestApiImpl();
        pushService = new LoggingSignInfoRequest();
        noPinService = new LoggingRtInfoLoader();
    }

    /**
     * Returns an unconnected connection with a 5-second connect timeout, or null if the URL is
     * malformed or opening fails. The read timeout is left at the platform default.
     */
    private HttpURLConnection openConnection(String urlString) {
        try{
            URL url = new URL(urlString);
            if(urlString.startsWith("https://")) {
                //https
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
                httpsURLConnection.setHostnameVerifier(new ApiClient.HostVerifier());
                httpsURLConnection.setSSLSocketFactory(SslContextHelper.getSocketFactory());
                httpsURLConnection.setConnectTimeout(5000);
                return httpsURLConnection;
            } else {
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(5000);
                return urlConnection;
            }
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void requestNoPin() {
        // When the stored token is the empty string, no request is sent and the view only gets a
        // message.
        String token = PrefsHelper.getToken(view.getContext());
        if(token.equals("")){
            view.showMessage("未登录");
            return;
        }
        Map<String,String> params = new HashMap<>();
        params.put("CMD", "getNoPin");
        params.put("Token", token);

        Disposable disposable = noPinService.request(params, new ResultCallback<RtInfo>() {
            @Override
            public void onSuccess(RtInfo rtInfo) {
                // A null result shows a generic failure text, and a code other than "0" shows the
                // server's own message.
                if (rtInfo == null || !rtInfo.getCode().equals("0")) {
                    view.showMessage(rtInfo == null ? "请求失败" : rtInfo.getMsg());
                    return;
                }

                if (rtInfo.getCode().equals("0")) {
                    try{
                        // Data must be a decimal integer string, e.g. "3" leads to onPinCount(3).
                        // Anything else, including null data, throws NumberFormatException and is
                        // reported as a data error.
                        int pin_count = Integer.parseInt(rtInfo.getData());
                        view.onPinCount(pin_count);
                    }catch (Exception e){
                        view.showMessage("数据错误");
                    }
                } else {
                    //msg err
                    view.showMessage(rtInfo.getMsg());
                }
            }

            @Override
            public void onFailure() {
                view.showMessage("请求失败");
            }
        });
        // Hands the subscription to the client's TaskManager, as the other service calls do.
        executor.add(disposable);
    }

    @Override
    public File downloadApk(String file_url) {
        File file = null;

        //判断外部存储是否可用
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)){
            return file;
        }

        try {
            HttpURLConnection connection  = openConnection(file_url);

            // getContentLength is -1 when the length is unknown or too large for an int, and that
            // -1 reaches onTotalSize unchanged. A null connection fails right here and ends in the
            // catch.
            int file_size = connection.getContentLength();
            view.onTotalSize(file_size);

            // getInputStream throws for HTTP error statuses such as 404, which also ends in a null
            // result.
            InputStream inputStream = connection.getInputStream();

            // From Android 10 on, the file goes to the app-specific external directory. Older
            // versions write to the root of shared external storage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                file = new File(view.getContext().getExternalFilesDir(null), "Selnerix.apk");
            } else {

                file = new File(Environment.getExternalStorageDirectory(), "Selnerix.apk");
            }

            // An existing file with the same name is truncated and overwritten.
            FileOutputStream fileOutputStream = new FileOutputStream(file);

            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);

            // total counts the bytes written so far. For a 1024-byte read followed by a 500-byte
            // read, progress reports 1024 and then 1524.
            byte[] buffer = new byte[1024];
            int len = 0;
            int total = 0;
            while ((len = bufferedInputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, len);
                total += len;
                //刷新进度
                view.onDownloadProgress(total);
            }
            fileOutputStream.close();
            bufferedInputStream.close();
            inputStream.close();

        } catch (Exception e) {
            // A failure partway through still returns null, and the partly written file stays on
            // disk.
            e.printStackTrace();
            return null;
        }
        return file;
    }

    @Override
    public void authPush(String sigvalue, String loginflag, String data,String authcode) {
        // The token is sent as stored, without the empty check that requestNoPin makes.
        String token = PrefsHelper.getToken(view.getContext());
        Map<String,String> params = new HashMap<>();
        params.put("CMD", "authPush");
        params.put("Token", token);
        params.put("SigValue",sigvalue);
        // The loginflag argument travels under the AppId key.
        params.put("AppId",loginflag);
        params.put("Data",data);
        params.put("AuthCode",authcode);
        Disposable disposable = authService.request(params, new ResultCallback<RtInfo>() {
            @Override
            public void onSuccess(RtInfo rtInfo) {
                // Code "0" is success. Code "9999" is reported as expired login information. Any
                // other code, a null result or a transport failure gives the generic
                // signing-failure text.
                if(rtInfo!=null&&rtInfo.getCode().equals("0")){
                    view.onAuthSuccess();
                }else {
                    if(rtInfo!=null&&rtInfo.getCode().equals("9999")){
                        view.onSignError("登录信息失效,请重新登录");
                    }else {
                        view.onSignError("扫码签名失败");
                    }

                }
            }

            @Override
            public void onFailure() {
                view.onSignError("扫码签名失败");
            }
        });
        executor.add(disposable);
    }

    @Override
    public void fetchCertInfos() {
        String token = PrefsHelper.getToken(view.getContext());
        Map<String,String> params = new HashMap<>();
        params.put("CMD", "getCertInfos");
        params.put("Token", token);
        params.put("AppPkgName",view.getContext().getPackageName());
        // Sends the package name together with the signature hash that PrefsHelper computes for
        // it.
        params.put("AppSignCertHash",PrefsHelper.getSignatureHash(view.getContext(),view.getContext().getPackageName()));

        Disposable disposable = certService.requestRtInfo(params, new ResultCallback<RtInfo>() {
            @Override
            public void onSuccess(RtInfo rtInfo) {
                if(rtInfo!=null&&rtInfo.getCode().equals("0")){
                    // update key pair
                    KeyCert cert = JSON.parseObject(rtInfo.getData(), KeyCert.class);
                    // Data is parsed as KeyCert JSON, and its status must parse as an integer of
                    // at least 1 before any key is stored.
                    if(cert!=null&& Integer.parseInt(cert.getStatus())>=1){
                        // Starts from the key already saved for the current user. If the new
                        // private key string has the wrong form, that existing key is saved again
                        // unchanged.
                        KeyInfo signKeyInfo = PrefsHelper.getKeyInfo(view.getContext(), PrefsHelper.getUserId(view.getContext()));
                        String prikey = cert.getSignPrikeyCli();
                        if(prikey!=null && !"".equals(prikey)){
                            // The string is split on colons as algorithm, private key and public
                            // key, e.g. "RSA:abc:def". Only RSA or SM2 with at least three fields
                            // replaces the key, and fields after the third are ignored.
                            String[] prikeys = prikey.split(":");
                            if(prikeys.length>=3 && (prikeys[0].equals("RSA") || prikeys[0].equals("SM2"))){
                                signKeyInfo = new KeyInfo();
                                signKeyInfo.setAlg(prikeys[0]);
                                signKeyInfo.setPrik(prikeys[1]);
                                signKeyInfo.setPubk(prikeys[2]);
                            }
                            PrefsHelper.saveSignKey(view.getContext(),PrefsHelper.getUserId(view.getContext()),signKeyInfo);
                        }
                    }
                }else if(rtInfo!=null&&"1002".equals(rtInfo.getCode())){
                    //session expired
                    view.onSessionExpired();
                }
            }

            @Override
            public void onFailure() {

            }
        });
        executor.add(disposable);
    }

    @Override
    public void checkExpire() {
        String token = PrefsHelper.getToken(view.getContext());
        // A missing token goes to onError here, whereas requestNoPin uses showMessage.
        if(token.equals("")){
            view.onError("未登录");
            return;
        }
        Map<String,String> params = new HashMap<>();
        params.put("CMD", "checkExpire");
        params.put("Token", token);
        Disposable disposable = noPinService.request(params, new ResultCallback<RtInfo>() {
            @Override
            public void onSuccess(RtInfo rtInfo) {

            }

            @Override
            public void onFailure() {

            }
        });
        executor.add(disposable);
    }

    @Override
    public void fetchPushMessages() {
        String token = PrefsHelper.getToken(view.getContext());
        if(token.equals("")){
            view.onError("未登录");
            return;
        }
        Map<String,String> params = new HashMap<>();
        params.put("CMD", "getPushMsg");
        params.put("Token", token);
        // ResultInfo carries an int code, unlike the string codes of RtInfo.
        Disposable disposable = pushService.request(params, new ResultCallback<ResultInfo<List<SignInfo>>>() {
            @Override
            public void onSuccess(ResultInfo<List<SignInfo>> result) {
                // A null result, a nonzero code, null data and an empty list all give the same
                // no-new-messages error. Only a non-empty list reaches onPushMessages.
                if (result == null || result.getCode() != 0) {
                    //msg err
                    view.onError("没有最新消息");
                } else {
                    if (result.getData() != null && result.getData().size() > 0) {
                        view.onPushMessages(result.getData());
                    } else {
                        //msg err
                        view.onError("没有最新消息");
                    }
                }

            }

            @Override
            public void onFailure() {
                // A transport failure uses a separate request-error text, so the view can tell it
                // apart from an empty result.
                view.onError("请求错误");
            }
        });
        executor.add(disposable);
    }
}
