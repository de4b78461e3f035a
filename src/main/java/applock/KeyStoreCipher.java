/*
 * Provides two encryption schemes. Static AES-GCM helpers take a caller-supplied SecretKeySpec and
 * produce or read Base64 text. Instance RSA helpers use a key pair kept in the Android key store
 * under a caller-chosen alias. Each RSA call first reloads the key store into the shared keyStore
 * field and generates the alias's key pair if it is missing, so encryptRsa and decryptRsa with the
 * same alias use the same pair. Most failures are caught and printed, so callers see null or an
 * empty string rather than an exception.
 */
package applock;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * TargetApi only tells lint to accept API level M calls in this class; it adds no runtime version
 * check.
 */
@TargetApi(Build.VERSION_CODES.M)
public class KeyStoreCipher {
    /**
     * Used only as the builder context when a new key pair is generated.
     */
    Context context;
    /**
     * Reloaded by loadKeyStore before every RSA operation. A loading failure is only printed, so
     * the later steps then fail inside their own try blocks.
     */
    KeyStore keyStore;
    /**
     * Created lazily by getInstance; later calls reuse it whatever context they pass.
     */
    static KeyStoreCipher instance = null;

    public KeyStoreCipher(Context context)
    {
        this.context = context;
    }

    /**
     * Generates an RSA key pair under alias when the key store lacks one, with a fixed subject,
     * serial number 1 and a validity from now to ten calendar years later. An empty alias is
     * skipped, and any failure is printed and swallowed, so callers only notice when getEntry
     * later fails.
     */
    private void createKeyIfAbsent(String alias)
    {
        if("".equals(alias))
        {
            return;
        }
        try {
            if (!keyStore.containsAlias(alias)) {
                // Create new key if needed
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                end.add(Calendar.YEAR, 10);
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                kpg.initialize(new KeyPairGeneratorSpec.Builder(context)
                        .setAlias(alias)
                        .setSubject(new X500Principal("CN=Sample Name, O=Android Authority"))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime()).build());
                kpg.generateKeyPair();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Input is Base64 of the 12-byte IV followed by the AES/GCM ciphertext, as encryptAes writes
     * it; a value stored before in the provider's default AES mode is still read. Returns null
     * when the cipher step fails. Base64.decode runs before the try, so malformed Base64 still
     * throws.
     */
    public static byte[] decryptAes(String deCodeValue, SecretKeySpec sk) {
        byte encrypted[] = Base64.decode(deCodeValue, Base64.DEFAULT);
        byte[] decData = null;
        try {
            // The first 12 decoded bytes are the IV. The 128 is the tag length in bits, and the
            // tag is expected at the end of the ciphertext.
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding","PrineviaJCE");
            cipher.init(Cipher.DECRYPT_MODE, sk, new GCMParameterSpec(128, encrypted, 0, 12));
            // For example, a 40-byte decoded input passes 40 - 12 = 28 bytes of ciphertext and
            // tag, which yields 28 - 16 = 12 plaintext bytes.
            decData = cipher.doFinal(encrypted, 12, encrypted.length - 12);
        } catch (Exception gcm) {
            // Reached when the GCM step throws, for example on a tag mismatch. The whole decoded
            // array, with no IV split off, is then tried; if that also fails, decData stays null.
            try {
                Cipher cipher = Cipher.getInstance("AES","PrineviaJCE");
                cipher.init(Cipher.DECRYPT_MODE, sk);
                decData = cipher.doFinal(encrypted);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return decData;
    }

    /**
     * Returns Base64 of IV, ciphertext and 16-byte tag, or null if any cipher step throws. For
     * example, 10 input bytes give 12 + 10 + 16 = 38 bytes before encoding.
     */
    public static String encryptAes(byte[] toEncrypt, SecretKeySpec sk) {
        String base64Value = null;
        try {
            // GCM must never reuse an IV with the same key, and 12 bytes is exactly what
            // decryptAes slices off the front.
            byte iv[] = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding","PrineviaJCE");
            cipher.init(Cipher.ENCRYPT_MODE, sk, new GCMParameterSpec(128, iv));
            // A fresh random IV each time, written in front of the ciphertext for decryptAes.
            byte encData[] = org.bouncycastle.util.Arrays.concatenate(iv, cipher.doFinal(toEncrypt));
            base64Value = Base64.encodeToString(encData, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return base64Value;
    }

    /**
     * The class-level lock ensures concurrent first calls create one instance, and the first
     * caller's context is the one kept.
     */
    public static KeyStoreCipher getInstance(Context context)
    {
        synchronized (KeyStoreCipher.class)
        {
            if(instance==null)
            {
                instance  = new KeyStoreCipher(context);
            }
        }
        return instance;
    }

    /**
     * Loads the Android key store with a null parameter, as that store takes no stream or
     * password, then ensures alias has a key pair. This lets whichever RSA method runs first
     * create the key.
     */
    private void loadKeyStore(String alias)
    {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        createKeyIfAbsent(alias);
    }


    /**
     * Decodes encStr from Base64 and decrypts it with the alias's private key using PKCS#1 v1.5
     * padding. The CipherInputStream is drained byte by byte into a list and then copied into an
     * array. An empty alias or a null or empty encStr returns null without touching the key store,
     * and any later failure also yields null.
     */
    public byte[] decryptRsa(String encStr, String alias)
    {
        if("".equals(alias) || encStr==null || "".equals(encStr))
        {
            return null;
        }
        loadKeyStore(alias);
        try {
            // The cast expects a key-pair entry; any other entry type throws ClassCastException,
            // which is caught below.
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry(alias, null);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
            CipherInputStream cipherInputStream = new CipherInputStream(
                    new ByteArrayInputStream(Base64.decode(encStr, Base64.DEFAULT)), cipher);
            ArrayList<Byte> values = new ArrayList<>();
            int nextByte;
            // read returns -1 only at the end of the stream; every other value is one unsigned
            // byte, narrowed back to a signed byte.
            while ((nextByte = cipherInputStream.read()) != -1) {
                values.add((byte)nextByte);
            }
            byte[] bytes = new byte[values.size()];
            for(int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i).byteValue();
            }
            return bytes;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Encrypts decStr with the public key from the alias's certificate and returns Base64. A null
     * or zero-length decStr, an empty alias, or any caught failure returns an empty string rather
     * than null, unlike decryptRsa.
     */
    public String encryptRsa(byte[] decStr, String alias)
    {
        if("".equals(alias) || "".equals(decStr))
        {
            return "";
        }
        loadKeyStore(alias);
        byte[] data = null;
        try {
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry(alias, null);
            if (decStr == null || decStr.length == 0) return "";
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // Encrypting with the certificate's public key means only the matching private key in
            // this key store, used by decryptRsa, can reverse it.
            cipher.init(Cipher.ENCRYPT_MODE, privateKeyEntry.getCertificate().getPublicKey());
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(
                    outputStream, cipher);
            cipherOutputStream.write(decStr);
            // close() runs the cipher's final step and writes its output into outputStream.
            // Reading the buffer before this would give an empty result.
            cipherOutputStream.close();
            data = outputStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("cipher", "encryptString err:"+e.getMessage());
        }
        if (data==null)
        {
            return "";
        }
        return Base64.encodeToString(data, Base64.DEFAULT);
    }
}
