package com.prinevia.suremobilekey.module.personal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinevia.suremobilekey.R;
import com.prinevia.suremobilekey.module.BaseActivity;

/**
 * Picks the sex and returns its displayed text (R.string.male or R.string.female) as "data"
 * with RESULT_OK. Leaving by back sets no result, so the caller keeps the old value.
 */
public class ProfileSexSettingActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_profile_sex);
        TextView title = findViewById(R.id.title_text);
        title.setText("设置性别");
        ImageView backImage = findViewById(R.id.title_back);
        backImage.setOnClickListener(this);

        findViewById(R.id.sex_male).setOnClickListener(this);
        findViewById(R.id.sex_female).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_back) {
            finish();
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("data", getString(v.getId() == R.id.sex_female ? R.string.female : R.string.male));
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
