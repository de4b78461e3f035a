/*
 * Requests a list of SignInfo wrapped in ResultInfo through the API service's requestSignInfo
 * call. The call runs off the main thread on the io scheduler, and the callback runs on the
 * Android main thread. The wrapped result reaches onSuccess unchanged, so any status inside
 * ResultInfo is left to the caller. Errors are logged with cause, message and stack trace before
 * onFailure.
 */
package app.rtinfo;

import android.util.Log;

import com.prinevia.suremobilekey.struct.ResultInfo;
import com.prinevia.suremobilekey.struct.SignInfo;

import app.api.ApiClient;
import app.callback.ResultCallback;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Map;

public class LoggingSignInfoRequest implements SignInfoRequest {


    @Override
    public Disposable request(final Map<String, String> params, final ResultCallback<ResultInfo<List<SignInfo>>> callback) {
        return ApiClient.getInstance().getApiService()
                .requestSignInfo(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResultInfo<List<SignInfo>>>() {
                    @Override
                    public void accept(ResultInfo<List<SignInfo>> rtInfo) {
                        callback.onSuccess(rtInfo);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Puts each part on its own line after CR LF and a tab. The whole text is
                        // logged at info level with a sign-error prefix.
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
