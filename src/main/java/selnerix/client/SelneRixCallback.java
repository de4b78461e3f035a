/*
 * Receives the outcomes of client requests: counts, download size and progress, signing and
 * general errors, push messages, auth success, plain messages and session expiry. The getContext
 * the client calls comes through BaseView.
 */
package selnerix.client;

import com.prinevia.suremobilekey.struct.SignInfo;

import java.util.List;

import app.base.BaseView;

public interface SelneRixCallback extends BaseView {
    void onPinCount(int no_pin_count);

    void onTotalSize(int file_size);

    void onSignError(String errmsg);

    void onError(String errmsg);

    void onPushMessages(List<SignInfo> signInfoList);

    void onDownloadProgress(int total);

    void onAuthSuccess();

    void showMessage(String message);

    void onSessionExpired();
}
