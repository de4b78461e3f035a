/*
 * Finds Android string resources whose names are derived from a hash, so the lookup key never
 * appears as a resource name. getHashedResource builds the name from a prefix and the encoded
 * SHA-256 of the key, then passes it to findStringResource. That method resolves the name in the
 * given package. Each miss or handled failure returns null instead of throwing.
 */
package secure.resources;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ResourcesUtils {

    /**
     * projectId serves as the package name that getIdentifier searches.
     */
    private static String findStringResource(Context context, String projectId, String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier(key, "string", projectId);
        // getIdentifier returns 0 when the package has no string of that name.
        if (resourceId == 0) {
            return null;
        }
        try {
            return resources.getString(resourceId);
        } catch (Resources.NotFoundException notFoundException) {
            return null;
        }
    }

    public static String getHashedResource(Context context, String projectId, String prefix, String key) {
        try {
            byte[] keyHash = sha256Digest(key.getBytes("utf-8"));

            // The resource name is the prefix followed by the encoded SHA-256 of the key
            final String finalKey = prefix + ByteCodec.encode(keyHash);

            return findStringResource(context, projectId, finalKey);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            Log.e("ResourcesUtils", "getResources exception:" + e.getMessage());
            return null;
        }
    }

    public static byte[] sha256Digest(byte[] value) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-256").digest(value);
    }
}
