/*
 * Runs a single requestRtInfo call with the given map on RxJava's io scheduler and switches to the
 * Android main thread for the callback. RtInfo is forwarded to onSuccess. Any error is swallowed
 * into a bare onFailure call, leaving no log and no cause.
 */
package app.rtinfo;

import com.prinevia.suremobilekey.struct.RtInfo;

import app.api.ApiClient;
import app.callback.ResultCallback;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

public class SilentRtInfoSync implements RtInfoSync {


    @Override
    public Disposable request(final Map<String, String> params, final ResultCallback<RtInfo> callback) {
        return ApiClient.getInstance().getApiService()
                .requestRtInfo(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<RtInfo>() {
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
