/*
 * Shows the stored user's name, sex, mobile and card number and lets the user change them before
 * saving through a ProfilePresenter. Name and sex are edited in child activities started for
 * result, which return the new text in a "data" extra. The request code decides which field that
 * text replaces. The confirm button sends the four displayed strings to the presenter, which
 * answers through onSaveSuccess or onError.
 */
package com.prinevia.suremobilekey.module.personal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.prinevia.suremobilekey.R;
import com.prinevia.suremobilekey.module.BaseActivity;
import com.prinevia.suremobilekey.struct.User;

import app.device.PrefsHelper;
import presenter.ProfilePresenter;
import presenter.ProfilePresenterImpl;
import presenter.ProfileView;

public class ProfileActivity extends BaseActivity implements View.OnClickListener, ProfileView {

    private TextView nickNameView;
    private TextView sexView;
    private TextView mobileView;
    private ProfilePresenter profilePresenter;
    /**
     * Holds the card number, which has no edit screen but is still sent with the save.
     */
    private TextView numView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_profile);

        TextView title = findViewById(R.id.title_text);
        title.setText("我的资料");
        ImageView backImage = findViewById(R.id.title_back);
        backImage.setOnClickListener(this);

        nickNameView = findViewById(R.id.nick_name);
        findViewById(R.id.nick_name_container).setOnClickListener(this);
        sexView = findViewById(R.id.sex);
        findViewById(R.id.sex_container).setOnClickListener(this);
        mobileView = findViewById(R.id.mobile);
        findViewById(R.id.confirm).setOnClickListener(this);

        User user = PrefsHelper.getUser(this);
        nickNameView.setText(user.getName());
        // Sex 0 shows the male string and any other value the female string. saveProfile later
        // receives this displayed text, not the number.
        if (user.getSex() == 0)
            sexView.setText(R.string.male);
        else
            sexView.setText(R.string.female);
        mobileView.setText(user.getMobile());
        numView = findViewById(R.id.num);
        numView.setText(user.getCardNum());
        profilePresenter = new ProfilePresenterImpl(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled child screen changes nothing. On RESULT_OK the request code picks the field:
        // 1001 sets the name, 1002 the sex, 1003 the mobile; other codes are ignored.
        if (resultCode == Activity.RESULT_OK) {
            String value = data.getStringExtra("data");
            switch (requestCode) {
                case 1001:
                    nickNameView.setText(value);
                    break;
                case 1002:
                    sexView.setText(value);
                    break;
                case 1003:
                    mobileView.setText(value);
                    break;

            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_back) {
            finish();
        } else if (v.getId() == R.id.nick_name_container) {
            Intent intent = new Intent(this, ProfileNameSettingActivity.class);
            // Passes the name currently on screen, including an unsaved edit, so the editor starts
            // from it.
            intent.putExtra("nickname", nickNameView.getText().toString());
            startActivityForResult(intent, 1001);
        } else if (v.getId() == R.id.sex_container) {
            Intent intent = new Intent(this, ProfileSexSettingActivity.class);
            startActivityForResult(intent, 1002);
        } else if (v.getId() == R.id.confirm) {
            // Loading stays visible until the presenter calls onSaveSuccess or onError, each of
            // which hides it.
            showLoading(true);
            profilePresenter.saveProfile(nickNameView.getText().toString(), sexView.getText().toString(), mobileView.getText().toString(), numView.getText().toString());
        }

    }

    @Override
    public void onError(String error) {
        showLoading(false);
        showMessage(error);
    }

    @Override
    public void onSaveSuccess() {
        showLoading(false);
        showMessage("设置成功");
        // Closing after success returns to the caller, which re-reads the stored user if it is
        // PersonalActivity's onResume.
        finish();
    }

}
