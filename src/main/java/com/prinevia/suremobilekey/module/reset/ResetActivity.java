/*
 * Runs the password reset screen. The code button checks the phone length and asks the presenter
 * to send a verification code. The reset button checks the phone, password and code lengths before
 * passing them to the presenter. Each request turns progress on, and onResetSuccess,
 * startCountdown, showToast and showError each turn it off. A started countdown locks the code
 * button for 60 seconds.
 */
package com.prinevia.suremobilekey.module.reset;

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

import reset.ResetPresenter;
import reset.ResetPresenterImpl;
import reset.ResetView;

/**
 * 密码重置
 */
public class ResetActivity extends BaseActivity implements ResetView, View.OnClickListener{

    private EditText mobileEdit;
    private EditText passwordEdit;
    private EditText codeEdit;
    private Button codeButton;
    private Button resetButton;

    private TextView titleText;
    private ImageView backButton;
    private ResetPresenter resetPresenter;


    @Override
    public void onResetSuccess() {
        showProgress(false);
        Toast.makeText(this,"重置密码成功",Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Used only before sending a code. Any text of 11 or more characters passes, while the submit
     * check needs exactly 11.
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
     * Stops at the first failing field, so only one error shows. The phone must be exactly 11
     * characters, the password 6 to 15 inclusive, and the code exactly 6.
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
        // The label shows whole seconds left by integer division: 59400 ms gives 59. When the
        // timer finishes, the button is enabled again with its original text.
        new CountDownTimer(60000,1000){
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
        }else if(v.getId() == R.id.reset_button) {
            if(isFormValid()){
                showProgress(true);
                // The argument order here is mobile, code, password, which differs from the
                // register call.
                resetPresenter.resetPassword(mobileEdit.getText().toString(),codeEdit.getText().toString(),passwordEdit.getText().toString());
            }
        }else if(v.getId() == R.id.reset_code_button) {
            if(isPhoneValid()){
                showProgress(true);
                // Progress stays on until the presenter answers through startCountdown, showToast
                // or showError.
                resetPresenter.sendVerificationCode(mobileEdit.getText().toString());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset);

        mobileEdit = findViewById(R.id.reset_mobile);
        passwordEdit =(EditText) findViewById(R.id.reset_password);
        codeEdit = findViewById(R.id.reset_code);

        codeButton = findViewById(R.id.reset_code_button);
        resetButton = findViewById(R.id.reset_button);

        codeButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);

        titleText = findViewById(R.id.title_text);
        titleText.setText("重置密码");
        backButton = findViewById(R.id.title_back);
        backButton.setOnClickListener(this);


        resetPresenter = new ResetPresenterImpl(this);

    }

    @Override
    public void showError(String message) {
        showProgress(false);
        Toast.makeText(this,message,Toast.LENGTH_SHORT).show();
    }

}
