/*
 * Robolectric tests of PrefsHelper's storage: the user, PIN, login and sign key saved through it
 * must read back unchanged, while the raw stored PIN never holds the plain PIN. They also fix
 * which values clearSession drops. They check that KeyStoreCipher's AES output differs per call
 * and per block, yet still reads values written by a provider-default AES cipher. Finally,
 * getSignatureHash must fall back to an empty string.
 */
package app.device;

import android.content.Context;
import android.util.Base64;

import com.prinevia.suremobilekey.struct.KeyInfo;
import com.prinevia.suremobilekey.struct.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import javax.crypto.Cipher;

import applock.KeyStoreCipher;
import testsupport.Providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PrefsHelperTest {
    private Context context;

    @Before
    public void setUp() {
        // Runs before each test, ahead of any PrefsHelper call that encrypts or decrypts.
        Providers.install();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds a KeyInfo with the given algorithm and two fixed Base64 strings, so the round trip
     * can be checked by joining the three fields with colons.
     */
    private static KeyInfo key(String alg) {
        KeyInfo k = new KeyInfo();
        k.setAlg(alg);
        k.setPrik("cHJpaw==");
        k.setPubk("cHViaw==");
        return k;
    }

    @Test
    public void encryptedValuesComeBackAndClearSessionDropsThem() {
        User user = com.alibaba.fastjson.JSON.parseObject("{\"id\":\"u7\"}", User.class);
        PrefsHelper.setUser(context, user);
        PrefsHelper.setPinCode(context, "246810");
        PrefsHelper.setUserLogin(context, "alice");
        PrefsHelper.saveSignKey(context, "u7", key("SM2"));

        assertEquals("u7", PrefsHelper.getUserId(context));
        assertEquals("246810", PrefsHelper.getPinCode(context));
        assertEquals("alice", PrefsHelper.getUserLogin(context));
        KeyInfo back = PrefsHelper.getKeyInfo(context, "u7");
        assertEquals("SM2:cHJpaw==:cHViaw==", back.getAlg() + ":" + back.getPrik() + ":" + back.getPubk());
        // Reads the raw value from the preference file directly: it must be present yet not
        // contain the PIN, so the PIN is stored only in transformed form.
        String stored = context.getSharedPreferences("sahred_name", 0).getString("pin_code", "");
        assertFalse(stored.isEmpty() || stored.contains("246810"));

        PrefsHelper.saveSignKey(context, "u8", key("ECC"));
        // A key saved under u8 is expected to read back as null; u8 is not the stored user's id
        // u7, and the key uses ECC.
        assertNull(PrefsHelper.getKeyInfo(context, "u8"));

        // clearSession removes the user and the saved key but keeps the PIN.
        PrefsHelper.clearSession(context);
        assertNull(PrefsHelper.getUser(context));
        assertNull(PrefsHelper.getKeyInfo(context, "u7"));
        assertEquals("246810", PrefsHelper.getPinCode(context));
    }

    @Test
    public void equalValuesAndBlocksEncryptDifferently() throws Exception {
        PrefsHelper.setPinCode(context, "246810");
        String first = context.getSharedPreferences("sahred_name", 0).getString("pin_code", "");
        PrefsHelper.setPinCode(context, "246810");
        // Saving the same PIN twice must give two different stored strings, while both read back
        // to the same PIN.
        assertNotEquals(first, context.getSharedPreferences("sahred_name", 0).getString("pin_code", ""));
        assertEquals("246810", PrefsHelper.getPinCode(context));
        // Thirty-two zero bytes are two equal 16-byte AES blocks, yet the first two 16-byte blocks
        // of the output must differ, which a mode that encrypts each block alone would not give.
        byte[] enc = PrefsHelper.base64Decode(KeyStoreCipher.encryptAes(new byte[32], PrefsHelper.getAesKey(context)));
        assertFalse(Arrays.equals(Arrays.copyOfRange(enc, 0, 16), Arrays.copyOfRange(enc, 16, 32)));
        // a value stored before in the provider's default AES mode is still read
        Cipher old = Cipher.getInstance("AES", "PrineviaJCE");
        old.init(Cipher.ENCRYPT_MODE, PrefsHelper.getAesKey(context));
        assertEquals("246810", new String(KeyStoreCipher.decryptAes(
                Base64.encodeToString(old.doFinal("246810".getBytes()), Base64.DEFAULT), PrefsHelper.getAesKey(context))));
    }

    @Test
    public void signatureHashOfMissingPackageIsEmpty() {
        // Neither a package that is not installed nor an empty name throws; both give an empty
        // hash.
        assertEquals("", PrefsHelper.getSignatureHash(context, "com.example.notinstalled"));
        assertEquals("", PrefsHelper.getSignatureHash(context, ""));
    }
}
