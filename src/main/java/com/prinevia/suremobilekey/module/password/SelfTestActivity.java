package com.prinevia.suremobilekey.module.password;

import com.prinevia.suremobilekey.module.BaseActivity;

/**
 * The self-test screen PasswordActivity's menu names; its row is hidden for every identity and
 * the screen holds nothing.
 */
public class SelfTestActivity extends BaseActivity {
}
