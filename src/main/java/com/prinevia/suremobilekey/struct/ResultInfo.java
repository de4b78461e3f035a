package com.prinevia.suremobilekey.struct;

/**
 * A key-server reply whose data is structured (code 0 is success).
 */
public class ResultInfo<T> {
    private int code;
    private String msg;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
