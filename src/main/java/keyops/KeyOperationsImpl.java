/*
 * Serves the key service's certificate queries for a calling app. Both public calls go through
 * loadCertInfo, which posts getCertInfos to the key server with the stored session token and the
 * caller's package name and signing-certificate hash. On a "0" reply it parses the data as a
 * KeyCert, lets a CertReader pick the bytes to return, and answers the KeyCallback with a
 * SureResultVo. Failures answer the same callback with an error code instead, so each call gets
 * exactly one answer.
 */
package keyops;

import android.os.RemoteException;

import com.alibaba.fastjson.JSON;
import com.prinevia.suremobilekey.SureResultVo;
import com.prinevia.suremobilekey.struct.KeyCert;
import com.prinevia.suremobilekey.struct.RtInfo;

import app.callback.ResultCallback;
import app.device.CertificateUtils;
import app.device.PrefsHelper;
import app.rtinfo.KeyRequestApi;
import app.rtinfo.KeyRequestApiImpl;
import ipc.KeyCallback;

import java.util.HashMap;
import java.util.Map;

public class KeyOperationsImpl implements KeyOperations {

    /**
     * Picks the bytes the caller gets from the parsed KeyCert; a thrown exception becomes error
     * code 1004.
     */
    private interface CertReader {
        byte[] read(KeyCert cert) throws Exception;
    }

    private ContextProvider view;
    private KeyRequestApi httpClient;

    public KeyOperationsImpl(ContextProvider view) {
        this.view = view;
        httpClient = new KeyRequestApiImpl();
    }

    @Override
    public void getCert(String keyName, String keyCode, String packageName, String signatureHash,
                        final int index, KeyCallback callback) {
        loadCertInfo(packageName, signatureHash, callback, new CertReader() {
            @Override
            public byte[] read(KeyCert cert) throws Exception {
                // Only index 1 selects the encryption certificate; 0 or any other value gives the
                // signing one.
                String pem = index == 1 ? cert.getEncCert() : cert.getSignCert();
                // The PEM text is parsed into a certificate and returned in its encoded form.
                return CertificateUtils.certificateFromString(pem).getEncoded();
            }
        });
    }

    @Override
    public void getCertStatus(String name, String value, String packageName, String signatureHash,
                              KeyCallback callback) {
        loadCertInfo(packageName, signatureHash, callback, new CertReader() {
            @Override
            public byte[] read(KeyCert cert) {
                // The status string goes back as bytes in the platform default charset.
                return cert.getStatus().getBytes();
            }
        });
    }

    /**
     * Asks the key server what it holds for the calling app (getCertInfos, as the app asks for
     * itself) and answers the callback with what reader takes from it.
     */
    private void loadCertInfo(String packageName, String signatureHash, final KeyCallback callback,
                              final CertReader reader) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("CMD", "getCertInfos");
        // The token is the service's own session token, not the calling app's.
        data.put("Token", PrefsHelper.getToken(view.getContext()));
        data.put("AppPkgName", packageName);
        data.put("AppSignCertHash", signatureHash);

        httpClient.requestRtInfo(data, new ResultCallback<RtInfo>() {
            @Override
            public void onFailure() {
                // The request failed before a server reply arrived, so the answer carries error
                // code 1001 and no data.
                SureResultVo rs = new SureResultVo(7, 0, null, null);
                rs.setErrorCode(1001);
                send(callback, rs);
            }

            @Override
            public void onSuccess(RtInfo rtInfo) {
                SureResultVo rs = new SureResultVo(7, 0, null, null);
                // The server code "0" means success; any other code is passed through as the error
                // code.
                if (rtInfo.getCode().equals("0")) {
                    try {
                        // With data {"status":"x"}, getCertStatus's reader would return the bytes
                        // of "x".
                        rs.setData(reader.read(JSON.parseObject(rtInfo.getData(), KeyCert.class)));
                    } catch (Exception e) {
                        e.printStackTrace();
                        rs.setErrorCode(1004);
                    }
                } else {
                    // The code must be numeric text, since parseInt turns it into the int error
                    // code.
                    rs.setErrorCode(Integer.parseInt(rtInfo.getCode()));
                    rs.setErrorMsg(rtInfo.getMsg());
                }
                send(callback, rs);
            }
        });
    }

    /**
     * A RemoteException from a caller whose process has gone is printed and dropped.
     */
    private static void send(KeyCallback callback, SureResultVo rs) {
        try {
            callback.onResult(rs);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
