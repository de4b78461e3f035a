package seal;

/**
 * Requests of the seal screens; results go to the {@link SealView}.
 */
public interface SealPresenter {

    /** getSealInfo → onSealInfoLoaded / onSealError */
    void loadSealInfo();

    /** getHandImage → onHandImageLoaded / onImageError */
    void loadHandImage();

    /** saveHandImage → onSaveSuccess / showError */
    void saveHandImage(String image);

    /** getCertAndSeal → onCertAndSealLoaded / onLoadSealFailed */
    void loadCertAndSeal();

    /** applySeal → onSealSaved / onSaveSealFailed; dates are yyyy-MM-dd */
    void applySeal(String image, String format, String notBefore, String notAfter);
}
