/*
 * The callbacks the certificate presenter uses to report errors, status changes, key saving and
 * request results.
 */
package app.cert;

import app.base.BaseView;

public interface CertView extends BaseView {

    void showCertError(String errMsg);

    void onCertStatusChanged();

    void showError(String msg);

    void showRequestError(String msg);

    void onKeySaved();

    void onCertRequestSuccess(String msg);
}
