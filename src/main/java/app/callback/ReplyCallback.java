package app.callback;

import com.prinevia.suremobilekey.struct.RtInfo;

/**
 * A key-server reply as the account presenters take it: code "0" goes to onDone; any other reply
 * goes to onError with the server's message, no reply or a failed request with "请求失败".
 */
public abstract class ReplyCallback implements ResultCallback<RtInfo> {

    @Override
    public void onSuccess(RtInfo rtInfo) {
        if (rtInfo == null || !rtInfo.getCode().equals("0")) {
            onError(rtInfo == null ? "请求失败" : rtInfo.getMsg());
            return;
        }
        onDone(rtInfo);
    }

    @Override
    public void onFailure() {
        onError("请求失败");
    }

    protected abstract void onDone(RtInfo rtInfo);

    protected abstract void onError(String msg);
}
