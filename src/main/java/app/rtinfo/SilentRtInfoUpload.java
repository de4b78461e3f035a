/*
 * Issues one requestRtInfo call on the shared API service with the given parameters; the network
 * work runs on the io scheduler and callbacks run on the main thread. The RtInfo result goes to
 * onSuccess. Failures reach onFailure silently, and the Disposable lets the caller cancel before
 * either fires.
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

public class SilentRtInfoUpload implements RtInfoUpload {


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
