package secure.resources;

import android.content.Context;

import secure.config.ValueReader;

/**
 * The reader for projects without an encrypted configuration. The values are kept in hidden
 * resources that this build does not read, so every key gives the default.
 */
class DefaultValueReader implements ValueReader {

    DefaultValueReader(Context context, String projectSecret) {
    }

    @Override
    public String readValue(String key, String defValue) {
        return defValue;
    }
}
