package secure.config;

/**
 * One way of reading the project's configuration values.
 */
public interface ValueReader {

    String readValue(String key, String defValue);
}
