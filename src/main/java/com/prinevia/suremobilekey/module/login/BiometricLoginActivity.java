/*
 * Shows the remembered user's name and offers biometric sign-in. The prompt opens as soon as the
 * screen is created, and again each time the biometric button is tapped. startBiometricLogin first
 * checks the stored network config, the remembered credentials, the OS level and whether strong
 * biometrics are available, then shows a BiometricPrompt whose callbacks run on the main thread
 * through mExecutor. A successful scan hands off to the LoginPresenter, either on the zero-trust
 * path or as a device-bound login carrying a push token and a generated device id. The presenter
 * answers through the LoginView callbacks: success opens HomeActivity and closes this screen,
 * failure hides the loading indicator and shows the message.
 */
package com.prinevia.suremobilekey.module.login;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricManager.Authenticators;
import androidx.biometric.BiometricPrompt;

import app.device.DeviceFingerprint;
import app.device.PrefsHelper;

import com.prinevia.suremobilekey.R;
import com.prinevia.suremobilekey.module.BaseActivity;
import com.prinevia.suremobilekey.module.home.HomeActivity;

import app.api.ApiClient;
import presenter.LoginPresenter;
import presenter.LoginPresenterImpl;
import presenter.LoginView;

import java.util.UUID;
import java.util.concurrent.Executor;

public class BiometricLoginActivity extends BaseActivity implements View.OnClickListener, LoginView {

    /**
     * Created on the thread that builds the activity, so anything posted through it runs on the UI
     * thread, where Toasts and views can be touched.
     */
    private Handler mHandler = new Handler();

    /**
     * Passed to BiometricPrompt, so every authentication callback is re-posted to mHandler instead
     * of running inline.
     */
    private Executor mExecutor = new Executor() {
        @Override
        public void execute(Runnable runnable) {
            mHandler.post(runnable);
        }
    };

    private TextView passLoginText;
    private TextView usernameText;
    private LinearLayout biometricButton;

    private LoginPresenter presenter;

    /**
     * Each of 13 Build strings adds one digit, its length modulo 10, after the "35" prefix; for
     * example a BOARD of length 12 adds "2". That digit string plus the serial is hashed into a
     * name-based UUID, the dashes are removed (32 hex characters) and the ANDROID_ID setting is
     * appended. The same computation exists in the other login screens, so one device yields the
     * same id on each of them.
     */
    private String generateDeviceId(){
        String deviceId = "35" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10
                + Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10
                + Build.DISPLAY.length() % 10 + Build.HOST.length() % 10
                + Build.ID.length() % 10 + Build.MANUFACTURER.length() % 10
                + Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10
                + Build.TAGS.length() % 10 + Build.TYPE.length() % 10
                + Build.USER.length() % 10;
        String serial;
        try {
            // SERIAL is read by reflection; any exception, including a missing field or a null
            // value reaching toString, falls back to a fixed literal so the method still returns.
            serial = Build.class.getField("SERIAL").get(null).toString();
        } catch (Exception exception) {
            serial = "serial";
        }
        return UUID.nameUUIDFromBytes((deviceId + serial).getBytes()).toString().replaceAll("-", "") +
                Settings.System.getString(getContentResolver(), Settings.System.ANDROID_ID);
    }

    private void startBiometricLogin() {

        String url = PrefsHelper.getNetConfig(BiometricLoginActivity.this);

        // A missing or empty network configuration stops the flow before any prompt is shown.
        if (url == null || "".equals(url)) {
            Toast.makeText(this, "请先设置网络地址", Toast.LENGTH_SHORT).show();
            return;
        }
        // Works only for a remembered user; the stored login is later split on ":" and its first
        // part is shown.
        if (!PrefsHelper.isUserRemember(BiometricLoginActivity.this) || PrefsHelper.getUserLogin(BiometricLoginActivity.this) == null) {
            Toast.makeText(this, "不支持", Toast.LENGTH_SHORT).show();
            return;
        }
        // Below Android 9 (P) the flow is refused outright.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Toast.makeText(this, "系统版本不支持", Toast.LENGTH_SHORT).show();
            return;
        }
        BiometricManager biometricManager = BiometricManager.from(this);
        // Only strong biometrics are accepted; any other canAuthenticate result, such as none
        // enrolled, ends here with a toast.
        if (biometricManager.canAuthenticate(Authenticators.BIOMETRIC_STRONG) != BiometricManager.BIOMETRIC_SUCCESS) {
            Toast.makeText(this, "系统不支持", Toast.LENGTH_SHORT).show();
            return;
        }
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("请进行生物识别登录")
                .setSubtitle(PrefsHelper.getUserLogin(BiometricLoginActivity.this).split(":")[0])
                .setNegativeButtonText("取消")
                .build();
        // Nothing happens until a callback fires. An error, which includes pressing the negative
        // button, only shows a toast and does not retry.
        BiometricPrompt biometricPrompt = new BiometricPrompt(BiometricLoginActivity.this, mExecutor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                Toast.makeText(BiometricLoginActivity.this, "生物识别错误", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAuthenticationFailed() {
                // Fires for a rejected but readable attempt; the prompt stays open so the user can
                // try again.
                super.onAuthenticationFailed();
                Toast.makeText(BiometricLoginActivity.this, "生物识别失败", Toast.LENGTH_SHORT).show(); /* 验证失败 */
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                Toast.makeText(BiometricLoginActivity.this, "生物识别成功", Toast.LENGTH_SHORT).show(); /* 验证成功 */
                // Loading stays visible until the presenter reports back through onLoginSuccess or
                // onLoginFailed.
                showLoading(true);

                if(PrefsHelper.isZeroTrust(BiometricLoginActivity.this)){
                    presenter.zeroTrustBiometricLogin();
                }else {
                    // The type stays 0 with an empty token unless isEmuiDevice is true and a
                    // non-empty push token is stored, in which case type 2 is sent with that
                    // token.
                    String pushToken = "";
                    int type = 0;
                    if(PrefsHelper.isEmuiDevice()){
                        pushToken = PrefsHelper.getPushToken(BiometricLoginActivity.this);
                        if(!"".equals(pushToken)){
                            type = 2;
                        }
                    }

                    try {
                        // ApiClient.init runs before the device-bound login; any exception thrown
                        // synchronously by it or by the presenter is shown as a toast with its
                        // message.
                        ApiClient.init();
                        presenter.biometricLogin(false, type, pushToken, generateDeviceId());
                    }catch (Exception e){
                        Toast.makeText(BiometricLoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        biometricPrompt.authenticate(promptInfo); /* 传入promptInfo */
    }

    @Override
    public void onLoginSuccess() {
        showLoading(false);
        Intent intent = new Intent(BiometricLoginActivity.this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onPasswordVerifyFailed(String err) {

    }

    @Override
    public void onRetryLogin() {

        String pushToken = "";
        int type = 0;
        if(PrefsHelper.isEmuiDevice()){
            pushToken = PrefsHelper.getPushToken(BiometricLoginActivity.this);
            if(!"".equals(pushToken)){
                type = 2;
            }
        }
        PrefsHelper.setZeroIp(this, DeviceFingerprint.getIpAddress(this));

        presenter.biometricLogin(false, type, pushToken, generateDeviceId());
    }

    @Override
    public void onLoginCancelled() {

    }

    /**
     * The password link replaces this screen with LoginActivity and calls finish, so Back does not
     * return here.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.pass_login) {
            Intent intent = new Intent(BiometricLoginActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
        } else if (v.getId() == R.id.biometric) {
            startBiometricLogin();
        }
    }

    @Override
    public void onLoginFailed(String message) {
        showLoading(false);
        showMessage(message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_biometric_login);

        passLoginText = findViewById(R.id.pass_login);
        usernameText = findViewById(R.id.username);
        biometricButton = findViewById(R.id.biometric);

        // The stored login is split on ":" and only its first part is displayed.
        String userMobile = PrefsHelper.getUserLogin(BiometricLoginActivity.this).split(":")[0];
        usernameText.setText(userMobile);
        passLoginText.setOnClickListener(this);
        biometricButton.setOnClickListener(this);

        // Must be assigned before startBiometricLogin, because the success callback calls into the
        // presenter.
        presenter = new LoginPresenterImpl(this);

        // The prompt opens on entry, without waiting for a tap.
        startBiometricLogin();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
