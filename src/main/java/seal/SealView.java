package seal;

import com.prinevia.suremobilekey.struct.CertAndSeal;
import com.prinevia.suremobilekey.struct.SealInfo;

import app.base.BaseView;

/**
 * What the seal screens hear from {@link SealPresenter2}. MySealActivity and ImageRequestActivity
 * implement the first set below, SealHandActivity and SealRequestActivity the second; every
 * callback has an empty default, so each screen overrides only the ones it uses.
 */
public interface SealView extends BaseView {

    /** The user's seal; null when the user has none. */
    void onSealInfoLoaded(SealInfo sealInfo);

    // -- seal info and hand image (MySealActivity, ImageRequestActivity) --

    default void onSealLoaded(String s) {
    }

    default void onSaveStarted(String savingDoc) {
    }

    /** The hand image was saved. */
    default void onSaveSuccess() {
    }

    default void onSaveFailure(String docTitle) {
    }

    default void onCertLoaded(CertAndSeal certAndSeal) {
    }

    /** Loading the seal failed: code is the server's code (4138: no seal), -1 the network. */
    default void onSealError(int code, String err) {
    }

    default void onEmptyResult() {
    }

    /** The hand image, base64. */
    default void onHandImageLoaded(String handImage) {
    }

    /** Saving the hand image failed. */
    default void showError(String message) {
    }

    default void onWarning(String message) {
    }

    /** Loading the hand image failed: code is -1 when there is none, else the server's code. */
    default void onImageError(int code, String err) {
    }

    // -- drawing and applying for a seal (SealHandActivity, SealRequestActivity) --

    /** Certificate dates and the current seal image could not be loaded. */
    default void onLoadSealFailed(String msg) {
    }

    default void onSealEmpty() {
    }

    /** The drawn signature as base64 PNG. */
    default void onSignatureImageCreated(String sealImage) {
    }

    /** The seal application was refused. */
    default void onSaveSealFailed(String msg) {
    }

    /** The seal application was accepted. */
    default void onSealSaved() {
    }

    default void onCertIdReceived(String certId) {
    }

    /** Nothing usable was drawn. */
    default void onSignatureImageFailed(String msg) {
    }

    default void onSealImageReceived(String img) {
    }

    default void onSealAuthError(int authErrCode, String msg) {
    }

    default void onCertAuthError(int authErrCode, String msg) {
    }

    /** Certificate validity and the current seal image. */
    default void onCertAndSealLoaded(CertAndSeal certAndSeal) {
    }
}
