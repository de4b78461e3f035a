/*
 * Settings screen for two options: a timed period in which no PIN is needed, and fingerprint
 * verification. The PinPresenter loads the remaining period, which arrives in onPeriodLoaded as
 * seconds and is counted down on screen once per second. Changing the period, whether to turn it
 * on or off, first collects the PIN through VerifyPinActivity (request 1001); the PIN is then sent
 * with pendingDuration hours to the presenter, and onPinSet reloads the period. Turning
 * fingerprint on also goes through VerifyPinActivity (request 1002) and presenter.verifyPin, while
 * turning it off shows FingerprintDialogFragment, whose callbacks clear the stored flag and PIN.
 * After each outcome the switches are resynced from PrefsHelper or from remainingSeconds.
 */
package com.prinevia.suremobilekey.module.nosecret;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.prinevia.suremobilekey.R;
import com.prinevia.suremobilekey.module.BaseActivity;
import com.prinevia.suremobilekey.module.password.VerifyPinActivity;

import app.device.PrefsHelper;
import pin.presenter.PinPresenter;
import pin.presenter.PinPresenterImpl;
import pin.presenter.PinView;

public class NoSecretActivity extends BaseActivity implements PinView, FingerprintDialogFragment.FingerprintCallback {

    private ImageView titleBack;
    private TextView titleText, secretTimeText, fpStatusText;
    private Switch secretSwitch, fpSwitch;
    private RelativeLayout secretTimeLayout, fpLayout;

    private PinPresenter presenter;

    /**
     * Seconds left in the no-PIN period, set by onPeriodLoaded and decremented by countdownTask;
     * the cancel and dismiss handlers read it to decide whether the switch should be on.
     */
    private int remainingSeconds;
    /**
     * Hours to send with the next setNoPin call, where 0 ends the period; it is set before
     * VerifyPinActivity is launched and read when that activity returns.
     */
    private int pendingDuration;

    Handler countdownHandler = new Handler();
    /**
     * Shows the current value before decrementing, so a load of 3 displays 3, 2, 1 and then 0
     * about one second apart. On the tick that shows 0 it switches off and hides the time row
     * without reposting.
     */
    Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            updateCountdownText();
            if (remainingSeconds <= 0) {
                remainingSeconds = 0;
                secretSwitch.setChecked(false);
                secretTimeLayout.setVisibility(View.GONE);
            } else {
                remainingSeconds = remainingSeconds - 1;
                countdownHandler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_secret);
        initViews();

        presenter = new PinPresenterImpl(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setLoading(true);
        // The period is reloaded on every resume, so coming back from VerifyPinActivity or from
        // the background refreshes the countdown.
        presenter.getNoPin();

        // Fingerprint shows as on only if the flag is set and a PIN code is stored.
        if (PrefsHelper.isFpCheck(this) && PrefsHelper.getPinCode(this) != null) {
            fpSwitch.setChecked(true);
        } else {
            fpSwitch.setChecked(false);
        }
    }

    private void initViews() {

        titleBack = findViewById(R.id.title_back);
        titleText = findViewById(R.id.title_text);
        secretTimeText = findViewById(R.id.secret_time);
        secretSwitch = findViewById(R.id.secret_switch);
        secretTimeLayout = findViewById(R.id.secret_time_layout);

        fpLayout = findViewById(R.id.fp_layout);
        fpStatusText = findViewById(R.id.fp_status);
        fpSwitch = findViewById(R.id.fp_switch);

        titleBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        titleText.setText("认证设置");

        //指纹识别提示
        int msgId = getFingerprintState();
        // A nonzero state means fingerprint cannot be used: the flag is stored off, the switch is
        // disabled and the row is hidden, and the state code picks the reason text.
        if (msgId != 0)
        {
            PrefsHelper.setFpCheck(this, false);
            fpSwitch.setEnabled(false);
            fpLayout.setVisibility(View.GONE);

            switch (msgId)
            {
                case 1:
                    fpStatusText.setText("(系统版本太低，不支持指纹验证)");
                    break;

                case 2:
                    fpStatusText.setText("(手机不支持指纹验证功能)");
                    break;

                case 3:
                    fpStatusText.setText("(系统中尚未添加指纹)");
                    break;
            }
        } else
        {
            fpSwitch.setEnabled(true);
        }


        boolean fpCheck = PrefsHelper.isFpCheck(this);
        fpSwitch.setChecked(fpCheck);
        fpSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // isPressed limits the reaction to user taps, so the setChecked calls elsewhere in
                // this class do not open dialogs or activities.
                if (compoundButton.isPressed()) {
                    if (!b) {
                        // Turning fingerprint off needs a fingerprint match; onVerified and
                        // onDismiss handle the outcome.
                        FingerprintDialogFragment fingerprintDialogFragment = new FingerprintDialogFragment();
                        fingerprintDialogFragment.setCallback(NoSecretActivity.this);
                        fingerprintDialogFragment.show(getFragmentManager(), "fpFragment");
                    } else {
                        // Turning fingerprint on needs the PIN; the result comes back as request
                        // 1002.
                        setLoading(true);
                        Intent intent = new Intent(NoSecretActivity.this, VerifyPinActivity.class);
                        intent.putExtra("type", 4);
                        startActivityForResult(intent, 1002);
                    }
                }
            }
        });

        secretSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (compoundButton.isPressed()) {
                    if (!b) {
                        setLoading(true);
                        // A zero duration makes setNoPin end the period.
                        pendingDuration = 0;
                        Intent intent = new Intent(NoSecretActivity.this, VerifyPinActivity.class);
                        intent.putExtra("type", 4);
                        startActivityForResult(intent, 1001);
                    } else {
                        showDurationDialog();
                    }
                }
            }
        });
    }

    private void updateCountdownText() {
        if (remainingSeconds >= 0) {
            // Splits the seconds into days, hours, minutes and seconds, each padded to two digits.
            // For example, 90061 gives 1 day, 1 hour, 1 minute and 1 second, which shows the day
            // prefix before 01:01:01; under one day only hh:mm:ss is shown.
            int day = remainingSeconds / 24 / 60 / 60;
            String dayStr = day > 9 ? String.valueOf(day) : "0" + day;

            int hour = (remainingSeconds - day * 24 * 60 * 60) / 60 / 60;
            String hourStr = hour > 9 ? String.valueOf(hour) : "0" + hour;

            int minute = (remainingSeconds - day * 24 * 60 * 60 - hour * 60 * 60) / 60;
            String minuteStr = minute > 9 ? String.valueOf(minute) : "0" + minute;

            int second = remainingSeconds - day * 24 * 60 * 60 - hour * 60 * 60 - minute * 60;
            String secondStr = second > 9 ? String.valueOf(second) : "0" + second;

            String time = hourStr + ":" + minuteStr + ":" + secondStr;
            if (day >= 1) {
                time = dayStr + "天 " + time;
            }
            secretTimeText.setText(time);
        }
    }

    private void showDurationDialog() {
        final String[] items = new String[]{"1小时", "2小时", "4小时", "8小时", "12小时", "24小时", "1年", "自定义时间"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("有效时间");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                int hours = 0;
                // Indexes 0 to 3 map to 2^i hours, giving 1, 2, 4 and 8. The next three give 12,
                // 24 and 8760 (365 days), and the last opens the custom dialog instead of asking
                // for the PIN.
                if (i >= 0 && i <= 3) {
                    hours = (int) Math.pow(2, i);
                } else if (i == 4) {
                    hours = 12;
                } else if (i == 5) {
                    hours = 24;
                } else if (i == 6) {
                    hours = 24 * 365;
                } else if (i == 7) {
                    showCustomTimeDialog();
                    dialogInterface.dismiss();
                    return;
                }

                pendingDuration = hours;
                Intent intent = new Intent(NoSecretActivity.this, VerifyPinActivity.class);
                intent.putExtra("type", 4);
                startActivityForResult(intent, 1001);
            }
        });
        // Cancelling without a choice puts the switch back to whether a period is still running.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                secretSwitch.setChecked(remainingSeconds > 0);
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void showCustomTimeDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_customize_time, null);
        dialogBuilder.setView(dialogView);

        final AlertDialog dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        final EditText timeEdit = dialogView.findViewById(R.id.customize_time_edit);
        TextView confirm = dialogView.findViewById(R.id.customize_time_confirm);
        TextView cancel = dialogView.findViewById(R.id.customize_time_cancel);

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String timeStr = timeEdit.getText().toString().trim();
                if ("".equals(timeStr)) {
                    timeEdit.setError("输入内容不能为空");
                } else {
                    try {
                        int day = Integer.parseInt(timeStr);
                        // The input is a day count from 2 to 365 and is converted to hours, so 30
                        // gives 720. Out-of-range values keep the dialog open with an error, and
                        // non-numbers throw in parseInt and show a toast.
                        if (day >= 2 && day <= 365) {
                            int duration = day * 24;
                            pendingDuration = duration;

                            Intent intent = new Intent(NoSecretActivity.this, VerifyPinActivity.class);
                            intent.putExtra("type", 4);
                            startActivityForResult(intent, 1001);

                            dialog.dismiss();
                        } else {
                            timeEdit.setError("范围2~365");
                            return;
                        }
                    } catch (Exception e) {
                        Toast.makeText(NoSecretActivity.this, "输入内容异常", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                secretSwitch.setChecked(remainingSeconds > 0);
            }
        });
        // Dismiss also fires after a confirmed choice, so the switch shows the old state until
        // onPeriodLoaded sets it from the new period.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                secretSwitch.setChecked(remainingSeconds > 0);
            }
        });
    }

    @Override
    public void showError(String error) {
        setLoading(false);
        showMessage(error);
    }

    @Override
    public void showVerifyError(String error) {
        setLoading(false);
        Toast.makeText(NoSecretActivity.this, "验证Pin码失败", Toast.LENGTH_SHORT).show();
        // Restores the fingerprint switch to the stored flag, undoing the tap that started
        // verification.
        fpSwitch.setChecked(PrefsHelper.isFpCheck(this));
    }

    @Override
    public void showSetPinError(String error) {
        setLoading(false);
        showMessage(error);
    }

    @Override
    public void onVerifySucceeded() {
        setLoading(false);
        // The switch follows the stored flag instead of assuming that verification turned it on.
        fpSwitch.setChecked(PrefsHelper.isFpCheck(this));
    }

    @Override
    public void onPeriodLoaded(int duration) {
        setLoading(false);
        // The duration is in seconds, and zero turns the switch off. Removing the callbacks before
        // posting keeps a single countdown chain when the period loads again, as it does on each
        // resume.
        remainingSeconds = duration;
        if (duration == 0) {
            secretSwitch.setChecked(false);
            secretTimeLayout.setVisibility(View.GONE);
        } else {
            secretSwitch.setChecked(true);
            secretTimeLayout.setVisibility(View.VISIBLE);
            countdownHandler.removeCallbacks(countdownTask);
            countdownHandler.post(countdownTask);
        }
    }

    @Override
    public void onPinSet() {
        presenter.getNoPin();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK returns act: request 1001 sets or clears the no-PIN period using
        // pendingDuration, and request 1002 verifies the PIN so fingerprint can be turned on.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1001) {
                setLoading(true);
                String pin = data.getStringExtra("pin");
                presenter.setNoPin(pendingDuration, pin);
            } else if (requestCode == 1002) {
                setLoading(true);
                String pin = data.getStringExtra("pin");
                presenter.verifyPin(pin);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so it does not post to views after the activity is gone.
        countdownHandler.removeCallbacks(countdownTask);
    }

    /**
     * Returns 0 when fingerprint can be used, 2 when there is no manager or no hardware, and 3
     * when no fingerprint is enrolled; initViews maps these codes to reason texts.
     */
    public int getFingerprintState() {
        FingerprintManager fingerprintManager = getSystemService(FingerprintManager.class);

        int ret = 0;
        if (null == fingerprintManager || !fingerprintManager.isHardwareDetected()) {

            ret = 2;

        }else {

            if (!fingerprintManager.hasEnrolledFingerprints()) {
            // 不可用
                ret = 3;
            }
        }

        return ret;
    }

    @Override
    public void onVerified() {
        // A match in the dialog turns fingerprint off by clearing the flag and the stored PIN; the
        // switch is resynced in onDismiss, which follows.
        PrefsHelper.setFpCheck(this, false);
        PrefsHelper.clearPinCode(this);
    }

    @Override
    public void onDismiss() {
        // Runs on every dismissal, including a cancel, so the switch goes back on when the user
        // leaves without a match.
        boolean fpCheck = PrefsHelper.isFpCheck(this);
        fpSwitch.setChecked(fpCheck);
    }
}
