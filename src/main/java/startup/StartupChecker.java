package startup;

/**
 * Checks at start whether the stored session can be used; the outcome goes to a LoginCallback.
 */
public interface StartupChecker {

    /**
     * Throws IllegalArgumentException when the stored net config is not a usable address.
     */
    void check();
}
