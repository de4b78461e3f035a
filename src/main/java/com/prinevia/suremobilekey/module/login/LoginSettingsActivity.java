/*
 * Login settings screen with one switch for biometric login and a link to the password-change
 * screen. Turning the switch on opens a password dialog and calls verifyPassword on the presenter.
 * Turning it off requires a biometric check, after which the remembered flag and the stored login
 * are cleared. When the dialog closes, when verification fails or is cancelled, and on a biometric
 * error, the switch is reset from PrefsHelper.isUserRemember, and onResume syncs it again each
 * time the screen returns. The switch is disabled below Android 9 or when strong biometrics are
 * unavailable.
 */
package com.prinevia.suremobilekey.module.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricManager.Authenticators;
import androidx.biometric.BiometricPrompt;

import app.device.PrefsHelper;

import com.prinevia.suremobilekey.R;
import com.prinevia.suremobilekey.module.BaseActivity;
import com.prinevia.suremobilekey.module.password.ChangePasswordActivity;

import presenter.LoginPresenter;
import presenter.LoginPresenterImpl;
import presenter.LoginView;

import java.util.UUID;
import java.util.concurrent.Executor;

public class LoginSettingsActivity extends BaseActivity implements LoginView {

    /**
     * Created on the UI thread, so posted runnables can safely update views and Toasts.
     */
    private Handler mHandler = new Handler();

    /**
     * Passed to BiometricPrompt so that its callbacks are re-posted onto the main thread.
     */
    private Executor mExecutor = new Executor() {
        @Override
        public void execute(Runnable runnable) {
            mHandler.post(runnable);
        }
    };

    private ImageView backImage;
    private TextView titleText;
    private Switch loginSwitch;
    private RelativeLayout changePasswordLayout;

    private LoginPresenter presenter;

    /**
     * Builds and shows a dialog asking for the current password; the confirm button starts the
     * presenter's password check, whose outcome arrives through the LoginView callbacks.
     */
    private void showPasswordDialog(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(LoginSettingsActivity.this);
        View v = LayoutInflater.from(LoginSettingsActivity.this).inflate(R.layout.dialog_user_pass, null);
        builder.setView(v);
        final AlertDialog dialog = builder.create();
        // Outside taps do not close the dialog, so it ends only through confirm, cancel or Back.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        final EditText passwordEdit = v.findViewById(R.id.user_pass);
        TextView confirmButton = v.findViewById(R.id.user_pass_confirm);
        TextView cancelButton = v.findViewById(R.id.user_pass_cancel);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The input is trimmed, so whitespace alone counts as empty and keeps the dialog
                // open.
                String password = passwordEdit.getText().toString().trim();
                if("".equals(password)){
                    passwordEdit.setError("输入内容不能为空");
                    return;
                }
                showLoading(true);

                String mobile = PrefsHelper.getUser(LoginSettingsActivity.this).getMobile();
                // isUser is true only when the stored identity is exactly "user".
                boolean isUser = "user".equals(PrefsHelper.getUser(LoginSettingsActivity.this).getIdentity());
                String pushToken = "";
                int type = 0;
                // The type stays 0 with an empty token unless isEmuiDevice is true and a non-empty
                // push token is stored, in which case type 2 is sent.
                if(PrefsHelper.isEmuiDevice()){
                    pushToken = PrefsHelper.getPushToken(LoginSettingsActivity.this);
                    if(!"".equals(pushToken)){
                        type = 2;
                    }
                }
                presenter.verifyPassword(mobile, password, isUser, type, pushToken, generateDeviceId());
                // Dismissing fires the dismiss listener below, which resets the switch from the
                // stored flag right away, before the presenter answers.
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Back triggers cancel and then dismiss; both reset the switch to the same stored value.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                loginSwitch.setChecked(PrefsHelper.isUserRemember(LoginSettingsActivity.this));
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                loginSwitch.setChecked(PrefsHelper.isUserRemember(LoginSettingsActivity.this));
            }
        });
    }

    /**
     * Asks for a biometric check before biometric login is turned off; the checks before the
     * prompt match those in BiometricLoginActivity except the network address check.
     */
    private void verifyBiometricToDisable(){
        if(!PrefsHelper.isUserRemember(LoginSettingsActivity.this) || PrefsHelper.getUserLogin(LoginSettingsActivity.this) == null){
            Toast.makeText(this, "不支持", Toast.LENGTH_SHORT).show();
            return;
        }
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P){
            Toast.makeText(this, "系统版本不支持", Toast.LENGTH_SHORT).show();
            return;
        }
        BiometricManager biometricManager = BiometricManager.from(this);
        if (biometricManager.canAuthenticate(Authenticators.BIOMETRIC_STRONG) != BiometricManager.BIOMETRIC_SUCCESS) {
            Toast.makeText(this, "系统不支持", Toast.LENGTH_SHORT).show();
            return;
        }
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("请进行生物识别登录")
                .setSubtitle(PrefsHelper.getUserLogin(LoginSettingsActivity.this).split(":")[0])
                .setNegativeButtonText("取消")
                .build();
        BiometricPrompt biometricPrompt = new BiometricPrompt(LoginSettingsActivity.this, mExecutor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                Toast.makeText(LoginSettingsActivity.this, "生物识别错误", Toast.LENGTH_SHORT).show();
                // Any error, including pressing the negative button, puts the switch back to the
                // stored flag, which is still on at that point.
                loginSwitch.setChecked(PrefsHelper.isUserRemember(LoginSettingsActivity.this));
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                // The prompt stays open for another try, and the switch keeps the off position the
                // user toggled.
                Toast.makeText(LoginSettingsActivity.this, "生物识别失败", Toast.LENGTH_SHORT).show(); /* 验证失败 */
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                Toast.makeText(LoginSettingsActivity.this, "生物识别成功", Toast.LENGTH_SHORT).show(); /* 验证成功 */
                // Clearing both the flag and the stored login makes onResume and the other login
                // screens treat biometric login as off; the switch already shows off.
                PrefsHelper.setUserRemember(LoginSettingsActivity.this, false);
                PrefsHelper.clearUserLogin(LoginSettingsActivity.this);

            }
        });
        biometricPrompt.authenticate(promptInfo); /* 传入promptInfo */
    }

    @Override
    public void onLoginSuccess() {

    }

    @Override
    public void onPasswordVerifyFailed(String message) {

        showLoading(false);

        Toast.makeText(this, "验证密码失败", Toast.LENGTH_SHORT).show();
        loginSwitch.setChecked(PrefsHelper.isUserRemember(LoginSettingsActivity.this));
    }

    /**
     * Same derivation as in the other login screens: 13 length-mod-10 digits after "35" plus the
     * serial, hashed to a dashless name-based UUID, followed by ANDROID_ID.
     */
    public String generateDeviceId(){
        String deviceId = "35" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10
                + Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10
                + Build.DISPLAY.length() % 10 + Build.HOST.length() % 10
                + Build.ID.length() % 10 + Build.MANUFACTURER.length() % 10
                + Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10
                + Build.TAGS.length() % 10 + Build.TYPE.length() % 10
                + Build.USER.length() % 10;
        String serial;
        try {
            // A missing field or a null value falls through to the catch block and a fixed
            // fallback string.
            serial = Build.class.getField("SERIAL").get(null).toString();
        } catch (Exception exception) {
            serial = "serial";
        }
        return UUID.nameUUIDFromBytes((deviceId + serial).getBytes()).toString().replaceAll("-", "") +
                Settings.System.getString(getContentResolver(), Settings.System.ANDROID_ID);
    }

    @Override
    public void onLoginFailed(String message) {

    }

    @Override
    public void onRetryLogin() {

    }

    @Override
    public void onLoginCancelled() {

        showLoading(false);
        loginSwitch.setChecked(PrefsHelper.isUserRemember(LoginSettingsActivity.this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_settings);

        backImage = findViewById(R.id.title_back);
        titleText = findViewById(R.id.title_text);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleText.setText("登录设置");

        loginSwitch = findViewById(R.id.user_login_switch);
        changePasswordLayout = findViewById(R.id.change_password_layout);

        BiometricManager biometricManager = BiometricManager.from(this);

        // A disabled switch still gets its checked state from onResume, so it can show on while
        // being untouchable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || biometricManager.canAuthenticate(Authenticators.BIOMETRIC_STRONG) != BiometricManager.BIOMETRIC_SUCCESS) {
            loginSwitch.setEnabled(false);
        }

        loginSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // isPressed filters out programmatic setChecked calls from onResume and the reset
                // paths, so only a user touch opens the dialog or the prompt.
                if (compoundButton.isPressed()) {
                    if (!isChecked) {//关闭
                        verifyBiometricToDisable();
                    } else {//打开
                        showPasswordDialog();
                    }
                }
            }
        });

        changePasswordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginSettingsActivity.this, ChangePasswordActivity.class);
                startActivity(intent);
            }
        });
        // Assigned last; the listeners above reach the presenter only when the user acts.
        presenter = new LoginPresenterImpl(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The switch shows on only when the remembered flag is set and a stored login exists.
        if(PrefsHelper.isUserRemember(LoginSettingsActivity.this) && PrefsHelper.getUserLogin(LoginSettingsActivity.this) != null){
            loginSwitch.setChecked(true);
        }else{
            loginSwitch.setChecked(false);
        }
    }
}
