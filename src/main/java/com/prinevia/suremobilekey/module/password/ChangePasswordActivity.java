/*
 * Screen for changing the login password. onCreate binds the three input fields and builds a
 * presenter that reports back to this activity. onClick checks the inputs locally and only then
 * passes the old and new password to the presenter. The presenter answers through onChangeSuccess
 * or onChangeFailed, and each of these must hide the progress indicator that onClick showed before
 * the request.
 */
package com.prinevia.suremobilekey.module.password;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinevia.suremobilekey.R;
import com.prinevia.suremobilekey.module.BaseActivity;

import n3.ChangePasswordPresenter;
import n3.ChangePasswordPresenterImpl;
import n3.ChangePasswordView;

/**
 * 修改登录密码
 * 
 */
public class ChangePasswordActivity extends BaseActivity implements
		OnClickListener, ChangePasswordView {


	private EditText oldPasswordInput;
	private EditText newPasswordInput;
	private EditText confirmPasswordInput;


	private ChangePasswordPresenter presenter;

	/**
	 * Checks the fields in order (old, new, confirm) and stops at the first empty one, marking
	 * that field with an error. Only when all three have text are new and confirm compared, and a
	 * mismatch such as "abc" against "abd" shows a toast instead of a field error; returns true
	 * only if every check passes.
	 */
	private boolean validateInputs() {
		if (TextUtils.isEmpty(oldPasswordInput.getText().toString())) {
			oldPasswordInput.setError("请输入原密码");
			return false;
		}
		if (TextUtils.isEmpty(newPasswordInput.getText().toString())) {
			newPasswordInput.setError("请输入新密码");
			return false;
		}
		
		if (TextUtils.isEmpty(confirmPasswordInput.getText().toString())) {
			confirmPasswordInput.setError("请再次输入新密码");
			return false;
		}
		// Plain String.equals with no trimming, so a trailing space in one field alone counts as a
		// mismatch.
		if (!newPasswordInput.getText().toString().equals(
				confirmPasswordInput.getText().toString())) {
			showToast("两次输入新密码不一致");
			return false;
		}

		return true;
	}

	/**
	 * Hides the progress shown in onClick, then displays whatever message the presenter supplied.
	 */
	@Override
	public void onChangeFailed(String msg) {
		showProgress(false);
		showToast(msg);
	}

	@Override
	public void onClick(View v) {
		// onCreate registers this one listener on both the title back arrow and the confirm
		// button, so the view id decides which action runs.
		if (v.getId() == R.id.title_back) {
			finish();
		} else if (v.getId() == R.id.confirm) {
			if (validateInputs()) {
				showProgress(true);
				presenter.changePassword(oldPasswordInput.getText()
						.toString(), newPasswordInput.getText()
						.toString());
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_passwd_change);
		TextView titleTextView = findViewById(R.id.title_text);
		titleTextView.setText("修改登录密码");
		ImageView back = findViewById(R.id.title_back);
		back.setOnClickListener(this);
		findViewById(R.id.confirm).setOnClickListener(this);

		oldPasswordInput = findViewById(R.id.passwd_old);
		newPasswordInput = findViewById(R.id.passwd_new);
		confirmPasswordInput = findViewById(R.id.passwd_new2);
		presenter = new ChangePasswordPresenterImpl(this);

	}

	@Override
	public void onChangeSuccess() {
		showProgress(false);
		showToast("修改密码成功！");
		
		// Closing on success returns the user to the screen that opened this one.
		finish();
	}


}
