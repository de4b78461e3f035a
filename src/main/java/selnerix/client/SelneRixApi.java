/*
 * Requests a client offers: requestNoPin, APK download, authPush, certificate fetch, expiry check
 * and push-message fetch.
 */
package selnerix.client;

import java.io.File;

public interface SelneRixApi  {
    void requestNoPin();
    File downloadApk(String file_url);
    void authPush(String sigvalue,String loginflag, String data,String authcode);
    void fetchCertInfos();
    void checkExpire();
    void fetchPushMessages();
}
