package com.prinevia.suremobilekey.struct;

/**
 * One row of the certificate details: a label and its value.
 */
public class CertDetailInfo {
    private String key;
    private String value;

    public CertDetailInfo(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
