/*
 * Contract for one asynchronous RtInfo request: a parameter map in, the result through a callback,
 * and a Disposable returned.
 */
package app.rtinfo;

import com.prinevia.suremobilekey.struct.RtInfo;

import app.callback.ResultCallback;
import io.reactivex.disposables.Disposable;

import java.util.Map;

/**
 * @Description 获取rtInfo
 */
public interface RtInfoFetcher {

    Disposable request(Map<String, String> params, ResultCallback<RtInfo> callback);
}
