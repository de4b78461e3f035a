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
    public void J0(int step) {
    }

    @Override
    public void P0() {

    }

    @Override
    public void K0(int step) {
        Intent result = getIntent();
        result.putExtra("pin", l);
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
        M0(R.drawable.security_lock);
    }

}
