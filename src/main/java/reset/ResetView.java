package reset;

public interface ResetView {

    void onResetSuccess();

    void startCountdown();

    void showToast(String message);

    void showError(String message);
}
