package register;

import java.util.HashMap;
import java.util.Map;

/**
 * Registration: the server sends an SMS code to the mobile number, then creates the account
 * from mobile, password and that code.
 */
public class RegisterPresenterImpl extends SmsCodePresenter implements RegisterPresenter {
    private RegisterView view;

    public RegisterPresenterImpl(RegisterView inView) {
        super(inView, "register");
        view = inView;
    }

    @Override
    public void register(String mobile, String password, String code) {
        Map<String, String> params = new HashMap<>();
        params.put("CMD", "register");
        params.put("mobile", mobile);
        params.put("password", password);
        params.put("code", code);
        submit(params);
    }

    @Override
    protected void onSubmitted() {
        view.onRegisterSuccess();
    }
}
