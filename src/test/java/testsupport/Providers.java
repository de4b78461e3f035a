package testsupport;

import androidkeystore.AndroidKeyStoreProvider;
import cn.com.prinevia.jce.provider.PrineviaProvider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.Security;

/**
 * Installs the JCA providers a phone would have: the platform's "AndroidKeyStore" (stand-in),
 * the app's "PrineviaJCE" (as WelcomeActivity does) and "BC". Each run replaces the ones that an
 * earlier Robolectric sandbox may have left, so their classes match this sandbox's.
 */
public final class Providers {
    private Providers() {
    }

    public static void install() {
        Security.removeProvider("AndroidKeyStore");
        Security.removeProvider("PrineviaJCE");
        Security.removeProvider("BC");
        Security.addProvider(new AndroidKeyStoreProvider());
        Security.addProvider(new PrineviaProvider());
        Security.addProvider(new BouncyCastleProvider());
    }
}
