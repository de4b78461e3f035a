/*
 * Declares the two reset steps: requesting an SMS code, then setting the new password with it.
 */
package reset;

public interface ResetPresenter {

    void sendVerificationCode(String mobile);

    void resetPassword(String mobile, String code, String password);
}
