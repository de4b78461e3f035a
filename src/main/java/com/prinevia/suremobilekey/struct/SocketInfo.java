package com.prinevia.suremobilekey.struct;

/**
 * A WebSocket message from the key server: type ("SIGN") and its data.
 */
public class SocketInfo<T> {
    private String type;
    private T data;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
