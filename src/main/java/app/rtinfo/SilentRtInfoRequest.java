package app.rtinfo;

import com.prinevia.suremobilekey.struct.RtInfo;

import app.api.ApiClient;
import app.callback.ResultCallback;
import l4.Disposable;
import n4.Consumer;

import java.util.Map;

/**
 * Passes the server response straight to onSuccess; any error is reduced to a bare onFailure with
 * no detail.
 */
public class SilentRtInfoRequest implements RtInfoRequest {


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
                         // The throwable is dropped here, so callers cannot tell failure causes
                         // apart.
                         callback.onFailure();
                    }
                });
    }
}
