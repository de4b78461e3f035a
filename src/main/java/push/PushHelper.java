package push;

/**
 * Keeps the app's sign-request delivery in step with its push token.
 */
public interface PushHelper {

    void syncToken();
}
