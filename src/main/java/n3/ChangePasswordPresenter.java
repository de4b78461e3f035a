/*
 * Entry point a screen calls to change the signed-in user's login password.
 */
package n3;

public interface ChangePasswordPresenter {

    void changePassword(String oldPassword, String newPassword);
}
