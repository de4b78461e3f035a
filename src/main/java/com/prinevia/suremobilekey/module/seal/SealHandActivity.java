/*
 * Collects a handwritten signature and hands it back to the screen that started it as a Base64
 * string. The user draws on a SignatureView placed in the layout's container. Confirm shows the
 * loading indicator and asks the presenter to render the drawing, and the presenter answers
 * through the SealView callbacks below. On success the string goes into the "img" extra of the
 * starting intent and the activity finishes with RESULT_OK; on failure a toast appears and the
 * user can redraw.
 */
package com.prinevia.suremobilekey.module.seal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import seal.SealPresenter2;
import seal.SealView;

import com.prinevia.suremobilekey.R;
import com.prinevia.suremobilekey.module.BaseActivity;
import com.prinevia.suremobilekey.struct.CertAndSeal;
import com.prinevia.suremobilekey.struct.SealInfo;
import com.prinevia.suremobilekey.widget.SignatureView;

public class SealHandActivity extends BaseActivity implements SealView {

    private SealPresenter2 presenter;
    private Button returnButton;
    private Button clearButton;
    private Button confirmButton;
    private SignatureView signatureView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seal_hand);
        FrameLayout signContainer = findViewById(R.id.sign_container);
        // The drawing view is created in code and added to the container rather than inflated, so
        // this field is the instance that clear and confirm act on.
        signatureView = new SignatureView(this);
        signContainer.addView(signatureView);
        signatureView.requestFocus();
        returnButton = findViewById(R.id.button_return);
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SealHandActivity.this.finish();
            }
        });

        clearButton = findViewById(R.id.button_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signatureView.clear();
            }
        });

        confirmButton = findViewById(R.id.button_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SealHandActivity.this.showLoading(true);
                // presenter is assigned at the end of onCreate, before any click can arrive, so it
                // is set by the time this runs. Loading stays visible until one of the result
                // callbacks hides it.
                presenter.createSignatureImage(signatureView);
            }
        });

        presenter = new SealPresenter2(this);
    }

    /**
     * Callbacks with empty bodies belong to the shared view interface and have no effect on this
     * screen.
     */
    @Override
    public void onLoadSealFailed(String userCertSealInfo) {

    }

    @Override
    public void onSealEmpty() {

    }

    @Override
    public void onSealInfoLoaded(SealInfo sealInfo) {

    }

    @Override
    public void onSignatureImageCreated(String sealImage) {
        showLoading(false);
        Intent intent = getIntent();
        // SealRequestActivity reads this "img" key under request code 1001 and decodes it as
        // Base64 into a bitmap.
        intent.putExtra("img", sealImage);
        SealHandActivity.this.setResult(RESULT_OK, intent);
        SealHandActivity.this.finish();
    }

    @Override
    public void onSaveSealFailed(String msg) {
        showLoading(false);
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSealSaved() {
        showLoading(false);
        Toast.makeText(this, "保存成功！", Toast.LENGTH_SHORT).show();
        SealHandActivity.this.setResult(RESULT_OK, getIntent());
        SealHandActivity.this.finish();
    }

    @Override
    public void onCertIdReceived(String certId) {

    }

    @Override
    public void onSignatureImageFailed(String msg) {
        showLoading(false);
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSealImageReceived(String img) {

    }

    @Override
    public void onSealAuthError(int authErrCode, String msg) {

    }

    @Override
    public void onCertAuthError(int authErrCode, String msg) {

    }

    @Override
    public void onCertAndSealLoaded(CertAndSeal certAndSeal) {

    }

}
