package keyserver;

import app.sm2.Sm2TransKeys;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.math.ec.ECPoint;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.SecureRandom;

/**
 * Part of the key-server stand-in: the server's half of the app's two-party SM2 (app.sm2), with
 * the client's Paillier encryption. The client holds d1, the server d2; the joint key is
 * D = d1*d2 - 1, public point d2*(d1*G) - G, and the client keeps a = (d1*d2)^-1 = (1+D)^-1.
 * genkey: client sends {d1*G, Enc(d1^-1), n, 0}; the reply is {d2*G, Enc(d1^-1)^(d2^-1), n, 0}.
 * SM2_SIGN_B: client sends {k1*G, Enc(d1^-1*k1), e, n}; with k = k1*k2 and
 * r = (e + x(k*G)) mod N the reply is {k*G, Enc(d1^-1*k1)^(d2^-1*k2), r, 0}, from which the
 * client computes s = a*r + a*k - r = (1+D)^-1 * (k + r) - r, an SM2 signature (r, s).
 */
public class Sm2ServerHalf {
    private static final X9ECParameters CURVE = CustomNamedCurves.getByName("sm2p256v1");
    private static final BigInteger N = CURVE.getN();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final BigInteger d2;
    private final ECPoint publicPoint;
    private final byte[] reply;

    private Sm2ServerHalf(BigInteger d2, ECPoint publicPoint, byte[] reply) {
        this.d2 = d2;
        this.publicPoint = publicPoint;
        this.reply = reply;
    }

    private static BigInteger randomScalar() {
        BigInteger k;
        do {
            k = new BigInteger(N.bitLength(), RANDOM);
        } while (k.signum() == 0 || k.compareTo(N) >= 0);
        return k;
    }

    private static BigInteger paillierPower(BigInteger cipher, BigInteger n, BigInteger exponent) {
        return cipher.modPow(exponent, n.multiply(n));
    }

    private static byte[] encode(Sm2TransKeys keys) {
        try {
            return keys.encodeToBytes();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** From the client's genkey TransKeys {d1*G, Enc(d1^-1), n, 0}. */
    public static Sm2ServerHalf fromClient(byte[] clientTransKeysDer) {
        Sm2TransKeys client = Sm2TransKeys.getInstance(clientTransKeysDer);
        ECPoint clientPoint = client.getPoint();
        if (!clientPoint.isValid() || clientPoint.isInfinity()) {
            throw new IllegalArgumentException("client point not on sm2p256v1");
        }
        BigInteger d2;
        ECPoint joint;
        do {
            d2 = randomScalar();
            joint = clientPoint.multiply(d2).subtract(CURVE.getG()).normalize();
        } while (joint.isInfinity());
        BigInteger n = client.getValueB();
        BigInteger a = paillierPower(client.getValueA(), n, d2.modInverse(N));
        ECPoint p2 = CURVE.getG().multiply(d2).normalize();
        return new Sm2ServerHalf(d2, joint, encode(new Sm2TransKeys(p2, a, n, BigInteger.ZERO)));
    }

    /** The DER Sm2TransKeys the server returns as genkey's data. */
    public byte[] getReply() {
        return reply.clone();
    }

    /** The joint SM2 public key, for SM3withSM2 and certificates. */
    public PublicKey getPublicKey() {
        return new BCECPublicKey("EC", new ECPublicKeySpec(publicPoint,
                new ECNamedCurveParameterSpec("sm2p256v1", CURVE.getCurve(), CURVE.getG(), N, CURVE.getH())),
                BouncyCastleProvider.CONFIGURATION);
    }

    /** SM2_SIGN_B: from the client's Sig_1 {k1*G, Enc(d1^-1*k1), e, n}, the TransKeys it finishes with. */
    public byte[] sign(byte[] sig1Der) {
        Sm2TransKeys sig1 = Sm2TransKeys.getInstance(sig1Der);
        ECPoint clientPoint = sig1.getPoint();
        if (!clientPoint.isValid() || clientPoint.isInfinity()) {
            throw new IllegalArgumentException("client point not on sm2p256v1");
        }
        BigInteger e = sig1.getValueB();
        BigInteger n = sig1.getValueC();
        while (true) {
            BigInteger k2 = randomScalar();
            ECPoint kG = clientPoint.multiply(k2).normalize();
            if (kG.isInfinity()) {
                continue;
            }
            BigInteger r = e.add(kG.getAffineXCoord().toBigInteger()).mod(N);
            if (r.signum() == 0) {
                continue;
            }
            BigInteger a = paillierPower(sig1.getValueA(), n, d2.modInverse(N).multiply(k2).mod(N));
            return encode(new Sm2TransKeys(kG, a, r, BigInteger.ZERO));
        }
    }
}
