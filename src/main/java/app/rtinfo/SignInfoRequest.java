/*
 * Declares one asynchronous request whose callback receives a ResultInfo wrapping a list of
 * SignInfo. The returned Disposable cancels delivery.
 */
package app.rtinfo;

import com.prinevia.suremobilekey.struct.ResultInfo;
import com.prinevia.suremobilekey.struct.SignInfo;

import app.callback.ResultCallback;
import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.Map;

public interface SignInfoRequest {

    Disposable request(Map<String, String> params, ResultCallback<ResultInfo<List<SignInfo>>> callback);
}
