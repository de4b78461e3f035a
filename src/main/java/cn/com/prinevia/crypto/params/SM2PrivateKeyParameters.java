package cn.com.prinevia.crypto.params;

import java.math.BigInteger;

/**
 * An SM2 private key: the scalar d.
 */
public class SM2PrivateKeyParameters {
    private final BigInteger d;

    public SM2PrivateKeyParameters(BigInteger d) {
        this.d = d;
    }

    public BigInteger getD() {
        return d;
    }
}
