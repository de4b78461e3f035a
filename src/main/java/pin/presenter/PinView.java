/*
 * Callbacks through which PinPresenterImpl reports loaded periods, set and verify results, and
 * errors.
 */
package pin.presenter;

import app.base.BaseView;

public interface PinView extends BaseView {

    void onPeriodLoaded(int period);

    void onPinSet();

    void showError(String msg);

    void showSetPinError(String msg);

    void showVerifyError(String msg);

    void onVerifySucceeded();
}
