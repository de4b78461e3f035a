/*
 * Implements the three download requests with one identical chain each. The map goes to the shared
 * service's requestRtInfo call, which runs on the io scheduler, and the outcome is delivered on
 * the Android main thread. A result is passed to onSuccess, and every error becomes onFailure with
 * no logging and no detail. The methods differ only in name, keep no state and may be called in
 * any order.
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

public class RtInfoDownloadApiImpl implements RtInfoDownloadApi {


    @Override
    public Disposable requestRtInfo(final Map<String, String> paramsMap, final ResultCallback<RtInfo> callback) {
        // Returning the Disposable lets the caller cancel the call, after which neither callback
        // fires.
        return ApiClient.getInstance().getApiService()
                .requestRtInfo(paramsMap)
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

    @Override
    public Disposable requestRtInfoRetry(final Map<String, String> paramsMap, final ResultCallback<RtInfo> callback) {
        // Issues the same single requestRtInfo call, with the same scheduling and callbacks, as
        // requestRtInfo above.
        return ApiClient.getInstance().getApiService()
                .requestRtInfo(paramsMap)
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

    @Override
    public Disposable requestRtInfoBackup(final Map<String, String> paramsMap, final ResultCallback<RtInfo> callback) {
        // Identical chain to requestRtInfo, built from the same parameter map and reporting
        // through the same two callbacks.
        return ApiClient.getInstance().getApiService()
                .requestRtInfo(paramsMap)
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
