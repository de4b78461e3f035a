/*
 * Loads RtInfo with a single requestRtInfo call on the shared API service. It subscribes on
 * RxJava's io scheduler and observes on the Android main thread, so the callback runs there. A
 * received RtInfo goes straight to onSuccess; a failure is logged in full and then reported
 * through onFailure.
 */
package app.rtinfo;

import android.util.Log;

import com.prinevia.suremobilekey.struct.RtInfo;

import app.api.ApiClient;
import app.callback.ResultCallback;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

public class LoggingRtInfoLoader implements RtInfoLoader {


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
                        // The logged text lists the cause, the message and each stack frame in
                        // that order, one per CR LF tab line. String concatenation prints a
                        // missing cause or message as null.
                        StackTraceElement[] stackTrace = throwable.getStackTrace();
                        String err = "";
                        err += "\r\n\t" + throwable.getCause();
                        err += "\r\n\t" + throwable.getMessage();
                        for (int i = 0; i < stackTrace.length; i++) {
                            err += "\r\n\t" + stackTrace[i].toString();
                        }
                        Log.i("customRequest", "Error: " + err);
                        callback.onFailure();
                    }
                });
    }
}
