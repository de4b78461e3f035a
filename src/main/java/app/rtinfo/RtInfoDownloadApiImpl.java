package app.rtinfo;

import com.prinevia.suremobilekey.struct.RtInfo;

import app.api.ApiClient;
import app.callback.ResultCallback;
import l4.Disposable;
import n4.Consumer;

import java.util.Map;

/**
 * All three methods issue the same requestRtInfo call with identical handling, so the choice does
 * not change the request sent.
 */
public class RtInfoDownloadApiImpl implements RtInfoDownloadApi {


    @Override
    public Disposable requestRtInfo(final Map<String, String> paramsMap, final ResultCallback<RtInfo> callback) {
        return ApiClient.getInstance().getApiService()
                .requestRtInfo(paramsMap)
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
                        callback.onFailure();
                    }
                });
    }

    @Override
    public Disposable requestRtInfoRetry(final Map<String, String> paramsMap, final ResultCallback<RtInfo> callback) {
        return ApiClient.getInstance().getApiService()
                .requestRtInfo(paramsMap)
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
                        callback.onFailure();
                    }
                });
    }

    @Override
    public Disposable requestRtInfoBackup(final Map<String, String> paramsMap, final ResultCallback<RtInfo> callback) {
        return ApiClient.getInstance().getApiService()
                .requestRtInfo(paramsMap)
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
                        callback.onFailure();
                    }
                });
    }
}
