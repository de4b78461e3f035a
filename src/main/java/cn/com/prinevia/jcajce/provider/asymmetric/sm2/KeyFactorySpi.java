package cn.com.prinevia.jcajce.provider.asymmetric.sm2;

import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * KeyFactory "SM2": Bouncy Castle's EC key factory, handing public keys back as SM2
 * BCECPublicKey.
 */
public class KeyFactorySpi extends org.bouncycastle.jcajce.provider.asymmetric.ec.KeyFactorySpi.EC {

    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        return new BCECPublicKey("SM2",
                (org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey) super.engineGeneratePublic(keySpec));
    }
}
