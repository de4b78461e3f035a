/*
 * Runs as a foreground service that holds a WebSocket open to the server URL stored in
 * PrefsHelper, with the saved token appended. Incoming "SIGN" messages become notifications or
 * open SignActivity directly. A Handler drives two loops: MSG_CHECK watches the idle time since
 * the last open or pong, and MSG_SEND reconnects on a single worker thread. onClose, connectivity
 * broadcasts, start commands and idle timeouts all feed MSG_SEND, while onOpen restarts MSG_CHECK.
 * The foreground notification's two buttons broadcast to actionReceiver, which either stops the
 * service or asks NotifyChecker to look for notifications. The shared fields destroyed and
 * lastResendTime keep onClose from scheduling sends after destruction, and from firing more than
 * one immediate resend within five minutes.
 */
package com.prinevia.suremobilekey.module.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.gson.Gson;
import com.prinevia.suremobilekey.R;
import com.prinevia.suremobilekey.module.NotificationWebActivity;
import com.prinevia.suremobilekey.module.SureApplication;
import com.prinevia.suremobilekey.module.sign.SignActivity;
import com.prinevia.suremobilekey.struct.SignInfo;
import com.prinevia.suremobilekey.struct.SocketInfo;

import org.java_websocket.framing.Framedata;

import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;

import push.NotifyChecker;
import push.NotifyView;

import app.device.PrefsHelper;

import org.java_websocket.client.WebSocketClient;

import org.java_websocket.drafts.Draft_6455;

public class NotifyService extends Service implements NotifyView {
    private static final int MSG_SEND = 1001;
    private static final int MSG_CHECK = 1002;

    private WebSocketClient socketClient;
    /**
     * There is one worker thread, so blocking reconnect attempts run one at a time and never block
     * the handler's thread.
     */
    private ExecutorService workExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set on open and on each pong. MSG_CHECK compares it with the current time to decide the
     * connection has gone idle.
     */
    private long lastActiveTime;
    private long lastCheckTime;
    /**
     * A MSG_SEND handler only posts the blocking reconnect to workExecutor, so the handler's
     * thread stays free. Its removeMessages call on the worker drops any sends queued meanwhile,
     * so a burst of triggers leads to one attempt.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SEND:
                    workExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            //发送
                            handler.removeMessages(MSG_SEND);
                            try {
                                if (isNetworkAvailable(NotifyService.this)) {
                                    // Retries every 300000 ms (5 minutes) while isClosed() is true and
                                    // reconnectBlocking() is false. Any other result ends the retry chain.
                                    if (socketClient.isClosed() && !socketClient.reconnectBlocking()) {
                                        handler.sendEmptyMessageDelayed(MSG_SEND, 300000);
                                    }
                                } else {
                                    handler.sendEmptyMessageDelayed(MSG_SEND, 300000);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                    break;
                case MSG_CHECK:
                    // Worked example: onOpen at time T with no pongs runs checks at T, T+180000,
                    // T+360000 and T+540000. At T+540000 the gap equals the limit and is not
                    // greater. The check at T+720000 then sends MSG_SEND.
                    lastCheckTime = System.currentTimeMillis();
                    // Idle limit is 9*60*1000 = 540000 ms, polled every 180000 ms. Once it is
                    // exceeded, MSG_CHECK stops rescheduling itself, and only onOpen restarts it.
                    if (lastCheckTime - lastActiveTime > 9 * 60 * 1000) {
                        handler.sendEmptyMessage(MSG_SEND);
                    } else {
                        handler.sendEmptyMessageDelayed(MSG_CHECK, 3 * 60 * 1000);
                    }
                    break;
            }
        }
    };

    /**
     * Set true in onDestroy and back to false in onOpen. onClose reads it so a close caused by
     * destruction schedules no reconnect.
     */
    private boolean destroyed = false;
    /**
     * The time of the last immediate resend triggered by onClose. It starts at 0.
     */
    private long lastResendTime = 0;
    /**
     * Built in onCreate with this service passed as its NotifyView. It is used only when the
     * notification's check button is pressed.
     */
    private NotifyChecker checker;

    @Override
    public void showMessage(String msg) {
        showToast(msg);
    }


    /**
     * A connectivity change triggers a reconnect only when a network is connected and an existing
     * socket reports closed. The "sure.notify.close" action stops the service outright.
     */
    private BroadcastReceiver connectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager cm =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = null;
                if (cm != null) {
                    netInfo = cm.getActiveNetworkInfo();
                }
                if (netInfo != null && netInfo.isConnected() && socketClient != null && socketClient.isClosed()) {
                    handler.sendEmptyMessage(MSG_SEND);
                }
            } else if ("sure.notify.close".equals(intent.getAction())) {
                stopSelf();
            }
        }
    };

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void showSignNotifications(List<SignInfo> list) {
        for (SignInfo signInfo : list) {
            showSignNotification(signInfo);
        }
    }

    @Override
    public void onNoNewMessage() {
        showToast("没有检测到最新通知");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The action receiver and the foreground notification are set up before the server URL is
     * read. They therefore exist even when the URL check below returns early.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        registerActionReceiver();
        startForegroundNotice();
        checker = new NotifyChecker(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("sure.notify.close");
        // From API 33 the receiver is registered as not exported. Earlier versions instead require
        // senders to hold the app's NOTIFY permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(connectReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(connectReceiver, filter, "com.prinevia.suremobilekey.permission.NOTIFY", null);
        }
        String wsServer = PrefsHelper.getServerUrl(NotifyService.this);
        String[] serverArr = wsServer.split(":");
        // With fewer than two colon-separated parts, socketClient stays null. The null checks in
        // onStartCommand, connectReceiver and onDestroy then skip all socket work.
        if (serverArr.length < 2) {
            return;
        }
        String server = ("https".equals(wsServer.split(":")[0]) ? "wss://" : "ws://") + wsServer.split("//")[1].trim() + "websocket?token=";
        URI uri = URI.create(server + PrefsHelper.getToken(this));
        // Uses the RFC 6455 draft, no extra HTTP headers, and a 10000 ms connect timeout.
        socketClient = new WebSocketClient(uri, new Draft_6455(), null, 10000) {

            @Override
            public void onClose(int code, String reason, boolean remote) {

                // A close with code 1002 stops the service and removes its notification instead of
                // scheduling a reconnect.
                if (code == 1002) {
                    dismissNotification();
                    return;
                }
                // The idle check stops while the socket is closed, and onOpen restarts it.
                handler.removeMessages(MSG_CHECK);
                long now = System.currentTimeMillis();
                // lastResendTime starts at 0, so the first call always passes. After that, at most
                // one resend is triggered per 300000 ms; a close within that time gets its resend
                // when the 300000 ms are up.
                if (now - lastResendTime > 5 * 60 * 1000) {
                    lastResendTime = now;
                    if (!destroyed) {
                        handler.removeMessages(MSG_SEND);
                        handler.sendEmptyMessage(MSG_SEND);
                    }
                } else if (!destroyed) {
                    // Worked example: lastResendTime = 1000000 and now = 1100000 give a delay of
                    // 1000000 + 300000 - 1100000 = 200000 ms. lastResendTime is not updated in
                    // this branch.
                    handler.sendEmptyMessageDelayed(MSG_SEND, lastResendTime + 5 * 60 * 1000 - now);
                }
            }

            @Override
            public void onError(Exception ex) {
                // Errors are only printed here, and no reconnect is scheduled from this method.
                System.out.println(ex.getCause() + ex.getMessage());
            }

            @Override
            public void onMessage(String message) {
                // The TypeReference keeps the generic SignInfo type, so getData returns a
                // SignInfo. A message whose type is not "SIGN", or that carries no data, is
                // ignored.
                SocketInfo<SignInfo> socketInfo = JSON.parseObject(message, new TypeReference<SocketInfo<SignInfo>>() {
                });
                if ("SIGN".equals(socketInfo.getType()) && socketInfo.getData() != null) {
                    SignInfo signInfo = socketInfo.getData();
                    // A notification is shown when the sign page is already visible or the message
                    // is not a "sign" request. Only a "sign" request with no sign page showing
                    // opens SignActivity straight away, with the SignInfo passed as Gson JSON.
                    if (SureApplication.isSignPageShown() || !"sign".equals(signInfo.getMsgType())) {
                        showSignNotification(socketInfo.getData());
                    } else {//否则的话跳转到签名页面
                        Intent intent = new Intent(SureApplication.getAppContext(), SignActivity.class);
                        intent.putExtra("signInfo", new Gson().toJson(socketInfo.getData()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(String.valueOf(System.currentTimeMillis()));
                        startActivity(intent);
                    }
                }
            }

            // Runs on every successful connect or reconnect. It cancels pending reconnects, clears
            // the destroyed flag, and starts the idle check at once, which then repeats every
            // 180000 ms.
            @Override
            public void onOpen(ServerHandshake handshakedata) {
                handler.removeMessages(MSG_SEND);
                destroyed = false;
                handler.removeMessages(MSG_CHECK);
                handler.sendEmptyMessage(MSG_CHECK);
                lastActiveTime = System.currentTimeMillis();
            }

            @Override
            public void onWebsocketPing(org.java_websocket.WebSocket ws, Framedata frame) {
                super.onWebsocketPing(ws, frame);
            }

            // Only pongs count as activity, and the superclass keeps the library's default pong
            // handling.
            @Override
            public void onWebsocketPong(org.java_websocket.WebSocket ws, Framedata frame) {
                super.onWebsocketPong(ws, frame);
                lastActiveTime = System.currentTimeMillis();
            }
        };
        boolean autoSign = (PrefsHelper.isAutoSign() && !"".equals(PrefsHelper.getCid(this)));
        if (!autoSign) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        if ("https".equals(PrefsHelper.getServerUrl(NotifyService.this).split(":")[0])) {
                            socketClient.setSocketFactory(createSocketFactory());
                        }
                        socketClient.connectBlocking();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }.start();
        }
    }


    /**
     * destroyed is set before the socket is closed, so the resulting onClose schedules nothing.
     * Both receivers registered in onCreate are unregistered.
     */
    @Override
    public void onDestroy() {
        destroyed = true;
        if (socketClient != null) {
            socketClient.close();
        }
        handler.removeMessages(MSG_CHECK);
        handler.removeMessages(MSG_SEND);
        unregisterReceiver(connectReceiver);
        unregisterReceiver(actionReceiver);
        NotificationManager nm =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(1);
        super.onDestroy();
    }


    /**
     * START_STICKY lets the system recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command, including a START_STICKY restart, nudges a send only when isClosed() is
        // true.
        if (socketClient != null && socketClient.isClosed()) {
            handler.removeMessages(MSG_SEND);
            handler.sendEmptyMessage(MSG_SEND);
        }
        return START_STICKY;
    }

    /**
     * Returns false for a null context or when there is no active network. Otherwise it reports
     * the active network's isAvailable.
     */
    public boolean isNetworkAvailable(Context context) {
        boolean result = false;
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) {
                result = networkInfo.isAvailable();
            }
        }
        return result;
    }


    /**
     * Returns null if the TLS context cannot be created or initialised. It is used only for https
     * server URLs, before connectBlocking.
     */
    private SocketFactory createSocketFactory() {
        SocketFactory socketFactory = null;
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // 使用系统默认的证书管理器校验服务器证书
            sslContext.init(null, null, new SecureRandom());
            socketFactory = sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        return socketFactory;
    }

    /**
     * Builds the persistent notification from a custom layout. Its close and check buttons
     * broadcast "notification.button" and "notification.check", which actionReceiver handles. Both
     * PendingIntents use request code 1 but carry different actions, so they stay distinct.
     */
    private void startForegroundNotice() {
        int id = 1;
        NotificationManager nm =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.notification_foreground);
        Intent intentClose = new Intent("notification.button");
        Intent intentCheck = new Intent("notification.check");
        PendingIntent pendingBtnClose = PendingIntent.getBroadcast(this, 1, intentClose, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent pendingBtnCheck = PendingIntent.getBroadcast(this, 1, intentCheck, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        remoteView.setOnClickPendingIntent(R.id.notification_close, pendingBtnClose);
        remoteView.setOnClickPendingIntent(R.id.notification_check, pendingBtnCheck);

        // Below API 26 there are no channels, and the notification uses id 1.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { //API26
            Notification.Builder builder = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.logo)
                    .setContent(remoteView)
                    .setWhen(System.currentTimeMillis())
                    .setSound(null)
                    .setCategory(Notification.CATEGORY_REMINDER);
            Notification notification = builder.build();
            nm.notify(id, notification);
            startForeground(id, notification);
            return;
        }

        NotificationChannel mChannel = new NotificationChannel("sure_fore", "主服务", NotificationManager.IMPORTANCE_DEFAULT);
        mChannel.setShowBadge(true);//桌面标志，小圆点
        nm.createNotificationChannel(mChannel);
        // From API 26 the notification id is the channel's hashCode rather than 1.
        id = mChannel.hashCode();
        Notification.Builder builder = new Notification.Builder(this)
                .setChannelId("sure_fore")
                .setSmallIcon(R.drawable.logo)
                .setCustomContentView(remoteView)
                .setCustomBigContentView(remoteView)
                .setOngoing(true)
                .setWhen(System.currentTimeMillis())
                .setCategory(Notification.CATEGORY_REMINDER);
        Notification notification = builder.getNotification();
        nm.notify(id, notification);
        startForeground(id, notification);
    }

    /**
     * Registers actionReceiver for the two button actions, using the same export rules as
     * connectReceiver.
     */
    private void registerActionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("notification.button");
        filter.addAction("notification.check");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(actionReceiver, filter, RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(actionReceiver, filter, "com.prinevia.suremobilekey.permission.NOTIFY", null);
    }

    /**
     * The title and text are chosen by msgType: "sign", "certDead" and "nopinDead". Any other type
     * gets neither. Only "sign" opens SignActivity with the serialized SignInfo; every other type
     * opens NotificationWebActivity.
     */
    private void showSignNotification(SignInfo signInfo) {
        NotificationManager notifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(NotifyService.this, "prinevia.push")
                .setSmallIcon(R.drawable.logo);
        if ("sign".equals(signInfo.getMsgType())) {
            builder.setContentTitle("请求签名").setContentText("请求签名");
        } else if ("certDead".equals(signInfo.getMsgType())) {
            builder.setContentTitle("证书到期提示").setContentText("您的证书即将到期，请更新");
        } else if ("nopinDead".equals(signInfo.getMsgType())) {
            builder.setContentTitle("认证时间到期提示").setContentText("您的认证时间即将到期");
        }
        builder.setNumber(12);
        builder.setAutoCancel(true);
        builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        builder.setOngoing(false);
        builder.setGroup("sign");
        builder.setCategory(Notification.CATEGORY_REMINDER);
        // The current millis truncated to int serves as both the notification id and the intent
        // action. Notifications posted in different milliseconds therefore do not replace each
        // other.
        int pushcode = (int) System.currentTimeMillis();
        Intent intent = new Intent();
        if ("sign".equals(signInfo.getMsgType())) {
            intent.setClass(this, SignActivity.class);
            intent.putExtra("signInfo", new Gson().toJson(signInfo));
        } else {
            intent.setClass(this, NotificationWebActivity.class);
            if ("certDead".equals(signInfo.getMsgType())) {
                // NotificationWebActivity gets msgType "1" for certDead and "2" for nopinDead. Any
                // other type gets no msgType extra.
                intent.putExtra("msgType", "1");
            } else if ("nopinDead".equals(signInfo.getMsgType())) {
                intent.putExtra("msgType", "2");
            }
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        //设置独一无二的Action，保证每个PendingIntent都不同
        intent.setAction(String.valueOf(pushcode));
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);
        Notification notification = builder.build();
        notifyMgr.notify(pushcode, notification);
    }

    /**
     * The close button leads to dismissNotification. The check button asks NotifyChecker to look
     * for notifications, and results come back through the NotifyView methods.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("notification.button")) {
                dismissNotification();
            } else if (action.equals("notification.check")) {
                checker.checkNotifications();
            }
        }
    };

    /**
     * Clears both pending message types before stopSelf, so no reconnect or idle check fires while
     * the service shuts down. onDestroy then closes the socket.
     */
    private void dismissNotification() {
        handler.removeMessages(MSG_CHECK);
        handler.removeMessages(MSG_SEND);
        stopSelf();
        NotificationManager nm =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(1);
    }

    public void showToast(String info) {
        Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
    }
}
