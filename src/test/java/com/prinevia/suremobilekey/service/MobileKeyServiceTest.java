/*
 * Robolectric tests that bind MobileKeyService and call its IMobileKeyService binder by
 * hand-written Parcels with numeric transaction codes, just as another app's proxy would. Each
 * call writes the interface token and then the arguments in the order the method reads them. The
 * reply starts with a status int, followed by out-parameters that output decodes. Asynchronous
 * results arrive as SureResultVo Parcels on the Caller binder and are collected in call order. Rx
 * is made synchronous in bind, so a test can read caller.results as soon as transact returns.
 * Digests, ciphers and signatures are checked against BouncyCastle and standard JCA
 * implementations.
 */
package com.prinevia.suremobilekey.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.prinevia.suremobilekey.SureResultVo;
import com.prinevia.suremobilekey.struct.KeyInfo;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.util.BigIntegers;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.device.PrefsHelper;
import common.GlobalState;
import ipc.IMobileKeyService;
import ipc.KeyCallback;
import keyserver.KeyServer;
import testsupport.Providers;
import testsupport.Rx;
import testsupport.Sm2;
import testsupport.TestServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Another app binds the key service and calls it the way its AIDL proxy would: every call is a
 * Parcel through the Stub's onTransact, results come back in the reply or through a KeyCallback
 * binder of the caller's.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileKeyServiceTest {

    /**
     * Shared application context, used for preferences and the package manager.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The binder returned by onBind. Every call goes through its transact.
     */
    private IBinder service;

    /** The caller's KeyCallback: a plain binder, so results cross as Parcels. */
    static class Caller extends Binder {
        /**
         * Results in arrival order across the whole test, so get(n) is the n-th callback the
         * service sent.
         */
        final List<SureResultVo> results = new ArrayList<>();

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Rejects any Parcel that wasn't written for the KeyCallback interface.
            data.enforceInterface(KeyCallback.DESCRIPTOR);
            // AIDL's convention for a nullable parcelable: an int flag comes first, and nonzero
            // means a SureResultVo follows.
            results.add(data.readInt() != 0 ? SureResultVo.CREATOR.createFromParcel(data) : null);
            // Writes the reply header that a proxy reads before any result.
            reply.writeNoException();
            // Returning true tells the binder that the code was handled.
            return true;
        }
    }

    @Before
    public void bind() {
        Providers.install();
        Rx.synchronous();
        // The intent's action is the Stub descriptor. The returned IBinder is then used directly,
        // with no service connection.
        service = Robolectric.buildService(MobileKeyService.class).create().get()
                .onBind(new Intent(IMobileKeyService.Stub.DESCRIPTOR));
    }

    @After
    public void reset() {
        Rx.reset();
    }

    /** One transaction: ints, strings, byte arrays and binders written in order. */
    private Parcel call(int code, Object... args) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // Comes first because the Stub checks the token before reading any argument.
        data.writeInterfaceToken(IMobileKeyService.Stub.DESCRIPTOR);
        // Each argument's type decides the write. Anything that isn't an Integer, String, byte[]
        // or int[] is cast to IBinder, so the order of args must match the method's parcel layout
        // exactly.
        for (Object arg : args) {
            if (arg instanceof Integer) {
                data.writeInt((Integer) arg);
            } else if (arg instanceof String) {
                data.writeString((String) arg);
            } else if (arg instanceof byte[]) {
                data.writeByteArray((byte[]) arg);
            } else if (arg instanceof int[]) {
                data.writeIntArray((int[]) arg);
            } else {
                data.writeStrongBinder((IBinder) arg);
            }
        }
        // transact returns false for a code that the Stub doesn't handle.
        assertTrue(service.transact(code, data, reply, 0));
        // Rethrows any exception the service wrote. Otherwise it moves past the header to the
        // status int.
        reply.readException();
        return reply;
    }

    /** The output buffer of a reply that carries (result, byte[] output, int[] outputLength). */
    private static byte[] output(Parcel reply) {
        // The status must be 0. The buffer is cut to the length in the int array that follows: for
        // key info, a length of 29 keeps only the 29 bytes of its text.
        assertEquals(0, reply.readInt());
        byte[] out = reply.createByteArray();
        return Arrays.copyOf(out, reply.createIntArray()[0]);
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void keyInfoRandomBytesAndDigests() throws Exception {
        assertEquals("name:prinevia key,version:1.0", new String(output(call(1, 64, 1))));

        // Two 24-byte random draws must differ, which shows that a fixed buffer isn't being
        // returned.
        Parcel random = call(2, 24, 24);
        assertEquals(0, random.readInt());
        byte[] r1 = random.createByteArray();
        random = call(2, 24, 24);
        random.readInt();
        assertEquals(24, r1.length);
        assertFalse(Arrays.equals(r1, random.createByteArray()));

        // one-shot SM3 (type 0) and SHA1 (type 1), then streaming SHA1: init, update, final
        SM3Digest sm3 = new SM3Digest();
        byte[] expected = new byte[32];
        sm3.update(bytes("abc"), 0, 3);
        sm3.doFinal(expected, 0);
        // Code 33 with type 0 must equal SM3 computed directly with BouncyCastle.
        assertArrayEquals(expected, output(call(33, 0, bytes("abc"), 64, 1)));
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(bytes("abc")),
                output(call(33, 1, bytes("abc"), 64, 1)));
        // The streaming digest: code 34 starts SHA-1, 35 adds "hello ", and 36 adds "world" while
        // finishing. The result is SHA-1 of "hello world", so the final call also takes in its
        // input.
        assertEquals(0, call(34, 1, new byte[0]).readInt());
        assertEquals(0, call(35, bytes("hello ")).readInt());
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(bytes("hello world")),
                output(call(36, bytes("world"), 64, 1)));
    }

    @Test
    public void aesSessionsAndOneShotCiphers() throws Exception {
        byte[] key = bytes("0123456789abcdef");
        byte[] iv = bytes("fedcba9876543210");
        byte[] plain = bytes("forty bytes of data for the AES session.");
        // A reference decryptor for checking the session's CBC output.
        Cipher bc = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
        bc.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));

        // open a session (its id comes back), init for encryption, update, final
        Parcel open = call(15, 0, key, 16, new int[1]);
        assertEquals(0, open.readInt());
        int session = open.createIntArray()[0];
        assertEquals(0, call(19, session, iv, 16, 1).readInt());
        // The 40 plaintext bytes are split 20 and 20. With PKCS padding the two outputs total 48
        // bytes, three blocks, which is why decryption reads bytes 32 to 48 as the last part.
        byte[] head = output(call(20, session, Arrays.copyOf(plain, 20), 20, 64, 1));
        byte[] tail = output(call(21, session, Arrays.copyOfRange(plain, 20, plain.length), 20, 64, 1));
        byte[] encrypted = new byte[head.length + tail.length];
        System.arraycopy(head, 0, encrypted, 0, head.length);
        System.arraycopy(tail, 0, encrypted, head.length, tail.length);
        assertArrayEquals(plain, bc.doFinal(encrypted));

        // the same session decrypts it back: init for decryption, update, final
        assertEquals(0, call(23, session, iv, 16, 1).readInt());
        // Decryption can hold back its last block until final, so only the joined text of both
        // outputs is compared.
        byte[] first = output(call(24, session, Arrays.copyOf(encrypted, 32), 32, 64, 1));
        byte[] rest = output(call(25, session, Arrays.copyOfRange(encrypted, 32, 48), 16, 64, 1));
        assertEquals(new String(plain), new String(first) + new String(rest));

        // closed, the session id is unknown
        assertEquals(0, call(16, session).readInt());
        assertEquals(1001, call(19, session, iv, 16, 1).readInt());
        assertEquals(1001, call(20, session, plain, 40, 64, 1).readInt());

        // one-shot: AES-CBC encrypt and decrypt, and a cipher named by the caller with its key
        byte[] oneShot = output(call(22, 0, key, 16, 1, iv, 16, plain, plain.length, 64, 1));
        // With the padding flag set to 1, the one-shot CBC encryption with the same key and IV
        // matches the session's ciphertext byte for byte.
        assertArrayEquals(encrypted, oneShot);
        assertArrayEquals(plain, output(call(26, 0, key, 16, 1, iv, 16, oneShot, oneShot.length, 64, 1)));
        // a one-shot cipher that fails (40 bytes without padding, a decryption of plain text) says so
        assertEquals(1002, call(22, 0, key, 16, 0, iv, 16, plain, plain.length, 64, 1).readInt());
        assertEquals(1002, call(26, 0, key, 16, 1, iv, 16, plain, plain.length, 64, 1).readInt());
        // A cipher given only as "AES" must decrypt as AES/ECB/PKCS5Padding in BouncyCastle, and
        // code 18 reverses it.
        byte[] ecb = output(call(17, "AES", key, plain, 64, 1));
        Cipher bcEcb = Cipher.getInstance("AES/ECB/PKCS5Padding", "BC");
        bcEcb.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        assertArrayEquals(plain, bcEcb.doFinal(ecb));
        assertArrayEquals(plain, output(call(18, "AES", key, ecb, 64, 1)));
    }

    @Test
    public void privateFiles() throws Exception {
        // Creating a file works once. The same name again returns 1003, and a name containing ".."
        // returns 1001.
        assertEquals(0, call(27, "notes.bin", "", "").readInt());
        assertEquals(1003, call(27, "notes.bin", "", "").readInt());
        assertEquals(1001, call(27, "../outside.bin", "", "").readInt());

        assertEquals(0, call(32, "notes.bin", 0, bytes("hello world"), 11, "", "").readInt());
        // Writes 5 bytes at offset 6 over "world", so the size stays at 11 and the file reads back
        // "hello WORLD".
        assertEquals(0, call(32, "notes.bin", 6, bytes("WORLD"), 5, "", "").readInt());
        Parcel size = call(30, "notes.bin", 1, "", "");
        assertEquals(0, size.readInt());
        assertEquals(11, size.createIntArray()[0]);
        Parcel read = call(31, "notes.bin", 0, 11, 11, "", "");
        assertEquals(0, read.readInt());
        assertEquals("hello WORLD", new String(read.createByteArray()));

        Parcel list = call(29, "", "");
        assertEquals(0, list.readInt());
        assertTrue(list.createStringArrayList().contains("notes.bin"));

        // After the delete, both size and read of the file return 1003.
        assertEquals(0, call(28, "notes.bin", "", "").readInt());
        assertEquals(1003, call(30, "notes.bin", 1, "", "").readInt());
        assertEquals(1003, call(31, "notes.bin", 0, 11, 11, "", "").readInt());
    }

    /** An installed app, signed, that makes the calls from here on. */
    private void callerApp() {
        // A signed package with uid 10123 is installed and mapped to that name, and the binder's
        // calling uid is set to it. Lookups of the caller's package or signature during later
        // calls then find this app.
        PackageInfo caller = new PackageInfo();
        caller.packageName = "com.example.keycaller";
        caller.applicationInfo = new ApplicationInfo();
        caller.applicationInfo.packageName = caller.packageName;
        caller.applicationInfo.uid = 10123;
        caller.signatures = new Signature[]{new Signature("0a0b0c0d")};
        shadowOf(context.getPackageManager()).installPackage(caller);
        shadowOf(context.getPackageManager()).setNameForUid(10123, caller.packageName);
        ShadowBinder.setCallingUid(10123);
    }

    /** SM2's Z of a public key (default ID), computed with BC's SM3. */
    private static byte[] z(ECPublicKey key) {
        // Z is SM3 over ENTL, the ID, the curve's a and b, G's coordinates and the public key's
        // coordinates. ENTL is the ID length in bits as two bytes: 16 bytes gives 128, written
        // 0x00 0x80.
        X9ECParameters sm2 = GMNamedCurves.getByName("sm2p256v1");
        SM3Digest sm3 = new SM3Digest();
        sm3.update(new byte[]{0, (byte) 128}, 0, 2);
        sm3.update(bytes("1234567812345678"), 0, 16);
        for (BigInteger v : new BigInteger[]{sm2.getCurve().getA().toBigInteger(), sm2.getCurve().getB().toBigInteger(),
                sm2.getG().getAffineXCoord().toBigInteger(), sm2.getG().getAffineYCoord().toBigInteger(),
                key.getW().getAffineX(), key.getW().getAffineY()}) {
            // Each value is written as 32 unsigned big-endian bytes, so leading zeros are kept.
            sm3.update(BigIntegers.asUnsignedByteArray(32, v), 0, 32);
        }
        byte[] z = new byte[32];
        sm3.doFinal(z, 0);
        return z;
    }

    @Test
    public void storedSm2KeySignsThroughServerAndVerifies() throws Exception {
        // a logged-in user whose two-party SM2 key was made as the app makes it
        TestServer.setUpApp();
        // Gives a logged-in user with a stored two-party SM2 key, as the comment above says.
        TestServer.userWithKey(false);
        callerApp();
        Caller caller = new Caller();

        // the stored public key; Z of it (own key, then a given key)
        assertEquals(0, call(6, 0, "", "", caller).readInt());
        // The first callback carries the key as X.509 SubjectPublicKeyInfo, which is then parsed
        // with BouncyCastle for the checks.
        byte[] spki = caller.results.get(0).getData();
        ECPublicKey key = (ECPublicKey) KeyFactory.getInstance("EC", "BC").generatePublic(new X509EncodedKeySpec(spki));
        // Z of the stored key from code 7 and Z of the passed-in key from code 8 must both match
        // the local computation.
        assertArrayEquals(z(key), output(call(7, 64, 1, "", "")));
        assertArrayEquals(z(key), output(call(8, 64, 1, spki)));

        // sign with the PIN, verify with BC and through verify
        byte[] content = bytes("pay 100 to Bob");
        assertEquals(0, call(10, content, "appId", "appCode", KeyServer.INITIAL_PIN, caller).readInt());
        SureResultVo signed = caller.results.get(1);
        assertEquals(0, signed.getErrorCode());
        // The signature made through the server must verify locally with the stored public key.
        assertTrue(Sm2.verifies(key, content, signed.getData()));
        assertEquals(0, call(11, "SM3withSM2", spki, content, signed.getData()).readInt());
        // verify returns 0 for the signed content and 1001 once the content is changed.
        assertEquals(1001, call(11, "SM3withSM2", spki, bytes("pay 900 to Bob"), signed.getData()).readInt());

        // sign a digest e = SM3(Z || M) (signDigest), verify with BC over M and through verifyDigest
        MessageDigest sm3 = MessageDigest.getInstance("SM3", "BC");
        sm3.update(z(key));
        // e = SM3(Z || M) is what SM3withSM2 hashes internally, so a signature over e verifies
        // against M.
        byte[] e = sm3.digest(content);
        assertEquals(0, call(9, e, "appId", "appCode", KeyServer.INITIAL_PIN, caller).readInt());
        byte[] sig = caller.results.get(2).getData();
        assertTrue(Sm2.verifies(key, content, sig));
        assertEquals(0, call(12, "SM3withSM2", spki, e, sig).readInt());

        // a wrong PIN: the server's refusal, no signature
        call(10, content, "appId", "appCode", "000000", caller);
        // The fourth callback, a wrong PIN, has a nonzero error code and no data.
        assertTrue(caller.results.get(3).getErrorCode() != 0);
        assertNull(caller.results.get(3).getData());

        // the last signature CustomPin made, once there is one
        GlobalState.hasLastSigData = false;
        // With no last signature recorded the call returns 1009. Once GlobalState holds one, the
        // same call returns it.
        assertEquals(1009, call(3, 128, 1, "", "").readInt());
        GlobalState.lastSigData = signed.getData();
        GlobalState.hasLastSigData = true;
        assertArrayEquals(signed.getData(), output(call(3, 128, 1, "", "")));

        // the server's record for the caller: key status "1" (key set), no certificate yet
        assertEquals(0, call(4, "reader", "", caller).readInt());
        // The fifth callback carries the key status as the text "1".
        assertEquals("1", new String(caller.results.get(4).getData()));
        assertEquals(0, call(5, 0, "appId", "appCode", caller).readInt());
        // The sixth callback, for code 5, has error code 1004.
        assertEquals(1004, caller.results.get(5).getErrorCode());
    }

    @Test
    public void storedRsaKeyDecryptsWhatAGivenPublicKeyEncrypts() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "BC");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        KeyInfo stored = new KeyInfo();
        stored.setAlg("RSA");
        stored.setPrik(PrefsHelper.base64Encode(pair.getPrivate().getEncoded()));
        stored.setPubk(PrefsHelper.base64Encode(pair.getPublic().getEncoded()));
        // The RSA pair is stored base64-encoded under the current user's id, where the decrypt
        // call looks for it.
        PrefsHelper.saveSignKey(context, PrefsHelper.getUserId(context), stored);

        byte[] secret = bytes("session key 0123");
        // Code 13 encrypts with the given public key. A 1024-bit key gives 128 bytes, which is
        // then trimmed from the 256-byte buffer.
        byte[] encrypted = output(call(13, "RSA", pair.getPublic().getEncoded(), secret, 256, 1));
        Cipher bc = Cipher.getInstance("RSA", "BC");
        bc.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        assertArrayEquals(secret, bc.doFinal(encrypted));

        Caller caller = new Caller();
        // Code 14 decrypts with the stored private key and sends the plaintext back as the first
        // callback.
        assertEquals(0, call(14, 0, encrypted, "RSA", "", caller).readInt());
        assertEquals(0, caller.results.get(0).getErrorCode());
        assertArrayEquals(secret, caller.results.get(0).getData());

        // a SHA256withRSA signature verifies over the SHA-256 digest through verifyDigest
        java.security.Signature signer = java.security.Signature.getInstance("SHA256withRSA", "BC");
        signer.initSign(pair.getPrivate());
        signer.update(secret);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret);
        // verifyDigest for SHA256withRSA takes the SHA-256 digest of the message, not the message
        // itself.
        assertEquals(0, call(12, "SHA256withRSA", pair.getPublic().getEncoded(), digest, signer.sign()).readInt());
    }
}
