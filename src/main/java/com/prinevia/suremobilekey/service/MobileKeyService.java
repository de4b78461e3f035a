/*
 * Runs a bound Android service whose binder answers IPC calls for symmetric and asymmetric
 * encryption, hashing, random bytes, SM2 Z-value computation, signing, certificate queries and
 * file storage in the app's private files directory. onCreate registers a security provider and
 * builds the KeyOperations helper that the certificate calls delegate to, and onBind hands out a
 * new binder on each call. Symmetric sessions live in the static sessions map, keyed by the
 * session number as a decimal string, so every binder shares them: openSession stores a key,
 * encryptInit or decryptInit builds the cipher, the update calls stream data, the final call
 * finishes it, and closeSession removes the entry. Most methods return 0 on success and a numeric
 * code on failure and write their outputs into caller-supplied arrays, while methods taking a
 * KeyCallback report their result through it.
 */
package com.prinevia.suremobilekey.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import cn.com.prinevia.jcajce.provider.asymmetric.sm2.BCECPublicKey;
import cn.com.prinevia.jce.provider.PrineviaProvider;

import com.prinevia.suremobilekey.SureResultVo;
import com.prinevia.suremobilekey.struct.KeyInfo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import common.GlobalState;
import ipc.IMobileKeyService;
import ipc.KeyCallback;
import keyops.CipherSession;
import keyops.ContextProvider;
import keyops.KeyOperations;
import keyops.KeyOperationsImpl;
import app.device.CryptoUtils;
import app.device.PrefsHelper;
import app.device.SureResultListener;
import app.sm2.Sm2Utils;

/**
 * Acts as its own ContextProvider by returning itself from getContext, so the KeyOperationsImpl
 * built in onCreate gets this service as its context.
 */
public class MobileKeyService extends Service implements ContextProvider {

    /**
     * Session 3, for example, is stored under the key "3". Because the field is static, entries
     * outlive any one binder and are visible to every client bound to the service.
     * ConcurrentHashMap lets openSession claim a free number atomically with putIfAbsent.
     */
    static Map<String, CipherSession> sessions = new ConcurrentHashMap<String, CipherSession>();

    /**
     * Assigned in onCreate, which Android runs before onBind, so getCert and getCertStatus can
     * rely on it being set.
     */
    private KeyOperations keyOperations;

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Each instance keeps its own streaming digest state for the digestInit, digestUpdate and
     * digestFinal sequence. Cipher sessions, by contrast, are shared through the static map.
     */
    public class MobileKeyBinder extends IMobileKeyService.Stub {

        /**
         * Stays null until digestInit succeeds. digestUpdate and digestFinal use it directly, and
         * any exception they raise, including one from a null field, is turned into 1001.
         */
        private MessageDigest digest = null;

        /**
         * Both paths are canonicalized, so ".." segments and symlinks are resolved before the
         * prefix check. Appending the separator stops a sibling such as files2 from matching
         * files, and it also rejects the directory itself. For example, with dir /data/x/files,
         * the oid "../a" resolves to /data/x/a, which fails the check, so null is returned. Null
         * is also returned when canonicalization throws.
         */
        private File fileInDir(File dir, String filePath) {
            File f = new File(filePath);
            try {
                String dirPath = dir.getCanonicalPath();
                if (f.getCanonicalPath().startsWith(dirPath + File.separator)) {
                    return f;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Loads the stored key record for the current user id, base64-decodes its private key and
         * decrypts data with the record's algorithm through the named provider. The type, alg and
         * mod parameters are not read. The outcome goes to callback, with error code 1002 set if
         * anything in the try throws. The method returns 0 either way.
         */
        @Override
        public int privateKeyDecrypt(int type, byte[] data, String alg, String mod, final KeyCallback callback)
                throws RemoteException {
            KeyInfo keyInfo =
                    PrefsHelper.getKeyInfo(getBaseContext(), PrefsHelper.getUserId(MobileKeyService.this));
            SureResultVo rs = new SureResultVo(7, 0, null, null);
            try {
                Cipher cipher = Cipher.getInstance(keyInfo.getAlg(), "PrineviaJCE");
                cipher.init(Cipher.DECRYPT_MODE,
                        CryptoUtils
                                .loadPrivateKey(PrefsHelper.base64Decode(keyInfo.getPrik()), keyInfo.getAlg(),
                                        "PrineviaJCE"));
                rs.setData(cipher.doFinal(data));
            } catch (Exception e) {
                e.printStackTrace();
                rs.setErrorCode(1002);
            }
            // The callback runs synchronously before the method returns. A RemoteException it
            // throws propagates to the binder caller.
            callback.onResult(rs);
            return 0;
        }

        /**
         * Replaces any cipher already on the session, so calling it again restarts the stream with
         * the same key. A non-null iv selects CBC and a null one selects ECB. Padding 0 maps to
         * NoPadding, 1 maps to PKCS5Padding, and any other value leaves the padding part empty.
         * For example, an AES session with padding 1 and an iv becomes "AES/CBC/PKCS5Padding".
         * ivLen is not read. getInstance names no provider here, so the platform's provider order
         * picks the implementation.
         */
        @Override
        public int encryptInit(int sessionId, byte[] iv, int ivLen, int padding) throws RemoteException {
            // Appending "" builds the same decimal-string key that openSession stored.
            CipherSession session = sessions.get(sessionId + "");
            if (session == null) {
                return 1001;
            }
            String pads = "";
            if (padding == 0) {
                pads = "NoPadding";
            } else if (padding == 1) {
                pads = "PKCS5Padding";
            }
            try {
                if (iv != null) {
                    session.cipher = Cipher.getInstance(session.algorithm + "/CBC/" + pads);
                    IvParameterSpec param = new IvParameterSpec(iv);
                    session.cipher.init(Cipher.ENCRYPT_MODE, session.key, param);
                } else {
                    session.cipher = Cipher.getInstance(session.algorithm + "/ECB/" + pads);
                    session.cipher.init(Cipher.ENCRYPT_MODE, session.key);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return 1002;
            }
            return 0;
        }

        /**
         * Copies the signature held in GlobalState into attestation and stores its length in
         * attestationLen. It returns 1009 when the flag is unset, 0 when the flag is set and the
         * data is non-null, and 1 when the flag is set but the data is null. keyName and keyCode
         * are not read. attestation must be at least as long as the stored data, or arraycopy
         * throws.
         */
        @Override
        public int getLastSignature(byte[] attestation, int[] attestationLen, String keyName, String keyCode)
                throws RemoteException {

            int ret = 1;
            Log.i("tttt", "SOF_GetValue start:");
            if (GlobalState.hasLastSigData) {
                if (GlobalState.lastSigData != null) {
                    System.arraycopy(GlobalState.lastSigData, 0, attestation, 0, GlobalState.lastSigData.length);
                    attestationLen[0] = GlobalState.lastSigData.length;
                    ret = 0;
                }
            } else {
                ret = 1009;
            }
            Log.d("tttt", "Global.hasLastSigData:" + GlobalState.hasLastSigData);
            Log.d("tttt", "ret:" + ret);
            return ret;
        }

        /**
         * A hashType of 1 selects SHA1 and any other value selects SM3. Each call replaces the
         * previous digest, which discards any partial data fed to it. pin is not read.
         */
        @Override
        public int digestInit(int hashType, byte[] pin) throws RemoteException {
            try {
                digest = MessageDigest.getInstance(hashType == 1 ? "SHA1" : "SM3", "PrineviaJCE");
            } catch (Exception e) {
                e.printStackTrace();
                return 1001;
            }
            return 0;
        }

        /**
         * Unknown ids are ignored and 0 is still returned. Removing the entry lets openSession
         * hand the same number out again.
         */
        @Override
        public int closeSession(int sessionId) throws RemoteException {
            sessions.remove("" + sessionId);
            return 0;
        }

        /**
         * Loads the current user's base64 public key, parses it as an SM2 key and passes the
         * affine x and y of its point to Sm2Utils.computeZ. The result is copied into sid, with
         * its length in sidLen. It returns 1002 when no key record exists, 1001 when parsing
         * throws and 1003 when the key is null. mod and exp are not read.
         */
        @Override
        public int getUserZ(byte[] sid, int[] sidLen, String mod, String exp)
                throws RemoteException {
            KeyInfo keyInfo =
                    PrefsHelper.getKeyInfo(MobileKeyService.this, PrefsHelper.getUserId(MobileKeyService.this));
            if (keyInfo == null) {
                return 1002;
            }
            BCECPublicKey key = null;
            try {
                key =
                        (BCECPublicKey) CryptoUtils
                                .loadPublicKey(PrefsHelper.base64Decode(keyInfo.getPubk()), "SM2", "PrineviaJCE");
            } catch (Exception e) {
                e.printStackTrace();
                return 1001;

            }
            if (key != null) {
                byte[] z = Sm2Utils.computeZ(key.getW().getAffineX(), key.getW().getAffineY());
                System.arraycopy(z, 0, sid, 0, z.length);
                sidLen[0] = z.length;
            } else {
                return 1003;
            }
            return 0;
        }

        /**
         * oid must name an existing regular file inside the files directory, because this method
         * never creates one, so createFile has to run first. It writes recordLen bytes from record
         * starting at offset, overwriting existing bytes and growing the file when the write runs
         * past its end. query and userKey are not read.
         */
        @Override
        public int writeFile(String oid, int offset, byte[] record, int recordLen, String query, String userKey)
                throws RemoteException {
            String path1 = null;
            File path = MobileKeyService.this.getFilesDir();
            if (path == null)
                return 1001;
            path1 = path.getPath() + "/" + oid;
            File f = fileInDir(path, path1);
            if (f == null || !(f.exists() && f.isFile())) {
                return 1003;
            }
            try {
                RandomAccessFile os = new RandomAccessFile(f, "rw");
                os.seek(offset);
                os.write(record, 0, recordLen);
                os.close();
            } catch (Exception e) {
                e.printStackTrace();
                // Appends each stack frame to the exception message on its own line so the whole
                // trace appears in one log entry.
                StackTraceElement[] stackeles = e.getStackTrace();
                String msg = e.getMessage();
                for (int i = 0; i < stackeles.length; i++) {
                    msg += "\r\n\t" + stackeles[i].toString();
                }
                Log.i("ttt", msg);
                return 1004;
            }
            return 0;
        }

        /**
         * Only algType 0, which means AES, is accepted; any other value returns 1001. The key
         * length comes from the key array, and keyLen is not read. The new session has no cipher
         * until encryptInit or decryptInit runs.
         */
        @Override
        public int openSession(int algType, byte[] key, int keyLen, int[] sessionId)
                throws RemoteException {
            String alg = "AES";
            if (algType != 0) {
                alg = null;
            }
            if (alg == null) {
                return 1001;
            }
            SecretKeySpec skeySpec = new SecretKeySpec(key, alg);
            CipherSession session = new CipherSession();
            session.algorithm = alg;
            session.key = skeySpec;
            // first free session id below 1000
            int j = 1;
            for (; j < 1000; j++) {
                // putIfAbsent returns null only when the number was free, so two concurrent
                // callers cannot claim the same one. For example, with "1" and "2" taken, the loop
                // stops at 3.
                if (sessions.putIfAbsent("" + j, session) == null) {
                    break;
                }
            }
            // The claimed number reaches the client through the one-element array.
            sessionId[0] = j;
            sessions.put("" + j, session);

            return 0;
        }

        /**
         * Returns the current user's base64-decoded public key through callback, or error code
         * 1002 when no key record exists. index, keyName and keyCode are not read.
         */
        @Override
        public int getPublicKey(int index, String keyName, String keyCode, final KeyCallback callback)
                throws RemoteException {
            KeyInfo keyInfo =
                    PrefsHelper.getKeyInfo(MobileKeyService.this, PrefsHelper.getUserId(MobileKeyService.this));
            SureResultVo rs = new SureResultVo(7, 0, null, null);
            if (keyInfo == null) {
                rs.setErrorCode(1002);
            } else {
                rs.setData(PrefsHelper.base64Decode(keyInfo.getPubk()));
            }
            callback.onResult(rs);
            return 0;
        }

        /**
         * Appends the name of every entry in the files directory to the caller's list, directories
         * included. query and userKey do not filter the result.
         */
        @Override
        public int listFiles(List<String> files, String query, String userKey)
                throws RemoteException {
            File path = MobileKeyService.this.getFilesDir();
            String[] strs = path.list();
            for (int i = 0; i < strs.length; i++) {
                files.add(strs[i]);
            }
            return 0;
        }

        /**
         * Needs decryptInit to have run for this session. outputLen receives the byte count update
         * wrote, which can be smaller than the input because the cipher holds back incomplete
         * blocks, and when padding is used it can hold back the last full block until
         * decryptFinal. index is not read.
         */
        @Override
        public int decryptUpdate(int sessionId, byte[] data, int index,
                                 byte[] output, int[] outputLen) throws RemoteException {
            CipherSession session = sessions.get("" + sessionId);
            if (session == null) {
                return 1001;
            }
            try {
                outputLen[0] = session.cipher.update(data, 0, data.length, output);
            } catch (Exception e) {
                e.printStackTrace();
                return 1002;
            }
            return 0;
        }

        /**
         * Does the same Z computation as getUserZ but on encoded public-key bytes supplied by the
         * caller rather than on the stored key. It returns 1001 when parsing throws and 1003 when
         * the key is null.
         */
        @Override
        public int computeZ(byte[] output, int[] outputLen, byte[] publicKey) throws RemoteException {
            BCECPublicKey key = null;
            try {
                key = (BCECPublicKey) CryptoUtils.loadPublicKey(publicKey, "SM2", "PrineviaJCE");
            } catch (Exception e) {
                e.printStackTrace();
                return 1001;

            }
            if (key != null) {
                byte[] z = Sm2Utils.computeZ(key.getW().getAffineX(), key.getW().getAffineY());
                System.arraycopy(z, 0, output, 0, z.length);
                outputLen[0] = z.length;
            } else {
                return 1003;
            }
            return 0;
        }

        /**
         * Feeds the whole array into the digest that digestInit started on this same binder
         * instance.
         */
        @Override
        public int digestUpdate(byte[] data) throws RemoteException {
            try {
                digest.update(data, 0, data.length);
            } catch (Exception e) {
                e.printStackTrace();
                return 1001;
            }
            return 0;
        }

        /**
         * keyCode is used both as the key algorithm and as the transformation name passed to the
         * provider. The plaintext is written directly into sigData, which must be large enough,
         * and its length goes to sigDataLen. Any exception returns 1011.
         */
        @Override
        public int decryptWithAlgorithm(String keyCode, byte[] keyString, byte[] content, byte[] sigData, int[] sigDataLen) {
            try {
                SecretKeySpec key = new SecretKeySpec(keyString, keyCode);
                Cipher cipher = Cipher.getInstance(keyCode, "PrineviaJCE");
                cipher.init(Cipher.DECRYPT_MODE, key);
                sigDataLen[0] = cipher.doFinal(content, 0, content.length, sigData);
            } catch (Exception e) {
                e.printStackTrace();
                return 1011;
            }
            return 0;
        }

        /**
         * Processes the first inputLen bytes, then flushes buffered data and any padding, so
         * output must have room for both. The session stays in the map, and after doFinal the
         * cipher returns to its initialized state.
         */
        @Override
        public int encryptFinal(int sessionId, byte[] input, int inputLen, byte[] output, int[] outputLen)
                throws RemoteException {
            CipherSession session = sessions.get("" + sessionId);
            if (session == null) {
                return 1001;
            }
            try {
                outputLen[0] = session.cipher.doFinal(input, 0, inputLen, output);
            } catch (Exception e) {
                e.printStackTrace();
                return 1002;
            }
            return 0;
        }

        /**
         * Encodes a fixed descriptor string with the platform default charset. output must be at
         * least as long as the encoded bytes.
         */
        @Override
        public int readKeyInfo(byte[] output, int[] outputLen) throws RemoteException {
            String info = "name:prinevia key,version:1.0";
            byte[] data = info.getBytes();
            System.arraycopy(data, 0, output, 0, data.length);
            outputLen[0] = data.length;
            return 0;
        }

        /**
         * Identifies the caller by mapping the binder calling uid to a package name, looks up that
         * package's signature hash and passes both, with data and pin, to CryptoUtils.signWithPin.
         * The result comes back through the listener, which forwards it to the client's callback.
         * A RemoteException from that callback is only printed. The method returns 0 regardless of
         * the signing outcome.
         */
        @Override
        public int sign(byte[] data, final String keyName, String keyCode, String pin,
                        final KeyCallback callback) throws RemoteException {
            // Read here, during the incoming call, where the calling uid identifies the client.
            String packageName = getPackageManager().getNameForUid(Binder.getCallingUid());

            CryptoUtils.signWithPin(getBaseContext(), keyName, keyCode, packageName, PrefsHelper.getSignatureHash(
                            MobileKeyService.this, packageName), data, "SURESIGN", pin, new SureResultListener() {
                        @Override
                        public void onResult(SureResultVo rs) {
                            try {
                                callback.onResult(rs);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
            );
            return 0;
        }

        /**
         * Deletes only an existing regular file inside the files directory and returns 0 on
         * success. It returns 1003 when the path leaves the directory, when nothing is there, when
         * the entry is not a regular file, or when deletion fails.
         */
        @Override
        public int deleteFile(String oid, String query, String userKey) throws RemoteException {
            String path1 = null;
            File path = MobileKeyService.this.getFilesDir();
            if (path == null)
                return 1001;
            path1 = path.getPath() + "/" + oid;
            File f = fileInDir(path, path1);
            if (f == null) {
                return 1003;
            }
            if (f.exists() && f.isFile()) {
                if (f.exists() && f.isFile()) {
                    if (f.delete()) {
                        System.out.println("\u5220\u9664\u5355\u4e2a\u6587\u4ef6" + oid + "\u6210\u529f\uff01");
                        return 0;
                    }
                    System.out.println("\u5220\u9664\u5355\u4e2a\u6587\u4ef6" + oid + "\u5931\u8d25\uff01");
                    return 1003;
                }
                System.out.println("\u5220\u9664\u5355\u4e2a\u6587\u4ef6\u5931\u8d25\uff1a" + oid
                        + "\u4e0d\u5b58\u5728\uff01");
                return 1004;
            }
            return 1003;
        }

        /**
         * keyString holds encoded public-key bytes, loaded with keyCode as the key algorithm, and
         * keyCode is also the transformation name. The ciphertext is copied into sigData with its
         * length in sigDataLen. Failure returns 101, unlike the 1011 the symmetric variants
         * return.
         */
        @Override
        public int publicKeyEncrypt(String keyCode, byte[] keyString, byte[] content, byte[] sigData, int[] sigDataLen) {
            try {
                Cipher cipher = Cipher.getInstance(keyCode, "PrineviaJCE");
                cipher.init(Cipher.ENCRYPT_MODE, CryptoUtils.loadPublicKey(keyString, keyCode, "PrineviaJCE"));
                byte[] sig = cipher.doFinal(content);
                System.arraycopy(sig, 0, sigData, 0, sig.length);
                sigDataLen[0] = sig.length;
                return 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 101;
        }

        /**
         * Encrypting counterpart of decryptWithAlgorithm, with the same use of keyCode as both key
         * algorithm and transformation name, and the same 1011 on failure.
         */
        @Override
        public int encryptWithAlgorithm(String keyCode, byte[] keyString, byte[] content, byte[] sigData,
                                        int[] sigDataLen) {
            try {
                SecretKeySpec key = new SecretKeySpec(keyString, keyCode);
                Cipher cipher = Cipher.getInstance(keyCode, "PrineviaJCE");
                cipher.init(Cipher.ENCRYPT_MODE, key);
                sigDataLen[0] = cipher.doFinal(content, 0, content.length, sigData);
            } catch (Exception e) {
                e.printStackTrace();
                return 1011;
            }
            return 0;
        }

        /**
         * A one-shot hash that never touches the binder's digest field, so it can be called in the
         * middle of a streaming digest. outputLen receives 20 for SHA1 and 32 for SM3.
         */
        @Override
        public int digest(int hashType, byte[] data, byte[] output, int[] outputLen)
                throws RemoteException {
            try {
                MessageDigest messageDigest =
                        MessageDigest.getInstance(hashType == 1 ? "SHA1" : "SM3", "PrineviaJCE");
                messageDigest.update(data, 0, data.length);
                byte[] ds = messageDigest.digest();
                System.arraycopy(ds, 0, output, 0, ds.length);
                outputLen[0] = ds.length;
            } catch (Exception e) {
                e.printStackTrace();
                return 1001;
            }
            return 0;
        }

        /**
         * Same caller identification and callback forwarding as sign, but the work goes to
         * CryptoUtils.signWithAppInfo.
         */
        @Override
        public int signDigest(byte[] data, final String keyName, String keyCode, String pin,
                              final KeyCallback callback) throws RemoteException {
            String packageName = getPackageManager().getNameForUid(Binder.getCallingUid());
            CryptoUtils.signWithAppInfo(getBaseContext(), keyName, keyCode, packageName, PrefsHelper.getSignatureHash(
                            MobileKeyService.this, packageName), data, "SURESIGN", pin, new SureResultListener() {
                        @Override
                        public void onResult(SureResultVo rs) {
                            try {
                                callback.onResult(rs);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
            );
            return 0;
        }

        /**
         * The raw public key is base64-encoded before it goes to CryptoUtils. The method returns 0
         * when verification succeeds and 1001 otherwise.
         */
        @Override
        public int verify(String algorithm, byte[] publicKey, byte[] content, byte[] signature)
                throws RemoteException {
            if (CryptoUtils.verifyWithKeyString(PrefsHelper.base64Encode(publicKey), algorithm, content,
                    signature)) {
                return 0;
            }
            return 1001;
        }

        /**
         * Returns the CryptoUtils code unchanged. The parameter named digest hides the binder's
         * digest field inside this method.
         */
        @Override
        public int verifyDigest(String algorithm, byte[] publicKey, byte[] digest, byte[] signature)
                throws RemoteException {
            return CryptoUtils.verifyWithKeyCode(PrefsHelper.base64Encode(publicKey), algorithm, digest, signature);
        }

        /**
         * The byte-array parameter named cipher holds ciphertext and is not the session's Cipher
         * object. Output sizing follows encryptFinal.
         */
        @Override
        public int decryptFinal(int sessionId, byte[] cipher, int cipherLen, byte[] output, int[] outputLen)
                throws RemoteException {
            CipherSession session = sessions.get("" + sessionId);
            if (session == null) {
                return 1001;
            }
            try {
                outputLen[0] = session.cipher.doFinal(cipher, 0, cipherLen, output);
            } catch (Exception e) {
                e.printStackTrace();
                return 1002;
            }
            return 0;
        }

        /**
         * Builds the cipher in the same way as encryptInit, but in decrypt mode. Because the
         * session keeps only the key, one session can switch direction by calling either init
         * method.
         */
        @Override
        public int decryptInit(int sessionId, byte[] iv, int ivLen, int padding) throws RemoteException {
            CipherSession session = sessions.get("" + sessionId);
            if (session == null) {
                return 1001;
            }
            String pads = "";
            if (padding == 0) {
                pads = "NoPadding";
            } else if (padding == 1) {
                pads = "PKCS5Padding";
            }
            try {
                if (iv != null) {
                    session.cipher = Cipher.getInstance(session.algorithm + "/CBC/" + pads);
                    IvParameterSpec param = new IvParameterSpec(iv);
                    session.cipher.init(Cipher.DECRYPT_MODE, session.key, param);
                } else {
                    session.cipher = Cipher.getInstance(session.algorithm + "/ECB/" + pads);
                    session.cipher.init(Cipher.DECRYPT_MODE, session.key);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return 1002;
            }
            return 0;
        }

        /**
         * Creates an empty file. It returns 1003 when anything already exists at the path, and
         * 1001 when the path leaves the directory or creation throws. query and userKey are not
         * read.
         */
        @Override
        public int createFile(String oid, String query, String userKey) throws RemoteException {
            String path1 = null;
            File path = MobileKeyService.this.getFilesDir();
            if (path == null)
                return 1001;
            path1 = path.getPath() + "/" + oid;
            File f = fileInDir(path, path1);
            if (f == null) {
                return 1001;
            }
            if (f.exists()) {
                return 1003;
            }
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return 1001;
            }
            return 0;
        }

        /**
         * Passes the caller's package name and signature hash along with the request to
         * keyOperations, which answers through callback. The method always returns 0.
         */
        @Override
        public int getCert(int index, String keyName, String keyCode, final KeyCallback callback)
                throws RemoteException {
            String packageName = getPackageManager().getNameForUid(Binder.getCallingUid());
            keyOperations.getCert(keyName, keyCode, packageName, PrefsHelper.getSignatureHash(
                    MobileKeyService.this, packageName), index, callback);
            return 0;
        }

        /**
         * Uses the same caller identification as getCert and delegates to
         * keyOperations.getCertStatus.
         */
        @Override
        public int getCertStatus(String name, String value, final KeyCallback callback)
                throws RemoteException {
            String packageName = getPackageManager().getNameForUid(Binder.getCallingUid());
            keyOperations
                    .getCertStatus(name, value, packageName,
                            PrefsHelper.getSignatureHash(MobileKeyService.this, packageName), callback);
            return 0;
        }

        /**
         * Reads up to length bytes starting at offset into output. RandomAccessFile.read can fill
         * fewer bytes, for example near the end of the file, and that count is not passed back, so
         * callers can use getFileSize to bound offset plus length. It returns 1003 for a missing
         * or non-regular file and 1004 on an I/O error.
         */
        @Override
        public int readFile(String oid, int offset, int length, byte[] output, String query, String userKey)
                throws RemoteException {
            String path1 = null;
            File path = MobileKeyService.this.getFilesDir();
            if (path == null) {
                return 1001;
            }
            path1 = path.getPath() + "/" + oid;
            File file = fileInDir(path, path1);
            if (file != null && file.exists() && file.isFile()) {
                try {
                    RandomAccessFile os = new RandomAccessFile(file, "rw");
                    os.seek(offset);
                    os.read(output, 0, length);
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return 1004;
                }
            } else {
                return 1003;
            }
            return 0;
        }

        /**
         * The empty branch simply falls through to the size lookup. The long file length is cast
         * to int.
         */
        @Override
        public int getFileSize(String oid, int[] size, String query, String userKey) throws RemoteException {
            File path = MobileKeyService.this.getFilesDir();
            if (path == null) {
                return 1001;
            }
            File file = fileInDir(path, path.getPath() + "/" + oid);
            if (file != null && file.exists() && file.isFile()) {

            } else {
                return 1003;
            }
            size[0] = (int) file.length();
            return 0;
        }

        /**
         * A one-shot form of the session flow that supports only AES. The key length comes from
         * the key array, keyLen and ivLen are not read, and only the first dataLen bytes are
         * processed. For example, 20 bytes with PKCS5Padding produce 32 output bytes, while with
         * NoPadding the same 20 bytes are not a multiple of 16, so doFinal throws and the method
         * returns 1002.
         */
        @Override
        public int encrypt(int crypType, byte[] key, int keyLen, int padType, byte[] iv,
                           int ivLen, byte[] data, int dataLen, byte[] output, int[] outputLen) throws RemoteException {
            String crypAlgor = "AES";
            if (crypType != 0) {
                crypAlgor = null;
            }
            if (crypAlgor == null) {
                return 1001;
            }
            String pads = "";
            if (padType == 0) {
                pads = "NoPadding";
            } else if (padType == 1) {
                pads = "PKCS5Padding";
            }

            try {
                SecretKeySpec skeySpec = new SecretKeySpec(key, crypAlgor);
                if (iv != null) {
                    Cipher cipher = Cipher.getInstance(crypAlgor + "/CBC/" + pads);
                    IvParameterSpec param = new IvParameterSpec(iv);
                    cipher.init(Cipher.ENCRYPT_MODE, skeySpec, param);
                    outputLen[0] = cipher.doFinal(data, 0, dataLen, output);
                } else {
                    Cipher cipher = Cipher.getInstance(crypAlgor + "/ECB/" + pads);
                    cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
                    outputLen[0] = cipher.doFinal(data, 0, dataLen, output);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return 1002;
            }
            return 0;

        }

        /**
         * Mirrors encrypt in decrypt mode. With padType 1 the padding is stripped, so 32
         * ciphertext bytes made from 20 plaintext bytes return an outputLen of 20.
         */
        @Override
        public int decrypt(int crypType, byte[] key, int keyLen, int padType, byte[] iv,
                           int ivLen, byte[] data, int dataLen, byte[] output, int[] outputLen)
                throws RemoteException {
            String crypAlgor = "AES";
            if (crypType != 0) {
                crypAlgor = null;
            }
            if (crypAlgor == null) {
                return 1001;
            }
            String pads = "";
            if (padType == 0) {
                pads = "NoPadding";
            } else if (padType == 1) {
                pads = "PKCS5Padding";
            }
            try {
                SecretKeySpec skeySpec = new SecretKeySpec(key, crypAlgor);
                if (iv != null) {
                    Cipher cipher = Cipher.getInstance(crypAlgor + "/CBC/" + pads);
                    IvParameterSpec param = new IvParameterSpec(iv);
                    cipher.init(Cipher.DECRYPT_MODE, skeySpec, param);
                    outputLen[0] = cipher.doFinal(data, 0, dataLen, output);
                } else {
                    Cipher cipher = Cipher.getInstance(crypAlgor + "/ECB/" + pads);
                    cipher.init(Cipher.DECRYPT_MODE, skeySpec);
                    outputLen[0] = cipher.doFinal(data, 0, dataLen, output);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return 1002;
            }
            return 0;
        }

        /**
         * Adds the last chunk and then finishes the hash. The data parameter is reused to hold the
         * result. MessageDigest.digest resets the object, so a later digestUpdate starts a new
         * hash with the same algorithm even without another digestInit.
         */
        @Override
        public int digestFinal(byte[] data, byte[] output, int[] outputLen) throws RemoteException {
            try {
                digest.update(data, 0, data.length);
                data = digest.digest();
                System.arraycopy(data, 0, output, 0, data.length);
                outputLen[0] = data.length;
            } catch (Exception e) {
                e.printStackTrace();
                return 1001;
            }

            return 0;
        }

        /**
         * Needs encryptInit to have run for this session. For example, with AES a first update of
         * 20 bytes writes 16 and keeps 4 for the next update or for encryptFinal. index is not
         * read.
         */
        @Override
        public int encryptUpdate(int sessionId, byte[] data, int index,
                                 byte[] output, int[] outputLen) throws RemoteException {
            CipherSession session = sessions.get("" + sessionId);
            if (session == null) {
                return 1001;
            }
            try {
                outputLen[0] = session.cipher.update(data, 0, data.length, output);
            } catch (Exception e) {
                e.printStackTrace();
                return 1002;
            }
            return 0;
        }

        /**
         * Draws length fresh bytes from a new SecureRandom on each call, and output must hold at
         * least length bytes. A length of 0 copies nothing.
         */
        @Override
        public int generateRandom(int length, byte[] output) throws RemoteException {
            SecureRandom ranSec = new SecureRandom();
            byte[] buf = new byte[length];
            ranSec.nextBytes(buf);
            System.arraycopy(buf, 0, output, 0, length);
            return 0;
        }

    }

    /**
     * <p>
     * Service的入口
     *
     * @param intent 通过android的Intent机制，在上下文中用于传递消息的发送者与接收者。
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each binder keeps its own digest state but shares the static sessions map.
        MobileKeyBinder ms = new MobileKeyBinder();
        Log.i("ttt", "onBind111111111111111");
        return ms;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Lets the getInstance calls that name a provider find it. If a provider with the same
        // name is already installed, addProvider leaves the existing one in place.
        Security.addProvider(new PrineviaProvider());

        // Passes this service as the ContextProvider.
        keyOperations = new KeyOperationsImpl(this);
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onRebind(Intent intent) {
        Log.i("ttt", "onRebind    111111111111");
    }

}
