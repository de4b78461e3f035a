package app.rtinfo;

import com.prinevia.suremobilekey.struct.RtInfo;

import app.api.ApiClient;
import app.callback.ResultCallback;
import l4.Disposable;
import n4.Consumer;

import java.util.Map;

/**
 * Sends the parameters through requestRtInfo; the response goes to onSuccess unchanged and any
 * error to a bare onFailure.
 */
public class SilentRtInfoUpload implements RtInfoUpload {


    @Override
    public Disposable request(final Map<String, String> params, final ResultCallback<RtInfo> callback) {
        return ApiClient.getInstance().getApiService()
                .requestRtInfo(params)
                .m(a5.a_2.a())
                .c(k4.a_2.a())
                .i(new Consumer<RtInfo>() {
                    @Override
                    public void accept(RtInfo rtInfo) {
                        callback.onSuccess(rtInfo);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // The throwable is discarded, so no failure detail reaches the caller.
                        callback.onFailure();
                    }
                });
    }
}
