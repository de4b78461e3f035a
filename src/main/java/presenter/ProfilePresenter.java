/*
 * Declares the profile save, whose outcome goes to a ProfileView.
 */
package presenter;

public interface ProfilePresenter {

    void saveProfile(String name, String sex, String mobile, String cardNum);
}
