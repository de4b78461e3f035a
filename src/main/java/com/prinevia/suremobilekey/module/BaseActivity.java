package com.prinevia.suremobilekey.module;

import android.content.Context;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.prinevia.suremobilekey.R;
import com.prinevia.suremobilekey.widget.MyProgressDialog;

/**
 * Base of the app's screens: a loading dialog (showLoading, showProgress and setLoading are the
 * names the screens use for it) and short toasts for messages (showMessage, showToast,
 * displayMessage). getContext() serves the screens' View interfaces.
 */
public class BaseActivity extends AppCompatActivity {

    private MyProgressDialog progressDialog;

    public void showLoading(boolean show) {
        if (show) {
            if (progressDialog == null) {
                progressDialog = new MyProgressDialog(this, R.style.MyProgressDialog);
            }
            if (!progressDialog.isShowing() && !isFinishing()) {
                progressDialog.show();
            }
        } else if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void showProgress(boolean show) {
        showLoading(show);
    }

    public void setLoading(boolean loading) {
        showLoading(loading);
    }

    public void showMessage(String message) {
        showToast(message);
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void displayMessage(String message) {
        showToast(message);
    }

    public Context getContext() {
        return this;
    }

    @Override
    protected void onDestroy() {
        showLoading(false);
        super.onDestroy();
    }
}
