/*
 * Stand-in for lollipin's AppLockActivity (com.github.omadahealth.lollipin), the PIN pad library,
 * which no registry here serves. Only the members the app's PIN screens (VerifyPinActivity,
 * CustomPinActivity, ChangePinActivity) and applock.LockManager use, under the names they call.
 *
 * A pad of keys 0-9 and delete (layout/lollipin_pin_pad.xml: ids pin_key_0 .. pin_key_9,
 * pin_key_delete, headerView, btn_left_title, pin_logo, pin_step_text, pin_code_text,
 * pin_fingerprint_text) collects digits; when 6 are entered the PIN is put in field mPinCode
 * and the screen's hook onPinSuccess(step) is called ("PIN entered"), then the pad is cleared
 * for the next entry. The "type" extra (field mType) says what the entries are for: 2 = change
 * the PIN (the first entry is the current PIN; then the new one is entered twice, and only when
 * both agree is onPinSuccess called with it, otherwise onPinFailure(step) is called and the new
 * PIN is asked for again), 4 = unlock (one entry). The PIN itself is checked by the screens (the
 * key server), not here. startFingerprintListening() listens for a fingerprint through the
 * FingerprintManager in field mFingerprintManager: a match calls onAuthenticated(), a failure
 * or an error calls onError().
 */
package com.github.omadahealth.lollipin.lib.managers;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.prinevia.suremobilekey.R;

public abstract class AppLockActivity extends AppCompatActivity {

    /** Type: change the PIN (two entries). */
    private static final int CHANGE_PIN = 2;
    /** Type: enter the PIN to unlock or confirm (one entry). */
    private static final int UNLOCK_PIN = 4;

    private static final int PIN_LENGTH = 6;
    private static final int[] DIGIT_KEYS = {R.id.pin_key_0, R.id.pin_key_1, R.id.pin_key_2,
            R.id.pin_key_3, R.id.pin_key_4, R.id.pin_key_5, R.id.pin_key_6, R.id.pin_key_7,
            R.id.pin_key_8, R.id.pin_key_9};

    /** The PIN entered so far; holds the whole PIN when onPinSuccess is called. */
    protected String mPinCode = "";
    /** What the entries are for: CHANGE_PIN or UNLOCK_PIN (the "type" extra). */
    protected int mType = UNLOCK_PIN;
    /** Fingerprint service used by startFingerprintListening(); the screen sets it. */
    protected FingerprintManager mFingerprintManager;

    /** Number of PINs entered since the start (or since startOver()). */
    private int step = 0;
    /** CHANGE_PIN: the new PIN waiting for its second entry, null when none. */
    private String newPin;
    private TextView stepText;
    private TextView codeText;
    private TextView fingerprintText;
    private CancellationSignal fingerprintSignal;

    /** A whole PIN was entered (in mPinCode); step counts the entries, starting at 1. */
    public abstract void onPinSuccess(int step);

    /** A PIN entry was refused. */
    public abstract void onPinFailure(int step);

    /** The user forgot the PIN. */
    public abstract void showForgotDialog();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lollipin_pin_pad);
        stepText = findViewById(R.id.pin_step_text);
        codeText = findViewById(R.id.pin_code_text);
        fingerprintText = findViewById(R.id.pin_fingerprint_text);
        for (int i = 0; i < DIGIT_KEYS.length; i++) {
            final String digit = String.valueOf(i);
            findViewById(DIGIT_KEYS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDigit(digit);
                }
            });
        }
        findViewById(R.id.pin_key_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPinCode.length() > 0) {
                    setPinCode(mPinCode.substring(0, mPinCode.length() - 1));
                }
            }
        });
        mType = getIntent().getIntExtra("type", UNLOCK_PIN);
        startOver();
        setPinCode("");
    }

    private void onDigit(String digit) {
        if (mPinCode.length() >= PIN_LENGTH) {
            return;
        }
        setPinCode(mPinCode + digit);
        if (mPinCode.length() == PIN_LENGTH) {
            if (mType == CHANGE_PIN && step >= 1) {
                if (newPin == null) {
                    newPin = mPinCode;
                    showStep();
                    setPinCode("");
                    return;
                }
                boolean same = newPin.equals(mPinCode);
                newPin = null;
                if (!same) {
                    onPinFailure(step);
                    showStep();
                    setPinCode("");
                    return;
                }
            }
            step++;
            onPinSuccess(step);
            if (!isFinishing()) {
                showStep();
                setPinCode("");
            }
        }
    }

    /** Shows the given PIN as the entered one (setPinCode("") clears the pad). */
    public void setPinCode(String pin) {
        mPinCode = pin;
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < PIN_LENGTH; i++) {
            dots.append(i < pin.length() ? '●' : '○');
        }
        codeText.setText(dots);
    }

    /** Starts over for the type in mType: the next entry is the first. */
    public void startOver() {
        step = 0;
        newPin = null;
        showStep();
    }

    private void showStep() {
        if (mType == CHANGE_PIN) {
            stepText.setText(step == 0 ? "请输入原PIN口令" : newPin == null ? "请输入新PIN口令" : "请再次输入新PIN口令");
        } else {
            stepText.setText("请输入PIN口令");
        }
    }

    /** Shows the given drawable as the pad's logo. */
    public void setLogo(int drawableRes) {
        ((ImageView) findViewById(R.id.pin_logo)).setImageResource(drawableRes);
    }

    /** Listens for a fingerprint through mFingerprintManager. */
    public void startFingerprintListening() {
        if (mFingerprintManager == null) {
            mFingerprintManager = getSystemService(FingerprintManager.class);
        }
        stopFingerprint();
        final CancellationSignal signal = new CancellationSignal();
        fingerprintSignal = signal;
        fingerprintText.setVisibility(View.VISIBLE);
        fingerprintText.setText("请验证指纹");
        mFingerprintManager.authenticate(null, signal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                if (signal != fingerprintSignal) {
                    return;
                }
                onAuthenticated();
            }

            @Override
            public void onAuthenticationFailed() {
                if (signal != fingerprintSignal) {
                    return;
                }
                fingerprintText.setText("指纹验证失败，请重试或输入PIN口令");
                onError();
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                if (signal != fingerprintSignal) {
                    return;
                }
                fingerprintSignal = null;
                fingerprintText.setText(errString);
                onError();
            }
        }, null);
    }

    /** The fingerprint was not accepted: the PIN can be entered instead. */
    public void onError() {
    }

    /** The fingerprint was accepted. */
    protected void onAuthenticated() {
        fingerprintSignal = null;
        fingerprintText.setText("指纹验证成功");
    }

    private void stopFingerprint() {
        if (fingerprintSignal != null) {
            CancellationSignal signal = fingerprintSignal;
            fingerprintSignal = null;
            signal.cancel();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopFingerprint();
    }
}
