package secure.config;

/**
 * Reads a configuration value, giving defaultValue when there is none.
 */
public interface ConfigReader {

    String getString(String key, String defaultValue);
}
