/*
 * Lets the key generation presenter report failures and a saved key.
 */
package app.cert;

import app.base.BaseView;

public interface KeyGenView extends BaseView {

    void showError(String msg);

    void onKeySaved();
}
