/*
 * Login calls a login screen makes: password, biometric and zero-trust login, and the password
 * check that turns biometric login on.
 */
package presenter;

public interface LoginPresenter {

    void login(String mobile, String password, boolean isUser, int type, String pushToken, String deviceId);

    void zeroTrustLogin(String mobile, String password);

    void biometricLogin(boolean remember, int type, String pushToken, String deviceId);

    void zeroTrustBiometricLogin();

    void verifyPassword(String mobile, String password, boolean isUser, int type, String pushToken, String deviceId);
}
