/*
 * Generates a key from an algorithm name and a bit length given as text.
 */
package app.cert;

public interface KeyGenManager {

    void generateKey(String alg, String bitLen);
}
