package cn.com.prinevia.jcajce.provider.asymmetric.sm2;

import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.jcajce.provider.config.ProviderConfiguration;
import org.bouncycastle.jce.spec.ECParameterSpec;

/**
 * SM2 private key: Bouncy Castle's EC private key under the algorithm name it is made with.
 */
public class BCECPrivateKey extends org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey {

    public BCECPrivateKey(String algorithm, ECPrivateKeyParameters params, ProviderConfiguration configuration) {
        super(algorithm, params, configuration);
    }

    public BCECPrivateKey(String algorithm, ECPrivateKeyParameters params, BCECPublicKey publicKey,
                          ECParameterSpec spec, ProviderConfiguration configuration) {
        super(algorithm, params, publicKey, spec, configuration);
    }
}
