/*
 * Declares four asynchronous RtInfo calls with identical signatures. KeyRequestApiImpl implements
 * it together with KeyRequestApi, since both declare the same four methods.
 */
package app.rtinfo;

import com.prinevia.suremobilekey.struct.RtInfo;

import app.callback.ResultCallback;
import io.reactivex.disposables.Disposable;

import java.util.Map;

public interface RtInfoSessionApi {

    Disposable requestRtInfo(Map<String, String> paramsMap, ResultCallback<RtInfo> callback);

    Disposable requestRtInfoRetry(Map<String, String> paramsMap, ResultCallback<RtInfo> callback);

    Disposable requestKey(Map<String, String> paramsMap, ResultCallback<RtInfo> callback);

    Disposable requestRtInfoFallback(Map<String, String> paramsMap, ResultCallback<RtInfo> callback);
}
