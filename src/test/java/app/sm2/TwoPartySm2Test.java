package app.sm2;

import org.junit.BeforeClass;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;

import keyserver.Sm2ServerHalf;
import testsupport.Providers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TwoPartySm2Test {

    @BeforeClass
    public static void providers() {
        Providers.install();
    }

    private static boolean verify(PublicKey key, byte[] message, byte[] sig) throws Exception {
        Signature verifier = Signature.getInstance("SM3withSM2", "BC");
        verifier.initVerify(key);
        verifier.update(message);
        return verifier.verify(sig);
    }

    @Test
    public void jointKeyAndSignatureVerifyWithBouncyCastle() throws Exception {
        // genkey, as CertPresenter does it
        Sm2Engine engine = new Sm2Engine();
        Sm2KeyStructure key = engine.generateKeyWithTransKeys();
        Sm2ServerHalf server = Sm2ServerHalf.fromClient(key.getTransKeys().encodeToBytes());
        key = engine.applyTransKeys(key, Sm2TransKeys.getInstance(server.getReply()));
        // the key as PrefsHelper stores it (alg:prik:pubk) and reads it back
        key = Sm2KeyStructure.getInstance(key.encodeToBytes());
        PublicKey appKey = java.security.KeyFactory.getInstance("SM2", "PrineviaJCE")
                .generatePublic(new java.security.spec.X509EncodedKeySpec(key.getPublicKey().getEncoded()));
        assertArrayEquals(server.getPublicKey().getEncoded(), appKey.getEncoded());

        // SM2_SIGN_B, as CryptoUtils does it, with a fresh engine
        byte[] message = "pay 100 to Bob".getBytes(StandardCharsets.UTF_8);
        Sm2Engine signer = new Sm2Engine();
        Sm2TransKeys sig1 = signer.encrypt(message, key);
        byte[] sig = signer.computeSignature(Sm2TransKeys.getInstance(server.sign(sig1.getEncoded())), key)
                .encodeToBytes();

        assertTrue(verify(server.getPublicKey(), message, sig));
        assertTrue(verify(appKey, message, sig));
        assertFalse(verify(appKey, "pay 900 to Bob".getBytes(StandardCharsets.UTF_8), sig));
    }
}
