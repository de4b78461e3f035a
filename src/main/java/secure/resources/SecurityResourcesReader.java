/*
 * Implements ConfigReader as a cache in front of a ReaderStrategy built from the context and key.
 * Values that are found are cached per key in a ConcurrentHashMap. Misses are not cached, so each
 * later call for a missing key reads again and returns the caller's default.
 */
package secure.resources;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import secure.config.ConfigReader;

class SecurityResourcesReader implements ConfigReader {

    private final Map<String, String> cache = new ConcurrentHashMap<>();
    private final ReaderStrategy reader;

    SecurityResourcesReader(Context context, String key) {

        this.reader = new ReaderStrategy(context, key);
    }

    @Override
    public String getString(String key, String defaultValue) {
        String value = this.cache.get(key);

        if (value != null) {
            return value;
        }
        // Passing null as the default lets a miss be told apart from a real value; the caller's
        // default is applied below and never cached.
        value = this.reader.getString(key, null);
        if (value == null) {
            return defaultValue;
        }
        this.cache.put(key, value);
        return value;
    }

    @Override
    public String toString() {
        // Returns a fixed description that leaves the key out.
        return "SecurityResourcesReader{mKey=, encrypt=true}";
    }
}
