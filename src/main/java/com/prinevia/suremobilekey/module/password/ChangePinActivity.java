/*
 * Changes the PIN on top of the lock-screen base activity. The base calls onPinSuccess after each
 * entry; pinStep counts the calls, the first code is kept in firstPin and the second is sent with
 * it to the presenter. The presenter replies through onPinChangeSuccess or onChangePinFailed, and
 * both reset pinStep to 0; on failure the base entry state is also restarted. The progress dialog
 * is shown when the request starts and hidden in both replies.
 */
package com.prinevia.suremobilekey.module.password;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.github.omadahealth.lollipin.lib.managers.AppLockActivity;
import com.prinevia.suremobilekey.R;
import com.prinevia.suremobilekey.widget.MyProgressDialog;

import n3.ChangePinPresenter;
import n3.ChangePinPresenterImpl;
import n3.ChangePinView;

public class ChangePinActivity extends AppLockActivity implements ChangePinView  {

    /**
     * 已输入的次数
     */
    private int pinStep = 0;
    /**
     * 第一次输入
     */
    private String firstPin;
    /**
     * 第二次输入
     */
    private String secondPin;

    private MyProgressDialog progressDialog;
    private ChangePinPresenter presenter;

    @Override
    public void onPinFailure(int step) {
        // The same message is shown whatever the step value is.
        Toast.makeText(this, "新口令两次输入不一致", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPinChangeSuccess() {
        pinStep = 0;
        showProgress(false);
        showToast("修改PIN成功");
        finish();
    }

    @Override
    public void showForgotDialog() {

    }

    @Override
    public void onPinSuccess(int step) {
        // Trace: on the first call pinStep becomes 1 and mPinCode is stored as firstPin. On the
        // second it becomes 2, the code is stored as secondPin and both are sent. A third call
        // before a reply resets the counter would make it 3, which matches neither branch, so
        // nothing more is sent.
        pinStep++;
        if (pinStep == 1){
            firstPin = mPinCode;
        }else if (pinStep == 2){
            secondPin = mPinCode;
            showProgress(true);
            presenter.changePin(firstPin, secondPin);
        }
    }

    /**
     * Creates the dialog on the first request to show and reuses it afterwards, calling show()
     * only when it is not already showing, so repeated calls do not stack dialogs; hiding before
     * any dialog exists does nothing.
     */
    public void showProgress(boolean show) {
        if (show) {
            if (progressDialog == null) {
                progressDialog = new MyProgressDialog(this,
                        R.style.MyProgressDialog);
                progressDialog.show();
            } else {
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        } else {
            if (progressDialog != null)
                progressDialog.dismiss();
        }
    }

    public void showToast(String msg) {
        Toast.makeText(ChangePinActivity.this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView titleTextView = findViewById(R.id.headerView);
        titleTextView.setText("修改PIN口令");
        ImageButton leftButton = findViewById(R.id.btn_left_title);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        presenter = new ChangePinPresenterImpl(this);
    }

    @Override
    public void onChangePinFailed(String msg) {
        // Resetting the counter first makes the next two entries count again as first and second,
        // and the following calls restart the base class's entry state before telling the user.
        pinStep = 0;
        mType = 2;
        startOver();
        setPinCode("");
        showToast("修改PIN失败");
        showProgress(false);
    }
}
