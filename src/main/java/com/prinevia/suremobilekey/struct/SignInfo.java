package com.prinevia.suremobilekey.struct;

/**
 * A request pushed by the key server: msgType "sign", "certDead" or "nopinDead"; for "sign" the
 * content (base64) to sign for appId, under the request's own appCode.
 */
public class SignInfo {
    private String msgType;
    private String appId;
    private String appCode;
    private String content;
    private String digest;

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDigest() {
        return digest;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }
}
