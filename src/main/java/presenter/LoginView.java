package presenter;

import app.base.BaseView;

public interface LoginView extends BaseView {

    void onLoginSuccess();

    void onLoginFailed(String message);

    void onPasswordVerifyFailed(String message);

    /** The zero-trust check passed: the screen records its address and sends the login. */
    void onRetryLogin();

    /** A password check ended without a login; the screen re-reads the stored settings. */
    void onLoginCancelled();
}
