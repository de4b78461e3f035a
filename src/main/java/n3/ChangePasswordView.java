/*
 * Callbacks through which the password change reports its outcome to the screen.
 */
package n3;

import app.base.BaseView;

public interface ChangePasswordView extends BaseView {

    void onChangeSuccess();

    void onChangeFailed(String msg);
}
