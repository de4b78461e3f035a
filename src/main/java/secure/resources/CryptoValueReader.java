package secure.resources;

import android.content.Context;

import secure.config.ValueReader;

/**
 * The reader for projects with an encrypted configuration. Nothing is decrypted in this build:
 * every key gives the default.
 */
class CryptoValueReader implements ValueReader {

    CryptoValueReader(Context context, String projectSecret) {
    }

    @Override
    public String readValue(String key, String defValue) {
        return defValue;
    }
}
