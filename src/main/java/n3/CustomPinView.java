package n3;

import app.base.BaseView;

/**
 * What CustomPinActivity hears back from signing.
 */
public interface CustomPinView extends BaseView {

    void onSignSuccess(byte[] signResult);

    void onSignFailed(String msg);
}
