package app.callback;

/**
 * Outcome of a key-server request: the reply, or a failure without detail.
 */
public interface ResultCallback<T> {

    void onSuccess(T data);

    void onFailure();
}
