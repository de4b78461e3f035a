/*
 * Serves both KeyRequestApi and RtInfoSessionApi with one set of four methods, because both
 * interfaces declare the same signatures. Every method sends the given map to the same
 * requestRtInfo endpoint of the shared ApiClient service. The call runs on RxJava's io scheduler,
 * and the outcome is delivered on the Android main thread. A result goes to onSuccess; any error
 * goes to onFailure without its cause, and only requestKey logs the stack trace first. The class
 * holds no state, so calls are independent.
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

public class KeyRequestApiImpl implements KeyRequestApi, RtInfoSessionApi {


    @Override
    public Disposable requestRtInfo(final Map<String, String> paramsMap, final ResultCallback<RtInfo> callback) {
        // subscribeOn keeps the network call off the main thread, and observeOn moves both
        // callbacks onto it, so callback code may touch the UI. Disposing the returned Disposable
        // stops either callback from running.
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
                        // The throwable is dropped here, so callers learn only that the request
                        // failed.
                        callback.onFailure();
                    }
                });
    }

    @Override
    public Disposable requestRtInfoRetry(final Map<String, String> paramsMap, final ResultCallback<RtInfo> callback) {
        // Builds exactly the same single request as requestRtInfo from the given parameter map.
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
    public Disposable requestKey(final Map<String, String> paramsMap, final ResultCallback<RtInfo> callback) {
        // Calls the same requestRtInfo endpoint as the other methods; only its error path differs.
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
                        // Appends each stack frame after a CR LF and a tab, giving one frame per
                        // indented line; the message and cause are not included. The text is
                        // logged at info level before onFailure is called.
                        StackTraceElement[] stackTrace = throwable.getStackTrace();
                        String err = "";
                        for (int i = 0; i < stackTrace.length; i++) {
                            err += "\r\n\t" + stackTrace[i].toString();
                        }
                        Log.i("dyh", "genKey err:" + err);
                        callback.onFailure();
                    }
                });
    }

    @Override
    public Disposable requestRtInfoFallback(final Map<String, String> paramsMap, final ResultCallback<RtInfo> callback) {
        // Same chain as requestRtInfo, with errors reported without any logging.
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
