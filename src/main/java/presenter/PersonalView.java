package presenter;

import app.base.BaseView;

public interface PersonalView extends BaseView {

    /** A newer version is on the server; url is its APK's address, which downloadApk takes. */
    void onNewVersion(String url);

    void onUpdateError(String error);

    void onAlreadyLatest();

    /** The APK's size in bytes, before its download starts. */
    void onDownloadMax(int max);

    /** Bytes downloaded so far. */
    void onDownloadProgress(int progress);

    void onLogout();

    void onError(String error);
}
