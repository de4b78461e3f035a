/*
 * Process-wide map from key to Processor, where each Processor derives a string from Options.
 * Registering a key that is already present replaces the earlier processor, and getProcessors
 * returns the live map rather than a copy.
 */
package agconnect;

import java.util.HashMap;
import java.util.Map;

public final class ProcessorRegistry {
    private static final Map<String, Processor> registry = new HashMap<>();

    public static Map<String, Processor> getProcessors() {
        return registry;
    }

    public static void register(String key, Processor processor) {
        registry.put(key, processor);
    }

    public interface Processor {
        String process(Options options);
    }
}
