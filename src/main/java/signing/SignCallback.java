package signing;

import app.base.BaseView;

/**
 * The sign page as SignManager reports to it: the signature is ready (onSignatureReady, with the
 * base64 signature to submit), the key server refused the PIN or the request (onPinError), the
 * signing failed otherwise (onSignFailed), or the server took the result (onSignResult: 0 signed,
 * 1 rejected).
 */
public interface SignCallback extends BaseView {

    void onSignFailed(String errorMessage);

    void onPinError(String errorMessage);

    void onSignResult(int resultCode);

    void onSignatureReady(String sigValue);
}
