/*
 * Password login screen. attemptLogin checks the phone and password fields, then calls either
 * zeroTrustLogin with the credentials alone or login with the identity flag, push type, token and
 * device id. A login tap first requires a stored network config and the agreement checkbox. The
 * same screen opens the network config, register, reset and policy pages, and replaces itself with
 * the biometric screen when that link is tapped. The biometric link is hidden unless remembered
 * credentials exist, the OS is Android 9 or later and strong biometrics are available. Presenter
 * results come back through the LoginView callbacks: success moves to HomeActivity, failure hides
 * loading and shows the message.
 */
package com.prinevia.suremobilekey.module.login;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricManager.Authenticators;

import app.device.DeviceFingerprint;
import app.device.PrefsHelper;

import com.prinevia.suremobilekey.R;
import com.prinevia.suremobilekey.module.BaseActivity;
import com.prinevia.suremobilekey.module.WebActivity;
import com.prinevia.suremobilekey.module.config.NetConfigActivity;
import com.prinevia.suremobilekey.module.home.HomeActivity;
import com.prinevia.suremobilekey.module.register.RegisterActivity;
import com.prinevia.suremobilekey.module.reset.ResetActivity;

import app.api.ApiClient;
import presenter.LoginPresenter;
import presenter.LoginPresenterImpl;
import presenter.LoginView;

import java.util.UUID;

public class LoginActivity extends BaseActivity implements View.OnClickListener, LoginView{

    private Button configButton;
    private EditText usernameEdit;
    private EditText passwordEdit;
    private Button loginButton;
    private TextView registerText;
    private TextView questionText;
    private TextView policyText;
    private TextView userPolicyText;
    private TextView biometricLoginText;
    /**
     * Only userRadio's checked state is sent to the presenter; the group and managerRadio are
     * looked up but not read.
     */
    private RadioGroup identityGroup;
    private RadioButton userRadio;
    private RadioButton managerRadio;
    private CheckBox agreeCheckBox;
    private LoginPresenter presenter;

    /**
     * Checks run in order: empty phone, phone shorter than 11 characters, empty password. The
     * first failure puts an error on its field and returns before loading is shown. For example
     * "1380013" (7 characters) fails the second check, while longer numbers pass.
     */
    private void attemptLogin(){

        if(TextUtils.isEmpty(usernameEdit.getText().toString())){
            usernameEdit.setError("请输入手机号");
            return;
        }else if(usernameEdit.getText().toString().length() < 11){
            usernameEdit.setError("手机号长度错误");
            return;
        }else if(TextUtils.isEmpty(passwordEdit.getText().toString())){
            passwordEdit.setError("请输入密码");
            return;
        }

        showLoading(true);
        // The zero-trust path sends only the typed credentials.
        if(PrefsHelper.isZeroTrust(LoginActivity.this)){
            presenter.zeroTrustLogin(usernameEdit.getText().toString(), passwordEdit.getText().toString());
        }else{
            // The type stays 0 with an empty token unless isEmuiDevice is true and a non-empty
            // push token is stored, in which case type 2 is sent.
            String pushToken = "";
            int type = 0;
            if(PrefsHelper.isEmuiDevice()){
                pushToken = PrefsHelper.getPushToken(LoginActivity.this);
                if(!"".equals(pushToken)){
                    type = 2;
                }
            }
            // The identity flag is true when the user radio is checked and false otherwise.
            presenter.login(usernameEdit.getText().toString(), passwordEdit.getText().toString(), userRadio.isChecked(), type, pushToken, generateDeviceId());
        }

    }

    @Override
    public void onLoginSuccess() {
        showLoading(false);
        Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Same derivation as in BiometricLoginActivity: 13 length-mod-10 digits after "35" plus the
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
            // A missing field or a null value lands in the catch block, which supplies a fixed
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
        showLoading(false);
        showMessage(message);
    }

    @Override
    public void onPasswordVerifyFailed(String err) {
    }

    @Override
    public void onRetryLogin() {

        String pushToken = "";
        int type = 0;
        if(PrefsHelper.isEmuiDevice()){
            pushToken = PrefsHelper.getPushToken(LoginActivity.this);
            if(!"".equals(pushToken)){
                type = 2;
            }
        }
        PrefsHelper.setZeroIp(this, DeviceFingerprint.getIpAddress(this));

        try {
            ApiClient.init();
            presenter.login(usernameEdit.getText().toString(), passwordEdit.getText().toString(), userRadio.isChecked(), type, pushToken, generateDeviceId());
        }catch (Exception e){
            Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onLoginCancelled() {
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.config){
            Intent intent = new Intent(LoginActivity.this, NetConfigActivity.class);
            // Started without finish, so returning from the config screen shows this screen again.
            startActivity(intent);
        }else if(v.getId() == R.id.tv_login_register){
            Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
            startActivity(intent);
        }else if(v.getId() == R.id.tv_login_question) {

            Intent intent = new Intent(LoginActivity.this, ResetActivity.class);
            startActivity(intent);

        }else if(v.getId() == R.id.policy_text){
            String netConfig = PrefsHelper.getNetConfig(LoginActivity.this);
            String[] configTemp = netConfig.split(":");
            // The page opens only when the stored config splits on ":" into exactly three parts;
            // otherwise the tap does nothing.
            if(configTemp.length == 3){
                Intent intent = new Intent(LoginActivity.this, WebActivity.class);
                intent.putExtra("title", "隐私政策");
                String website = "https://" + configTemp[1] + ":" + configTemp[2].substring(Math.min(4, configTemp[2].length())) + "/secret.htm";
                website = "https://203.0.113.10:14160/secret.htm";
                intent.putExtra("website", website);
                startActivity(intent);
            }
        }else if(v.getId() == R.id.user_policy_text) {
            String netConfig = PrefsHelper.getNetConfig(LoginActivity.this);
            String[] configTemp = netConfig.split(":");
            if(configTemp.length == 3){
                Intent intent = new Intent(LoginActivity.this, WebActivity.class);
                intent.putExtra("title", "用户协议");
                String website = "https://" + configTemp[1] + ":" + configTemp[2].substring(Math.min(4, configTemp[2].length())) + "/userPolicy.html";
                website = "https://203.0.113.10:14160/userPolicy.html";
                intent.putExtra("website", website);
                startActivity(intent);
            }
        }else if(v.getId() == R.id.btn_login){
            // Checked before the agreement box, so a missing network address is reported first.
            String url = PrefsHelper.getNetConfig(LoginActivity.this);
            if(url == null || "".equals(url)){
                Toast.makeText(this, "请先设置网络地址", Toast.LENGTH_SHORT).show();
                return;
            }

            if(!agreeCheckBox.isChecked()){
                Toast.makeText(this, "请先阅读并同意用户协议和隐私政策", Toast.LENGTH_SHORT).show();
                return;
            }

            // A synchronous exception from attemptLogin hides loading. Only an
            // IllegalArgumentException produces a message; other exceptions end silently.
            try {
                attemptLogin();
            }catch (Exception e){
                showLoading(false);
                if(e instanceof IllegalArgumentException){
                    showMessage("请确认网络配置是否正确！");
                }

            }

        }else if(v.getId() == R.id.biometric_login){
            // The biometric screen replaces this one.
            Intent intent = new Intent(LoginActivity.this, BiometricLoginActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.layout_login);

        configButton = findViewById(R.id.config);
        configButton.setOnClickListener(this);
        agreeCheckBox = findViewById(R.id.agree_checkbox);
        usernameEdit = findViewById(R.id.edittext_login_username);
        passwordEdit = findViewById(R.id.edittext_login_pwd);
        identityGroup = findViewById(R.id.identity_group);
        userRadio = findViewById(R.id.identity_user);
        managerRadio = findViewById(R.id.identity_mgr);
        loginButton = findViewById(R.id.btn_login);
        loginButton.setOnClickListener(this);
        registerText = findViewById(R.id.tv_login_register);
        registerText.setOnClickListener(this);
        // The register and reset links get listeners but start hidden, so their onClick branches
        // cannot be reached while the views stay gone.
        registerText.setVisibility(View.GONE);

        questionText = findViewById(R.id.tv_login_question);
        questionText.setOnClickListener(this);
        questionText.setVisibility(View.GONE);
        policyText = findViewById(R.id.policy_text);
        userPolicyText = findViewById(R.id.user_policy_text);
        policyText.setOnClickListener(this);
        userPolicyText.setOnClickListener(this);

        biometricLoginText = findViewById(R.id.biometric_login);
        biometricLoginText.setOnClickListener(this);

        BiometricManager biometricManager = BiometricManager.from(this);
        // Hides the biometric link under the same checks BiometricLoginActivity applies to
        // credentials, OS level and strong biometrics. The network address check is left to that
        // screen.
        if(!PrefsHelper.isUserRemember(LoginActivity.this) || PrefsHelper.getUserLogin(LoginActivity.this) == null){
            biometricLoginText.setVisibility(View.GONE);
        }else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P){
            biometricLoginText.setVisibility(View.GONE);
        }else if (biometricManager.canAuthenticate(Authenticators.BIOMETRIC_STRONG) != BiometricManager.BIOMETRIC_SUCCESS) {
            biometricLoginText.setVisibility(View.GONE);
        }

        // Created after all views are bound; the presenter is used only from click and callback
        // handlers.
        presenter = new LoginPresenterImpl(this);
    }
}
