/*
 * Provides two RtInfo requests that build the same chain: the shared service's requestRtInfo call
 * with the given map, run on the io scheduler and observed on the Android main thread. A result
 * goes to onSuccess. On error, the cause, message and stack trace are logged at info level, under
 * a different tag in each method, before onFailure. Only request belongs to SignRtInfoApi;
 * requestSign is reachable only through this concrete class.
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

public class SignRtInfoApiImpl implements SignRtInfoApi {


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
                        // The log text puts the cause, the message and every stack frame on
                        // separate CR LF tab lines, so a null cause or message shows as null.
                        StackTraceElement[] stackTrace = throwable.getStackTrace();
                        String err = "";
                        err += "\r\n\t" + throwable.getCause();
                        err += "\r\n\t" + throwable.getMessage();
                        for (int i = 0; i < stackTrace.length; i++) {
                            err += "\r\n\t" + stackTrace[i].toString();
                        }
                        Log.i("11111111111111111111111", "sign err:" + err);
                        callback.onFailure();
                    }
                });
    }


    /**
     * Public but not part of the interface, so callers need a SignRtInfoApiImpl reference. It
     * differs from request only in its log tag.
     */
    public Disposable requestSign(final Map<String, String> paramsMap, final ResultCallback<RtInfo> callback) {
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
                        StackTraceElement[] stackTrace = throwable.getStackTrace();
                        String err = "";
                        err += "\r\n\t" + throwable.getCause();
                        err += "\r\n\t" + throwable.getMessage();
                        for (int i = 0; i < stackTrace.length; i++) {
                            err += "\r\n\t" + stackTrace[i].toString();
                        }
                        Log.i("dyh", "sign err:" + err);
                        callback.onFailure();
                    }
                });
    }
}
