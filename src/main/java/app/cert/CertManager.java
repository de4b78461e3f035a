package app.cert;

import java.security.cert.X509Certificate;

public interface CertManager {

    void loadCertInfo();

    X509Certificate getEncCert();

    void requestCert(String p10);

    String getStatus();

    X509Certificate getSignCert();

    void generateSm2Key();
}
