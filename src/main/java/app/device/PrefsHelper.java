/*
 * Keeps the app's settings and session data in one shared-preferences file, and adds small Base64,
 * bitmap, SHA-1, date and package helpers. Every accessor opens that file through getPrefs and
 * writes with apply, which queues the disk write instead of waiting for it. The PIN, the user
 * record, the login string and each user's signing key are encrypted before they are stored, using
 * the key from getAesKey. getAesKey creates that key on first use and stores it wrapped under the
 * "surersakey" alias. The matching getters fetch the same key to decrypt, so all of these entries
 * depend on the one "config_key" entry.
 */
package app.device;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.prinevia.suremobilekey.module.SureApplication;
import com.prinevia.suremobilekey.struct.KeyInfo;
import com.prinevia.suremobilekey.struct.User;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.spec.SecretKeySpec;

import applock.KeyStoreCipher;

public class PrefsHelper {
    public static boolean isUserRemember(Context context) {
        SharedPreferences spf = getPrefs(context);
        return spf.getBoolean("user_remember", false);
    }

    public static boolean isWelcomeAgree(Context context){
        SharedPreferences spf = getPrefs(context);
        return spf.getBoolean("welcome_agree", false);
    }
    public static boolean isZeroTrust(Context context){
        SharedPreferences spf = getPrefs(context);
        return spf.getBoolean("zero_trust", false);
    }
    public static String getZeroIp(Context context){
        SharedPreferences spf = getPrefs(context);
        return spf.getString("zero_ip", "");
    }

    /**
     * Reads the "ro.build.version.emui" system property by reflection on
     * android.os.SystemProperties.get. Any failure, such as a missing class or method or a refused
     * call, is printed and treated as no value, so the result is true only for a non-empty
     * property.
     */
    public static boolean isEmuiDevice() {
        boolean isEmuiDevice = false;
        String res = null;
        try {
            Class clzSystemProperties = Class.forName("android.os.SystemProperties");
            Method getMethod = clzSystemProperties.getDeclaredMethod("get", String.class);
            // get is static, so the receiver passed to invoke is ignored; the class object only
            // fills that slot.
            res = (String) getMethod.invoke(clzSystemProperties, "ro.build.version.emui");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (res != null && !"".equals(res)) {
            isEmuiDevice = true;
        }
        return isEmuiDevice;
    }

    /**
     * The broadcast is sent before any entry is removed. getUserId is called after remove("user")
     * but before apply, and editor changes are not visible to reads until then, so it still
     * decrypts the stored user and finds that user's signing-key entry. With no stored user the id
     * is "", and the key removed is "key__9".
     */
    public static void clearSession(Context context) {
        context.sendBroadcast(new Intent("sure.notify.close"));
        SharedPreferences spf = getPrefs(context);
        SharedPreferences.Editor shared = spf.edit();
        shared.remove("token");
        shared.remove("user");
        shared.remove("pushToken");
        String userId = getUserId(context);
        shared.remove("key_" + userId + "_9");
        shared.remove("no_secret");
        shared.apply();
    }

    public static void clearPinCode(Context context) {
        SharedPreferences spf = getPrefs(context);
        SharedPreferences.Editor shared = spf.edit();
        shared.remove("pin_code");
        shared.apply();
    }

    public static void clearPinRemember(Context context) {
        SharedPreferences spf = getPrefs(context);
        SharedPreferences.Editor shared = spf.edit();
        shared.remove("pin_remember");
        shared.apply();
    }

    public static void clearNoSecret(Context context) {
        SharedPreferences spf = getPrefs(context);
        SharedPreferences.Editor shared = spf.edit();
        shared.remove("no_secret");
        shared.apply();
    }

    public static void clearNoSecretShow(Context context){
        SharedPreferences spf = getPrefs(context);
        SharedPreferences.Editor shared = spf.edit();
        shared.remove("no_secret_show");
        shared.apply();
    }
    public static void clearUserLogin(Context context) {
        SharedPreferences spf = getPrefs(context);
        SharedPreferences.Editor shared = spf.edit();
        shared.remove("user_login");
        shared.apply();
    }

    public static void setZeroBusinessPort(Context context, int port) {
        SharedPreferences spf = getPrefs(context);
        SharedPreferences.Editor shared = spf.edit();
        shared.putInt("zero_business_port", port);
        shared.apply();
    }

    public static void setFpCheck(Context context, boolean fpCheck) {
        SharedPreferences spf = getPrefs(context);
        SharedPreferences.Editor shared = spf.edit();
        shared.putBoolean("fp_check", fpCheck);
        shared.apply();
    }

    public static void setNetConfig(Context context, String netConfig) {
        SharedPreferences spf = getPrefs(context);
        SharedPreferences.Editor shared = spf.edit();
        shared.putString("net_config", netConfig);
        shared.apply();
    }

    public static void setPicRandom(Context context, String picRandom) {
        SharedPreferences spf = getPrefs(context);
        SharedPreferences.Editor shared = spf.edit();
        shared.putString("pic_random", picRandom);
        shared.apply();
    }

    public static void setPinAuto(Context context, boolean pinAuto) {
        SharedPreferences spf = getPrefs(context);
        SharedPreferences.Editor shared = spf.edit();
        shared.putBoolean("pin_auto", pinAuto);
        shared.apply();
    }

    /**
     * pinCode must be non-null. getBytes uses the platform default charset, and getPinCode
     * rebuilds the string with new String, which uses the same default. The stored value is
     * therefore ciphertext, not the PIN itself.
     */
    public static void setPinCode(Context context, String pinCode) {
        SecretKeySpec key = getAesKey(context);
        pinCode=KeyStoreCipher.encryptAes(pinCode.getBytes(),key);
        SharedPreferences spf = getPrefs(context);
        SharedPreferences.Editor shared = spf.edit();
        shared.putString("pin_code", pinCode);
        shared.apply();
    }

    public static void setPushToken(Context context, String pushToken) {
        SharedPreferences spf = getPrefs(context);
        SharedPreferences.Editor shared = spf.edit();
        shared.putString("pushToken", pushToken);
        shared.apply();
    }

    public static void setNoSecret(Context context, boolean isNoSecret) {
        SharedPreferences spf = getPrefs(context);
        SharedPreferences.Editor shared = spf.edit();
        shared.putBoolean("no_secret", isNoSecret);
        shared.apply();
    }

    public static void setNoSecretShow(Context context, boolean isNoSecretShow){
        SharedPreferences spf = getPrefs(context);
        SharedPreferences.Editor shared = spf.edit();
        shared.putBoolean("no_secret_show", isNoSecretShow);
        shared.apply();
    }


    /**
     * A null keyInfo writes nothing. The three parts are joined as alg:prik:pubk and stored under
     * the same per-user name that getKeyInfo reads and clearSession removes. A part must not
     * contain a colon, because getKeyInfo splits on every colon and reads only fields 0 to 2.
     */
    public static void saveSignKey(Context context, String userId, KeyInfo keyInfo) {
        if (keyInfo != null) {
            String info = keyInfo.getAlg() + ":" + keyInfo.getPrik() + ":" + keyInfo.getPubk();
            Log.i("PrefsHelper","saveSignKey alg:"+keyInfo.getAlg());
            SecretKeySpec key = getAesKey(context);
            info=KeyStoreCipher.encryptAes(info.getBytes(),key);
            SharedPreferences spf = getPrefs(context);
            SharedPreferences.Editor shared = spf.edit();
            shared.putString("key_" + userId + "_9", info);
            shared.apply();
        }
    }

    public static void setToken(Context context, String token) {
        SharedPreferences spf = getPrefs(context);
        SharedPreferences.Editor shared = spf.edit();
        shared.putString("token", token);
        shared.apply();
    }

    /**
     * The user is serialized to JSON with fastjson and then encrypted. getUser and getUserId
     * reverse this by decrypting and parsing back into User, so any field fastjson does not
     * serialize is lost on the round trip.
     */
    public static void setUser(Context context, User user) {
        SharedPreferences spf = getPrefs(context);
        SharedPreferences.Editor shared = spf.edit();
        SecretKeySpec key = getAesKey(context);

        shared.putString("user", KeyStoreCipher.encryptAes(JSON.toJSONString(user).getBytes(),key));
        shared.apply();
    }

    /**
     * userLogin must be non-null. getUserLogin returns null rather than "" when nothing has been
     * stored.
     */
    public static void setUserLogin(Context context, String userLogin) {
        SecretKeySpec key = getAesKey(context);
        String ul=KeyStoreCipher.encryptAes(userLogin.getBytes(),key);
        SharedPreferences spf = getPrefs(context);
        SharedPreferences.Editor shared = spf.edit();
        shared.putString("user_login", ul);
        shared.apply();
    }

    public static void setUserRemember(Context context, boolean userRemember) {
        SharedPreferences spf = getPrefs(context);
        SharedPreferences.Editor shared = spf.edit();
        shared.putBoolean("user_remember", userRemember);
        shared.apply();
    }
    public static void setWelcomeAgree(Context context,boolean welcomeAgree){
        SharedPreferences spf = getPrefs(context);
        SharedPreferences.Editor shared = spf.edit();
        shared.putBoolean("welcome_agree", welcomeAgree);
        shared.apply();
    }


    public static byte[] base64Decode(String text) {
        // Base64.DEFAULT decoding accepts the line breaks that bitmapToBase64 produces.
        return Base64.decode(text, Base64.DEFAULT);
    }

    public static void setZeroTrust(Context context, boolean zeroTrust){
        SharedPreferences spf = getPrefs(context);
        SharedPreferences.Editor shared = spf.edit();
        shared.putBoolean("zero_trust", zeroTrust);
        shared.apply();
    }

    /**
     * BitmapFactory.decodeByteArray returns null when the bytes are not a decodable image, so
     * callers get null rather than an exception in that case.
     */
    public static Bitmap decodeBase64Bitmap(String imgString) {
        byte[] bImg = base64Decode(imgString);
        return BitmapFactory.decodeByteArray(bImg, 0, bImg.length);
    }

    public static void setZeroIp(Context context,String ip){
        SharedPreferences spf = getPrefs(context);
        SharedPreferences.Editor shared = spf.edit();
        shared.putString("zero_ip", ip);
        shared.apply();
    }

    /**
     * Compresses as JPEG at quality 100 and encodes with Base64.DEFAULT, which wraps the output
     * with line breaks. This differs from base64Encode, which uses NO_WRAP and gives a single
     * line.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] bytes = baos.toByteArray();
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /**
     * Hashes the string's bytes in the platform default charset. The result is 40 lowercase hex
     * characters for the 20-byte digest, or null if no provider supplies "SHA1".
     */
    public static String sha1HexOfString(String plainText) {
        byte[] text = plainText.getBytes();
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA1");
            digest.update(text);
            return toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
    /**
     * 转为BASE64码
     */
    public static String base64Encode(byte[] text) {
        return Base64.encodeToString(text, Base64.NO_WRAP);
    }


    /**
     * 取SHA1码的HEX格式字串
     */
    public static String sha1HexOfBytes(byte[] text) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA1");
            digest.update(text);
            return toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }


    /**
     * Gives lowercase hex with no separators, two characters per byte, built by string
     * concatenation. Masking with 0xFF stops negative bytes from printing as eight characters. For
     * example, byte -1 becomes 255, which prints as "ff".
     */
    public static String toHex(byte[] byteArray) {
        String result = "";
        for (int i = 0; i < byteArray.length; i++) {
            String hex = Integer.toHexString(0xFF & byteArray[i]);
            if (hex.length() == 1){
                // 位数必须是偶数，小于16的数需要补0
                result += "0";
            }
            result += hex;
        }
        return result;
    }

    /**
     * Gives uppercase hex pairs joined by colons, with no trailing colon. There is no 0xFF mask
     * here, so a negative byte prints as eight characters. For example, (byte)0xAB gives
     * "ffffffab", and the substring keeps the last two, "ab". A single digit such as "a" is padded
     * to "0a". So {0x0A, 0xAB} becomes "0A:AB".
     */
    private static String toColonHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            String b = Integer.toHexString(bytes[i]);
            int l = b.length();
            if (l == 1) {
                b = "0" + b;
            }
            if (l > 2) {
                b = b.substring(l - 2, l);
            }
            sb.append(b.toUpperCase());
            if (i < bytes.length - 1) {
                sb.append(':');
            }
        }
        return sb.toString();
    }

    public static void clearNetConfig(Context context) {
        SharedPreferences spf = getPrefs(context);
        SharedPreferences.Editor shared = spf.edit();
        shared.remove("net_config");
        shared.apply();
    }

    public static String formatDate(Date date){
        // A new SimpleDateFormat is made on each call and uses the default locale and time zone.
        // For example, a date gives "2020-03-07"-style output with a zero-padded month and day.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(date);
    }


    /**
     * Returns the installed versionCode as a decimal string. If the package lookup throws, the
     * error is logged and the method returns "0".
     */
    public static String getVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionCode + "";
    }

    /**
     * Returns 0 when no port has been stored.
     */
    public static int getZeroBusinessPort(Context context) {
        SharedPreferences spf = getPrefs(context);
        return spf.getInt("zero_business_port", 0);
    }

    /**
     * The AES key is the base of every encrypted entry. When "config_key" is absent or empty, 16
     * random bytes give a new 128-bit key. Those raw bytes are wrapped by encryptRsa under the
     * "surersakey" alias, the wrapped form is stored, and the unwrapped key is returned at once.
     * Later calls unwrap the stored value instead. If "config_key" is removed, a fresh key is
     * generated, and values encrypted under the old key cannot be decrypted with it.
     */
    public static SecretKeySpec getAesKey(Context context){
        SharedPreferences spf = getPrefs(context);
        String mKey = spf.getString("config_key", "");
        if("".equals(mKey)) {
            // First use: generate a random AES key and store it wrapped by the keystore RSA key
            byte[] mKeys = new byte[16];
            new SecureRandom().nextBytes(mKeys);
            SecretKeySpec sks = new SecretKeySpec(mKeys, "AES");
            mKey=KeyStoreCipher.getInstance(context).encryptRsa(mKeys,"surersakey");
            SharedPreferences.Editor shared = spf.edit();
            shared.putString("config_key", mKey);
            shared.apply();
            return sks;
        }else{
            byte[] mKeys=KeyStoreCipher.getInstance(context).decryptRsa(mKey,"surersakey");
            return new SecretKeySpec(mKeys, "AES");
        }
    }

    public static boolean isFpCheck(Context context) {
        SharedPreferences spf = getPrefs(context);
        return spf.getBoolean("fp_check", false);
    }

    /**
     * Decrypts and parses the stored user record on every call. Returns "" when no user is stored
     * or when parsing yields null; otherwise it returns the user's id as stored.
     */
    public static String getUserId(Context context) {
        SharedPreferences spf = getPrefs(context);
        String u = spf.getString("user", "");
        if("".equals(u)) return "";
        SecretKeySpec key = getAesKey(context);
        u=new String(KeyStoreCipher.decryptAes(u,key));
        User user = JSON.parseObject(u, User.class);
        if(user == null) return "";
        return user.getId();
    }

    public static String getNetConfig(Context context) {
        SharedPreferences spf = getPrefs(context);
        return spf.getString("net_config", "");
    }

    public static String getPicRandom(Context context) {
        SharedPreferences spf = getPrefs(context);
        return spf.getString("pic_random", "");
    }

    public static boolean isPinAuto(Context context) {
        SharedPreferences spf = getPrefs(context);
        return spf.getBoolean("pin_auto", false);
    }

    /**
     * Unlike most string getters here, this returns null rather than "" when no PIN is stored.
     * Otherwise it decrypts the stored value with the current AES key.
     */
    public static String getPinCode(Context context) {
        SharedPreferences spf = getPrefs(context);
        String p = spf.getString("pin_code", "");
        if("".equals(p)) return null;
        SecretKeySpec key = getAesKey(context);
        return new String(KeyStoreCipher.decryptAes(p,key));
    }

    public static String getPushToken(Context context) {
        SharedPreferences spf = getPrefs(context);
        return spf.getString("pushToken", "");
    }

    public static void savePushToken(Context context, String pushToken) {
        setPushToken(context, pushToken);
    }

    /**
     * The push client id: the push token, "" when none has been received.
     */
    public static String getCid(Context context) {
        return getPushToken(context);
    }

    /**
     * Off unless "auto_sign" has been stored.
     */
    public static boolean isAutoSign() {
        // Takes the application context from SureApplication instead of a parameter, so it can be
        // called without a Context.
        SharedPreferences spf = getPrefs(SureApplication.getContext());
        return spf.getBoolean("auto_sign", false);
    }

    /**
     * The key server's base URL, the same as the net config.
     */
    public static String getServerUrl(Context context) {
        return getNetConfig(context);
    }

    /**
     * The user's folder name (files/seal/<name>): the user id.
     */
    public static String getUserDirName(Context context) {
        return getUserId(context);
    }

    /**
     * Return the signatures for the provided package name. Returns null if the package name could not be found.
     *
     * @param packageName the package name (e.g. "com.foo.bar").
     * @return The signatures for the provided package name.
     */
    private static Signature[] getSignatures(Context context, String packageName) {
        if (packageName == null || packageName.length() == 0) {
            return null;
        }

        PackageManager pm = context.getPackageManager();
        PackageInfo pi;

        try {
            // GET_SIGNATURES makes PackageInfo.signatures filled in. Without that flag the array
            // would not be populated.
            pi = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }

        // A null PackageInfo is mapped to null as well, so callers test only one value.
        if (pi == null) {
            return null;
        }

        return pi.signatures;
    }

    public static boolean isNoSecret(Context context) {
        SharedPreferences spf = getPrefs(context);
        return spf.getBoolean("no_secret", false);
    }

    public static boolean isNoSecretShow(Context context){
        SharedPreferences spf = getPrefs(context);
        return spf.getBoolean("no_secret_show", true);
    }

    private static SharedPreferences getPrefs(Context context) {
        // Every accessor passes this same file name, so all the keys above share one namespace.
        // MODE_MULTI_PROCESS makes getSharedPreferences reload the file when another process has
        // changed it.
        return context.getSharedPreferences(
                "sahred_name", Context.MODE_MULTI_PROCESS);
    }

    /**
     * One SHA-1 is taken over every signature in array order, so several signers give a single
     * fingerprint. Returns "" for an empty name or one not installed, or if the digest cannot be
     * created.
     */
    public static String getSignatureHash(Context context, String packageName) {
        Signature[] signatures = getSignatures(context, packageName);
        if (signatures == null) {
            return "";
        }

        Log.i("PrefsHelper","signatures len:"+signatures.length);
        String fingerprintSignature = "";
        try {
            // "SHA-1" and the "SHA1" used above are both accepted names for the same digest. A
            // 20-byte digest becomes 20 hex pairs joined by 19 colons, which is 59 characters.
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            for (Signature signature : signatures) {
                // Each signature is logged in Base64 before being fed to the digest. Array order
                // matters, since reordering the signatures changes the fingerprint.
                Log.i("PrefsHelper","ss:"+PrefsHelper.base64Encode(signature.toByteArray()));
                md.update(signature.toByteArray());
            }
            fingerprintSignature = toColonHex(md.digest());
        } catch (Exception e) {
            return "";
        }
        return fingerprintSignature;
    }

    /**
     * Returns null when no key is stored for userId, when the decrypted text has fewer than three
     * colon-separated fields, or when the first field is neither "RSA" nor "SM2". For example,
     * "RSA::" splits to just ["RSA"], because split drops trailing empty strings, so the result is
     * null. Fields after the third are ignored.
     */
    public static KeyInfo getKeyInfo(Context context, String userId) {
        SharedPreferences spf = getPrefs(context);
        String info = spf.getString("key_" + userId + "_9", "");
        if("".equals(info))return null;
        SecretKeySpec key = getAesKey(context);
        Log.e("PrefsHelper","info:"+info);
        Log.e("PrefsHelper","key:"+key);
        Log.e("PrefsHelper","EncryUtils.decrypt(info,key):" + KeyStoreCipher.decryptAes(info,key));
        info=new String(KeyStoreCipher.decryptAes(info,key));
        String[] infos = info.split(":");
        if(infos != null && infos.length >= 3 && (infos[0].equals("RSA") || infos[0].equals("SM2"))) {
            KeyInfo keyInfo = new KeyInfo();
            keyInfo.setAlg(infos[0]);
            keyInfo.setPrik(infos[1]);
            keyInfo.setPubk(infos[2]);
            return keyInfo;
        }
        return null;
    }

    public static String getToken(Context context) {
        SharedPreferences spf = getPrefs(context);
        return spf.getString("token", "");
    }

    /**
     * Returns null when no user is stored. Each call fetches the AES key, decrypts the record and
     * parses a new User, so callers that need the user repeatedly should hold on to the result.
     */
    public static User getUser(Context context) {
        SharedPreferences spf = getPrefs(context);
        String u = spf.getString("user", "");
        if("".equals(u)) return null;
        SecretKeySpec key = getAesKey(context);
        return JSON.parseObject(new String(KeyStoreCipher.decryptAes(u,key)), User.class);
    }

    /**
     * Returns null when no login has been stored, matching getPinCode rather than the "" default
     * of the plain getters.
     */
    public static String getUserLogin(Context context) {
        SharedPreferences spf = getPrefs(context);
        String ul = spf.getString("user_login", "");
        if("".equals(ul)) return null;
        SecretKeySpec key = getAesKey(context);
        return new String(KeyStoreCipher.decryptAes(ul,key));
    }
}
