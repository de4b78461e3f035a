/*
 * Chooses, once at construction, which ValueReader answers string lookups for a project secret.
 * The constructor looks up the hashed "crypto" string resource, decodes it with ByteCodec and
 * reads the bytes as UTF-8 text. CryptoValueReader is chosen only when that text is non-empty and
 * the device runs API 26 or newer; otherwise DefaultValueReader is chosen. getString then hands
 * every lookup to the chosen reader.
 */
package secure.resources;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;

import secure.config.ValueReader;

public class ReaderStrategy {

    private final ValueReader strategy;

    public ReaderStrategy(Context context, String projectSecret) {

        // Only whether this result is empty matters; the text itself is not kept.
        String decryptedString = readDecryptedResource(context, projectSecret);

        // The crypto reader is only used when a crypto resource is present and the platform is API 26 or newer
        if (TextUtils.isEmpty(decryptedString) || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            this.strategy = new DefaultValueReader(context, projectSecret);
        } else {
            this.strategy = new CryptoValueReader(context, projectSecret);
        }
    }

    private String readDecryptedResource(Context context, String projectSecret) {
        String encrytedString = ResourcesUtils.getHashedResource(context, projectSecret, "agc_plugin_", "crypto");
        if (encrytedString != null) {
            try {
                byte[] decryptString = ByteCodec.decode(encrytedString);
                return new String(decryptString, "utf-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                Log.e("ReaderStrategy", "UnsupportedEncodingException" + e.getMessage());
                return null;
            }
        }
        return null;
    }

    public String getString(String key, String defValue) {
        return strategy.readValue(key, defValue);
    }
}
