package cancel;

import app.base.BaseView;

/**
 * The account-cancel screen: the account is gone, or why not.
 */
public interface CancelAccountView extends BaseView {

    void onCancelSuccess();

    void onCancelError(String msg);
}
