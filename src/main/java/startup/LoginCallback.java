package startup;

import app.base.BaseView;

/**
 * The start screen's side of the startup check.
 */
public interface LoginCallback extends BaseView {

    /** The stored session is still valid on the server. */
    void onVerified();

    /** No session, or the server no longer accepts it: the user has to log in. */
    void onLoginRequired();
}
