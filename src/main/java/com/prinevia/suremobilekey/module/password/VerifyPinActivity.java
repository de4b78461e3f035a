/*
 * Asks for the PIN and hands it back to the caller. When the base reports a successful entry,
 * onPinSuccess adds the code as the "pin" extra and returns it with RESULT_OK. The back button
 * closes without setting a result, so the caller receives RESULT_CANCELED.
 */
package com.prinevia.suremobilekey.module.password;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.github.omadahealth.lollipin.lib.managers.AppLockActivity;
import com.prinevia.suremobilekey.R;

public class VerifyPinActivity extends AppLockActivity {

    @Override
    public void onPinFailure(int step) {
    }

    @Override
    public void showForgotDialog() {

    }

    @Override
    public void onPinSuccess(int step) {
        // Reuses the launching intent as the result, so any extras the caller sent come back
        // alongside "pin".
        Intent result = getIntent();
        result.putExtra("pin", mPinCode);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
    }

}
