/*
 * Receives Huawei HMS push callbacks and acts as the PushCallback for an HmsPushHelper that
 * onCreate builds with this service as its context. Only a new token triggers any work: it is
 * saved and NotifyService is stopped. The helper's syncToken is then called. Token errors and
 * push-stopped events are ignored, and incoming messages go only to the superclass.
 */
package com.prinevia.suremobilekey.module.notification;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import push.PushCallback;
import push.PushHelper;
import push.HmsPushHelper;

import app.device.PrefsHelper;

// 推送重写
public class HWHmsMessageService extends HmsMessageService implements PushCallback {
    private PushHelper pushHelper;
    @Override
    public void onPushTokenError(String s) {
    }

    @Override
    public void onPushStopped() {

    }

    @Override
    public Context getContext() {
        return this;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // 初始化
        pushHelper = new HmsPushHelper(this);

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        super.onMessageReceived(remoteMessage);

    }
    /**
     * When an app first applies for a token, or the server updates a token, the method is called back.
     * 当应用首次申请token或服务器更新token时，此方法将会被回调。
     */
    @Override
    public void onNewToken(String s) {
        // A null or empty token is ignored. Otherwise the token is saved before the sync runs,
        // which relies on onCreate having already built pushHelper.
        if (!TextUtils.isEmpty(s)) {
            PrefsHelper.savePushToken(this, s);
            stopService(new Intent(this, NotifyService.class));
            stopNotifyService();
        }
    }
    private void stopNotifyService() {
        pushHelper.syncToken();
    }
}
