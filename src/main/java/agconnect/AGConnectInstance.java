/*
 * Abstract handle to a configured instance, exposing its Options and Context. The static methods
 * log, then forward initialization, lookup of the current instance and creation from Options to
 * InstanceManager.
 */
package agconnect;

import android.content.Context;
import android.util.Log;

import provider.InstanceManager;

public abstract class AGConnectInstance {

    public abstract Options getOptions();

    public abstract Context getContext();

    public static AGConnectInstance getInstance() {
        return InstanceManager.getInstance();
    }

    public static AGConnectInstance create(Options options) {
        return InstanceManager.create(options);
    }

    public static void initialize(Context context) {
        Log.i("AGConnectInstance", "AGConnectInstance#initialize");
        InstanceManager.initialize(context);
    }
}
