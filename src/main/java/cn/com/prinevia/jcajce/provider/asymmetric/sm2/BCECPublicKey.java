/*
 * Gives Bouncy Castle's EC public key an algorithm name chosen by the caller. The key can be made
 * from key parameters, with or without a Bouncy Castle or a JCA curve spec, or from an existing
 * key. engineGetKeyParameters turns the key back into EC parameters for code in this package.
 */
package cn.com.prinevia.jcajce.provider.asymmetric.sm2;

import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jcajce.provider.config.ProviderConfiguration;
import org.bouncycastle.jce.spec.ECParameterSpec;

import java.security.InvalidKeyException;

/**
 * SM2 public key: Bouncy Castle's EC public key under the algorithm name it is made with.
 */
public class BCECPublicKey extends org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey {

    public BCECPublicKey(String algorithm, ECPublicKeyParameters params, ProviderConfiguration configuration) {
        super(algorithm, params, configuration);
    }

    public BCECPublicKey(String algorithm, ECPublicKeyParameters params, ECParameterSpec spec,
                         ProviderConfiguration configuration) {
        super(algorithm, params, spec, configuration);
    }

    public BCECPublicKey(String algorithm, ECPublicKeyParameters params, java.security.spec.ECParameterSpec spec,
                         ProviderConfiguration configuration) {
        super(algorithm, params, spec, configuration);
    }

    /**
     * Copies an existing Bouncy Castle key under a new name; KeyFactorySpi uses this with "SM2".
     */
    public BCECPublicKey(String algorithm, org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey key) {
        super(algorithm, key);
    }

    ECPublicKeyParameters engineGetKeyParameters() throws InvalidKeyException {
        // ECUtil returns the general parameter type; the cast holds because this is an EC public
        // key.
        return (ECPublicKeyParameters) ECUtil.generatePublicKeyParameter(this);
    }
}
