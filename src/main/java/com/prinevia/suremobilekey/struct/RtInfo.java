package com.prinevia.suremobilekey.struct;

/**
 * The key server's reply: code "0" is success; data is a string (JSON text, base64 or a number).
 */
public class RtInfo {
    private String code;
    private String msg;
    private String data;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getData() {
        return data;
    }
}
