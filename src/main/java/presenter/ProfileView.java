/*
 * Callbacks for a profile save: success, or an error message to show.
 */
package presenter;

import app.base.BaseView;

public interface ProfileView extends BaseView {

    void onSaveSuccess();

    void onError(String error);
}
