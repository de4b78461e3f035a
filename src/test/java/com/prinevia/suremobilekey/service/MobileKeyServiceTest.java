package com.prinevia.suremobilekey.service;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.prinevia.suremobilekey.SureResultVo;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import ipc.IMobileKeyService;
import ipc.KeyCallback;
import testsupport.Providers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Another app binds the key service and calls it the way its AIDL proxy would: every call is a
 * Parcel through the Stub's onTransact, results come back in the reply or through a KeyCallback
 * binder of the caller's.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileKeyServiceTest {

    private IBinder service;

    /** The caller's KeyCallback: a plain binder, so results cross as Parcels. */
    static class Caller extends Binder {
        final List<SureResultVo> results = new ArrayList<>();

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface(KeyCallback.DESCRIPTOR);
            results.add(data.readInt() != 0 ? SureResultVo.CREATOR.createFromParcel(data) : null);
            reply.writeNoException();
            return true;
        }
    }

    @Before
    public void bind() {
        Providers.install();
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        service = Robolectric.buildService(MobileKeyService.class).create().get()
                .onBind(new Intent(IMobileKeyService.Stub.DESCRIPTOR));
    }

    @After
    public void reset() {
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    /** One transaction: ints, strings, byte arrays and binders written in order. */
    private Parcel call(int code, Object... args) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(IMobileKeyService.Stub.DESCRIPTOR);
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
        assertTrue(service.transact(code, data, reply, 0));
        reply.readException();
        return reply;
    }

    /** The output buffer of a reply that carries (result, byte[] output, int[] outputLength). */
    private static byte[] output(Parcel reply) {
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
        assertArrayEquals(expected, output(call(33, 0, bytes("abc"), 64, 1)));
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(bytes("abc")),
                output(call(33, 1, bytes("abc"), 64, 1)));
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
        Cipher bc = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
        bc.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));

        // open a session (its id comes back), init for encryption, update, final
        Parcel open = call(15, 0, key, 16, new int[1]);
        assertEquals(0, open.readInt());
        int session = open.createIntArray()[0];
        assertEquals(0, call(19, session, iv, 16, 1).readInt());
        byte[] head = output(call(20, session, Arrays.copyOf(plain, 20), 20, 64, 1));
        byte[] tail = output(call(21, session, Arrays.copyOfRange(plain, 20, plain.length), 20, 64, 1));
        byte[] encrypted = new byte[head.length + tail.length];
        System.arraycopy(head, 0, encrypted, 0, head.length);
        System.arraycopy(tail, 0, encrypted, head.length, tail.length);
        assertArrayEquals(plain, bc.doFinal(encrypted));

        // the same session decrypts it back: init for decryption, update, final
        assertEquals(0, call(23, session, iv, 16, 1).readInt());
        byte[] first = output(call(24, session, Arrays.copyOf(encrypted, 32), 32, 64, 1));
        byte[] rest = output(call(25, session, Arrays.copyOfRange(encrypted, 32, 48), 16, 64, 1));
        assertEquals(new String(plain), new String(first) + new String(rest));

        // closed, the session id is unknown
        assertEquals(0, call(16, session).readInt());
        assertEquals(1001, call(19, session, iv, 16, 1).readInt());
        assertEquals(1001, call(20, session, plain, 40, 64, 1).readInt());

        // one-shot: AES-CBC encrypt and decrypt, and a cipher named by the caller with its key
        byte[] oneShot = output(call(22, 0, key, 16, 1, iv, 16, plain, plain.length, 64, 1));
        assertArrayEquals(encrypted, oneShot);
        assertArrayEquals(plain, output(call(26, 0, key, 16, 1, iv, 16, oneShot, oneShot.length, 64, 1)));
        byte[] ecb = output(call(17, "AES", key, plain, 64, 1));
        Cipher bcEcb = Cipher.getInstance("AES/ECB/PKCS5Padding", "BC");
        bcEcb.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        assertArrayEquals(plain, bcEcb.doFinal(ecb));
        assertArrayEquals(plain, output(call(18, "AES", key, ecb, 64, 1)));
    }

    @Test
    public void privateFiles() throws Exception {
        assertEquals(0, call(27, "notes.bin", "", "").readInt());
        assertEquals(1003, call(27, "notes.bin", "", "").readInt());
        assertEquals(1001, call(27, "../outside.bin", "", "").readInt());

        assertEquals(0, call(32, "notes.bin", 0, bytes("hello world"), 11, "", "").readInt());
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

        assertEquals(0, call(28, "notes.bin", "", "").readInt());
        assertEquals(1003, call(30, "notes.bin", 1, "", "").readInt());
        assertEquals(1003, call(31, "notes.bin", 0, 11, 11, "", "").readInt());
    }
}
