package n3;

import app.base.BaseView;

/**
 * What ChangePinActivity hears back from the PIN change.
 */
public interface ChangePinView extends BaseView {

    void onPinChangeSuccess();

    void onChangePinFailed(String msg);
}
