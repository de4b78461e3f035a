package interceptor;

/**
 * A hook that options carry for the services built on them; the options only keep the list.
 */
public interface Interceptor {
}
