package testsupport;

import java.lang.reflect.Proxy;

import app.callback.ResultCallback;
import io.reactivex.disposables.Disposables;

/**
 * A stand-in for one of the rtinfo request interfaces (RtInfoLoader, KeyRequestApi, ...): every
 * request succeeds at once with a null reply.
 */
public final class NullReply {
    private NullReply() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T of(Class<T> api) {
        return (T) Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[]{api}, (proxy, method, args) -> {
            ((ResultCallback<Object>) args[1]).onSuccess(null);
            return Disposables.empty();
        });
    }
}
