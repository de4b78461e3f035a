/*
 * The registration screen: the shared SMS-code callbacks plus registration success.
 */
package register;

public interface RegisterView extends SmsCodeView {

    void onRegisterSuccess();
}
