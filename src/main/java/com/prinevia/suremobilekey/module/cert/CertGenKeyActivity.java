/*
 * Screen that lets the user pick a signature algorithm and a key length from two popup spinners.
 * After a confirmation dialog warning that the current key and certificate will be lost, it asks a
 * KeyGenPresenter to generate a new key pair. onCreate builds the views first and creates the
 * presenter afterwards, so the confirm handler needs onCreate to have finished before a click
 * arrives. Choosing an algorithm refills the key-length spinner, and the text each spinner shows
 * is passed straight to generateKey. The presenter reports back through onKeySaved or showError,
 * and both hide the loading indicator shown before the call.
 */
package com.prinevia.suremobilekey.module.cert;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinevia.suremobilekey.R;
import com.prinevia.suremobilekey.module.BaseActivity;
import com.why.project.spinnerviewpopdemo.views.spinner.SpinnerViewPop;

import app.cert.KeyGenPresenter;
import app.cert.KeyGenView;
import app.cert.KeyGenManager;

import listener.SpinnerClickListener;
import listener.SpinnerItemClickListener;
import model.SpinnerItem;

import java.util.ArrayList;

public class CertGenKeyActivity extends BaseActivity implements View.OnClickListener, KeyGenView {
    private Button confirmButton;
    private SpinnerViewPop signAlgSpinner;
    private SpinnerViewPop bitLenSpinner;

    /**
     * Assigned in onCreate after initViews and null until then, so generateKey can only be reached
     * once onCreate has completed.
     */
    private KeyGenManager genKeyHelper;

    /**
     * Success callback from the presenter: it hides the loading indicator started in the confirm
     * dialog and closes the screen, returning the user to the previous one.
     */
    @Override
    public void onKeySaved() {
        showMessage("生成密钥成功！");
        showLoading(false);
        finish();
    }

    /**
     * Failure callback: it shows the error text and hides the loading indicator but keeps the
     * screen open, so the user can retry with the same selections.
     */
    @Override
    public void showError(String error) {
        showMessage(error);
        showLoading(false);
    }

    public void initViews(){
        // 设置标题文字
        TextView titleText = findViewById(R.id.title_text);
        titleText.setText("更新签名密钥");
        ImageView titleBack = findViewById(R.id.title_back);
        titleBack.setOnClickListener(this);

        confirmButton = findViewById(R.id.confirm);
        confirmButton.setOnClickListener(this);

        // 密钥算法
        ArrayList<SpinnerItem> signAlgList = new ArrayList<>();
        SpinnerItem spinnerItem = new SpinnerItem();
        spinnerItem.setName("SM2");
        spinnerItem.setValue("SM2");
        spinnerItem.setSelected(false);
        signAlgList.add(spinnerItem);

        // The first key-length list is the same as the one the item-click handler below builds for
        // position 0, so the first display matches what choosing the first algorithm would
        // produce.
        ArrayList<SpinnerItem> bitLenList = new ArrayList<>();
        SpinnerItem bitLenItem = new SpinnerItem();
        bitLenItem.setName("256");
        bitLenItem.setValue("256");
        bitLenItem.setSelected(true);
        bitLenList.add(bitLenItem);

        signAlgSpinner = this.findViewById(R.id.cert_genkey_signalg);
        signAlgSpinner.setHandedPopup(true);
        signAlgSpinner.setData(signAlgList);
        // Index 0 selects the only entry, so getText() returns its name when confirm is pressed.
        signAlgSpinner.setSelectedIndexAndText(0);
        signAlgSpinner.setOnSpinnerClickListener(new SpinnerClickListener(){
            @Override
            public void onSpinnerClick() {
                signAlgSpinner.PopupListDialog();
            }
        });

        bitLenSpinner = this.findViewById(R.id.cert_genkey_bitlen);
        bitLenSpinner.setHandedPopup(true);
        bitLenSpinner.setData(bitLenList);
        bitLenSpinner.setSelectedIndexAndText(0);
        bitLenSpinner.setOnSpinnerClickListener(new SpinnerClickListener(){
            @Override
            public void onSpinnerClick() {
                bitLenSpinner.PopupListDialog();
            }
        });

        // Rebuilds the key-length choices whenever an algorithm is picked. Position 0 gives just
        // 256, position 1 gives 2048 then 1024, and any other position leaves the current list as
        // it is. Index 0 is then selected, so a length chosen earlier never survives a change of
        // algorithm.
        signAlgSpinner.setOnSpinnerItemClickListener(new SpinnerItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (position == 0) {
                    ArrayList<SpinnerItem> bitLenList = new ArrayList<>();
                    SpinnerItem spinnerItem = new SpinnerItem();
                    spinnerItem.setName("256");
                    spinnerItem.setValue("256");
                    spinnerItem.setSelected(true);
                    bitLenList.add(spinnerItem);

                    bitLenSpinner.setData(bitLenList);
                    bitLenSpinner.setSelectedIndexAndText(0);
                } else if (position == 1) {
                    ArrayList<SpinnerItem> bitLenList = new ArrayList<>();
                    SpinnerItem spinnerItem2 = new SpinnerItem();
                    spinnerItem2.setName("2048");
                    spinnerItem2.setValue("2048");
                    spinnerItem2.setSelected(true);
                    SpinnerItem spinnerItem1 = new SpinnerItem();
                    spinnerItem1.setName("1024");
                    spinnerItem1.setValue("1024");
                    spinnerItem1.setSelected(false);
                    bitLenList.add(spinnerItem2);
                    bitLenList.add(spinnerItem1);

                    bitLenSpinner.setData(bitLenList);
                    bitLenSpinner.setSelectedIndexAndText(0);
                }
            }
        });


    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.title_back){
            finish();
        }else if(v.getId() == R.id.confirm){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("生成新的签名密钥，原签名密钥和证书将会丢失！您确定要生成新的签名密钥对吗？");
            builder.setPositiveButton(R.string.action_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showLoading(true);
                    // Passes the texts the spinners show, for example "SM2" and "256", as the
                    // algorithm and the length. The result arrives later through onKeySaved or
                    // showError, which hide this loading indicator.
                    genKeyHelper.generateKey(signAlgSpinner.getText(), bitLenSpinner.getText());
                }
            });
            // A null listener means cancel only dismisses the dialog and generates nothing.
            builder.setNegativeButton(R.string.action_cancel, null);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cert_genkey);
        initViews();

        genKeyHelper = new KeyGenPresenter(this);
    }

}
