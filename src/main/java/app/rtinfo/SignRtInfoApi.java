/*
 * Single-method contract whose implementation returns a Disposable and reports the RtInfo outcome
 * through the supplied callback.
 */
package app.rtinfo;

import com.prinevia.suremobilekey.struct.RtInfo;

import app.callback.ResultCallback;
import io.reactivex.disposables.Disposable;

import java.util.Map;

public interface SignRtInfoApi {
    /**
     * 签名时获取rtInfo
     */
    Disposable request(Map<String, String> params, ResultCallback<RtInfo> callback);

}
