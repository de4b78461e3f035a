package keyops;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * One symmetric session of the key service: its algorithm and key, and the cipher once it is
 * initialised for encryption or decryption.
 */
public class CipherSession {
    public String algorithm;
    public SecretKeySpec key;
    public Cipher cipher;
}
