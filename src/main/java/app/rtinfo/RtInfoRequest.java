/*
 * Declares one asynchronous RtInfo request that returns a Disposable; results arrive through the
 * given callback.
 */
package app.rtinfo;

import com.prinevia.suremobilekey.struct.RtInfo;

import app.callback.ResultCallback;
import io.reactivex.disposables.Disposable;

import java.util.Map;

public interface RtInfoRequest {

    Disposable request(Map<String, String> params, ResultCallback<RtInfo> callback);
}
