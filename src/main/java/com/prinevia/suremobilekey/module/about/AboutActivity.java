/*
 * Builds a titled screen whose back button finishes it, showing the app name and the version read
 * from the package manager.
 */
package com.prinevia.suremobilekey.module.about;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.prinevia.suremobilekey.R;
import com.prinevia.suremobilekey.module.BaseActivity;

/**
 * "About": the app's name and its version (versionName from the package).
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TextView titleText = findViewById(R.id.title_text);
        titleText.setText("关于");
        findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView nameText = findViewById(R.id.about_name);
        nameText.setText(R.string.app_name);
        TextView versionText = findViewById(R.id.about_version);
        try {
            // Looks up this app's own package with no extra flags; the version text comes from the
            // installed package, not from a constant in code.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionText.setText("版本 " + version);
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the version line is emptied rather than left with the layout's
            // text.
            versionText.setText("");
        }
    }
}
