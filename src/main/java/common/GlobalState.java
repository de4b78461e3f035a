package common;

/**
 * Values shared across screens and the key service while the process lives.
 */
public class GlobalState {

    /** Time (ms) a certificate request was sent; 0 once its reply arrived. */
    public static long lastRequestTime = 0L;

    /** The last signature CustomPinActivity produced, read back by MobileKeyService. */
    public static byte[] lastSigData = null;

    public static boolean hasLastSigData = false;

    public static boolean zeroTrustSupported = true;
}
