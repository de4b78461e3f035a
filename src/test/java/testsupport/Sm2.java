package testsupport;

import java.security.PublicKey;
import java.security.Signature;

/**
 * Checks the app's SM2 signatures the way a relying party would, with Bouncy Castle.
 */
public final class Sm2 {
    private Sm2() {
    }

    /** whether sig is an SM3withSM2 signature of message under key ("BC") */
    public static boolean verifies(PublicKey key, byte[] message, byte[] sig) throws Exception {
        Signature verifier = Signature.getInstance("SM3withSM2", "BC");
        verifier.initVerify(key);
        verifier.update(message);
        return verifier.verify(sig);
    }
}
