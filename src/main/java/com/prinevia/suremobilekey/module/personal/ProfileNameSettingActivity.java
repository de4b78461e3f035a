/*
 * Lets the user edit the name passed in the "nickname" extra and returns it to the caller. The OK
 * button rejects an empty name, and any name outside 2 to 16 characters, with a toast. A valid
 * name goes back in the "data" extra with RESULT_OK, which ProfileActivity reads under request
 * code 1001.
 */
package com.prinevia.suremobilekey.module.personal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinevia.suremobilekey.R;
import com.prinevia.suremobilekey.module.BaseActivity;

import app.device.ToastUtils;

public class ProfileNameSettingActivity extends BaseActivity {
    private EditText nameEdit;
    private Button okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_profile_name);
        TextView title = findViewById(R.id.title_text);
        title.setText("设置姓名");
        ImageView backImage = findViewById(R.id.title_back);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving by the back icon sets no result, so the caller gets RESULT_CANCELED and
                // keeps the old name.
                finish();
            }
        });

        nameEdit = findViewById(R.id.et_name_name);
        okButton = findViewById(R.id.btn_name_ok);

        Intent intent = getIntent();
        String nickName = intent.getStringExtra("nickname");
        nameEdit.setText(nickName);
        // Puts the cursor after the last character of the prefilled name.
        nameEdit.setSelection(nickName.length());

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameEdit.getText().toString();
                if (TextUtils.isEmpty(name)) {
                    ToastUtils.showToast(ProfileNameSettingActivity.this, R.string.profile_nickname_error_empty);
                } else {
                    int length = name.length();
                    // Length counts UTF-16 chars: "A" (1) is rejected, "Li" (2) is accepted and a
                    // 17-character name is rejected. Empty input already got its own message in
                    // the earlier branch.
                    if (length >= 2 && length <= 16) {
                        Intent intent = new Intent();
                        intent.putExtra("data", name);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } else {
                        ToastUtils.showToast(ProfileNameSettingActivity.this, R.string.profile_nickname_error);
                    }
                }
            }
        });

    }


}
