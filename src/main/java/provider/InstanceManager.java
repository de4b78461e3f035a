package provider;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import agconnect.AGConnectInstance;
import agconnect.Builder;
import agconnect.Options;

/**
 * Keeps the default instance, made by initialize from the app's "agconnect-services.json"
 * asset when it has one, and makes further instances on given options.
 */
public final class InstanceManager {

    private static final String CONFIG_ASSET = "agconnect-services.json";

    private static volatile AGConnectInstance defaultInstance;

    private InstanceManager() {
    }

    /** The default instance, or null before initialize. */
    public static AGConnectInstance getInstance() {
        return defaultInstance;
    }

    public static AGConnectInstance create(Options options) {
        return new Instance(options);
    }

    /** Makes the default instance once; later calls keep it. */
    public static synchronized void initialize(Context context) {
        if (defaultInstance != null) {
            return;
        }
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        InputStream input;
        try {
            input = appContext.getAssets().open(CONFIG_ASSET);
        } catch (IOException e) {
            input = null;
        }
        defaultInstance = create(new Builder().setInputStream(input).build(appContext));
    }

    private static final class Instance extends AGConnectInstance {
        private final Options options;

        Instance(Options options) {
            this.options = options;
        }

        @Override
        public Options getOptions() {
            return options;
        }

        @Override
        public Context getContext() {
            return options.getContext();
        }
    }
}
