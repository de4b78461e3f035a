/*
 * The reset screen: the shared SMS-code callbacks plus reset success.
 */
package reset;

import register.SmsCodeView;

public interface ResetView extends SmsCodeView {

    void onResetSuccess();
}
