/*
 * Shows one X.509 certificate as a list of label and value rows. onCreate binds a
 * CertDetailAdapter to certInfoList and decodes the "data" byte extra sent by CertActivity with
 * CertificateUtils.readCertificate and the "PrineviaJCE" provider name. It then adds rows for
 * version, hex serial, algorithm, issuer, validity, subject, hex public key and SHA-1 fingerprint,
 * and notifies the adapter.
 */
package com.prinevia.suremobilekey.module.cert;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prinevia.suremobilekey.R;
import com.prinevia.suremobilekey.module.BaseActivity;
import com.prinevia.suremobilekey.struct.CertDetailInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import app.cert.CertDetailAdapter;
import app.device.CertificateUtils;
import app.device.PrefsHelper;

public class CertDetailActivity extends BaseActivity {
    /**
     * The adapter holds this same list, so rows added later appear after notifyDataSetChanged.
     */
    private List<CertDetailInfo> certInfoList=new ArrayList<CertDetailInfo>();
    private CertDetailAdapter detailAdapter=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_certdetail);
        ((TextView)findViewById(R.id.title_text)).setText("证书详细信息");
        ((ImageView)findViewById(R.id.title_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CertDetailActivity.this.finish();
            }
        });


        ((ListView)findViewById(R.id.cert_item_list)).setAdapter(detailAdapter=new CertDetailAdapter(this,certInfoList));

        byte[] data=getIntent().getByteArrayExtra("data");
        X509Certificate x509Cert=null;
        // An IOException leaves x509Cert null, and the screen then shows an empty list.
        try {
            ByteArrayInputStream  inputStream = new ByteArrayInputStream(data);
            x509Cert = CertificateUtils.readCertificate(inputStream, "PrineviaJCE");
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(x509Cert!=null){
            // Rows are added in display order; getVersion returns 3 for a v3 certificate, shown as
            // "V3".
            certInfoList.add(new CertDetailInfo("版本","V"+x509Cert.getVersion()));
            certInfoList.add(new CertDetailInfo("序列号",x509Cert.getSerialNumber().toString(16)));
            certInfoList.add(new CertDetailInfo("签名算法",x509Cert.getSigAlgName()));
            certInfoList.add(new CertDetailInfo("颁发者",x509Cert.getIssuerDN().toString()));
            certInfoList.add(new CertDetailInfo("有效期从",PrefsHelper.formatDate(x509Cert.getNotBefore())));
            certInfoList.add(new CertDetailInfo("到",PrefsHelper.formatDate(x509Cert.getNotAfter())));
            certInfoList.add(new CertDetailInfo("使用者",x509Cert.getSubjectDN().toString()));
            certInfoList.add(new CertDetailInfo("公钥",PrefsHelper.toHex(x509Cert.getPublicKey().getEncoded())));
            certInfoList.add(new CertDetailInfo("指纹算法","SHA1"));
            // The fingerprint is the hex SHA-1 of the full DER encoding; if encoding fails, only
            // this row is left out.
            try {
                certInfoList.add(new CertDetailInfo("指纹",PrefsHelper.sha1HexOfBytes(x509Cert.getEncoded())));
            } catch (CertificateEncodingException e) {
                e.printStackTrace();
            }
        }

        // Rows were added after setAdapter, so the list must be told to refresh.
        if(detailAdapter!=null){
            detailAdapter.notifyDataSetChanged();
        }
    }
}
