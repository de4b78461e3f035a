/*
 * Menu of credential settings. onCreate chooses the title and the visible rows by whether the
 * stored user's identity is "mgr", and onClick opens the screen for the tapped row. The password
 * row opens ChangePasswordActivity, the PIN row opens ChangePinActivity with a "type" extra of 2,
 * and the signing-key row, shown only to "mgr", opens CertGenKeyActivity and closes this menu. The
 * service-state and self-test rows get listeners for "mgr" but are hidden in both branches.
 */
package com.prinevia.suremobilekey.module.password;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinevia.suremobilekey.R;
import com.prinevia.suremobilekey.module.BaseActivity;
import com.prinevia.suremobilekey.module.cert.CertGenKeyActivity;

import app.device.PrefsHelper;

public class PasswordActivity extends BaseActivity implements OnClickListener {

    /**
     * Kept as a field so onClick can switch off its clicks.
     */
    private TextView changeSignKeyItem;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_passwd);
        TextView titleTxt = findViewById(R.id.title_text);
        ImageView back = findViewById(R.id.title_back);
        back.setOnClickListener(this);
        findViewById(R.id.rl_change_passwd).setOnClickListener(this);
        findViewById(R.id.rl_change_pin).setOnClickListener(this);
        changeSignKeyItem = findViewById(R.id.rl_change_signkey);
        // Any identity other than "mgr" gets the change-passcode title and loses the signing-key,
        // service-state and self-test rows; "mgr" gets the key-management title and a working
        // signing-key row.
        if (!"mgr".equals(PrefsHelper.getUser(PasswordActivity.this).getIdentity())){
            titleTxt.setText("修改口令");
            changeSignKeyItem.setVisibility(View.GONE);
            findViewById(R.id.rl_service_state).setVisibility(View.GONE);
            findViewById(R.id.self_test).setVisibility(View.GONE);
        }else {
            titleTxt.setText("密钥管理");
            changeSignKeyItem.setOnClickListener(this);
            findViewById(R.id.rl_service_state).setOnClickListener(this);
            findViewById(R.id.self_test).setOnClickListener(this);
            findViewById(R.id.rl_service_state).setVisibility(View.GONE);
            findViewById(R.id.self_test).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_back){
            finish();
        } else if (v.getId() == R.id.rl_change_passwd){
            startActivity(new Intent(this, ChangePasswordActivity.class)); //修改登录密码
        }else if (v.getId() == R.id.rl_change_pin){
            Intent changeIntent =  new Intent(this, ChangePinActivity.class);
            changeIntent.putExtra("type", 2);
            startActivity(changeIntent); //修改PIN口令
        }else if (v.getId() == R.id.rl_change_signkey){
            // Clicks are switched off before the launch, so a second tap while this menu is
            // closing cannot start key generation twice.
            changeSignKeyItem.setClickable(false);
            startActivity(new Intent(getBaseContext(), CertGenKeyActivity.class)); //修改签名密钥
            // Closing the menu means that leaving key generation does not return to it.
            finish();
        }else if (v.getId() == R.id.rl_service_state){
            startActivity(new Intent(getBaseContext(), ServiceStateActivity.class));
        }else if (v.getId() == R.id.self_test){
            startActivity(new Intent(getBaseContext(), SelfTestActivity.class));
        }
    }
}
