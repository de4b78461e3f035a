package com.prinevia.suremobilekey.module;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.prinevia.suremobilekey.R;

/**
 * Opened from an expiry notification of NotifyService. The "msgType" extra says which:
 * "1" the certificate is about to expire (certDead), "2" the PIN-free period has run out
 * (nopinDead). Shows the matching message.
 */
public class NotificationWebActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_web);
        TextView titleText = findViewById(R.id.title_text);
        TextView messageText = findViewById(R.id.notification_message);
        findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        String msgType = getIntent().getStringExtra("msgType");
        if ("1".equals(msgType)) {
            titleText.setText("证书到期提示");
            messageText.setText("您的证书即将到期，请及时更新证书。");
        } else if ("2".equals(msgType)) {
            titleText.setText("认证时间到期提示");
            messageText.setText("您的免密认证时间已到期，签名时请重新输入PIN口令。");
        } else {
            titleText.setText("通知");
        }
    }
}
