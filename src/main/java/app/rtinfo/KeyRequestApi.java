/*
 * Declares four asynchronous requests with the same shape. Each takes a string parameter map and a
 * callback that receives an RtInfo, and returns a Disposable that lets the caller cancel delivery.
 */
package app.rtinfo;

import com.prinevia.suremobilekey.struct.RtInfo;

import app.callback.ResultCallback;
import io.reactivex.disposables.Disposable;

import java.util.Map;

public interface KeyRequestApi {

    Disposable requestRtInfo(Map<String, String> paramsMap, ResultCallback<RtInfo> callback);

    Disposable requestRtInfoRetry(Map<String, String> paramsMap, ResultCallback<RtInfo> callback);

    /**
     * 到server去生成key
     */
    Disposable requestKey(Map<String, String> paramsMap, ResultCallback<RtInfo> callback);

    Disposable requestRtInfoFallback(Map<String, String> paramsMap, ResultCallback<RtInfo> callback);
}
