package keyops;

import ipc.KeyCallback;

/**
 * Key-service calls answered by the key server for the calling app, named by its package and the
 * hash of its signing certificate.
 */
public interface KeyOperations {

    /**
     * The calling app's certificate: index 0 the signing certificate, 1 the encryption one.
     */
    void getCert(String keyName, String keyCode, String packageName, String signatureHash, int index,
                 KeyCallback callback);

    /**
     * The status of the calling app's key on the server.
     */
    void getCertStatus(String name, String value, String packageName, String signatureHash,
                       KeyCallback callback);
}
