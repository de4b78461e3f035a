/*
 * Carries a key operation's result across processes as a Parcelable. writeToParcel writes the
 * type, error code, message and data in that order, and the Parcel constructor reads them back in
 * the same order. Both sides must keep that order in step.
 */
package com.prinevia.suremobilekey;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A key operation's result as handed to the calling app: its type, an error code (0 = success),
 * an error message and the result data.
 */
public class SureResultVo implements Parcelable {
    private int type;
    private int errorCode;
    private String errorMsg;
    private byte[] data;

    public SureResultVo(int type, int errorCode, String errorMsg, byte[] data) {
        this.type = type;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.data = data;
    }

    protected SureResultVo(Parcel in) {
        type = in.readInt();
        errorCode = in.readInt();
        errorMsg = in.readString();
        // createByteArray gives null back when null was written.
        data = in.createByteArray();
    }

    /**
     * Android finds this static CREATOR field by name to rebuild objects from a Parcel.
     */
    public static final Creator<SureResultVo> CREATOR = new Creator<SureResultVo>() {
        @Override
        public SureResultVo createFromParcel(Parcel in) {
            return new SureResultVo(in);
        }

        @Override
        public SureResultVo[] newArray(int size) {
            return new SureResultVo[size];
        }
    };

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public int describeContents() {
        // Holds no file descriptors, so no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(errorCode);
        // writeString accepts null, and the constructor's readString then gives null back.
        dest.writeString(errorMsg);
        dest.writeByteArray(data);
    }
}
