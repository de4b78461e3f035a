/*
 * Settings screen that edits the stored network address and the zero-trust flag, both read from
 * and written to PrefsHelper. On save, blank input is rejected and the address is made to end with
 * a slash. Unless zero trust is on, ApiClient is then re-initialised so a bad address is caught
 * before the screen closes. The zero-trust row is visible only when GlobalState.zeroTrustSupported
 * is set, but its checkbox is loaded and saved either way.
 */
package com.prinevia.suremobilekey.module.config;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.suremobilekey.R;
import com.prinevia.suremobilekey.module.BaseActivity;

import app.device.PrefsHelper;

import common.GlobalState;
import app.api.ApiClient;

public class NetConfigActivity extends BaseActivity {
    private TextView titleView;
    private ImageView backButton;
    private EditText netConfigEdit;
    private Button saveButton;
    private CheckBox zeroTrustBox;
    private RelativeLayout zeroLayout;

    /**
     * Rejects text that is empty after trimming, so whitespace-only input counts as missing. It
     * focuses the field and shows an inline error rather than a dialog.
     */
    private boolean validateInput() {
        if ("".equals(netConfigEdit.getText().toString().trim())) {
            netConfigEdit.requestFocus();
            netConfigEdit.setError("请输入网络配置");

            return false;
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_net_config);

        titleView = findViewById(R.id.title_text);
        backButton = findViewById(R.id.title_back);
        netConfigEdit = findViewById(R.id.net_config);
        saveButton = findViewById(R.id.save);

        zeroTrustBox = findViewById(R.id.zero_trust);
        zeroLayout = findViewById(R.id.zero_layout);
        if(GlobalState.zeroTrustSupported){
            zeroLayout.setVisibility(View.VISIBLE);
        }else {
            zeroLayout.setVisibility(View.GONE);
        }

        String title = "配置";
        titleView.setText(title);

        String config = PrefsHelper.getNetConfig(this);
        netConfigEdit.setText(config);

        boolean zeroTrust = PrefsHelper.isZeroTrust(this);
        zeroTrustBox.setChecked(zeroTrust);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateInput()){
                    // The flag is stored before the address and read back below, so the branch
                    // follows the checkbox value just saved.
                    PrefsHelper.setZeroTrust(NetConfigActivity.this, zeroTrustBox.isChecked());

                    String config = netConfigEdit.getText().toString().trim();

                    // Appends a trailing slash, for example "abc" becomes "abc/". An address that
                    // already ends in "/" is kept as it is.
                    if (!config.endsWith("/")) {
                        config += "/";
                    }

                    PrefsHelper.setNetConfig(NetConfigActivity.this, config);

                    // ApiClient is rebuilt only when zero trust is off. An
                    // IllegalArgumentException from it shows a message and keeps the screen open,
                    // while other exceptions are swallowed with no feedback. In both cases the
                    // address has already been saved.
                    if(!PrefsHelper.isZeroTrust(NetConfigActivity.this)){
                        try {
                            ApiClient.init();
                            Toast.makeText(NetConfigActivity.this, "保存成功！", Toast.LENGTH_SHORT).show();
                            finish();
                        } catch (Exception e){
                            if(e instanceof IllegalArgumentException){
                                showMessage("请确认网络配置是否正确！");
                            }
                        }
                    }else {
                        Toast.makeText(NetConfigActivity.this, "保存成功！", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            }
        });
    }

}
