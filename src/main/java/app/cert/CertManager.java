package app.cert;

import java.security.cert.X509Certificate;

public interface CertManager {

    void loadCertInfo();

    X509Certificate getEncCert();

    void requestCert(String p10);

    String getStatus();

    X509Certificate getSignCert();

    void generateSm2Key();

    // The forms CertActivity calls
    default String getCertStatus() { return getStatus(); }

    default void loadCert() { loadCertInfo(); }

    /** Generates the two-party key; the view goes on with onKeySaved. */
    default void requestCert() { generateSm2Key(); }

    default void submitRequest(String p10) { requestCert(p10); }
}
