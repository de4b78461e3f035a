/*
 * Shows data to be signed and collects a fingerprint or a PIN before handing the decoded content
 * to SignManager. onCreate picks the panel: if fingerprint use is switched on in preferences, the
 * device has a sensor with enrolled prints, and a PIN is stored, it generates an Android KeyStore
 * AES key and a cipher bound to it, and onResume starts recognition with that cipher. A
 * fingerprint match signs with the stored PIN. The PIN route opens VerifyPinActivity with request
 * code 1001 and signs in onActivityResult with the PIN it returns. SignManager answers through the
 * SignCallback methods: onSignatureReady submits the signature and onSignResult closes the screen.
 */
package com.prinevia.suremobilekey.module.sign;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.device.PrefsHelper;

import cn.com.prinevia.jce.provider.PrineviaProvider;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.prinevia.suremobilekey.R;
import com.prinevia.suremobilekey.module.BaseActivity;
import com.prinevia.suremobilekey.module.password.VerifyPinActivity;
import com.prinevia.suremobilekey.struct.SignInfo;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import signing.SignCallback;
import signing.SignManager;

public class SignActivity extends BaseActivity implements
        SignCallback {

    private TextView titleText;
    private TextView tipText;
    private ImageView fingerprintImage;
    private TextView startText;
    private ImageView backImage;
    private EditText contentEdit;
    private Button signButton;
    private Button cancelButton;
    private Button pinButton;

    private LinearLayout signLayout;
    private LinearLayout fingerprintLayout;

    /**
     * AES/CBC/PKCS7 cipher in encrypt mode over the KeyStore key. It stays null when the PIN panel
     * was chosen, and onResume checks for that before starting recognition.
     */
    private Cipher cipher;
    private KeyStore keyStore;
    private FingerprintManager fingerprintManager;
    /**
     * Set just before the signal is cancelled, so the error callback caused by our own
     * cancellation is not shown to the user.
     */
    private boolean cancelled;
    /**
     * Non-null while a recognition round is live. startFingerprintAuth will not start another
     * round until this is cancelled or cleared.
     */
    private CancellationSignal cancelSignal;
    /**
     * Controls the automatic start in onResume. It is cleared when the user picks the PIN or a
     * finger does not match, and set again by the start text.
     */
    private boolean fingerprintEnabled = true;

    SignManager signManager;


    /**
     * Parsed request filled by loadSignInfo from the current intent. When the payload is missing
     * or malformed it becomes null, and the screen closes.
     */
    SignInfo signInfo;

    /**
     * Loads the fp_key key made by createKey and prepares an encrypting cipher that can be wrapped
     * in a CryptoObject. It must run after createKey, because keyStore is only assigned there. Any
     * failure is rethrown unchecked.
     */
    @TargetApi(23)
    private void initCipher() {
        try {
            SecretKey key = (SecretKey) keyStore.getKey("fp_key", null);
            cipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            cipher.init(Cipher.ENCRYPT_MODE, key);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the JSON request and parses it into SignInfo. It prefers the signInfo query parameter
     * of the data URI and falls back to the signInfo string extra when there is no URI or the
     * parameter is empty.
     */
    private void loadSignInfo() {
        Intent intent = getIntent();

        if (intent != null) {
            String data = null;
            if (intent.getData() != null) {
                data = intent.getData().getQueryParameter("signInfo");
            }
            if (data == null || "".equals(data)) {
                data = intent.getStringExtra("signInfo");
            }

            Gson gson = new Gson();
            try {
                // Gson returns null for a null payload, so a missing value and malformed JSON both
                // end in the toast and finish below.
                signInfo = gson.fromJson(data, SignInfo.class);
            } catch (JsonSyntaxException e) {
                signInfo = null;
            }
        }
        if (signInfo == null) {
            Toast.makeText(this, "数据为空", Toast.LENGTH_SHORT).show();
            // finish only schedules the close. The return is what stops the next line from
            // dereferencing the null request.
            finish();
            return;
        }

        contentEdit.setText(signInfo.getContent());
    }

    /**
     * Generates an AES key in the Android KeyStore under the fp_key alias. The key is limited to
     * CBC with PKCS7 padding and requires user authentication, so a cipher built on it is usable
     * only through a fingerprint match.
     */
    @TargetApi(23)
    private void createKey() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore instance must be loaded, here with a null parameter, before it
            // can be used.
            keyStore.load(null);
            // Set the alias of the entry in Android KeyStore where the key will appear
            // and the constrains (purposes) in the constructor of the Builder
            KeyGenerator keyGenerator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyGenerator.init(new
                    KeyGenParameterSpec.Builder("fp_key",
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Shows a red message with the error icon. If haltRecognize is false, the normal prompt comes
     * back after 1500 ms; otherwise the error stays. Any pending restore is removed first, so a
     * quick series of messages restarts the delay instead of resetting too early.
     */
    private void showError(String text, boolean haltRecognize) {
        fingerprintImage.setImageResource(R.drawable.ic_fingerprint_error);
        tipText.setText(text);
        tipText.setTextColor(Color.RED);
        tipText.removeCallbacks(resetTipRunnable);
        if (!haltRecognize) {
            tipText.postDelayed(resetTipRunnable, 1500);
        }
    }

    /**
     * Puts the blue idle prompt and the idle fingerprint icon back.
     */
    private Runnable resetTipRunnable = new Runnable() {
        @Override
        public void run() {
            tipText.setTextColor(Color.BLUE);
            tipText.setText("按压指纹感应区验证指纹");
            fingerprintImage.setImageResource(R.drawable.ic_fp_40px);
        }
    };

    /**
     * Both SignManager error callbacks hide the progress indicator and show a toast, and the
     * screen stays open. This message adds no separator between the prefix and the error text.
     */
    @Override
    public void onSignFailed(String errorMessage) {
        showLoading(false);
        showToast("Failed" + errorMessage);
    }

    @Override
    public void onPinError(String errorMessage) {
        showLoading(false);
        showToast(errorMessage);
    }


    /**
     * True only when a sensor exists and at least one fingerprint is enrolled, which is the same
     * test as canUseFingerprint.
     */
    public boolean hasFingerprintHardware() {
        return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * Starts one recognition round with the given CryptoObject. It does nothing without usable
     * hardware or while an earlier round is still live, meaning its signal exists and is not
     * cancelled. Otherwise it creates a new signal and resets the cancelled flag, so errors from
     * this round are shown.
     */
    public void startFingerprintAuth(FingerprintManager.CryptoObject cryptoObject) {
        if (!hasFingerprintHardware()) {
            return;
        }

        if (cancelSignal != null) {
            if (!cancelSignal.isCanceled()) {
                return;
            }
        }

        cancelSignal = new CancellationSignal();
        cancelled = false;

        fingerprintManager.authenticate(cryptoObject, cancelSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Errors that follow our own cancellation, from onPause or cancelFingerprintAuth,
                // are suppressed. Any other error stays on screen and ends the round, and the
                // start text can then begin a new one.
                if (!cancelled) {
                    showError(errString.toString(), true);
                    cancelFingerprintAuth();
                }
            }

            @Override
            public void onAuthenticationFailed() {
                // A finger that does not match leaves the round running, but stops onResume from
                // starting recognition again on its own.
                fingerprintEnabled = false;
                showError("指纹验证失败，请重试", false);

            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                showError(helpString.toString(), false);
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                tipText.setText("指纹验证成功");
                tipText.setTextColor(Color.GREEN);
                fingerprintImage.setImageResource(R.drawable.ic_fingerprint_success);
                showLoading(true);

                // A fingerprint match signs with the PIN saved in preferences; onCreate only
                // offers this route when that PIN is non-empty.
                String tmpPin = PrefsHelper.getPinCode(SignActivity.this);
                byte[] srcContent = null;
                try {
                    // The request content is Base64. If decoding throws or yields null, signing is
                    // skipped and the user is told the data format is wrong.
                    srcContent = PrefsHelper.base64Decode(signInfo.getContent());
                } catch (Exception exp) {
                    srcContent = null;
                }
                if (srcContent == null) {
                    showLoading(false);
                    Toast.makeText(SignActivity.this, "签名数据格式错误", Toast.LENGTH_SHORT).show();
                    return;
                }
                // SignManager reports the outcome through this activity's SignCallback methods.
                signManager.sign(tmpPin, signInfo.getAppId(), signInfo.getAppCode(),
                        srcContent, "SURESIGN", signInfo.getDigest());
            }
        }, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Signing happens only when the PIN screen started with code 1001 returns RESULT_OK. A
        // cancelled PIN screen leaves this screen unchanged.
        if (resultCode == RESULT_OK && requestCode == 1001) {
            showLoading(true);
            // The entered PIN comes back as the pin extra of the result intent.
            String pin = data.getStringExtra("pin");
            byte[] srcContent = null;
            try {
                srcContent = PrefsHelper.base64Decode(signInfo.getContent());
            } catch (Exception exp) {
                srcContent = null;
            }
            if (srcContent == null) {
                showLoading(false);
                Toast.makeText(SignActivity.this, "签名数据格式错误", Toast.LENGTH_SHORT).show();
                return;
            }

            // The content is decoded again for this call; the decode above only served to check
            // that it is valid.
            signManager.sign(pin, signInfo.getAppId(), signInfo.getAppCode(),
                    PrefsHelper.base64Decode(signInfo.getContent()), "SURESIGN", signInfo.getDigest());
            return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign);

        // Registers the JCE provider for the whole process. Security.addProvider ignores a second
        // add of a provider with the same name, so repeated launches do not stack copies.
        java.security.Security.addProvider(new PrineviaProvider());
        fingerprintManager = getSystemService(FingerprintManager.class);
        signLayout = findViewById(R.id.sign_layout);

        fingerprintLayout = findViewById(R.id.fp_recognize_layout);
        boolean fpChecked = PrefsHelper.isFpCheck(this);
        String pin = PrefsHelper.getPinCode(this);
        // The fingerprint panel is offered only if the user enabled it, the device can read
        // fingerprints, and a stored PIN exists. Otherwise the content view with the PIN sign
        // button is shown.
        boolean fpAvailable = fpChecked && canUseFingerprint() && pin != null && !"".equals(pin);

        if (!fpAvailable) {
            signLayout.setVisibility(View.VISIBLE);
            fingerprintLayout.setVisibility(View.GONE);

        } else {
            signLayout.setVisibility(View.GONE);
            fingerprintLayout.setVisibility(View.VISIBLE);
            // The key and cipher are prepared only for the fingerprint route, so cipher stays null
            // on the PIN route.
            createKey();
            initCipher();
        }

        titleText = findViewById(R.id.title_text);
        tipText = findViewById(R.id.fp_tip);
        fingerprintImage = findViewById(R.id.fp_image_view);
        backImage = findViewById(R.id.title_back);
        contentEdit = findViewById(R.id.sign_content);
        signButton = findViewById(R.id.sign_button);
        cancelButton = findViewById(R.id.sign_cancel);
        pinButton = findViewById(R.id.fp_pin);
        startText = findViewById(R.id.fp_start);


        titleText.setText("签名");

        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel does not simply close the screen: it submits an empty signature for the
                // request.
                signManager.submitResult(signInfo, "");
            }
        });
        signButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SignActivity.this, VerifyPinActivity.class);
                // Both PIN buttons open the PIN screen with type 4 and request code 1001, the code
                // onActivityResult checks for.
                intent.putExtra("type", 4);
                startActivityForResult(intent, 1001);
            }
        });


        pinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing the PIN also turns off the automatic fingerprint start, so coming back
                // from the PIN screen does not restart recognition in onResume.
                fingerprintEnabled = false;
                Intent intent = new Intent(SignActivity.this, VerifyPinActivity.class);
                intent.putExtra("type", 4);
                startActivityForResult(intent, 1001);
            }
        });

        startText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fingerprintEnabled = true;
                // Manual restart after an error or a switch to the PIN. It is ignored while a
                // round is still live.
                startFingerprintAuth(new FingerprintManager.CryptoObject(cipher));
            }
        });

        // loadSignInfo runs after every view is bound, because it writes into the content field
        // and may finish the activity.
        signManager = new SignManager(this);
        loadSignInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes loadSignInfo read the new request instead of the one
        // that first launched the screen.
        setIntent(intent);
        loadSignInfo();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling on pause ends the live round. The cancelled flag keeps the error that follows
        // from being shown.
        cancelFingerprintAuth();
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean fpChecked = PrefsHelper.isFpCheck(this);
        String pin = PrefsHelper.getPinCode(this);
        // Availability is checked again on each resume because the preference, the stored PIN or
        // the enrolled fingerprints may have changed meanwhile.
        boolean fpAvailable = fpChecked && canUseFingerprint() && pin != null && !"".equals(pin);
        //start Fingerprint
        if (fingerprintEnabled && fpAvailable && cipher != null) {
            // Reached only with a non-null cipher, which exists only when onCreate chose the
            // fingerprint panel.
            startFingerprintAuth(new FingerprintManager.CryptoObject(cipher));
        }
    }

    /**
     * Does nothing when no round is live. Clearing the signal lets startFingerprintAuth begin a
     * new round.
     */
    public void cancelFingerprintAuth() {
        if (cancelSignal != null) {
            cancelled = true;
            cancelSignal.cancel();
            cancelSignal = null;
        }
    }


    public boolean canUseFingerprint() {
        boolean result = false;
        if (!fingerprintManager.isHardwareDetected()) {
            // no fingerprint hardware
        } else if (!fingerprintManager.hasEnrolledFingerprints()) {
            // no fingerprint enrolled
        } else {
            result = true;
        }
        return result;
    }

    /**
     * A result code of 0 is reported as success and any other value as cancelled. The screen
     * closes in both cases.
     */
    @Override
    public void onSignResult(int resultCode) {
        showLoading(false);
        if (resultCode == 0) {
            showToast("签名成功");
        } else {
            showToast("签名取消");
        }
        finish();
    }

    /**
     * The signature from SignManager is handed back to it, together with the request, for
     * submission.
     */
    @Override
    public void onSignatureReady(String sigValue) {
        signManager.submitResult(signInfo, sigValue);
    }
}
