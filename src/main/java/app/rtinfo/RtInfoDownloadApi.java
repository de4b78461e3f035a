/*
 * Declares three asynchronous RtInfo requests with the same shape: a string parameter map in, the
 * result through a callback, and a Disposable back for cancellation.
 */
package app.rtinfo;

import com.prinevia.suremobilekey.struct.RtInfo;

import app.callback.ResultCallback;
import io.reactivex.disposables.Disposable;

import java.util.Map;

public interface RtInfoDownloadApi {

    Disposable requestRtInfo(Map<String, String> paramsMap, ResultCallback<RtInfo> callback);

    Disposable requestRtInfoRetry(Map<String, String> paramsMap, ResultCallback<RtInfo> callback);

    Disposable requestRtInfoBackup(Map<String, String> paramsMap, ResultCallback<RtInfo> callback);
}
