/*
 * Signs data supplied by the calling app once the user proves identity, either by typing the PIN
 * or by fingerprint. onCreate reads the sign type and data from the launching intent, finds a key
 * for the calling package, builds the sign presenter and calls prepare when a token is stored.
 * onResume starts fingerprint listening when that option is on and usable. A typed PIN
 * (onPinSuccess) and a fingerprint match (onAuthenticated, using the stored PIN) both make the
 * same sign call. The presenter replies through onSignSuccess, which returns the signature to the
 * caller with RESULT_OK and records it in GlobalState, or through onSignFailed, which returns
 * RESULT_CANCELED; either way the screen closes.
 */
package com.prinevia.suremobilekey.module.password;

import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import common.GlobalState;

import cn.com.prinevia.jce.provider.PrineviaProvider;

import com.github.omadahealth.lollipin.lib.managers.AppLockActivity;
import com.prinevia.suremobilekey.R;
import com.prinevia.suremobilekey.widget.MyProgressDialog;

import java.security.Security;

import n3.CustomPinPresenter;
import n3.CustomPinPresenterImpl;
import n3.CustomPinView;

import app.device.PrefsHelper;

public class CustomPinActivity extends AppLockActivity implements CustomPinView {
    /**
     * Set on the first typed PIN so later entries do not start a second request; the fingerprint
     * path does not check it.
     */
    private boolean isSigning = false;
    private CustomPinPresenter signPresenter;
    private MyProgressDialog progressDialog;
    private String signType;
    private String signKey;
    /**
     * Bytes to sign, read from the intent's "Data" extra in onCreate.
     */
    private byte[] signData = null;
    private String appId;
    private String appCode;
    /**
     * Taken from getCallingPackage(), which Android fills only when this screen was started for a
     * result; it selects the signing key and the source of appId and appCode.
     */
    private String callingPackage;

    @Override
    public void onPinFailure(int step) {
    }

    @Override
    public void showForgotDialog() {

    }

    @Override
    public void onPinSuccess(int step) {
        if (!isSigning) {
            isSigning = true;
            showProgress(true);
            signPresenter.sign(mPinCode, appId, appCode, callingPackage, signKey, signData, signType);
        }
    }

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
        Toast.makeText(CustomPinActivity.this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * True only when fingerprint hardware is present and at least one fingerprint is enrolled; it
     * relies on mFingerprintManager, which is assigned at the end of onCreate and so is set before
     * onResume calls this.
     */
    public boolean isFingerprintAvailable() {
        if (!mFingerprintManager.isHardwareDetected()) {
            return false;
        }
        if (!mFingerprintManager.hasEnrolledFingerprints()) {
            return false;
        }
        return true;

    }

    @Override
    public void onError() {
        // Hides the progress dialog that onResume showed while waiting for a fingerprint.
        super.onError();
        showProgress(false);
    }

    /**
     * The user types nothing here, so the PIN saved in preferences stands in for the typed one and
     * the sign call is otherwise identical.
     */
    @Override
    protected void onAuthenticated() {
        super.onAuthenticated();
        showProgress(true);
        String pin = PrefsHelper.getPinCode(this);
        signPresenter.sign(pin, appId, appCode, callingPackage, signKey, signData, signType);
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * The result carries the signature under "Data" and echoes the request's "SignType" back to
     * the caller.
     */
    @Override
    public void onSignSuccess(byte[] signResult) {
        showProgress(false);
        Intent result = new Intent();
        result.putExtra("Data", signResult);
        result.putExtra("SignType", signType);
        GlobalState.lastSigData = signResult;
        GlobalState.hasLastSigData = true;
        // RESULT_OK together with the "Data" extra is how the caller receives the signature.
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onSignFailed(String msg) {
        showProgress(false);
        showToast(msg);
        // The caller gets RESULT_CANCELED with an intent that has no extras.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the provider with java.security before the presenter is built or prepared.
        Security.addProvider(new PrineviaProvider());


        TextView titleTextView = findViewById(R.id.headerView);
        titleTextView.setText("输入口令");
        ImageButton leftButton =  findViewById(R.id.btn_left_title);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
        });
        setLogo(R.drawable.security_lock);

        signType = getIntent().getStringExtra("SignType");
        callingPackage = getCallingPackage();
        signKey = PrefsHelper.getSignatureHash(this, callingPackage);

        // When the caller's package equals this fixed package name, appId and appCode are set from
        // fixed values. Any other caller must pass them as the "AppId" and "AppCode" extras.
        // "Data" is read from the intent in both cases.
        if ("com.prinevia.suremobilekey".equals(callingPackage)) {
            signData = getIntent().getByteArrayExtra("Data");
            appId = "YOUR_APP_ID";
            appCode = "YOUR_APP_CODE";
        } else {
            signData = this.getIntent().getByteArrayExtra("Data");
            appId = this.getIntent().getStringExtra("AppId");
            appCode = this.getIntent().getStringExtra("AppCode");
        }
        signPresenter = new CustomPinPresenterImpl(this);
        // prepare runs for any stored token other than the empty string, and a null token also
        // passes this test.
        if (!"".equals(PrefsHelper.getToken(this))) {
            Security.addProvider(new PrineviaProvider());
            signPresenter.prepare();
        }
        mFingerprintManager = getSystemService(FingerprintManager.class);

    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean fpCheck = PrefsHelper.isFpCheck(this);
        String pincode = PrefsHelper.getPinCode(this);
        // All four conditions must hold: the fingerprint option is on, the hardware is usable,
        // prints are enrolled, and a non-empty PIN is stored, because onAuthenticated signs with
        // that stored PIN.
        if (fpCheck && isFingerprintAvailable() && pincode != null && !"".equals(pincode)) {
            showProgress(true);
            startFingerprintListening();
        }
    }

}
