/*
 * Declares the two registration steps: requesting an SMS code, then registering with it.
 */
package register;

public interface RegisterPresenter {

    void sendVerificationCode(String mobile);

    void register(String mobile, String password, String code);
}
