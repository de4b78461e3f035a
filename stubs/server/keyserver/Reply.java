package keyserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the key server: one reply, {"code":"0","msg":"...","data":"..."} (code and data
 * are strings; structured data is JSON text inside data), or a raw JSON object for getPushMsg.
 */
public class Reply {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    private final Object body;

    private Reply(Object body) {
        this.body = body;
    }

    public static Reply of(String code, String msg, String data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("msg", msg);
        m.put("data", data);
        return new Reply(m);
    }

    public static Reply ok(String data) {
        return of("0", "成功", data);
    }

    /** data is the JSON text of the object */
    public static Reply okJson(Object data) {
        return ok(GSON.toJson(data));
    }

    public static Reply fail(String msg) {
        return of("1", msg, "");
    }

    public static Reply expired() {
        return of("1002", "登录已过期,请重新登录", "");
    }

    /** the object itself is the reply */
    public static Reply raw(Object body) {
        return new Reply(body);
    }

    public String toJson() {
        return GSON.toJson(body);
    }

    /** the reply's code as text (used for the console line) */
    public String code() {
        return body instanceof Map ? String.valueOf(((Map<?, ?>) body).get("code")) : "";
    }
}
