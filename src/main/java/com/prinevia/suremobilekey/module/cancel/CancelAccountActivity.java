/*
 * Shows an account-cancellation screen whose button opens a confirm dialog; confirming shows the
 * loading indicator and asks the CancelAccountPresenter, created at the end of onCreate, to cancel
 * the account. The presenter answers through the CancelAccountView callbacks. On success the
 * screen stops NotifyService, clears the stored session through PrefsHelper, toasts and closes; on
 * error it hides the loading indicator and toasts the message.
 */
package com.prinevia.suremobilekey.module.cancel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.suremobilekey.R;
import com.prinevia.suremobilekey.module.BaseActivity;
import com.prinevia.suremobilekey.module.notification.NotifyService;

import cancel.CancelAccountPresenter;
import cancel.CancelAccountView;
import app.device.PrefsHelper;

/**
 * Implements CancelAccountView so the presenter can call onCancelSuccess or onCancelError on this
 * instance.
 */
public class CancelAccountActivity extends BaseActivity implements CancelAccountView {
    private Button cancelButton=null;
    private CancelAccountPresenter cancelPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancel_account);
        final ImageView leftButton = findViewById(R.id.title_back);
        final TextView titleText = findViewById(R.id.title_text);
        cancelButton=(Button)findViewById(R.id.cancel_button);
        titleText.setText("账号注销");
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CancelAccountActivity.this.finish();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog is rebuilt on every tap, so each confirmation gets fresh listeners
                // bound to this activity.
                AlertDialog alertDialog = new AlertDialog.Builder(CancelAccountActivity.this).create();
                //Set alertDialog's icon
                alertDialog.setIcon(R.drawable.cancel_warn);
                //Set alertDialog's title
                alertDialog.setTitle("账号注销");
                //Set alertDialog's message
                alertDialog.setMessage("确定要注销账号吗？");
                //Set alertDialog's cancel button
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,"取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                //Set alertDialog's OK button
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"确定", new DialogInterface.OnClickListener() {
                    // Only the positive button starts cancellation; the presenter is assigned at
                    // the end of onCreate, before any click can arrive.
                    public void onClick(DialogInterface dialog, int which) {
                        showLoading(true);
                        cancelPresenter.cancelAccount();
                        dialog.dismiss();
                    }
                });
                //show alertDialog
                alertDialog.show();
            }
        });

        this.cancelPresenter=new CancelAccountPresenter(this);
    }

    @Override
    public void onCancelSuccess() {
        // Order on success: hide loading, stop NotifyService, wipe the saved session, toast, then
        // finish this screen.
        showLoading(false);
        Intent intent = new Intent(this, NotifyService.class);
        stopService(intent);
        PrefsHelper.clearSession(this);
        Toast.makeText(this,"注销成功", Toast.LENGTH_SHORT).show();
        finish();

    }

    @Override
    public void onCancelError(String msg) {
        // The screen stays open so the user can try again; msg comes from the presenter and is
        // shown as is.
        showLoading(false);
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
