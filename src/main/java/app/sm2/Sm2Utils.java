/*
 * Builds the SM2 Z value, an SM3 hash over a fixed identity, the curve constants and a public
 * point's coordinates, each written as a fixed-width big-endian byte string. toFixedBytes produces
 * the 32-byte fields, intToBytesLE supplies the identity's bit length, and computeZ lays
 * everything out in one buffer and hashes it with the library's SM3 digest. Sm2Engine.digestWithZ
 * then hashes this result followed by the message.
 */
package app.sm2;

import org.bouncycastle.crypto.digests.SM3Digest;

import java.math.BigInteger;

public class Sm2Utils {
    private static BigInteger p =
            new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF", 16);
    private static BigInteger a =
            new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC", 16);
    private static BigInteger b =
            new BigInteger("28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93", 16);
    private static BigInteger n =
            new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123", 16);
    private static BigInteger Gx =
            new BigInteger("32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7", 16);
    private static BigInteger Gy =
            new BigInteger("BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0", 16);

    /**
     * Little-endian four bytes; 128 gives 0x80, 0x00, 0x00, 0x00.
     */
    public static byte[] intToBytesLE(int num) {
        return new byte[] { (byte) ((num >> 0) & 0xFF), (byte) ((num >> 8) & 0xFF), (byte) ((num >> 16) & 0xFF),
                (byte) ((num >> 24) & 0xFF) };
    }

    public static byte[] toBytes32(BigInteger i) {
        return toFixedBytes(i, 32);
    }

    /**
     * Left-pads with zeros to len bytes, or strips the one leading zero byte that toByteArray adds
     * when the top bit is set. For len 32, a 31-byte array lands at offset 1, and a 33-byte array
     * starting with zero loses that byte. Returns null for null input, for arrays longer than len
     * + 1, and for a len + 1 array whose first byte is nonzero.
     */
    public static byte[] toFixedBytes(BigInteger i, int len) {
        if (i == null)
            return null;
        byte[] ret = new byte[len];
        int blen = i.toByteArray().length;
        if (blen > len + 1) {
            return null;
        }
        if (blen == len + 1) {
            if (i.toByteArray()[0] != 0) {
                return null;
            }
            System.arraycopy(i.toByteArray(), 1, ret, 0, len);
            return ret;
        } else {
            System.arraycopy(i.toByteArray(), 0, ret, len - blen, blen);
            return ret;
        }
    }

    public static byte[] curveABytes() {
        return toBytes32(a);
    }

    public static byte[] curveBBytes() {
        return toBytes32(b);
    }

    public static byte[] curveGxBytes() {
        return toBytes32(Gx);
    }

    public static byte[] curveGyBytes() {
        return toBytes32(Gy);
    }

    public static byte[] computeZ(BigInteger x, BigInteger y) {
        byte[] IDa = "1234567812345678".getBytes();
        // toBytes32 returns null for a coordinate wider than 32 bytes, and the arraycopy below
        // would then throw NullPointerException.
        byte[] x_bytes = toBytes32(x);
        byte[] y_bytes = toBytes32(y);

        // IDa's length sets both the bit-length prefix and the buffer size; 16 bytes gives 128
        // bits.
        byte[] entlen = intToBytesLE(IDa.length * 8);

        // 2 length bytes + 16 identity bytes + six 32-byte fields (a, b, Gx, Gy, x, y) = 210
        // bytes.
        int zlen = IDa.length + 32 * 6 + 2;
        byte[] Z = new byte[zlen];

        // The bit length is stored big-endian by taking the little-endian bytes in reverse, so 128
        // becomes 0x00, 0x80; higher bytes are dropped, so lengths from 65536 bits up would be
        // cut.
        Z[0] = entlen[1];
        Z[1] = entlen[0];
        byte[] curve_A_Bytes = curveABytes();
        byte[] curve_B_Bytes = curveBBytes();
        byte[] curve_Gx_Bytes = curveGxBytes();
        byte[] curve_Gy_Bytes = curveGyBytes();

        System.arraycopy(IDa, 0, Z, 2, IDa.length);
        int pos = 2 + IDa.length;
        System.arraycopy(curve_A_Bytes, 0, Z, pos, 32);
        pos += 32;
        System.arraycopy(curve_B_Bytes, 0, Z, pos, 32);
        pos += 32;
        System.arraycopy(curve_Gx_Bytes, 0, Z, pos, 32);
        pos += 32;
        System.arraycopy(curve_Gy_Bytes, 0, Z, pos, 32);
        pos += 32;
        System.arraycopy(x_bytes, 0, Z, pos, 32);
        pos += 32;
        System.arraycopy(y_bytes, 0, Z, pos, 32);

        SM3Digest sm3 = new SM3Digest();
        sm3.update(Z, 0, Z.length);
        byte[] digest = new byte[32];
        sm3.doFinal(digest, 0);

        return digest;
    }
}
