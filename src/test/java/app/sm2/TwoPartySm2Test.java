/*
 * Checks the two-party SM2 flow end to end: the app's Sm2Engine and a Sm2ServerHalf exchange
 * transfer keys to make one joint key, then the app signs in two rounds with the server half. Both
 * the server's and the app's copy of the public key must verify the result. The SM2 key classes
 * must also survive encoding round trips of a point whose x coordinate is short.
 */
package app.sm2;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.math.ec.ECPoint;
import org.junit.BeforeClass;
import org.junit.Test;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.HashSet;

import cn.com.prinevia.crypto.params.SM2PublicKeyParameters;
import cn.com.prinevia.jcajce.provider.asymmetric.sm2.SM2PrivateKey;
import cn.com.prinevia.jcajce.provider.asymmetric.sm2.SM2PublicKey;
import keyserver.Sm2ServerHalf;
import testsupport.Providers;
import testsupport.Sm2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TwoPartySm2Test {

    @BeforeClass
    public static void providers() {
        Providers.install();
    }

    @Test
    public void jointKeyAndSignatureVerifyWithBouncyCastle() throws Exception {
        // genkey, as CertPresenter does it
        Sm2Engine engine = new Sm2Engine();
        Sm2KeyStructure key = engine.generateKeyWithTransKeys();
        // The server half is built from the client's encoded transfer keys; its reply is then
        // applied to finish the client key.
        Sm2ServerHalf server = Sm2ServerHalf.fromClient(key.getTransKeys().encodeToBytes());
        key = engine.applyTransKeys(key, Sm2TransKeys.getInstance(server.getReply()));
        // the key as PrefsHelper stores it (alg:prik:pubk) and reads it back
        key = Sm2KeyStructure.getInstance(key.encodeToBytes());
        PublicKey appKey = java.security.KeyFactory.getInstance("SM2", "PrineviaJCE")
                .generatePublic(new java.security.spec.X509EncodedKeySpec(key.getPublicKey().getEncoded()));
        // Both sides must hold the same joint public key, byte for byte.
        assertArrayEquals(server.getPublicKey().getEncoded(), appKey.getEncoded());

        // SM2_SIGN_B, as CryptoUtils does it, with a fresh engine
        byte[] message = "pay 100 to Bob".getBytes(StandardCharsets.UTF_8);
        Sm2Engine signer = new Sm2Engine();
        // encrypt yields the first-round message; the server signs it, and computeSignature merges
        // that reply with the key into the final signature.
        Sm2TransKeys sig1 = signer.encrypt(message, key);
        byte[] sig = signer.computeSignature(Sm2TransKeys.getInstance(server.sign(sig1.getEncoded())), key)
                .encodeToBytes();

        assertTrue(Sm2.verifies(server.getPublicKey(), message, sig));
        assertTrue(Sm2.verifies(appKey, message, sig));
        // A changed message must not verify.
        assertFalse(Sm2.verifies(appKey, "pay 900 to Bob".getBytes(StandardCharsets.UTF_8), sig));
    }

    @Test
    public void keyClassesTakeShortCoordinatesHashAndPrint() {
        // a point whose x has a leading zero byte
        ECPoint g = GMNamedCurves.getByName("sm2p256v1").getG();
        ECPoint p = g.normalize();
        // Adds G until x has at most 247 bits, so its 32-byte big-endian form begins with a zero
        // byte, since bits 248 to 255 are all zero.
        while (p.getAffineXCoord().toBigInteger().bitLength() > 247) {
            p = p.add(g).normalize();
        }
        SM2PublicKey key = new SM2PublicKey(new SM2PublicKeyParameters(256,
                p.getAffineXCoord().toBigInteger(), p.getAffineYCoord().toBigInteger()));
        SM2PublicKey parsed = new SM2PublicKey(SubjectPublicKeyInfo.getInstance(key.getEncoded()));
        assertEquals(key, parsed);
        // Equal keys must also hash alike, so the set keeps only one.
        assertEquals(1, new HashSet<>(Arrays.asList(key, parsed)).size());
        // A private key built from the scalar 10 alone has no point, and toString prints its x as
        // null.
        assertTrue(new SM2PrivateKey(BigInteger.TEN).toString().contains("AffineX: null"));
    }
}
