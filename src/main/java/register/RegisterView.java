package register;

public interface RegisterView {

    void showError(String message);

    void onRegisterSuccess();

    void startCountdown();

    void showToast(String message);
}
