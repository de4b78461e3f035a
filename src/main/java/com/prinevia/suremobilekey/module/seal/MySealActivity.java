/*
 * Shows the user's seal details and hand image. onCreate binds the views, hides the hand image
 * area and asks the presenter for seal info. onSealInfoLoaded fills in the seal or, for null,
 * hides the seal area, and onSealError hides it the same way. The seal button opens
 * SealRequestActivity under request 1001, and tapping the hand image opens ImageRequestActivity
 * under 1002. A RESULT_OK from either reloads the seal info or the hand image respectively.
 */
package com.prinevia.suremobilekey.module.seal;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.suremobilekey.R;
import com.prinevia.suremobilekey.module.BaseActivity;
import com.prinevia.suremobilekey.struct.CertAndSeal;
import com.prinevia.suremobilekey.struct.SealInfo;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import seal.SealPresenter;
import seal.SealPresenter2;
import seal.SealView;

/**
 * 印章管理
 */
public class MySealActivity extends BaseActivity implements SealView, View.OnClickListener {

    private SealPresenter sealPresenter;

    private TextView titleText;
    private ImageView backButton;
    private LinearLayout sealLayout;
    private ImageView sealImage;
    private ImageView handImage;
    private TextView sealIdText;
    private TextView sealNameText;
    private TextView sealBeganText;
    private TextView sealEndText;
    private LinearLayout imageLayout;
    private Button sealButton;

    @Override
    public void onSealLoaded(String s) {

    }

    @Override
    public void onSaveStarted(String savingDoc) {

    }

    @Override
    public void onSaveSuccess() {

    }

    @Override
    public void onSaveFailure(String docTitle) {

    }

    @Override
    public void onSealInfoLoaded(SealInfo sealInfo) {
        showProgress(false);
        // The hand image area becomes visible whether or not a seal exists.
        imageLayout.setVisibility(View.VISIBLE);
        if(sealInfo!=null){
            sealLayout.setVisibility(View.VISIBLE);
            // The seal picture arrives as Base64. Data that does not decode to a bitmap leaves the
            // image empty.
            final byte[] bytes = Base64.decode(sealInfo.getEStampPicData(), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            sealImage.setImageBitmap(bitmap);
            sealIdText.setText(sealInfo.getEStampID());
            sealNameText.setText(sealInfo.getEStampName());

            // parse reads only the leading date and ignores any trailing text, so a value with a
            // time after it shows just the date. If a value does not start with a date,
            // ParseException is logged, and that field plus any later one keeps its old text.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date bDate = df.parse(sealInfo.getEStampNotBefore());
                sealBeganText.setText(df.format(bDate));
                Date eDate = df.parse(sealInfo.getEStampNotAfter());
                sealEndText.setText(df.format(eDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The button label follows whether a seal exists: update when one exists, new when
            // there is none.
            sealButton.setText("更新印章");
        }else{
            sealLayout.setVisibility(View.GONE);
            sealButton.setText("新建印章");
        }

    }

    @Override
    public void onCertLoaded(CertAndSeal certAndSeal) {

    }

    @Override
    public void onSealError(int code, String err) {
        showProgress(false);
        imageLayout.setVisibility(View.VISIBLE);
        sealLayout.setVisibility(View.GONE);
        sealButton.setText("新建印章");

        sealButton.setVisibility(View.GONE);
        sealButton.setVisibility(View.VISIBLE);
        // Code 4138 is the one error that shows no toast. The seal area is hidden either way.
        if(code != 4138) {
            Toast.makeText(this, err, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onEmptyResult() {

    }

    @Override
    public void onHandImageLoaded(String handImage) {
        showProgress(false);
        // Uses the same Base64-to-bitmap path as the seal picture; data that does not decode
        // clears the image.
        byte[] bytes = Base64.decode(handImage, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        this.handImage.setImageBitmap(bitmap);
    }

    @Override
    public void showError(String message) {
    }

    @Override
    public void onWarning(String message) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only on RESULT_OK, so a cancelled sub-screen leaves the current display as it
        // is.
        if(requestCode == 1001){
            if(resultCode == Activity.RESULT_OK){
                showProgress(true);
                sealPresenter.loadSealInfo();
            }
        }else if(requestCode == 1002){
            if(resultCode == Activity.RESULT_OK){
                showProgress(true);
                sealPresenter.loadHandImage();
            }
        }
    }

    @Override
    public void onImageError(int code, String err) {
        // Clears the progress started when the hand image reload began.
        showProgress(false);
        // Only code -1 hides the image area. Other codes just clear the progress.
        if(code == -1)
            imageLayout.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.title_back) {
            finish();
        }else if(v.getId() == R.id.my_seal_button){
            // SealRequestActivity's RESULT_OK triggers a seal info reload in onActivityResult.
            startActivityForResult(new Intent(this,SealRequestActivity.class),1001);
        }else if(v.getId() == R.id.my_hand_image){
            startActivityForResult(new Intent(this,ImageRequestActivity.class),1002);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_seal);

        titleText = findViewById(R.id.title_text);
        backButton = findViewById(R.id.title_back);
        sealLayout = findViewById(R.id.seal_layout);
        sealImage = findViewById(R.id.my_seal_image);
        sealIdText = findViewById(R.id.sealId);
        sealNameText = findViewById(R.id.sealName);
        sealBeganText = findViewById(R.id.seal_began);
        sealEndText = findViewById(R.id.seal_end);
        sealButton = findViewById(R.id.my_seal_button);

        titleText.setText("印章管理");
        backButton.setOnClickListener(this);
        sealButton.setOnClickListener(this);

        imageLayout = findViewById(R.id.image_layout);
        handImage = findViewById(R.id.my_hand_image);
        handImage.setOnClickListener(this);
        // The hand image area starts hidden and shows once the seal info has loaded or failed.
        imageLayout.setVisibility(View.GONE);

        sealPresenter = new SealPresenter2(this);
        // Progress stays on until onSealInfoLoaded or onSealError answers this first load.
        showProgress(true);
        sealPresenter.loadSealInfo();
    }



}
