package cn.com.prinevia.crypto.params;

import java.math.BigInteger;

/**
 * An SM2 public key by its affine coordinates, with the key size in bits.
 */
public class SM2PublicKeyParameters {
    private final int bitLength;
    private final BigInteger x;
    private final BigInteger y;

    public SM2PublicKeyParameters(int bitLength, BigInteger x, BigInteger y) {
        this.bitLength = bitLength;
        this.x = x;
        this.y = y;
    }

    public BigInteger getX() {
        return x;
    }

    public BigInteger getY() {
        return y;
    }
}
