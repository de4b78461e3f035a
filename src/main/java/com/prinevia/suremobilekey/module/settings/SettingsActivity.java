/*
 * Shows a settings screen whose back arrow closes it and whose single switch mirrors a stored
 * preference: the switch starts from PrefsHelper.isPinAuto, and each toggle writes the new state
 * straight back through PrefsHelper.setPinAuto, so there is no separate save step.
 */
package com.prinevia.suremobilekey.module.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import app.device.PrefsHelper;

import com.prinevia.suremobilekey.R;
import com.prinevia.suremobilekey.module.BaseActivity;

public class SettingsActivity extends BaseActivity {

    Switch pinAutoSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        TextView textView = findViewById(R.id.title_text);
        textView.setText("设置");
        ImageView imageView = findViewById(R.id.title_back);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        pinAutoSwitch = findViewById(R.id.pin_auto_switch);
        // The checked state is set before the listener is attached, so this initial load does not
        // write the same value back to preferences.
        pinAutoSwitch.setChecked(PrefsHelper.isPinAuto(this));
        pinAutoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefsHelper.setPinAuto(SettingsActivity.this, isChecked);
            }
        });
    }
}
