package app.rtinfo;

import com.prinevia.suremobilekey.struct.RtInfo;

import app.api.ApiClient;
import app.callback.ResultCallback;
import l4.Disposable;
import n4.Consumer;

import java.util.Map;

/**
 * Hands the response to onSuccess unchanged; every error becomes a plain onFailure without its
 * cause.
 */
public class SilentRtInfoQuery implements RtInfoQuery {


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
