package config;

import android.content.Context;

import secure.resources.ReaderStrategy;

/**
 * Reads a value of the app's hidden configuration (the same resources secure.resources reads).
 * Nothing hidden is decoded in this build, so every key gives "".
 */
public class ConfigReader {
    private final ReaderStrategy reader;

    private ConfigReader(Context context) {
        reader = new ReaderStrategy(context, context.getPackageName());
    }

    public static ConfigReader fromContext(Context context) {
        return new ConfigReader(context);
    }

    public String getString(String key) {
        return reader.getString(key, "");
    }
}
