/*
 * Shows the "mine" page: the user's name and avatar, plus rows that open the profile, password,
 * account-cancel, login-settings and privacy-policy screens, log out, or check for an app update.
 * The activity is the view of a PersonalPresenter. It calls the presenter for update checks, APK
 * downloads and logout, and the presenter answers through the PersonalView callbacks here. An
 * update check first passes an install-from-unknown-sources gate and, below Android Q, a
 * storage-permission gate. Request code 1001 serves both the settings-screen result and the
 * EasyPermissions storage request. The download runs on a background thread, so its progress
 * reports are posted to the UI thread.
 */
package com.prinevia.suremobilekey.module.personal;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.prinevia.suremobilekey.R;
import com.prinevia.suremobilekey.module.BaseActivity;
import com.prinevia.suremobilekey.module.WebActivity;
import com.prinevia.suremobilekey.module.about.AboutActivity;
import com.prinevia.suremobilekey.module.cancel.CancelAccountActivity;
import com.prinevia.suremobilekey.module.login.LoginSettingsActivity;
import com.prinevia.suremobilekey.module.nosecret.NoSecretActivity;
import com.prinevia.suremobilekey.module.notification.NotifyService;
import com.prinevia.suremobilekey.module.password.ChangePasswordActivity;
import com.prinevia.suremobilekey.module.seal.MySealActivity;
import com.prinevia.suremobilekey.module.settings.SettingsActivity;
import com.prinevia.suremobilekey.struct.User;
import com.yzq.zxinglibrary.android.CaptureActivity;

import java.io.File;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import app.device.PrefsHelper;
import com.yzq.zxinglibrary.bean.ZxingConfig;
import presenter.PersonalPresenter;
import presenter.PersonalPresenterImpl;
import presenter.PersonalView;

public class PersonalActivity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks, PersonalView {

    private TextView nickNameView;
    private ImageView headImage;
    /**
     * Created only when the user accepts an update in onNewVersion; the progress callbacks check
     * it for null because it stays unset until then.
     */
    private ProgressDialog progressDialog;
    /**
     * Passed this activity as its view in onCreate, so the presenter's results come back through
     * the callbacks below.
     */
    private PersonalPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_personal);
        TextView title = findViewById(R.id.title_text);
        title.setText("我的");
        ImageView backImage = findViewById(R.id.title_back);
        backImage.setOnClickListener(this);
        //个人资料
        findViewById(R.id.rl_personal_profile).setOnClickListener(this);
        findViewById(R.id.rl_personal_seal).setOnClickListener(this);
        // The seal row gets a listener but is hidden at once, so its branch in onClick runs only
        // if the row is made visible again.
        findViewById(R.id.rl_personal_seal).setVisibility(View.GONE);
        User user = PrefsHelper.getUser(this);
        // Only an identity of exactly "mgr" gets the row that starts the update check; for anyone
        // else the row is removed. The constant comes first, so a null identity takes the hidden
        // branch.
        if ("mgr".equals(user.getIdentity())) {
            findViewById(R.id.rl_personal_remind).setOnClickListener(this);
        }else {
            findViewById(R.id.rl_personal_remind).setVisibility(View.GONE);
        }
        String pkName = getPackageName();
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(pkName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        findViewById(R.id.rl_personal_about).setOnClickListener(this);
        findViewById(R.id.rl_personal_logout).setOnClickListener(this);
        findViewById(R.id.rl_personal_switch).setVisibility(View.GONE);
        findViewById(R.id.rl_privacy_policy).setOnClickListener(this);
        findViewById(R.id.rl_login_passwd).setOnClickListener(this);
        findViewById(R.id.rl_cancel_account).setOnClickListener(this);
        findViewById(R.id.rl_no_secret).setOnClickListener(this);
        findViewById(R.id.rl_login_setting).setOnClickListener(this);

        nickNameView = findViewById(R.id.nick_name);
        headImage = findViewById(R.id.imageview_user_head);
        presenter = new PersonalPresenterImpl(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions. It then calls onPermissionsGranted or
        // onPermissionsDenied, and any method annotated with @AfterPermissionGranted for that
        // code: storage() for 1001, toScan() for 1002.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read again on every resume, so a name or sex saved in ProfileActivity shows when the
        // user returns. Sex 0 picks the man image; any other value, such as 1, picks the woman
        // image.
        User user = PrefsHelper.getUser(this);
        if (user != null) {
            nickNameView.setText(user.getName());
            if (user.getSex() == 0) {
                headImage.setImageResource(R.drawable.man);
            } else {
                headImage.setImageResource(R.drawable.woman);
            }
        } else {
            // With no stored user, for example after the session was cleared, the page closes
            // instead of showing empty fields.
            finish();
        }
    }

    @Override
    public void onNewVersion(final String version) {
        // Hides the loading indicator that was shown before presenter.checkUpdate; each update
        // result callback does the same.
        showLoading(false);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle("版本升级");
        alertBuilder.setMessage("检测到新版本,是否更新?");
        alertBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog cannot be cancelled, so it stays up while the download thread keeps
                // updating it.
                progressDialog = new ProgressDialog(PersonalActivity.this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage("正在下载更新");
                progressDialog.setCancelable(false);
                progressDialog.show();
                // downloadApk runs off the UI thread. A null file or a thrown exception both end
                // in showDownloadFailed, which posts its work back to the UI thread.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            final File file = presenter.downloadApk(version);
                            if (file == null) {
                                showDownloadFailed();
                                return;
                            }
                            // Starting the installer and dismissing the dialog touch the UI, so
                            // they are posted to the UI thread; the installer is started first.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    installApk(file);
                                    progressDialog.dismiss();
                                }
                            });
                        } catch (Exception e) {
                            showDownloadFailed();
                        }
                    }
                }.start();
            }
        });
        alertBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertBuilder.create().show();
    }

    @Override
    public void onUpdateError(String error) {
        showLoading(false);
        showMessage(error);
    }

    @Override
    public void onAlreadyLatest() {
        showLoading(false);
        showMessage("已是最新版本");
    }

    @Override
    public void onDownloadMax(final int max) {
        // runOnUiThread lets the presenter report the total size from the download thread started
        // in onNewVersion; it is ignored if no dialog exists yet.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.setMax(max);
                }
            }
        });
    }

    @Override
    public void onDownloadProgress(final int progress) {
        // Same as onDownloadMax: each progress value is posted to the UI thread and dropped while
        // the dialog is null.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.setProgress(progress);
                }

            }
        });

    }

    /**
     * Opens the system installer for the downloaded APK through a FileProvider content URI. The
     * authority string must match the provider declared in the manifest, and the file must lie
     * under one of its configured paths, or getUriForFile throws IllegalArgumentException. The
     * read-permission flag lets the installer open that URI.
     */
    public void installApk(File file) {
        Intent installAPKIntent = new Intent(Intent.ACTION_VIEW);
        installAPKIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri downloadFileUri = FileProvider.getUriForFile(this, "com.prinevia.suremobilekey", file);
        installAPKIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        installAPKIntent.setDataAndType(downloadFileUri, "application/vnd.android.package-archive");
        startActivity(installAPKIntent);
    }

    /**
     * Called from the download thread, so the dialog is dismissed and the message shown on the UI
     * thread.
     */
    public void showDownloadFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                showMessage("下载失败");
            }
        });
    }


    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // A permanently denied permission can only be changed in system settings, so a dialog
        // leading there is shown. Request code 1001 gets the storage text; any other code gets the
        // camera text.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).setTitle("权限请求").setRationale(requestCode == 1001 ? "下载更新功能需要存储权限,请打开系统设置修改应用程序权限。" : "扫一扫功能需要相机权限,请打开系统设置修改应用程序权限。").build().show();
        }

    }

    @Override
    public void onLogout() {
        // Stops NotifyService and clears the stored session before closing the page.
        showLoading(false);
        Intent intent = new Intent(PersonalActivity.this, NotifyService.class);
        stopService(intent);
        PrefsHelper.clearSession(this);
        finish();
    }

    @Override
    public void onError(String error) {
        showLoading(false);
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1001 here is the return from the unknown-sources settings screen opened in onClick.
        // After RESULT_OK the storage gate is applied again before checkUpdate, as on the click
        // path.
        if (resultCode == RESULT_OK && requestCode == 1001) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !EasyPermissions.hasPermissions(this, storagePermissions)) {
                EasyPermissions.requestPermissions(this, "为了向您提供下载更新功能，需要您授权使用存储权限", 1001, storagePermissions);
            } else {
                presenter.checkUpdate();
            }
        }
    }

    /**
     * Opens the ZXing capture screen with request code 1002. It plays a beep, vibrates, skips
     * bar-code decoding, draws white frame lines and corners, and scans full screen. The config
     * travels in the "zxingConfig" extra.
     */
    private void launchScanner() {
        Intent intent = new Intent(this, CaptureActivity.class);
        ZxingConfig config = new ZxingConfig();
        config.setPlayBeep(true);//是否播放扫描声音
        config.setShake(true);//是否震动
        config.setDecodeBarCode(false);//是否扫描条形码
        config.setReactColor(R.color.white);//扫描框四角颜色
        config.setFrameLineColor(R.color.white);//扫描框边线颜色
        config.setFullScreenScan(true);//是否全屏扫描

        intent.putExtra("zxingConfig", config);
        startActivityForResult(intent, 1002);
    }

    /**
     * Storage permissions for the update download; every check of them is skipped on Android Q and
     * later.
     */
    private static final String[] storagePermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        // Branches on the clicked view's id; an id matching no branch does nothing.
        if (v.getId() == R.id.title_back) {
            finish();
        } else if (v.getId() == R.id.title_right) {
            Intent intent1 = new Intent(this, SettingsActivity.class);
            startActivity(intent1);
        } else if (v.getId() == R.id.rl_personal_profile) {
            Intent intent1 = new Intent(this, ProfileActivity.class);
            startActivity(intent1);
        } else if (v.getId() == R.id.rl_personal_seal) {
            Intent intent1 = new Intent(this, MySealActivity.class);
            startActivity(intent1);
        } else if (v.getId() == R.id.rl_personal_logout) {
            // Logout asks for confirmation first. Only the confirm button shows loading and calls
            // presenter.logout, which ends in onLogout or onError.
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setMessage(R.string.logout_message);
            alertBuilder.setPositiveButton(R.string.action_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showLoading(true);
                    presenter.logout();
                }
            });
            alertBuilder.setNegativeButton(R.string.action_cancel, null);
            alertBuilder.create().show();
        } else if (v.getId() == R.id.rl_personal_switch) {
            // With the camera permission held the scanner opens at once; otherwise the grant
            // reaches toScan() through request 1002.
            if (EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
                launchScanner();
            } else {
                EasyPermissions.requestPermissions(this, "为了向您提供扫一扫功能，需要您授权使用相机权限", 1002, Manifest.permission.CAMERA);
            }
        } else if (v.getId() == R.id.rl_personal_remind) {
            // From Android O, installing the downloaded APK needs the unknown-sources permission.
            // Without it, the user is sent to this package's settings screen with request code
            // 1001 and the click stops here; onActivityResult picks the check up again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //app是否允许安装
                boolean haveInstallPermission = getPackageManager().canRequestPackageInstalls();
                if (!haveInstallPermission) {
                    //跳转设置开启安装权限
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                    alertBuilder.setMessage("安装应用需要打开未知来源权限，请去设置中开启权限");
                    alertBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                Uri packageURI = Uri.parse("package:" + getPackageName());
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                                startActivityForResult(intent, 1001);
                            }
                        }
                    });
                    alertBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertBuilder.create().show();
                    return;
                }
            }
            // Below Android Q the storage permissions are needed too. An explanation dialog comes
            // before the system request, and a grant leads to storage() through
            // @AfterPermissionGranted(1001). On Q and later, or with the permissions already held,
            // the check starts at once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !EasyPermissions.hasPermissions(this, storagePermissions)) {
                // 没有权限，申请权限。
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setMessage("为了向您提供下载更新功能，需要您授权使用存储权限");
                alertBuilder.setPositiveButton(R.string.action_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EasyPermissions.requestPermissions(PersonalActivity.this, "为了向您提供下载更新功能，需要您授权使用存储权限", 1001, storagePermissions);
                    }
                });
                alertBuilder.setNegativeButton(R.string.action_cancel, null);
                alertBuilder.create().show();
            } else {
                showLoading(true);
                presenter.checkUpdate();
            }
        } else if (v.getId() == R.id.rl_personal_about) {
            Intent intent1 = new Intent(this, AboutActivity.class);
            startActivity(intent1);
        } else if (v.getId() == R.id.rl_privacy_policy) {
            String url = PrefsHelper.getNetConfig(this);
            String[] netConfigStr = url.split(":");
            // The page opens only when the stored network config splits on ":" into exactly three
            // parts, such as "a:b:c"; a shape like "a:b" makes the click do nothing.
            if (netConfigStr.length == 3) {
                Intent  intent = new Intent(this, WebActivity.class);
                intent.putExtra("title", "隐私政策");
                String netip = netConfigStr[1],port = netConfigStr[2].substring(Math.min(4, netConfigStr[2].length()));
                intent.putExtra("website", "https://203.0.113.10:14160/secret.htm");
                startActivity(intent);
            }
        } else if (v.getId() == R.id.rl_login_passwd) {
            Intent  intent = new Intent(this, ChangePasswordActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.rl_cancel_account) {
            Intent  intent = new Intent(this, CancelAccountActivity.class);
            startActivity(intent);
        }else if (v.getId() == R.id.rl_no_secret) {
            Intent  intent = new Intent(this, NoSecretActivity.class);
            startActivity(intent);
        }else if (v.getId() == R.id.rl_login_setting) {
            Intent  intent = new Intent(this, LoginSettingsActivity.class);
            startActivity(intent);
        }
    }

    /**
     * EasyPermissions calls this once all storage permissions for request 1001 are granted. It
     * checks again and re-requests if one is still missing; otherwise it shows loading and starts
     * the update check.
     */
    @AfterPermissionGranted(1001)
    public void storage() {
        // 申请的存储权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !EasyPermissions.hasPermissions(this, storagePermissions)) {
            EasyPermissions.requestPermissions(this, "为了向您提供下载更新功能，需要您授权使用存储权限", 1001, storagePermissions);
        } else {
            showLoading(true);
            presenter.checkUpdate();
        }
    }

    /**
     * Same pattern for the camera: EasyPermissions runs this after request 1002 is granted, and it
     * asks again if the permission is still missing.
     */
    @AfterPermissionGranted(1002)
    public void toScan() {
        // 申请的相机权限
        if (EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
            launchScanner();
        } else {
            EasyPermissions.requestPermissions(this, "为了向您提供扫一扫功能，需要您授权使用相机权限", 1002, Manifest.permission.CAMERA);
        }
    }
}
