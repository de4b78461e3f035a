package push;

import android.content.Context;
import android.content.Intent;

import com.prinevia.suremobilekey.module.notification.NotifyService;

import app.device.PrefsHelper;

/**
 * Huawei push: once a push token is stored, sign requests come by push and the WebSocket
 * service (NotifyService) is stopped; without a token that is reported as an error.
 */
public class HmsPushHelper implements PushHelper {
    private PushCallback callback;

    public HmsPushHelper(PushCallback callback) {
        this.callback = callback;
    }

    @Override
    public void syncToken() {
        Context context = callback.getContext();
        if ("".equals(PrefsHelper.getPushToken(context))) {
            callback.onPushTokenError("没有推送令牌");
            return;
        }
        context.stopService(new Intent(context, NotifyService.class));
        callback.onPushStopped();
    }
}
