package register;

/**
 * A screen that gets an SMS code and sends a form with it (registration, password reset).
 */
public interface SmsCodeView {

    void startCountdown();

    void showToast(String message);

    void showError(String message);
}
