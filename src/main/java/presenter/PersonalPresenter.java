package presenter;

import java.io.File;

public interface PersonalPresenter {

    /** Asks the server for the latest version (CMD checkUpdate). */
    void checkUpdate();

    /** Downloads the APK at url, blocking; null when it fails. */
    File downloadApk(String url);

    /** Ends the session on the server (CMD logout). */
    void logout();
}
