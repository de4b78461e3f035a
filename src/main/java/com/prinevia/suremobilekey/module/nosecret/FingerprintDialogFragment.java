/*
 * Shows a fingerprint prompt dialog and reports a successful scan to a FingerprintCallback. When
 * its view is built on a device with fingerprint hardware and enrolled prints, createKey makes an
 * AES key in the Android keystore and initCipher wraps it in an encrypting cipher. Each
 * authentication call passes that cipher to FingerprintManager. Scanning starts on resume and on
 * taps of the start text, and stops on pause; cancellationSignal and cancelled track the running
 * scan so that a second scan is not started and a deliberate stop shows no error. Failure and help
 * messages show in red and revert to the prompt after a delay, while success notifies the callback
 * and dismisses the dialog.
 */
package com.prinevia.suremobilekey.module.nosecret;

import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinevia.suremobilekey.R;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class FingerprintDialogFragment extends DialogFragment {

    private TextView tipText;
    private TextView startText;
    private Button cancelButton;
    private ImageView iconView;

    /**
     * Set through setCallback before the dialog is shown; it receives onVerified on a match and
     * onDismiss on every dismissal, and both uses check it for null.
     */
    private FingerprintCallback callback;

    private KeyStore keyStore;
    private Cipher cipher;

    /**
     * Set by stopListening just before cancelling, so the error callback delivered for that
     * cancellation is ignored; reset when a new scan starts.
     */
    private boolean cancelled;
    /**
     * Cleared after a failed match so onResume does not restart scanning on its own; a tap on the
     * start text sets it again before starting.
     */
    private boolean authAllowed = true;

    private CancellationSignal cancellationSignal;
    private FingerprintManager fingerprintManager;

    /**
     * Restores the default prompt text, colour and icon; showMessage posts it after a message that
     * should not stay.
     */
    private Runnable errorResetTask = new Runnable() {
        @Override
        public void run() {
            tipText.setTextColor(Color.BLUE);
            tipText.setText("按压指纹感应区验证指纹");
            iconView.setImageResource(R.drawable.ic_fp_40px);
        }
    };

    @TargetApi(23)
    private void initCipher() {
        try {
            // Reads the key that createKey stored under this alias, so createKey must run first,
            // as it also sets keyStore; any failure is rethrown unchecked.
            SecretKey secretKey = (SecretKey) keyStore.getKey("fp_key", null);
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        } catch (Exception e) {

            throw new RuntimeException(e);
        }
    }

    @TargetApi(23)
    private void createKey() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // The key is for encrypt and decrypt in CBC mode with PKCS7 padding, matching the
            // transformation initCipher requests, and it requires user authentication to be used.
            keyGenerator.init(new KeyGenParameterSpec.Builder(
                    "fp_key", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());

            keyGenerator.generateKey();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    private void showMessage(String message, boolean close) {
        iconView.setImageResource(R.drawable.ic_fingerprint_error);
        tipText.setText(message);
        tipText.setTextColor(Color.RED);
        // Non-closing messages revert after 1.5 s. The pending reset is removed first so the
        // latest message gets the full delay, and a closing message stays.
        tipText.removeCallbacks(errorResetTask);
        if (!close) {
            tipText.postDelayed(errorResetTask, 1500);
        }
    }

    /**
     * True only when hardware is present and at least one fingerprint is enrolled;
     * startAuthentication uses it as a gate.
     */
    public boolean isFingerprintAvailable() {
        boolean available = false;

        if (fingerprintManager.isHardwareDetected()) {
            if (fingerprintManager.hasEnrolledFingerprints()) {
                available = true;
            }
        }
        return available;
    }

    public void setCallback(FingerprintCallback callback) {
        this.callback = callback;
    }

    public void startAuthentication(FingerprintManager.CryptoObject cryptoObject) {
        if (!isFingerprintAvailable()) {
            return;
        }

        // A signal that exists and is not cancelled means a scan is already running, so a second
        // call, such as a tap on the start text during a scan, does nothing.
        if (cancellationSignal != null && !cancellationSignal.isCanceled()) {
            return;
        }

        cancellationSignal = new CancellationSignal();
        cancelled = false;

        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                // Errors end the scan: the message stays because close is true, and the signal is
                // cleared so a later start can run. Errors arriving after stopListening are
                // skipped through the cancelled flag.
                if (!cancelled) {
                    showMessage(errString.toString(), true);
                    stopListening();
                }
            }

            @Override
            public void onAuthenticationFailed() {
                // A non-matching finger does not end the scan, but it blocks the automatic restart
                // in onResume.
                authAllowed = false;
                showMessage("指纹验证失败，请重试", false);
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                showMessage(helpString.toString(), false);
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                tipText.setText("指纹验证成功");
                tipText.setTextColor(Color.GREEN);
                iconView.setImageResource(R.drawable.ic_fingerprint_success);
                if (callback != null) {
                    callback.onVerified();
                }
                // Dismissing runs onDismiss, which calls callback.onDismiss, so the host gets
                // onVerified and then onDismiss.
                FingerprintDialogFragment.this.dismiss();
            }
        }, null);
    }

    /**
     * Order matters: cancelled is set before cancel so the resulting error callback is ignored,
     * and the signal is nulled so startAuthentication can begin again.
     */
    public void stopListening() {
        if (cancellationSignal != null) {
            cancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    public boolean canAuthenticate() {
        boolean ret = true;
        if (!fingerprintManager.isHardwareDetected()) {
            // 不可用
            ret = false;
        }else {

            if (!fingerprintManager.hasEnrolledFingerprints()) {
                // 不可用
                ret = false;
            }
        }

        return ret;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance, and with it the cipher and flags, across configuration
        // changes.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_fingerprint, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        tipText = v.findViewById(R.id.dialog_fp_tip);
        startText = v.findViewById(R.id.dialog_fp_start);
        cancelButton = v.findViewById(R.id.dialog_fp_cancel);
        iconView = v.findViewById(R.id.dialog_fp_image_view);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        startText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                authAllowed = true;
                startAuthentication(new FingerprintManager.CryptoObject(cipher));
            }
        });

        // The manager must be fetched before canAuthenticate runs; the key and cipher are prepared
        // only when fingerprints are usable.
        fingerprintManager = this.getActivity().getSystemService(FingerprintManager.class);
        if (canAuthenticate()) {
            createKey();
            initCipher();
        }

        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (callback != null) {
            callback.onDismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopListening();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume restarts scanning unless the last attempt failed to match; onPause stops it,
        // so the sensor is released while the dialog is hidden.
        if (authAllowed) {
            if (canAuthenticate()) {
                startAuthentication(new FingerprintManager.CryptoObject(cipher));
            }
        }
    }

    public interface FingerprintCallback {
        void onVerified();
        void onDismiss();
    }
}
