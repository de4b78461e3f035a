/*
 * Runs the startup sequence and routes to the home screen, biometric login or password login.
 * onCreate registers the JCE provider and creates the notification channel on Android 8.0 and
 * later. Until the privacy agreement has been accepted it shows the agreement dialog; after that
 * it continues straight away. Continuing tries to get an HMS push token on a background thread on
 * EMUI devices. It then checks the stored server configuration, an optional device-fingerprint
 * match and a StartupChecker, whose LoginCallback answers choose the next screen through
 * navigateNext. A camera preview, started only after the camera permission is granted, can also
 * continue startup on its first frame.
 */
package com.prinevia.suremobilekey.module.welcome;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.biometric.BiometricManager;

import app.device.CameraPreview;
import app.device.DeviceFingerprint;
import app.device.PrefsHelper;

import cn.com.prinevia.jce.provider.PrineviaProvider;

import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.prinevia.suremobilekey.R;
import com.prinevia.suremobilekey.module.BaseActivity;
import com.prinevia.suremobilekey.module.SureApplication;
import com.prinevia.suremobilekey.module.WebActivity;
import com.prinevia.suremobilekey.module.home.HomeActivity;
import com.prinevia.suremobilekey.module.login.BiometricLoginActivity;
import com.prinevia.suremobilekey.module.login.LoginActivity;
import com.prinevia.suremobilekey.module.notification.NotifyService;

import java.io.IOException;
import java.util.List;

import config.ConfigReader;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.AfterPermissionGranted;

import pub.devrel.easypermissions.AppSettingsDialog;

import startup.DefaultStartupChecker;
import startup.LoginCallback;
import startup.StartupChecker;

public class WelcomeActivity extends BaseActivity
        implements LoginCallback, CameraPreview.FrameListener, EasyPermissions.PermissionCallbacks {


    private StartupChecker startupChecker;

    private int cameraId = 0;
    /**
     * Preview size passed to CameraPreview.startPreview. It is fixed and independent of the
     * surface size reported in surfaceChanged.
     */
    private int previewWidth = 1080;
    private int previewHeight = 1920;
    private Camera cameraDevice;
    private SurfaceHolder previewHolder;
    private SurfaceView previewView;
    private CameraPreview cameraPreview;

    /**
     * Starts exactly one follow-up screen and finishes this one. A passed check goes to home.
     * Biometric login is chosen only if the user was not just logged out, remembering is on, a
     * saved login exists, the device runs Android 9 or later and strong biometrics are ready.
     * Every other case goes to password login.
     */
    private void navigateNext(boolean ok) {
        Intent intent;
        if (!ok) {
            boolean logout = getIntent().getBooleanExtra("logout", false);
            BiometricManager biometricManager = BiometricManager.from(this);
            if (logout || !PrefsHelper.isUserRemember(this) || PrefsHelper.getUserLogin(this) == null ||
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.P ||
                    biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) != BiometricManager.BIOMETRIC_SUCCESS) {
                intent = new Intent(this, LoginActivity.class);
            } else {
                intent = new Intent(this, BiometricLoginActivity.class);
            }

        } else {
            intent = new Intent(this, HomeActivity.class);
        }
        startActivity(intent);
        finish();
    }

    /**
     * Shows the preview surface and ties the camera to its lifecycle. surfaceCreated opens the
     * camera and wraps it in a CameraPreview that reports frames here, surfaceChanged starts the
     * preview and attaches the surface, and surfaceDestroyed releases it. cameraDevice and
     * cameraPreview are set only once surfaceCreated has run.
     */
    private void initPreview() {
        previewView = (SurfaceView) findViewById(R.id.surfaceView);
        previewView.setVisibility(View.VISIBLE);
        previewHolder = previewView.getHolder();
        previewHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                cameraPreview.startPreview(previewWidth, previewHeight, WelcomeActivity.this);
                try {
                    cameraDevice.setPreviewDisplay(previewHolder);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                cameraPreview.release();
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                cameraDevice = Camera.open(cameraId);
                cameraPreview = new CameraPreview(cameraDevice, cameraId);
                cameraPreview.setFrameListener(WelcomeActivity.this);

            }
        });
    }

    /**
     * Main continuation of startup. It always ends in verifyServerAndNavigate: on a worker thread
     * for EMUI devices, after trying to fetch a push token, and on the calling thread otherwise.
     */
    private void registerPushToken() {

        // The checker is created before the branch because verifyServerAndNavigate uses it on both
        // paths.
        startupChecker = new DefaultStartupChecker(this);
        // Read once into a final local so the worker thread gets the value as it stood when
        // startup continued.
        final String netConfig = PrefsHelper.getNetConfig(this);
        if (PrefsHelper.isEmuiDevice()) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        // The app id comes from the client/app_id config entry, and the token
                        // request runs on this worker thread.
                        final String appId = ConfigReader.fromContext(WelcomeActivity.this).getString("client/app_id");
                        final String token = HmsInstanceId.getInstance(WelcomeActivity.this).getToken(appId, "HCM");
                        // A non-empty token stops NotifyService and is saved. An empty token
                        // leaves both as they were.
                        if (!TextUtils.isEmpty(token)) {
                            Intent intent = new Intent(WelcomeActivity.this, NotifyService.class);
                            stopService(intent);
                            PrefsHelper.setPushToken(WelcomeActivity.this, token);
                        }
                    } catch (ApiException e) {
                        // Token errors are only logged, and startup carries on regardless.
                        e.printStackTrace();
                    }
                    // Called on the worker thread, so a direct navigateNext from
                    // verifyServerAndNavigate also starts from this thread.
                    verifyServerAndNavigate(netConfig);
                }
            }.start();
        } else {
            verifyServerAndNavigate(netConfig);
        }
    }

    /**
     * Shows an agreement dialog that cannot be cancelled. Its prompt holds two red clickable
     * ranges that open the user agreement and the privacy policy in WebActivity. Declining closes
     * the activity. Agreeing stores consent, so later launches skip the dialog, and then continues
     * startup.
     */
    private void showPrivacyDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View contentView = inflater.inflate(R.layout.dialog_welcome, null, false);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(contentView)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        TextView promptText = contentView.findViewById(R.id.welcome_prompt);
        TextView noAgreeText = contentView.findViewById(R.id.welcome_not_agree);
        Button agreeButton = contentView.findViewById(R.id.welcome_agree);
        SpannableStringBuilder style = new SpannableStringBuilder("本应用尊重并保护所有用户的个人隐私，为了给您提供更准确的、更有个性化的服务，本应用会按照隐私政策的规定使用和披露您的个人信息，请您充分阅读并理解《用户协议》和《隐私政策》。");
        // Each link uses the same start and end offsets for its colour span and its click span. If
        // the prompt text changes, both pairs must move together.
        style.setSpan(new ForegroundColorSpan(Color.RED), 72, 78, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(WelcomeActivity.this, WebActivity.class);
                intent.putExtra("title", "用户协议");
                intent.putExtra("website", "https://203.0.113.10:14160/userPolicy.html");
                startActivity(intent);
            }
        }, 72, 78, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new ForegroundColorSpan(Color.RED), 79, 85, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(WelcomeActivity.this, WebActivity.class);
                intent.putExtra("title", "隐私政策");
                intent.putExtra("website", "https://203.0.113.10:14160/secret.htm");
                startActivity(intent);
            }
        }, 79, 85, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod is what makes the ClickableSpans react to taps.
        promptText.setMovementMethod(LinkMovementMethod.getInstance());
        promptText.setText(style);
        noAgreeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefsHelper.setWelcomeAgree(WelcomeActivity.this, true);
                dialog.dismiss();
                continueStartup();
            }
        });
        dialog.show();
    }

    @Override
    public void onVerified() {
        navigateNext(true);
    }

    /**
     * Shared entry for resuming startup, both after consent and on later launches.
     */
    public void continueStartup() {
        registerPushToken();
    }

    /**
     * Opens the preview if the camera permission is held, and otherwise requests it with code
     * 1001. The annotation makes EasyPermissions call this method again once that request is
     * granted.
     */
    @AfterPermissionGranted(1001)
    public void camera() {
        String permission[] = {Manifest.permission.CAMERA};
        if (EasyPermissions.hasPermissions(this, permission)) {
            initPreview();
        } else {
            EasyPermissions.requestPermissions(this, "应用需要相机权限", 1001, permission);
        }
    }

    @Override
    public void onLoginRequired() {
        navigateNext(false);
    }

    /**
     * With no stored server address, it saves a default and sends the user to login without any
     * check. Otherwise, in zero-trust mode, the device fingerprint is recomputed and must equal
     * the stored value, or login is required. Then the StartupChecker decides, answering through
     * onVerified or onLoginRequired.
     */
    public void verifyServerAndNavigate(String netConfig) {
        if (netConfig == null || "".equals(netConfig)) {
            // The default is stored for later launches; this launch still goes to login.
            PrefsHelper.setNetConfig(WelcomeActivity.this, "https://203.0.113.10:14161/");
            navigateNext(false);
            return;
        }

        try {
            if (PrefsHelper.isZeroTrust(this)) {
                String fingerprint = DeviceFingerprint.compute(SureApplication.getContext());
                // A null stored value throws here and, like any other exception, lands in the
                // catch below and sends the user to login.
                if (!PrefsHelper.getZeroIp(SureApplication.getContext()).equals(fingerprint)) {
                    navigateNext(false);
                    return;
                }
            }
            startupChecker.check();
        } catch (Exception exp) {
            // An IllegalArgumentException is treated as a bad network configuration, so the stored
            // value is cleared and not reused. Every failure then routes to login.
            if (exp instanceof IllegalArgumentException) {
                showToast("网络配置错误，请重新配置！");
                PrefsHelper.clearNetConfig(WelcomeActivity.this);
            }
            onLoginRequired();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // The fullscreen flag is set before the content view is attached.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.welcome);
        java.security.Security.addProvider(new PrineviaProvider());


        // Notification channels exist only from Android 8.0. Creating the channel with the same id
        // on every launch does not add a duplicate.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel("prinevia.push", "通知服务", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.setShowBadge(true);
            notificationChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // No startup work happens until the agreement is accepted; the dialog's agree button calls
        // continueStartup later.
        if (!PrefsHelper.isWelcomeAgree(this)) {
            showPrivacyDialog();
        }
        else
        {
            continueStartup();
        }
    }

    /**
     * Acts on the first frame only. It records the setPicRandom preference, then removes the
     * listener and releases the preview before continuing startup, so later frames cannot run
     * registerPushToken again.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {


        PrefsHelper.setPicRandom(this, "random");

        cameraPreview.setFrameListener(null);
        cameraPreview.release();

        registerPushToken();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to EasyPermissions, which calls the PermissionCallbacks below and
        // any AfterPermissionGranted method for that code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // For the camera request, a permanent denial shows the system settings dialog and keeps
        // the activity open. An ordinary denial shows a toast and closes the activity.
        if (requestCode == 1001) {
            if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                new AppSettingsDialog.Builder(this)
                        .setTitle("权限请求")
                        .setRationale("此功能需要相机权限,请打开系统设置修改应用程序权限。")
                        .build()
                        .show();
            } else {
                Toast.makeText(this, "申请权限被拒绝", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }
}
