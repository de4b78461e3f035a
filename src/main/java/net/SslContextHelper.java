/*
 * Supplies TLS for connections to the key server. One shared trust manager is used both by
 * getSocketFactory and by whatever client takes it from getTrustManager.
 */
package net;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * TLS to the key server, whose certificate is one it makes itself: the app accepts it.
 */
public class SslContextHelper {

    private static final X509TrustManager TRUST_MANAGER = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    /**
     * The same instance goes to the HTTP client that pairs it with the socket factory.
     */
    public static X509TrustManager getTrustManager() {
        return TRUST_MANAGER;
    }

    /**
     * Each call builds a new TLS context with the shared trust manager and a fresh SecureRandom.
     */
    public static SSLSocketFactory getSocketFactory() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{TRUST_MANAGER}, new SecureRandom());
            return context.getSocketFactory();
        } catch (Exception e) {
            // Setup exceptions come back unchecked, wrapped in IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
