/*
 * Stand-in for lollipin's AppLockActivity (com.github.omadahealth.lollipin), the PIN pad library,
 * which no registry here serves. Only the members the app's PIN screens (VerifyPinActivity,
 * CustomPinActivity, ChangePinActivity) and applock.LockManager use, under the names they call.
 *
 * A pad of keys 0-9 and delete (layout/lollipin_pin_pad.xml: ids pin_key_0 .. pin_key_9,
 * pin_key_delete, headerView, btn_left_title, pin_logo, pin_step_text, pin_code_text,
 * pin_fingerprint_text) collects digits; when 6 are entered the PIN is put in field l and the
 * screen's hook K0(step) is called ("PIN entered"), then the pad is cleared for the next entry.
 * The "type" extra (field j) says what the entries are for: 2 = change the PIN (the first entry
 * is the current PIN; then the new one is entered twice, and only when both agree is K0 called
 * with it, otherwise J0(step) is called and the new PIN is asked for again), 4 = unlock (one
 * entry). The PIN itself is checked by the screens (the key server), not here. a0() listens for
 * a fingerprint through the FingerprintManager in field h: a match calls e0(), a failure or an
 * error calls b().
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

    /** The PIN entered so far; holds the whole PIN when K0 is called. */
    protected String l = "";
    /** What the entries are for: CHANGE_PIN or UNLOCK_PIN (the "type" extra). */
    protected int j = UNLOCK_PIN;
    /** Fingerprint service used by a0(); the screen sets it. */
    protected FingerprintManager h;

    /** Number of PINs entered since the start (or since O0()). */
    private int step = 0;
    /** CHANGE_PIN: the new PIN waiting for its second entry, null when none. */
    private String newPin;
    private TextView stepText;
    private TextView codeText;
    private TextView fingerprintText;
    private CancellationSignal fingerprintSignal;

    /** A whole PIN was entered (in l); step counts the entries, starting at 1. */
    public abstract void K0(int step);

    /** A PIN entry was refused. */
    public abstract void J0(int step);

    /** The user forgot the PIN. */
    public abstract void P0();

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
                if (l.length() > 0) {
                    N0(l.substring(0, l.length() - 1));
                }
            }
        });
        j = getIntent().getIntExtra("type", UNLOCK_PIN);
        O0();
        N0("");
    }

    private void onDigit(String digit) {
        if (l.length() >= PIN_LENGTH) {
            return;
        }
        N0(l + digit);
        if (l.length() == PIN_LENGTH) {
            if (j == CHANGE_PIN && step >= 1) {
                if (newPin == null) {
                    newPin = l;
                    showStep();
                    N0("");
                    return;
                }
                boolean same = newPin.equals(l);
                newPin = null;
                if (!same) {
                    J0(step);
                    showStep();
                    N0("");
                    return;
                }
            }
            step++;
            K0(step);
            if (!isFinishing()) {
                showStep();
                N0("");
            }
        }
    }

    /** Shows the given PIN as the entered one (N0("") clears the pad). */
    public void N0(String pin) {
        l = pin;
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < PIN_LENGTH; i++) {
            dots.append(i < pin.length() ? '●' : '○');
        }
        codeText.setText(dots);
    }

    /** Starts over for the type in j: the next entry is the first. */
    public void O0() {
        step = 0;
        newPin = null;
        showStep();
    }

    private void showStep() {
        if (j == CHANGE_PIN) {
            stepText.setText(step == 0 ? "请输入原PIN口令" : newPin == null ? "请输入新PIN口令" : "请再次输入新PIN口令");
        } else {
            stepText.setText("请输入PIN口令");
        }
    }

    /** Shows the given drawable as the pad's logo. */
    public void M0(int drawableRes) {
        ((ImageView) findViewById(R.id.pin_logo)).setImageResource(drawableRes);
    }

    /** Listens for a fingerprint through h. */
    public void a0() {
        if (h == null) {
            h = getSystemService(FingerprintManager.class);
        }
        stopFingerprint();
        final CancellationSignal signal = new CancellationSignal();
        fingerprintSignal = signal;
        fingerprintText.setVisibility(View.VISIBLE);
        fingerprintText.setText("请验证指纹");
        h.authenticate(null, signal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                if (signal != fingerprintSignal) {
                    return;
                }
                e0();
            }

            @Override
            public void onAuthenticationFailed() {
                if (signal != fingerprintSignal) {
                    return;
                }
                fingerprintText.setText("指纹验证失败，请重试或输入PIN口令");
                b();
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                if (signal != fingerprintSignal) {
                    return;
                }
                fingerprintSignal = null;
                fingerprintText.setText(errString);
                b();
            }
        }, null);
    }

    /** The fingerprint was not accepted: the PIN can be entered instead. */
    public void b() {
    }

    /** The fingerprint was accepted. */
    protected void e0() {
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
