/*
 * Declares the key service's remote calls and the Stub a service extends to receive them.
 * onTransact maps each fixed transaction code to one method, reads that method's arguments from
 * the request Parcel in a fixed order, calls it, and writes the int result plus any out-arrays to
 * the reply. A client must write arguments in exactly the order its case reads them, since Parcel
 * fields carry no names. Transaction codes follow the switch, not the order of the declarations
 * here. Methods taking a KeyCallback return only the int through the reply.
 */
package ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public interface IMobileKeyService extends IInterface {

    /**
     * Reached through code 14; the callback is rebuilt from the binder the caller sent.
     */
    int privateKeyDecrypt(int type, byte[] data, String name, String value, KeyCallback callback) throws RemoteException;

    int getPublicKey(int type, String name, String value, KeyCallback callback) throws RemoteException;

    /**
     * output and outputLength are out-parameters: the stub allocates them at the sizes the caller
     * sent and returns their contents, so results must be written into these arrays, not into new
     * ones.
     */
    int decryptFinal(int sessionId, byte[] input, int inputLength, byte[] output, int[] outputLength) throws RemoteException;

    int digestInit(int type, byte[] pin) throws RemoteException;

    int encryptFinal(int sessionId, byte[] input, int inputLength, byte[] output, int[] outputLength) throws RemoteException;

    int getCertStatus(String name, String value, KeyCallback callback) throws RemoteException;

    int decryptUpdate(int sessionId, byte[] input, int inputLength, byte[] output, int[] outputLength) throws RemoteException;

    int computeZ(byte[] output, int[] outputLength, byte[] publicKey) throws RemoteException;

    int digestFinal(byte[] input, byte[] output, int[] outputLength) throws RemoteException;

    int encryptUpdate(int sessionId, byte[] input, int inputLength, byte[] output, int[] outputLength) throws RemoteException;

    /**
     * Unlike most readers here, readFile gets no length array; only the int result and the output
     * bytes travel back.
     */
    int readFile(String oid, int offset, int length, byte[] output, String name, String value) throws RemoteException;

    int getFileSize(String oid, int[] size, String value, String extra) throws RemoteException;

    int getUserZ(byte[] output, int[] outputLength, String name, String value) throws RemoteException;

    int encryptWithAlgorithm(String algorithm, byte[] key, byte[] input, byte[] output, int[] outputLength) throws RemoteException;

    int digest(int type, byte[] input, byte[] output, int[] outputLength) throws RemoteException;

    int closeSession(int sessionId) throws RemoteException;

    int getLastSignature(byte[] output, int[] outputLength, String name, String value) throws RemoteException;

    /**
     * files arrives empty and is sent back whole after the call, so entries must be added to the
     * list given.
     */
    int listFiles(List<String> files, String name, String value) throws RemoteException;

    int getCert(int index, String name, String value, KeyCallback callback) throws RemoteException;

    int encrypt(int type, byte[] key, int keyLength, int padding, byte[] iv, int ivLength, byte[] input, int inputLength, byte[] output, int[] outputLength) throws RemoteException;

    int decrypt(int type, byte[] key, int keyLength, int padding, byte[] iv, int ivLength, byte[] input, int inputLength, byte[] output, int[] outputLength) throws RemoteException;

    int encryptInit(int sessionId, byte[] iv, int ivLength, int padding) throws RemoteException;

    /**
     * sessionId is the caller's own array, sent in full and returned after the call, so the new
     * session's id has to be stored in it.
     */
    int openSession(int type, byte[] key, int keyLength, int[] sessionId) throws RemoteException;

    int readKeyInfo(byte[] output, int[] outputLength) throws RemoteException;

    int digestUpdate(byte[] data) throws RemoteException;

    int deleteFile(String oid, String name, String value) throws RemoteException;

    int createFile(String oid, String name, String value) throws RemoteException;

    int signDigest(byte[] digest, String name, String value, String pin, KeyCallback callback) throws RemoteException;

    int generateRandom(int length, byte[] output) throws RemoteException;

    int decryptWithAlgorithm(String algorithm, byte[] key, byte[] input, byte[] output, int[] outputLength) throws RemoteException;

    int verify(String algorithm, byte[] publicKey, byte[] content, byte[] signature) throws RemoteException;

    int writeFile(String oid, int offset, byte[] data, int length, String value, String extra) throws RemoteException;

    int publicKeyEncrypt(String algorithm, byte[] publicKey, byte[] input, byte[] output, int[] outputLength) throws RemoteException;

    int verifyDigest(String algorithm, byte[] publicKey, byte[] digest, byte[] signature) throws RemoteException;

    int decryptInit(int sessionId, byte[] iv, int ivLength, int padding) throws RemoteException;

    int sign(byte[] data, String name, String value, String pin, KeyCallback callback) throws RemoteException;

    public static abstract class Stub extends Binder implements IMobileKeyService {
        /**
         * Every case checks the token with this same literal, so the descriptor and those checks
         * must change together, and clients must write this token first.
         */
        public static final String DESCRIPTOR = "com.prinevia.suremobilekey.IMyAidlInterface";

        @Override
        public IBinder asBinder() {
            return this;
        }

        public Stub() {
            // Registers this object under the descriptor so an in-process queryLocalInterface
            // returns it directly instead of a proxy.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Out-parameters arrive as lengths only; a negative length means null.
            switch (code) {
                // Code 1, readKeyInfo: the request holds only two sizes, for the output bytes and
                // the length array. Example: sizes 256 and 1 give a 256-byte buffer and a one-slot
                // length array.
                case 1: {
                    // Throws SecurityException when the request does not start with the expected
                    // token, before any argument is read.
                    data.enforceInterface("com.prinevia.suremobilekey.IMyAidlInterface");
                    int len = data.readInt();
                    byte[] output = len < 0 ? null : new byte[len];
                    len = data.readInt();
                    int[] outputLength = len < 0 ? null : new int[len];
                    int result = readKeyInfo(output, outputLength);
                    // The exception header goes first because the client side reads it before the
                    // result.
                    reply.writeNoException();
                    reply.writeInt(result);
                    // A null array is written as length -1, so a client that sent a negative size
                    // gets null back in the same slot.
                    reply.writeByteArray(output);
                    reply.writeIntArray(outputLength);
                    return true;
                }
                // Code 2, generateRandom: the first int is the requested count, the second the
                // output buffer size; they arrive separately, so the buffer can differ from the
                // count.
                case 2: {
                    data.enforceInterface("com.prinevia.suremobilekey.IMyAidlInterface");
                    int length = data.readInt();
                    int len = data.readInt();
                    byte[] output = len < 0 ? null : new byte[len];
                    int result = generateRandom(length, output);
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeByteArray(output);
                    return true;
                }
                // Code 3, getLastSignature: the two sizes come before the name and value strings,
                // so clients write the sizes first.
                case 3: {
                    data.enforceInterface("com.prinevia.suremobilekey.IMyAidlInterface");
                    int len = data.readInt();
                    byte[] output = len < 0 ? null : new byte[len];
                    len = data.readInt();
                    int[] outputLength = len < 0 ? null : new int[len];
                    // Java evaluates arguments left to right, so the two readString calls take
                    // name then value in request order; the inline reads in other cases rely on
                    // the same rule.
                    int result = getLastSignature(output, outputLength, data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeByteArray(output);
                    reply.writeIntArray(outputLength);
                    return true;
                }
                // Code 4, getCertStatus: name, value, then the callback binder turned into a
                // KeyCallback; only the int result is replied.
                case 4: {
                    data.enforceInterface("com.prinevia.suremobilekey.IMyAidlInterface");
                    int result = getCertStatus(data.readString(), data.readString(), KeyCallback.CallbackHelper.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                // Code 5, getCert: the certificate index precedes name, value and callback.
                case 5: {
                    data.enforceInterface("com.prinevia.suremobilekey.IMyAidlInterface");
                    int result = getCert(data.readInt(), data.readString(), data.readString(), KeyCallback.CallbackHelper.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                // Code 6, getPublicKey: a type int precedes name, value and callback.
                case 6: {
                    data.enforceInterface("com.prinevia.suremobilekey.IMyAidlInterface");
                    int result = getPublicKey(data.readInt(), data.readString(), data.readString(), KeyCallback.CallbackHelper.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                // Code 7, getUserZ: same layout as code 3, sizes first, then name and value.
                case 7: {
                    data.enforceInterface("com.prinevia.suremobilekey.IMyAidlInterface");
                    int len = data.readInt();
                    byte[] output = len < 0 ? null : new byte[len];
                    len = data.readInt();
                    int[] outputLength = len < 0 ? null : new int[len];
                    int result = getUserZ(output, outputLength, data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeByteArray(output);
                    reply.writeIntArray(outputLength);
                    return true;
                }
                // Code 8, computeZ: sizes first, then the public key bytes, which go in as the
                // third argument.
                case 8: {
                    data.enforceInterface("com.prinevia.suremobilekey.IMyAidlInterface");
                    int len = data.readInt();
                    byte[] output = len < 0 ? null : new byte[len];
                    len = data.readInt();
                    int[] outputLength = len < 0 ? null : new int[len];
                    int result = computeZ(output, outputLength, data.createByteArray());
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeByteArray(output);
                    reply.writeIntArray(outputLength);
                    return true;
                }
                // Code 9, signDigest: digest bytes, name, value, PIN string, then the callback
                // binder.
                case 9: {
                    data.enforceInterface("com.prinevia.suremobilekey.IMyAidlInterface");
                    int result = signDigest(data.createByteArray(), data.readString(), data.readString(), data.readString(), KeyCallback.CallbackHelper.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                // Code 10, sign: same layout as code 9 with the data to sign in place of the
                // digest.
                case 10: {
                    data.enforceInterface("com.prinevia.suremobilekey.IMyAidlInterface");
                    int result = sign(data.createByteArray(), data.readString(), data.readString(), data.readString(), KeyCallback.CallbackHelper.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                // Code 11, verify: algorithm name, public key, content and signature; nothing but
                // the result returns.
                case 11: {
                    data.enforceInterface("com.prinevia.suremobilekey.IMyAidlInterface");
                    int result = verify(data.readString(), data.createByteArray(), data.createByteArray(), data.createByteArray());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                // Code 12, verifyDigest: same layout as code 11 with a digest in place of the
                // content.
                case 12: {
                    data.enforceInterface("com.prinevia.suremobilekey.IMyAidlInterface");
                    int result = verifyDigest(data.readString(), data.createByteArray(), data.createByteArray(), data.createByteArray());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                // Code 13, publicKeyEncrypt: algorithm, key and input come before the two output
                // sizes.
                case 13: {
                    data.enforceInterface("com.prinevia.suremobilekey.IMyAidlInterface");
                    String algorithm = data.readString();
                    byte[] key = data.createByteArray();
                    byte[] input = data.createByteArray();
                    int len = data.readInt();
                    byte[] output = len < 0 ? null : new byte[len];
                    len = data.readInt();
                    int[] outputLength = len < 0 ? null : new int[len];
                    int result = publicKeyEncrypt(algorithm, key, input, output, outputLength);
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeByteArray(output);
                    reply.writeIntArray(outputLength);
                    return true;
                }
                // Code 14, privateKeyDecrypt: type, data, name, value, callback.
                case 14: {
                    data.enforceInterface("com.prinevia.suremobilekey.IMyAidlInterface");
                    int result = privateKeyDecrypt(data.readInt(), data.createByteArray(), data.readString(), data.readString(), KeyCallback.CallbackHelper.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                // Code 15, openSession: the session id array is read whole from the request, not
                // sized from a length, and written back after the call, so the caller must send an
                // array with room for the id.
                case 15: {
                    data.enforceInterface("com.prinevia.suremobilekey.IMyAidlInterface");
                    int type = data.readInt();
                    byte[] key = data.createByteArray();
                    int keyLength = data.readInt();
                    int[] sessionId = data.createIntArray();
                    int result = openSession(type, key, keyLength, sessionId);
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeIntArray(sessionId);
                    return true;
                }
                // Code 16, closeSession: just the session id.
                case 16: {
                    data.enforceInterface("com.prinevia.suremobilekey.IMyAidlInterface");
                    int result = closeSession(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                // Code 17, encryptWithAlgorithm: same layout as code 13.
                case 17: {
                    data.enforceInterface("com.prinevia.suremobilekey.IMyAidlInterface");
                    String algorithm = data.readString();
                    byte[] key = data.createByteArray();
                    byte[] input = data.createByteArray();
                    int len = data.readInt();
                    byte[] output = len < 0 ? null : new byte[len];
                    len = data.readInt();
                    int[] outputLength = len < 0 ? null : new int[len];
                    int result = encryptWithAlgorithm(algorithm, key, input, output, outputLength);
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeByteArray(output);
                    reply.writeIntArray(outputLength);
                    return true;
                }
                // Code 18, decryptWithAlgorithm: same layout as code 13.
                case 18: {
                    data.enforceInterface("com.prinevia.suremobilekey.IMyAidlInterface");
                    String algorithm = data.readString();
                    byte[] key = data.createByteArray();
                    byte[] input = data.createByteArray();
                    int len = data.readInt();
                    byte[] output = len < 0 ? null : new byte[len];
                    len = data.readInt();
                    int[] outputLength = len < 0 ? null : new int[len];
                    int result = decryptWithAlgorithm(algorithm, key, input, output, outputLength);
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeByteArray(output);
                    reply.writeIntArray(outputLength);
                    return true;
                }
                // Code 19, encryptInit: session id, IV bytes, IV length, padding.
                case 19: {
                    data.enforceInterface("com.prinevia.suremobilekey.IMyAidlInterface");
                    int result = encryptInit(data.readInt(), data.createByteArray(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                // Code 20, encryptUpdate: the first int, held in type, is passed as the session
                // id; then input, input length and the two output sizes.
                case 20: {
                    data.enforceInterface("com.prinevia.suremobilekey.IMyAidlInterface");
                    int type = data.readInt();
                    byte[] input = data.createByteArray();
                    int inputLength = data.readInt();
                    int len = data.readInt();
                    byte[] output = len < 0 ? null : new byte[len];
                    len = data.readInt();
                    int[] outputLength = len < 0 ? null : new int[len];
                    int result = encryptUpdate(type, input, inputLength, output, outputLength);
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeByteArray(output);
                    reply.writeIntArray(outputLength);
                    return true;
                }
                // Code 21, encryptFinal: same layout as code 20.
                case 21: {
                    data.enforceInterface("com.prinevia.suremobilekey.IMyAidlInterface");
                    int type = data.readInt();
                    byte[] input = data.createByteArray();
                    int inputLength = data.readInt();
                    int len = data.readInt();
                    byte[] output = len < 0 ? null : new byte[len];
                    len = data.readInt();
                    int[] outputLength = len < 0 ? null : new int[len];
                    int result = encryptFinal(type, input, inputLength, output, outputLength);
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeByteArray(output);
                    reply.writeIntArray(outputLength);
                    return true;
                }
                // Code 22, encrypt: input1, offset1 and length1 are passed as key, keyLength and
                // padding; input2 and length2 as iv and ivLength; input3 and length3 as input and
                // inputLength.
                case 22: {
                    data.enforceInterface("com.prinevia.suremobilekey.IMyAidlInterface");
                    int type = data.readInt();
                    byte[] input1 = data.createByteArray();
                    int offset1 = data.readInt();
                    int length1 = data.readInt();
                    byte[] input2 = data.createByteArray();
                    int length2 = data.readInt();
                    byte[] input3 = data.createByteArray();
                    int length3 = data.readInt();
                    int len = data.readInt();
                    byte[] output = len < 0 ? null : new byte[len];
                    len = data.readInt();
                    int[] outputLength = len < 0 ? null : new int[len];
                    int result = encrypt(type, input1, offset1, length1, input2, length2, input3, length3, output, outputLength);
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeByteArray(output);
                    reply.writeIntArray(outputLength);
                    return true;
                }
                // Code 23, decryptInit: same layout as code 19.
                case 23: {
                    data.enforceInterface("com.prinevia.suremobilekey.IMyAidlInterface");
                    int result = decryptInit(data.readInt(), data.createByteArray(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                // Code 24, decryptUpdate: same layout as code 20, first int passed as the session
                // id.
                case 24: {
                    data.enforceInterface("com.prinevia.suremobilekey.IMyAidlInterface");
                    int type = data.readInt();
                    byte[] input = data.createByteArray();
                    int inputLength = data.readInt();
                    int len = data.readInt();
                    byte[] output = len < 0 ? null : new byte[len];
                    len = data.readInt();
                    int[] outputLength = len < 0 ? null : new int[len];
                    int result = decryptUpdate(type, input, inputLength, output, outputLength);
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeByteArray(output);
                    reply.writeIntArray(outputLength);
                    return true;
                }
                // Code 25, decryptFinal: same layout as code 20.
                case 25: {
                    data.enforceInterface("com.prinevia.suremobilekey.IMyAidlInterface");
                    int type = data.readInt();
                    byte[] input = data.createByteArray();
                    int inputLength = data.readInt();
                    int len = data.readInt();
                    byte[] output = len < 0 ? null : new byte[len];
                    len = data.readInt();
                    int[] outputLength = len < 0 ? null : new int[len];
                    int result = decryptFinal(type, input, inputLength, output, outputLength);
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeByteArray(output);
                    reply.writeIntArray(outputLength);
                    return true;
                }
                // Code 26, decrypt: same argument mapping as code 22.
                case 26: {
                    data.enforceInterface("com.prinevia.suremobilekey.IMyAidlInterface");
                    int type = data.readInt();
                    byte[] input1 = data.createByteArray();
                    int offset1 = data.readInt();
                    int length1 = data.readInt();
                    byte[] input2 = data.createByteArray();
                    int length2 = data.readInt();
                    byte[] input3 = data.createByteArray();
                    int length3 = data.readInt();
                    int len = data.readInt();
                    byte[] output = len < 0 ? null : new byte[len];
                    len = data.readInt();
                    int[] outputLength = len < 0 ? null : new int[len];
                    int result = decrypt(type, input1, offset1, length1, input2, length2, input3, length3, output, outputLength);
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeByteArray(output);
                    reply.writeIntArray(outputLength);
                    return true;
                }
                // Code 27, createFile: oid, name, value.
                case 27: {
                    data.enforceInterface("com.prinevia.suremobilekey.IMyAidlInterface");
                    int result = createFile(data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                // Code 28, deleteFile: oid, name, value.
                case 28: {
                    data.enforceInterface("com.prinevia.suremobilekey.IMyAidlInterface");
                    int result = deleteFile(data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                // Code 29, listFiles: the request carries no list; the method fills the empty one
                // made here, which is then written back as a string list.
                case 29: {
                    data.enforceInterface("com.prinevia.suremobilekey.IMyAidlInterface");
                    List<String> files = new ArrayList<>();
                    int result = listFiles(files, data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeStringList(files);
                    return true;
                }
                // Code 30, getFileSize: oid string, size of the int array, then value and extra;
                // the local name goes in as the oid and counter as the size array.
                case 30: {
                    data.enforceInterface("com.prinevia.suremobilekey.IMyAidlInterface");
                    String name = data.readString();
                    int len = data.readInt();
                    int[] counter = len < 0 ? null : new int[len];
                    int result = getFileSize(name, counter, data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeIntArray(counter);
                    return true;
                }
                // Code 31, readFile: oid, offset, length, output size, then name and value; the
                // reply holds only the result and the bytes.
                case 31: {
                    data.enforceInterface("com.prinevia.suremobilekey.IMyAidlInterface");
                    String alias = data.readString();
                    int offset = data.readInt();
                    int length = data.readInt();
                    int len = data.readInt();
                    byte[] output = len < 0 ? null : new byte[len];
                    int result = readFile(alias, offset, length, output, data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeByteArray(output);
                    return true;
                }
                // Code 32, writeFile: oid, offset, data, length, value, extra, read in parameter
                // order.
                case 32: {
                    data.enforceInterface("com.prinevia.suremobilekey.IMyAidlInterface");
                    int result = writeFile(data.readString(), data.readInt(), data.createByteArray(), data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                // Code 33, digest: type, input, then the two output sizes.
                case 33: {
                    data.enforceInterface("com.prinevia.suremobilekey.IMyAidlInterface");
                    int type = data.readInt();
                    byte[] input = data.createByteArray();
                    int len = data.readInt();
                    byte[] output = len < 0 ? null : new byte[len];
                    len = data.readInt();
                    int[] outputLength = len < 0 ? null : new int[len];
                    int result = digest(type, input, output, outputLength);
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeByteArray(output);
                    reply.writeIntArray(outputLength);
                    return true;
                }
                // Code 34, digestInit: type and PIN bytes.
                case 34: {
                    data.enforceInterface("com.prinevia.suremobilekey.IMyAidlInterface");
                    int result = digestInit(data.readInt(), data.createByteArray());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                // Code 35, digestUpdate: one chunk of data per call.
                case 35: {
                    data.enforceInterface("com.prinevia.suremobilekey.IMyAidlInterface");
                    int result = digestUpdate(data.createByteArray());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                // Code 36, digestFinal: last input bytes, then the two output sizes; the stub
                // keeps no state between codes 34, 35 and 36, so their ordering rests with the
                // implementation.
                case 36: {
                    data.enforceInterface("com.prinevia.suremobilekey.IMyAidlInterface");
                    byte[] input = data.createByteArray();
                    int len = data.readInt();
                    byte[] output = len < 0 ? null : new byte[len];
                    len = data.readInt();
                    int[] outputLength = len < 0 ? null : new int[len];
                    int result = digestFinal(input, output, outputLength);
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeByteArray(output);
                    reply.writeIntArray(outputLength);
                    return true;
                }
                // Answers the framework's descriptor query without an interface check, so clients
                // can learn which interface this binder serves.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                // Any other code goes to Binder's own handling, which covers the framework's
                // built-in codes.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
