package app.api;

import com.prinevia.suremobilekey.struct.ResultInfo;
import com.prinevia.suremobilekey.struct.RtInfo;
import com.prinevia.suremobilekey.struct.SignInfo;

import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The key server's one entry point: every request is a form map carrying "CMD" (and usually
 * "Token").
 */
public interface ApiService {

    @FormUrlEncoded
    @POST("api")
    Observable<RtInfo> requestRtInfo(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("api")
    Observable<ResultInfo<List<SignInfo>>> requestSignInfo(@FieldMap Map<String, String> params);
}
