/*
 * Stand-in for Huawei push's HmsMessageService (com.huawei.hms.push, HMS Core Push Kit), which no
 * registry here serves: the service base that the push service (HWHmsMessageService) extends.
 * Only the members it overrides. No HMS Core exists here, so nothing delivers tokens or messages
 * to it; the callbacks do nothing unless overridden.
 */
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** A push message arrived. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** The push token was issued or renewed. */
    public void onNewToken(String token) {
    }
}
