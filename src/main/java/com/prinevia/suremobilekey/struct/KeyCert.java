/*
 * Groups the key material and certificates for one AppId and UserId: a signing key pair and
 * certificate, an encryption key pair and certificate, the key algorithm, a root certificate and a
 * status. Every value is a string held exactly as set, with no parsing, validation or encoding
 * here, and each setter assigns its capitalized field directly.
 */
package com.prinevia.suremobilekey.struct;

public class KeyCert {
    private String AppId;
    private String UserId;
    /**
     * SignPubkey, SignPrikeyCli and SignCert together make up the signing set.
     */
    private String SignPubkey;
    private String SignPrikeyCli;
    private String SignCert;
    /**
     * EncPubkey, EncPrikey and EncCert make up the matching encryption set.
     */
    private String EncPubkey;
    private String EncPrikey;
    private String EncCert;
    private String KeyAlg;
    private String RootCert;
    /**
     * Status is a String here, unlike the int Status kept by User.
     */
    private String Status;

    public String getAppId() {
        return AppId;
    }

    public String getEncCert() {
        return EncCert;
    }

    public String getEncPrikey() {
        return EncPrikey;
    }

    public String getEncPubkey() {
        return EncPubkey;
    }

    public String getKeyAlg() {
        return KeyAlg;
    }

    public String getRootCert() {
        return RootCert;
    }

    public String getSignCert() {
        return SignCert;
    }

    public String getSignPrikeyCli() {
        return SignPrikeyCli;
    }

    public String getSignPubkey() {
        return SignPubkey;
    }

    public String getStatus() {
        return Status;
    }

    public String getUserId() {
        return UserId;
    }

    public void setAppId(String appId) {
        AppId = appId;
    }

    public void setEncCert(String encCert) {
        EncCert = encCert;
    }

    public void setEncPrikey(String encPrikey) {
        EncPrikey = encPrikey;
    }

    public void setEncPubkey(String encPubkey) {
        EncPubkey = encPubkey;
    }

    public void setKeyAlg(String keyAlg) {
        KeyAlg = keyAlg;
    }

    public void setRootCert(String rootCert) {
        RootCert = rootCert;
    }

    public void setSignCert(String signCert) {
        SignCert = signCert;
    }

    public void setSignPrikeyCli(String signPrikeyCli) {
        SignPrikeyCli = signPrikeyCli;
    }

    public void setSignPubkey(String signPubkey) {
        SignPubkey = signPubkey;
    }

    public void setStatus(String status) {
        Status = status;
    }

    public void setUserId(String userId) {
        UserId = userId;
    }
}
