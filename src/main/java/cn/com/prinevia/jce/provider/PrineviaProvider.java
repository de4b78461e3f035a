package cn.com.prinevia.jce.provider;

import cn.com.prinevia.jcajce.provider.asymmetric.sm2.KeyFactorySpi;
import cn.com.prinevia.jcajce.provider.asymmetric.sm2.KeyPairGeneratorSpi;

import org.bouncycastle.jcajce.provider.config.ProviderConfiguration;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.Provider;
import java.util.Map;

/**
 * The app's JCA provider "PrineviaJCE": every service of Bouncy Castle's provider under this
 * name, plus KeyPairGenerator and KeyFactory "SM2" on the sm2 key classes.
 */
public class PrineviaProvider extends Provider {
    public static final String PROVIDER_NAME = "PrineviaJCE";
    public static final ProviderConfiguration CONFIGURATION = BouncyCastleProvider.CONFIGURATION;

    public PrineviaProvider() {
        super(PROVIDER_NAME, 1.0, "Bouncy Castle services and SM2 keys");
        for (Map.Entry<Object, Object> entry : new BouncyCastleProvider().entrySet()) {
            if (!entry.getKey().toString().startsWith("Provider.")) {
                put(entry.getKey(), entry.getValue());
            }
        }
        put("KeyPairGenerator.SM2", KeyPairGeneratorSpi.SM2.class.getName());
        put("KeyFactory.SM2", KeyFactorySpi.class.getName());
    }
}
