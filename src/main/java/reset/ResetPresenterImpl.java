package reset;

import java.util.HashMap;
import java.util.Map;

import register.SmsCodePresenter;

/**
 * Password reset: the server sends an SMS code to a registered mobile number, then sets the new
 * password when the code matches.
 */
public class ResetPresenterImpl extends SmsCodePresenter implements ResetPresenter {
    private ResetView view;

    public ResetPresenterImpl(ResetView inView) {
        super(inView, "reset");
        view = inView;
    }

    @Override
    public void resetPassword(String mobile, String code, String password) {
        Map<String, String> params = new HashMap<>();
        params.put("CMD", "resetPassword");
        params.put("mobile", mobile);
        params.put("code", code);
        params.put("password", password);
        submit(params);
    }

    @Override
    protected void onSubmitted() {
        view.onResetSuccess();
    }
}
