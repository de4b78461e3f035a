package push;

import android.content.Context;

/**
 * The push service as a PushHelper reports to it.
 */
public interface PushCallback {

    void onPushTokenError(String msg);

    void onPushStopped();

    Context getContext();
}
