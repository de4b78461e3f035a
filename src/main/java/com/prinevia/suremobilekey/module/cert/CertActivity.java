/*
 * Displays the user's signing and encryption certificates and drives certificate requests.
 * onCreate builds the views, creates a CertPresenter and calls loadCert; the presenter answers
 * through CertView callbacks that read its status string and toggle the request menu, the
 * encryption tab and the list. A request goes straight to the presenter when status is "0";
 * otherwise startSigning builds a CertRequest from the stored key and user profile and launches
 * CustomPinActivity to sign it. onActivityResult then puts the returned signature into the shared
 * certRequest field and submits its Base64 encoding. signSelected decides which refresh method
 * fills the shared adapter.
 */
package com.prinevia.suremobilekey.module.cert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.suremobilekey.R;
import com.prinevia.suremobilekey.module.BaseActivity;
import com.prinevia.suremobilekey.module.password.CustomPinActivity;
import com.prinevia.suremobilekey.struct.KeyInfo;
import com.prinevia.suremobilekey.struct.User;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.List;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

import app.cert.CertManager;
import app.cert.CertPresenter;
import app.cert.CertView;
import common.GlobalState;
import app.device.CertRequest;
import app.device.PrefsHelper;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;
import app.sm2.Sm2KeyStructure;

/**
 * Acts as the click listener for both tab buttons and the menu layout; onClick routes them by view
 * id.
 */
public class CertActivity extends BaseActivity implements OnClickListener, CertView {
    /**
     * A single adapter is shared by both tabs; each refresh clears and refills it.
     */
    private CertActivity.CertInfoAdapter infoAdapter;
    private ListView certListView;

    private Button signButton;
    private Button encButton;
    private TextView keyInfoText;
    private RelativeLayout menuLayout;
    private LinearLayout encContainer;
    /**
     * Declared as CertManager but assigned a CertPresenter in onCreate; every certificate and
     * status read goes through it.
     */
    private CertManager certPresenter;

    /**
     * True while the signing tab is selected; the list click handler and each status callback read
     * it to pick the signing or the encryption certificate.
     */
    private boolean signSelected = true;


    /**
     * Must run before the presenter is created in onCreate, because the presenter callbacks use
     * these fields.
     */
    private void initViews() {
        ((TextView) findViewById(R.id.title_text)).setText("证书管理");
        ((ImageView) findViewById(R.id.title_back)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        infoAdapter = new CertActivity.CertInfoAdapter();
        certListView = findViewById(R.id.sign_cert);
        certListView.setAdapter(infoAdapter);

        encContainer = findViewById(R.id.btn_cert_enccontainer);

        certListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every row opens CertDetailActivity with the DER bytes of the whole selected
                // certificate, not of the tapped field; after an encoding failure the intent is
                // still started, without the "data" extra.
                Intent intent = new Intent(CertActivity.this, CertDetailActivity.class);
                try {
                    if (signSelected) {
                        intent.putExtra("data", certPresenter.getSignCert().getEncoded());
                    } else {
                        intent.putExtra("data", certPresenter.getEncCert().getEncoded());
                    }

                } catch (CertificateEncodingException e1) {
                    e1.printStackTrace();
                }
                CertActivity.this.startActivity(intent);
            }
        });

        signButton = findViewById(R.id.btn_cert_sign);
        encButton = findViewById(R.id.btn_cert_enc);

        signButton.setOnClickListener(this);
        encButton.setOnClickListener(this);

        menuLayout = findViewById(R.id.menu_layout);
        menuLayout.setOnClickListener(this);

        keyInfoText = findViewById(R.id.cert_sign_keyinfo);
    }

    /**
     * For status "4" or "3" it lists the encryption certificate's subject, issuer, validity,
     * signature algorithm and hex serial; "4" clears the info text, "3" shows a pending-update
     * notice. "0"/"1" and "2" only set a message and empty the list; any other status leaves the
     * text and the list unchanged.
     */
    private void refreshEncCertView() {
        if ("4".equals(certPresenter.getCertStatus()) || "3".equals(certPresenter.getCertStatus())) {
            infoAdapter.clear();
            // Without an encryption certificate the list stays empty and only the notice is shown.
            if (certPresenter.getEncCert() == null) {
                keyInfoText.setText("无加密证书");
                infoAdapter.clear();
            } else {
                if ("4".equals(certPresenter.getCertStatus())) {
                    keyInfoText.setText("");
                } else {
                    keyInfoText.setText("证书更新已提交，请联系管理员");
                }

                infoAdapter.addItem("颁发给：" + certPresenter.getEncCert().getSubjectDN().toString());
                infoAdapter.addItem("颁发者：" + certPresenter.getEncCert().getIssuerDN().toString());
                infoAdapter.addItem("有效期从 " + PrefsHelper.formatDate(certPresenter.getEncCert().getNotBefore()) + " 到 " + PrefsHelper.formatDate(certPresenter.getEncCert().getNotAfter()));
                infoAdapter.addItem("签名算法：" + certPresenter.getEncCert().getSigAlgName());
                // BigInteger.toString(16) gives lowercase hex with no prefix, e.g. a serial of 255
                // shows as "ff".
                infoAdapter.addItem("序列号：" + certPresenter.getEncCert().getSerialNumber().toString(16));

                long expiredTime = certPresenter.getSignCert().getNotAfter().getTime();
                long now = System.currentTimeMillis();
                // The menu appears once the date has passed or is at most 30 days away
                // (1000*60*60*24*30 = 2,592,000,000 ms); e.g. 10 days left shows it, 40 days left
                // does not. Only users whose identity is "mgr" get the menu.
                if (now >= expiredTime || (expiredTime - now <= 1000L * 60 * 60 * 24 * 30)) {
                    if ("mgr".equals(PrefsHelper.getUser(this).getIdentity())) {
                        menuLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else if ("0".equals(certPresenter.getCertStatus()) || "1".equals(certPresenter.getCertStatus())) {
            keyInfoText.setText("无证书，请先申请证书！");
            infoAdapter.clear();
        } else if ("2".equals(certPresenter.getCertStatus())) {
            keyInfoText.setText("证书申请已提交，请联系管理员");
            infoAdapter.clear();
        }
        // Runs after every branch, so the ListView redraws even when only the message changed.
        infoAdapter.notifyDataSetChanged();
    }

    /**
     * Same status handling as refreshEncCertView, but for the signing certificate; the status text
     * is set before the null check, so under "4" or "3" a missing signing certificate still shows
     * that text with an empty list.
     */
    private void refreshSignCertView() {
        if ("4".equals(certPresenter.getCertStatus()) || "3".equals(certPresenter.getCertStatus())) {

            if ("4".equals(certPresenter.getCertStatus())) {
                keyInfoText.setText("");
            } else {
                keyInfoText.setText("证书更新已提交，请联系管理员");
            }
            infoAdapter.clear();
            if (certPresenter.getSignCert() != null) {
                infoAdapter.addItem("颁发给：" + certPresenter.getSignCert().getSubjectDN().toString());
                infoAdapter.addItem("颁发者：" + certPresenter.getSignCert().getIssuerDN().toString());
                infoAdapter.addItem("有效期从 " + PrefsHelper.formatDate(certPresenter.getSignCert().getNotBefore()) + " 到 " + PrefsHelper.formatDate(certPresenter.getSignCert().getNotAfter()));
                infoAdapter.addItem("签名算法：" + certPresenter.getSignCert().getSigAlgName());
                infoAdapter.addItem("序列号：" + certPresenter.getSignCert().getSerialNumber().toString(16));

                    long expiredTime = certPresenter.getSignCert().getNotAfter().getTime();
                long now = System.currentTimeMillis();
                // Same 30-day window as in the encryption view, measured from the signing
                // certificate's end date.
                if (now >= expiredTime || (expiredTime - now <= 1000L * 60 * 60 * 24 * 30)) {
                    if ("mgr".equals(PrefsHelper.getUser(this).getIdentity())) {
                        menuLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else if ("0".equals(certPresenter.getCertStatus()) || "1".equals(certPresenter.getCertStatus())) {
            keyInfoText.setText("无证书，请先申请证书！");
            infoAdapter.clear();
        } else if ("2".equals(certPresenter.getCertStatus())) {
            keyInfoText.setText("证书申请已提交，请联系管理员");
            infoAdapter.clear();
        }
        infoAdapter.notifyDataSetChanged();
    }

    /**
     * Status "0" asks the presenter to request a certificate; any other status signs a new
     * certificate request locally through startSigning. A nonzero code (1001 no stored key info,
     * 1002 no request built) is shown with the code appended. Loading is hidden right after
     * startSigning returns, because the actual submission waits for CustomPinActivity's result.
     */
    private void submitCertRequest() {
        showLoading(true);
        if ("0".equals(certPresenter.getCertStatus())) {//请求证书
            certPresenter.requestCert();
        } else {
            int res = startSigning("19", "request");

            if (res != 0) {
                showMessage("生成P10失败，请检查密钥是否已正确生成！" + res);
            }
            showLoading(false);
        }
    }

    @Override
    public void onCertRequestSuccess(String s) {
        // On "0" the one-time menu guide is shown and "mgr" users get the menu; "4" hides the
        // menu; any other status shows it for "mgr" users.
        showLoading(false);
        if ("0".equals(certPresenter.getCertStatus())) {
            showMenuGuide();
            if ("mgr".equals(PrefsHelper.getUser(this).getIdentity())) {
                menuLayout.setVisibility(View.VISIBLE);
            }
        } else if ("4".equals(certPresenter.getCertStatus())) {
            menuLayout.setVisibility(View.GONE);
        } else {
            if ("mgr".equals(PrefsHelper.getUser(this).getIdentity())) {
                menuLayout.setVisibility(View.VISIBLE);
            }
        }

        // The encryption tab is offered only when status is "4" and an encryption certificate
        // exists.
        if ("4".equals(certPresenter.getCertStatus()) && certPresenter.getEncCert() != null) {
            encContainer.setVisibility(View.VISIBLE);
        } else {
            encContainer.setVisibility(View.GONE);
        }

        if (signSelected) {
            refreshSignCertView();
        } else
            refreshEncCertView();


        // A null or empty s skips the toast; the views are already redrawn.
        if (s != null && !"".equals(s)) {
            Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCertStatusChanged() {
        // Same layout updates as onCertRequestSuccess, keyed on each status: "0"/"1" show the
        // guide, "0" to "3" show the menu for "mgr" users, "4" hides it, and other values leave
        // the menu as it was.
        showLoading(false);
        if ("0".equals(certPresenter.getCertStatus()) || "1".equals(certPresenter.getCertStatus())) {
            showMenuGuide();
            if ("mgr".equals(PrefsHelper.getUser(this).getIdentity())) {
                menuLayout.setVisibility(View.VISIBLE);
            }
        } else if ("2".equals(certPresenter.getCertStatus())) {
            if ("mgr".equals(PrefsHelper.getUser(this).getIdentity())) {
                menuLayout.setVisibility(View.VISIBLE);
            }
        } else if ("3".equals(certPresenter.getCertStatus())) {
            if ("mgr".equals(PrefsHelper.getUser(this).getIdentity())) {
                menuLayout.setVisibility(View.VISIBLE);
            }
        } else if ("4".equals(certPresenter.getCertStatus())) {
            menuLayout.setVisibility(View.GONE);
        }

        if ("4".equals(certPresenter.getCertStatus()) && certPresenter.getEncCert() != null) {
            encContainer.setVisibility(View.VISIBLE);
        } else {
            encContainer.setVisibility(View.GONE);
        }

        if (signSelected) {
            refreshSignCertView();
        } else
            refreshEncCertView();
    }

    @Override
    public void showCertError(String msg) {
        showLoading(false);
        showMessage(msg);
    }

    @Override
    public void onKeySaved() {
        // Continues a request once the key is saved, signing a new certificate request exactly as
        // the non-"0" branch of submitCertRequest does.
        int res = startSigning("19", "request");

        if (res != 0) {
            showMessage("生成P10失败，请检查密钥是否已正确生成！" + res);
        }
        showLoading(false);
    }


    /**
     * Plain String list adapter; rows reuse convertView when given and are inflated without a
     * parent otherwise.
     */
    private class CertInfoAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String item = items.get(position);
            View v;
            if (convertView == null) {
                v = LayoutInflater.from(CertActivity.this).inflate(R.layout.activity_cert_info_item, null);
            } else {
                v = convertView;
            }

            TextView tv = v.findViewById(R.id.cert_item_info);
            tv.setText(item);

            // When indented, each row moves further right by its position: the left margin is 20 +
            // position*40 px, e.g. row 0 at 20 px and row 2 at 100 px, with an icon drawn before
            // the text.
            if (indented) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(20 + position * 40, 0, 0, 0);

                tv.setLayoutParams(lp);
                Drawable img = getResources().getDrawable(R.drawable.data);
                // setCompoundDrawables draws nothing for a drawable without bounds, so the bounds
                // are first set to its minimum size.
                img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
                tv.setCompoundDrawables(img, null, null, null);
            }

            return v;
        }
        public void addItem(String item) {
            items.add(item);
        }

        public void clear() {
            items.clear();
        }

        /**
         * Backing list for getCount, getItem and getView; addItem and clear change it, and callers
         * must then call notifyDataSetChanged.
         */
        private List<String> items = new ArrayList<String>();
        private boolean indented = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are built first so the presenter's callbacks can find them; loading stays visible
        // until loadCert answers through a callback.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cert);
        initViews();
        certPresenter = new CertPresenter(this);
        showLoading(true);
        certPresenter.loadCert();
    }

    /**
     * Shared between startSigning, which builds it, and onActivityResult, which attaches the
     * signature and submits it.
     */
    CertRequest certRequest = null;

    /**
     * Builds a certificate request for the current user's stored key and hands its data to be
     * signed to CustomPinActivity (type 4) under request code 1001. Returns 1001 when no key info
     * is stored, 1002 when certRequest is still null after building, and 0 once the PIN screen is
     * launched; the signature arrives later in onActivityResult.
     */
    public int startSigning(String id, String signType) {
        KeyInfo keyInfo = PrefsHelper.getKeyInfo(this, PrefsHelper.getUserId(this));
        if (keyInfo == null)
            return 1001;


        // The stored key's algorithm picks the signature algorithm: "SM2" gives SM3withSM2, "RSA"
        // gives SHA1withRSA, and anything else leaves an empty string.
        String alg = "";
        if (keyInfo.getAlg().equals("SM2")) {
            alg = "SM3withSM2";
        } else if (keyInfo.getAlg().equals("RSA")) {
            alg = "SHA1withRSA";
        }
        User user = PrefsHelper.getUser(this);
        String name = user.getName();
        String mobile = user.getMobile();
        String org = user.getUserOrg();//O
        String unit = user.getUnitName();//OU
        String province = user.getProvince();//L
        String city = user.getCity();//ST
        // The DN is built in the order CN, T, O, OU, ST, L and always ends with C=CN; null or
        // blank fields are skipped and values are trimmed. Example: name " A ", empty mobile and
        // org "X" give "CN=A,O=X,C=CN".
        String dn = "";
        if (name != null && !"".equals(name.trim())) {
            dn += "CN=" + name.trim();
        }

        if (mobile != null && !"".equals(mobile.trim())) {
            dn += ",T=" + mobile.trim();
        }

        if (org != null && !"".equals(org.trim())) {
            dn += ",O=" + org.trim();
        }

        if (unit != null && !"".equals(unit.trim())) {
            dn += ",OU=" + unit.trim();
        }

        if (city != null && !"".equals(city.trim())) {
            dn += ",ST=" + city.trim();
        }

        if (province != null && !"".equals(province.trim())) {
            dn += ",L=" + province.trim();
        }

        dn += ",";
        dn += "C=CN";

        try {
            // The public key is derived from the stored Base64 private key through
            // Sm2KeyStructure; each of the four caught exceptions is printed and leaves
            // certRequest as it was.
            PublicKey pub = Sm2KeyStructure.getInstance(PrefsHelper.base64Decode(keyInfo.getPrik())).getPublicKey();

            certRequest = new CertRequest(alg, dn, pub, null);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        }

        if (certRequest != null) {
            Intent i = new Intent(this, CustomPinActivity.class);
            i.putExtra("type", 4);
            i.putExtra("SignType", signType);
            i.putExtra("Data", certRequest.getSignData());
            startActivityForResult(i, 1001);
        } else {
            return 1002;
        }


        return 0;
    }

    @Override
    public void showError(String msg) {
        showMessage(msg);
        showLoading(false);
    }

    /**
     * Posted to menuLayout so its measured width and height are known when the showcase is sized,
     * 40 and 20 px smaller than the menu. singleUse("request_cert") lets the library report
     * hasFired once the guide has been shown for that id, and then nothing is shown. Its dismiss
     * button hides the guide and asks for the same confirmation as tapping the menu.
     */
    void showMenuGuide() {
        menuLayout.post(new Runnable() {
            @Override
            public void run() {
                ShowcaseConfig config = new ShowcaseConfig(menuLayout.getMeasuredWidth() - 40, menuLayout.getMeasuredHeight() - 20);
                config.setFullWidth(false);
                final MaterialShowcaseView showcaseView = new MaterialShowcaseView.Builder(CertActivity.this)
                        .setTarget(menuLayout)
                        .setConfig(config)
                        .setMaskColour(Color.argb(188, 0, 0, 0))
                        .setContentText("为确保业务正常使用，需要先申请证书\n点击高亮处申请证书")
                        .setDismissOnTouch(true)
                        .setDismissText("确定")
                        .setDismissTextColor(Color.argb(255, 255, 198, 109))
                        .singleUse("request_cert")
                        .build();

                if (!showcaseView.hasFired()) {
                    showcaseView.findViewById(R.id.tv_dismiss).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            showcaseView.hide();
                            AlertDialog.Builder builder = new AlertDialog.Builder(CertActivity.this);
                            builder.setMessage("此操作后，证书可能改变！您确定要进行此操作吗？");
                            builder.setPositiveButton(R.string.action_confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    CertActivity.this.submitCertRequest();
                                }
                            });
                            builder.setNegativeButton(R.string.action_cancel, null);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    });
                    showcaseView.show(CertActivity.this);
                    // After show, the view is stretched to the full display size from
                    // DisplayMetrics so its mask covers the whole screen.
                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                    ViewGroup.LayoutParams lp = showcaseView.getLayoutParams();
                    lp.height = dm.heightPixels;
                    lp.width = dm.widthPixels;
                    showcaseView.setLayoutParams(lp);


                }
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Only request code 1001 with RESULT_OK is handled. The returned "Data" bytes become the
        // request's signature, and the DER-encoded request is Base64-encoded and passed to
        // submitRequest; a null signature shows a failure message.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            byte[] sign = data.getByteArrayExtra("Data");
            if (sign != null) {
                if (certRequest != null) {
                    certRequest.setSignature(sign);
                    showLoading(true);
                    try {
                        certPresenter.submitRequest(PrefsHelper.base64Encode(certRequest.getEncoded()));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                showMessage("签名失败");
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The tab buttons swap background shapes and text colours so the selected side is green
        // with white text, then that tab is redrawn.
        if (v.getId() == R.id.btn_cert_sign) {
            signButton.setBackgroundResource(R.drawable.shape_corners_l_green);
            encButton.setBackgroundResource(R.drawable.shape_corners_r_white);
            signButton.setTextColor(getResources().getColor(R.color.white));
            encButton.setTextColor(getResources().getColor(R.color.blue_theme));
            signSelected = true;
            refreshSignCertView();
        } else if (v.getId() == R.id.btn_cert_enc) {
            signButton.setBackgroundResource(R.drawable.shape_corners_l_white);
            encButton.setBackgroundResource(R.drawable.shape_corners_r_green);
            signButton.setTextColor(getResources().getColor(R.color.blue_theme));
            encButton.setTextColor(getResources().getColor(R.color.white));
            signSelected = false;
            refreshEncCertView();
        } else if (v.getId() == R.id.menu_layout) {
            // Menu taps within 90,000 ms (90 s) of GlobalState.lastRequestTime are refused with a
            // toast; e.g. 60 s after the last request is blocked, 95 s is allowed.
            if((System.currentTimeMillis()-GlobalState.lastRequestTime)<90000L){
                Toast.makeText(this,"请稍后再试",Toast.LENGTH_SHORT).show();
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("此操作后，证书可能改变！您确定要进行此操作吗？");
            builder.setPositiveButton(R.string.action_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CertActivity.this.submitCertRequest();
                }
            });
            builder.setNegativeButton(R.string.action_cancel, null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    public void showRequestError(String msg) {
        // Hides the loading indicator before showing the request error.
        showLoading(false);
        showMessage(msg);
    }
}
