/*
 * Runs the sign-up screen. The code button checks the phone length and asks the presenter to send
 * a verification code. The register button checks the phone, password and code lengths before
 * passing all three to the presenter. Each request turns the progress indicator on, and showError,
 * showToast, startCountdown and onRegisterSuccess each turn it off. startCountdown locks the code
 * button for 60 seconds, and onDestroy cancels that timer.
 */
package com.prinevia.suremobilekey.module.register;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.suremobilekey.R;
import com.prinevia.suremobilekey.module.BaseActivity;

import register.RegisterPresenter;
import register.RegisterPresenterImpl;
import register.RegisterView;

/**
 * 用户注册
 */
public class RegisterActivity extends BaseActivity implements RegisterView, View.OnClickListener{

    private EditText mobileEdit;
    private EditText passwordEdit;
    private EditText codeEdit;
    private Button codeButton;
    private Button registerButton;

    private TextView titleText;
    private ImageView backButton;
    private RegisterPresenter registerPresenter;
    private CountDownTimer countDownTimer;


    @Override
    public void showError(String message) {
        showProgress(false);
        Toast.makeText(this,message,Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRegisterSuccess() {
        showProgress(false);
        Toast.makeText(this,"注册成功",Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Used only before sending a code. Any text of 11 or more characters passes here, while the
     * submit check needs exactly 11. On failure the error is shown on the field.
     */
    public boolean isPhoneValid() {
        if(mobileEdit.getText().toString().length() < 11){
            mobileEdit.setError("请输入正确的手机号码");
            return false;
        }else{
            return true;
        }
    }

    /**
     * Checks fields in order and stops at the first failure, so only one field shows an error. The
     * phone must be exactly 11 characters, the password 6 to 15 inclusive (5 or 16 fails), and the
     * code exactly 6. Only lengths are checked.
     */
    public boolean isFormValid() {
        if(mobileEdit.getText().toString().length() != 11){
            mobileEdit.setError("请输入正确的手机号码");
            return false;
        }
        if(passwordEdit.getText().toString().length() < 6 ||
                passwordEdit.getText().toString().length() > 15){
            passwordEdit.setError("密码长度6-15");
            return false;
        }
        if(codeEdit.getText().toString().length() != 6){
            codeEdit.setError("请输入正确的验证码");
            return false;
        }
        return true;
    }

    @Override
    public void startCountdown() {
        // Ticks every 1000 ms for 60000 ms. The label shows whole seconds by integer division, so
        // 59400 ms left shows 59. The reference is kept so onDestroy can cancel it.
        countDownTimer = new CountDownTimer(60000,1000){
            @Override
            public void onFinish() {
                codeButton.setEnabled(true);
                codeButton.setText("获取验证码");
            }

            @Override
            public void onTick(long millisUntilFinished) {
                codeButton .setEnabled(false);
                codeButton .setText("已发送(" + (millisUntilFinished / 1000) + ")");
            }
        }.start();

        showProgress(false);
    }

    @Override
    public void showToast(String message) {
        showProgress(false);
        Toast.makeText(this,message,Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.title_back) {
            finish();
        }else if(v.getId() == R.id.register_button) {
            if(isFormValid()){
                showProgress(true);
                // The argument order is mobile, password, code.
                registerPresenter.register(mobileEdit.getText().toString(), passwordEdit.getText().toString(),codeEdit.getText().toString());
            }
        }else if(v.getId() == R.id.register_code_button) {
            if(isPhoneValid()){
                showProgress(true);
                // Progress stays on until the presenter answers through startCountdown, showToast
                // or showError.
                registerPresenter.sendVerificationCode(mobileEdit.getText().toString());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        mobileEdit = findViewById(R.id.register_mobile);
        passwordEdit =(EditText) findViewById(R.id.register_password);
        codeEdit = findViewById(R.id.register_code);

        codeButton = findViewById(R.id.register_code_button);
        registerButton = findViewById(R.id.register_button);

        codeButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);

        titleText = findViewById(R.id.title_text);
        titleText.setText("注册");
        backButton = findViewById(R.id.title_back);
        backButton.setOnClickListener(this);


        registerPresenter = new RegisterPresenterImpl(this);
    }

    @Override
    protected void onDestroy() {
        // Null when no code was ever requested. Cancelling stops further ticks from touching the
        // button after the activity is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }
}
