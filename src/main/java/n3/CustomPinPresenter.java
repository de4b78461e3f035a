package n3;

public interface CustomPinPresenter {

    /**
     * Brings the signing key stored on the phone in line with the key server's before a PIN is
     * entered.
     */
    void prepare();

    /**
     * Signs data with the user's key (two-party SM2 with the key server, which checks the PIN)
     * for the calling app callingPkg, whose signing certificate hash is signKey.
     */
    void sign(String pin, String appId, String appCode, String callingPkg, String signKey, byte[] data,
              String signType);
}
