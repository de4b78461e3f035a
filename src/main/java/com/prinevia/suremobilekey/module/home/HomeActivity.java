/*
 * Acts as the home screen: it sends each tile tap to another screen and redirects to the welcome
 * screen when the stored token is empty. On each resume it starts the notification service once
 * notification permission allows. A presenter created in onCreate does the network work and
 * reports back through the callback methods, which drive a certificate guide, expiry dialogs,
 * push-message sign screens and download progress. Scanning runs as a chain of results: the
 * scanner (request 101) returns QR text, a PIN screen (request 102) returns signed bytes, and the
 * presenter then pushes them with the fields saved from the scan. Request 103 and permission code
 * 1002 lead to downloading and installing an update file on a background thread.
 */
package com.prinevia.suremobilekey.module.home;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.prinevia.suremobilekey.R;
import com.prinevia.suremobilekey.module.BaseActivity;
import com.prinevia.suremobilekey.module.SureApplication;
import com.prinevia.suremobilekey.module.cert.CertActivity;
import com.prinevia.suremobilekey.module.nosecret.NoSecretActivity;
import com.prinevia.suremobilekey.module.notification.NotifyService;
import com.prinevia.suremobilekey.module.password.CustomPinActivity;
import com.prinevia.suremobilekey.module.password.PasswordActivity;
import com.prinevia.suremobilekey.module.personal.PersonalActivity;
import com.prinevia.suremobilekey.module.record.RecordActivity;
import com.prinevia.suremobilekey.module.seal.MySealActivity;
import com.prinevia.suremobilekey.module.sign.SignActivity;
import com.prinevia.suremobilekey.module.welcome.WelcomeActivity;
import com.prinevia.suremobilekey.struct.SignInfo;
import com.yzq.zxinglibrary.android.CaptureActivity;

import java.io.File;
import java.util.List;

import selnerix.client.SelneRixApi;
import selnerix.client.SelneRixCallback;
import selnerix.client.SelneRixClient;
import app.device.PrefsHelper;
import com.yzq.zxinglibrary.bean.ZxingConfig;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

public class HomeActivity extends BaseActivity
        implements View.OnClickListener, SelneRixCallback {

    private RelativeLayout scanButton;
    private RelativeLayout certButton;
    private RelativeLayout passwordButton;
    private RelativeLayout sealButton;
    private RelativeLayout recordButton;
    private RelativeLayout myButton;
    private RelativeLayout notificationButton;

    /**
     * Created once in onCreate with this activity as its callback, so every presenter answer
     * arrives through the overridden callback methods; click and result handlers rely on it
     * already existing.
     */
    private SelneRixApi presenter;

    /**
     * Fields parsed from the last scanned QR code, kept across the PIN screen round trip because
     * authPush needs them again once the signed bytes come back under request 102.
     */
    private String authAppId = "";
    private String authData = "";
    private String authCode = "";

    /**
     * Time in milliseconds of the last back press that showed the exit hint; starting at zero
     * makes the first press always show the hint.
     */
    private long lastBackPressTime = 0;

    private final static String[] storagePermissions = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Every tile gets this activity as its listener, so onClick dispatches on the view id.
        scanButton = findViewById(R.id.home_scan);
        certButton = findViewById(R.id.home_cert);
        passwordButton = findViewById(R.id.home_password);
        sealButton = findViewById(R.id.home_seal);
        recordButton = findViewById(R.id.home_record);
        myButton = findViewById(R.id.home_my);
        notificationButton = findViewById(R.id.home_notification);

        scanButton.setOnClickListener(this);
        certButton.setOnClickListener(this);
        passwordButton.setOnClickListener(this);
        sealButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        myButton.setOnClickListener(this);
        notificationButton.setOnClickListener(this);

        // The presenter reports back through this activity's SelneRixCallback methods, so the
        // callbacks below can run for these three requests.
        presenter = new SelneRixClient(this);
        presenter.fetchCertInfos();
        presenter.checkExpire();
        presenter.requestNoPin();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes tie each prompt to its follow-up: 1003 for notifications, 1001 for the
        // camera, 1002 for the update install. Only the first grant result is checked because each
        // request asks for one permission; a denial or an empty result array does nothing.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1003){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startNotifyService();
            }
        } else if (requestCode == 1001) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScan();
            }
        } else if(requestCode == 1002){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startUpdateInstall();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        String token = PrefsHelper.getToken(this);
        // An empty token counts as logged out: the welcome screen gets a logout flag, and this
        // activity finishes and returns so no notification setup runs.
        if("".equals(token)){
            Intent intent = new Intent(this, WelcomeActivity.class);
            intent.putExtra("logout", true);
            startActivity(intent);
            this.finish();
            return;
        }

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices start the
        // service directly. When it is missing, a rationale dialog comes first and request 1003 is
        // made only on confirm, so cancelling leaves the service unstarted until the next resume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle("权限申请");
                dialog.setMessage("开启服务需要授予发送通知权限，否则无法正常使用");
                dialog.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(HomeActivity.this,
                                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1003);
                            }
                        });
                dialog.setNegativeButton("取消", null);
                dialog.create().show();
            } else{
                startNotifyService();
            }
        } else{
            startNotifyService();
        }
    }

    @Override
    public void onSessionExpired() {
        // Posting to the button defers the work until after layout, so the measured width and
        // height read below are real sizes rather than zero.
        certButton.post(new Runnable() {
            @Override
            public void run() {
                // The config takes the button's measured size reduced by 20 in each direction; for
                // example, a 300 by 200 button gives 280 and 180.
                ShowcaseConfig config = new ShowcaseConfig(certButton.getMeasuredWidth() - 20, certButton.getMeasuredHeight() - 20);
                config.setAdjustToTarget(false);

                final MaterialShowcaseView showcaseView = new MaterialShowcaseView.Builder(HomeActivity.this)
                        .setTarget(certButton)
                        .setConfig(config)
                        .setMaskColour(Color.argb(188, 0, 0, 0))
                        .setContentText("为确保业务正常使用，需要先申请证书\n点击高亮处进入证书申请界面")
                        .setDismissOnTouch(true)
                        .setDismissText("确定")
                        .setDismissTextColor(Color.argb(255, 255, 198, 109))
                        .singleUse("home_cert")
                        .build();

                // hasFired is true once a showcase with the single-use key home_cert has been
                // shown, so the guide and its click handler are set up only the first time.
                if (!showcaseView.hasFired()) {
                    // The dismiss text's handler is replaced so that confirming both hides the
                    // overlay and opens the certificate screen.
                    showcaseView.findViewById(R.id.tv_dismiss).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showcaseView.hide();
                            startActivity(new Intent(HomeActivity.this, CertActivity.class));
                        }
                    });
                    showcaseView.show(HomeActivity.this);
                    // After show attaches the view, its layout params are set to the full display
                    // size so the mask covers the whole screen.
                    DisplayMetrics outMetrics = new DisplayMetrics();
                    HomeActivity.this.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
                    ViewGroup.LayoutParams params = showcaseView.getLayoutParams();
                    params.height = outMetrics.heightPixels;
                    params.width = outMetrics.widthPixels;
                    showcaseView.setLayoutParams(params);
                }
            }
        });
    }

    @Override
    public void onAuthSuccess() {
        // Final step of the scan-to-sign chain: clears the loading state shown before authPush.
        showLoading(false);
        showToast("扫码签名成功");
    }

    @Override
    public void onSignError(String msg) {
        showLoading(false);
        showToast(msg);
    }

    @Override
    public void onError(String msg) {
        // Clears loading for any presenter failure, including the push-message fetch started from
        // the notification tile.
        showLoading(false);
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showMessage(String msg) {

    }

    @Override
    public void onPushMessages(List<SignInfo> signInfos) {
        // Opens one sign screen per pending message, each carrying its SignInfo serialized to JSON
        // by Gson; an empty list only clears loading.
        showLoading(false);
        for(SignInfo signInfo : signInfos){
            // The intent is built on the application context, which has no task of its own, hence
            // FLAG_ACTIVITY_NEW_TASK.
            Intent intent = new Intent(SureApplication.getContext(), SignActivity.class);
            intent.putExtra("signInfo", new Gson().toJson(signInfo));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Using the current time as the action makes each intent differ under
            // Intent.filterEquals, which compares the action but not the extras.
            intent.setAction(String.valueOf(System.currentTimeMillis()));
            startActivity(intent);
        }
    }

    private void startNotifyService(){
        // The service starts unless isEmuiDevice is true and a push token is stored; for example,
        // a device where isEmuiDevice is false always starts it.
        if(!PrefsHelper.isEmuiDevice() || "".equals(PrefsHelper.getPushToken(this))) {
            Intent intent = new Intent(this, NotifyService.class);
            // From API 26, startForegroundService obliges the started service to call
            // startForeground soon after starting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(intent);
            else
                startService(intent);
        }
    }

    @Override
    public void onPinCount(int count) {

        // Returns silently once the user picks the neutral "don't remind again" button below,
        // which clears this flag.
        if(!PrefsHelper.isNoSecretShow(this))
            return;

        // Count is in seconds given the bounds: 3600*24*15 = 1,296,000 (15 days) and 24*3600 =
        // 86,400 (one day), both exclusive. For example, 5 days = 432,000 shows this warning,
        // while 86,400 or less skips it.
        if (count < 3600 * 24 * 15 && count > 24 * 3600) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage("您的认证授权快要到期了，如要继续使用认证授权，请重新设置认证授权时间");
            dialog.setPositiveButton("去授权",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(HomeActivity.this, NoSecretActivity.class);
                            startActivity(intent);
                        }
                    });
            dialog.setNegativeButton(R.string.action_cancel, null);
            dialog.setNeutralButton("取消并不再提示",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PrefsHelper.setNoSecretShow(HomeActivity.this, false);
                        }
                    });
            dialog.create().show();
        }
        else if (PrefsHelper.isNoSecret(this) && count <= 0){
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage("您的认证授权已到期，如要继续使用认证授权，请重新设置认证授权时间");
            dialog.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(HomeActivity.this, NoSecretActivity.class);
                            startActivity(intent);
                        }
                    });
            dialog.setNegativeButton(R.string.action_cancel, null);
            dialog.setNeutralButton("取消并不再提示",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PrefsHelper.setNoSecretShow(HomeActivity.this, false);
                        }
                    });
            dialog.create().show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 101 is the scanner result; OK with null data is ignored.
        if(requestCode == 101 && resultCode == Activity.RESULT_OK){
            if (data != null) {
                String content = data.getStringExtra("codedContent");
                // Reset before parsing so a failed or non-matching scan cannot reuse fields from
                // an earlier one.
                authAppId = "";
                authData = "";
                authCode = "";
                String type = null;
                try {
                    // Expects a JSON object whose Head is SUREAUTH; other heads leave the fields
                    // empty. Any exception from parsing or reading fields is caught and only
                    // logged with its stack trace, leaving type null.
                    JSONObject obj = JSON.parseObject(content);
                    type = (String) obj.get("Head");
                    if ("SUREAUTH".equals(type)) {
                        authAppId = (String) obj.get("AppId");
                        authData = (String) obj.get("Data");
                        authCode = (String) obj.get("AuthCode");
                    }
                } catch (Exception e) {
                    StackTraceElement[] messages = e.getStackTrace();
                    String msg = e.getMessage();
                    for (int i = 0; i < messages.length; i++) {
                        msg = msg + "\r\n\t" + messages[i].toString();
                    }
                    Log.d("HomeActivity", msg);
                }
                // Only a SUREAUTH code with non-empty Data goes on to the PIN screen, which
                // receives type 4, SignType and the Data string's default-charset bytes, and
                // answers under request 102.
                if ("SUREAUTH".equals(type) && (authData != null && !"".equals(authData))) {
                    Intent intent = new Intent(this, CustomPinActivity.class);
                    intent.putExtra("type", 4);
                    intent.putExtra("SignType", "SUREAUTH");
                    intent.putExtra("Data", authData.getBytes());
                    startActivityForResult(intent, 102);
                } else {
                    showToast("不是预期的二维码格式！");
                    return;
                }
            }
        }
        else if(requestCode == 102 && resultCode == Activity.RESULT_OK){
            // The PIN screen returns signed bytes and echoes SignType. For SUREAUTH, the bytes go
            // through base64Encode and are pushed with the fields kept from the scan, and loading
            // stays on until onAuthSuccess or an error callback.
            byte[] signData = data.getByteArrayExtra("Data");
            String type = data.getStringExtra("SignType");
            if (signData != null) {
                if("SUREAUTH".equals(type)){
                    showLoading(true);
                    presenter.authPush(PrefsHelper.base64Encode(signData), authAppId, authData, authCode);
                }
            } else {
                showToast("签名失败");
            }
        }
        else if(requestCode == 103 && resultCode == Activity.RESULT_OK){
            // Request 103 comes back from the unknown-sources settings screen; the download starts
            // only when an update address is set.
            if(updateUrl != null && !"".equals(updateUrl)) {
                downloadUpdate(updateUrl);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Pressing back twice exits: a press more than 2000 ms after the last hint shows the hint
        // again and restarts the window, while a press within 2000 ms exits.
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            showToast("再按一次退出程序");
            lastBackPressTime = System.currentTimeMillis();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.home_scan){
            // With the camera granted, the scanner opens at once; otherwise a rationale dialog
            // asks first, and request 1001 is sent only on confirm.
            int result = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            if(result == PackageManager.PERMISSION_GRANTED) {
                startScan();
            } else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle("权限申请");
                dialog.setMessage("打开扫一扫功能，可对二维码扫码签名，需要用到相机权限，如未同意获取，则扫码失败");
                dialog.setPositiveButton(R.string.action_confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(HomeActivity.this, new String[]{Manifest.permission.CAMERA}, 1001);
                            }
                        });
                dialog.setNegativeButton(R.string.action_cancel, null);
                dialog.create().show();
            }
        } else if(v.getId() == R.id.home_cert){
            startActivity(new Intent(this, CertActivity.class));
        } else if(v.getId() == R.id.home_password){
            startActivity(new Intent(this, PasswordActivity.class));
        } else if(v.getId() == R.id.home_seal){
            startActivity(new Intent(this, MySealActivity.class));
        } else if(v.getId() == R.id.home_record){
            startActivity(new Intent(this, RecordActivity.class));
        } else if(v.getId() == R.id.home_my){
            startActivity(new Intent(this, PersonalActivity.class));
        } else if(v.getId() == R.id.home_notification){
            // Loading shown here is cleared in onPushMessages or onError.
            showLoading(true);
            presenter.fetchPushMessages();
        }
    }
    /**
     * Created in downloadUpdate, updated from the presenter's size and progress callbacks, and
     * dismissed on install or failure; it stays null until the first download.
     */
    private ProgressDialog progressDialog;
    /**
     * Address read by startUpdateInstall and by the request 103 result.
     */
    private String updateUrl = "";

    /**
     * 下载最新版本应用并安装
     */
    private void downloadUpdate(String targetUrl){
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("正在下载更新");
        // Not cancelable, so back presses leave it open; it closes only through the install or
        // failure path.
        progressDialog.setCancelable(false);
        progressDialog.show();

        // downloadApk runs off the UI thread on this new thread. An exception and a null file both
        // end in onDownloadFailed, which returns to the UI thread.
        new Thread() {
            @Override
            public void run() {
                File file = null;
                try {
                    file = presenter.downloadApk(targetUrl);
                }catch (Exception e){
                    onDownloadFailed();
                    return;
                }
                if(file != null) {
                    // A final copy lets the Runnable capture the file.
                    final File _file = file;
                    HomeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            installApk(_file);
                            progressDialog.dismiss();
                        }
                    });
                }
                else {
                    onDownloadFailed();
                }
            }
        }.start();
    }

    @Override
    public void onDownloadProgress(final int progress) {
        // Called during the download, so the update is posted to the UI thread, and the null check
        // covers calls made before any dialog exists.
        HomeActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(progressDialog != null)
                    progressDialog.setProgress(progress);
            }
        });
    }
    @Override
    public void onTotalSize(final int total) {
        // Sets the bar's maximum; for example, a total of 5,000,000 with progress 2,500,000 shows
        // the bar half full.
        HomeActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(progressDialog != null)
                    progressDialog.setMax(total);
            }
        });
    }

    /**
     * 下载失败处理
     */
    public void onDownloadFailed() {
        // Called from the download thread, so the dismissal and toast are posted to the UI thread.
        HomeActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                showToast("下载失败");
            }
        });
    }

    /**
     * 安装应用
     */
    public void installApk(File file) {
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FileProvider turns the file into a content URI under this authority, which must match a
        // declared provider; the read grant lets the installer open it, since exposing a file URI
        // throws from API 24.
        Uri uri = FileProvider.getUriForFile(this, "com.prinevia.suremobilekey", file);
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        install.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(install);
    }

    private void startUpdateInstall(){
        // From API 26, installing needs this app's unknown-sources permission. Without it, a
        // dialog offers the settings screen under request 103, whose OK result resumes the
        // download, and cancel does nothing. Otherwise, or below API 26, the download starts at
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean canInstall = getPackageManager().canRequestPackageInstalls();
            if (!canInstall) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setMessage("安装应用需要打开未知来源权限，请去设置中开启权限");
                dialog.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    Uri packageURI = Uri.parse("package:" + getPackageName());
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                                    startActivityForResult(intent, 103);
                                }
                            }
                        });
                dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                dialog.create().show();
            } else {
                downloadUpdate(updateUrl);
            }
        } else {
            downloadUpdate(updateUrl);
        }
    }

    private void startScan(){
        // Sets the scanner to full-screen QR-only scanning, with bar codes off and beep and
        // vibration on, and starts it under request 101 so onActivityResult reads the decoded text
        // from codedContent.
        Intent intent = new Intent(this, CaptureActivity.class);
        ZxingConfig config = new ZxingConfig();
        config.setPlayBeep(true);
        config.setShake(true);
        config.setDecodeBarCode(false);
        config.setReactColor(R.color.white);
        config.setFrameLineColor(R.color.white);
        config.setFullScreenScan(true);
        intent.putExtra("zxingConfig", config);
        startActivityForResult(intent, 101);
    }
}
