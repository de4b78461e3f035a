/*
 * Holds the 65-byte uncompressed SM2 point. The point is built from a JCA point or taken from a
 * bit string, and it is decoded back on the sm2p256v1 curve.
 */
package cn.com.prinevia.asn1.pkcs;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.crypto.ec.CustomNamedCurves;

import java.math.BigInteger;
import java.security.spec.ECPoint;

/**
 * An SM2 public point as the contents of a public key bit string: 0x04 || X (32 bytes) ||
 * Y (32 bytes).
 */
public class SM2PublicKeyStructure {
    private final byte[] publicKey;

    public SM2PublicKeyStructure(ECPoint q) {
        publicKey = new byte[65];
        publicKey[0] = 0x04;
        copy32(q.getAffineX(), publicKey, 1);
        copy32(q.getAffineY(), publicKey, 33);
    }

    public SM2PublicKeyStructure(ASN1BitString bits) {
        publicKey = bits.getOctets();
    }

    private static void copy32(BigInteger v, byte[] out, int off) {
        byte[] b = v.toByteArray();
        // toByteArray can give 33 bytes (a leading sign zero) or fewer than 32. The last 32 bytes
        // at most are copied, right-aligned, so a 31-byte value lands at off+1 after a zero byte.
        int len = Math.min(b.length, 32);
        System.arraycopy(b, b.length - len, out, off + 32 - len, len);
    }

    public ECPoint getQ() {
        org.bouncycastle.math.ec.ECPoint p =
                CustomNamedCurves.getByName("sm2p256v1").getCurve().decodePoint(publicKey).normalize();
        return new ECPoint(p.getAffineXCoord().toBigInteger(), p.getAffineYCoord().toBigInteger());
    }

    public byte[] getPublicKey() {
        // Returns a copy, so callers cannot change the bytes held here.
        return publicKey.clone();
    }
}
