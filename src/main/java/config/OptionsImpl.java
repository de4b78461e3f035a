/*
 * Builds an Options object from a context, region, JSON stream and overrides. The constructor
 * copies the override map and interceptor list and parses the whole stream once. getString then
 * resolves a slash-separated key against overrides, registered processors and the parsed JSON, in
 * that order. A missing or unreadable stream leaves an empty object, so every JSON lookup then
 * returns null.
 */
package config;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import agconnect.Options;
import agconnect.ProcessorRegistry;
import agconnect.Region;
import interceptor.Interceptor;

/**
 * Options read from a JSON configuration stream (keys are paths like "client/app_id"), with
 * custom values and registered processors taking precedence.
 */
public class OptionsImpl implements Options {

    private final Context context;
    private final String packageName;
    private final Region region;
    private final Map<String, String> customConfig;
    private final List<Interceptor> interceptors;
    private final String identifier;
    private final JSONObject json;

    public OptionsImpl(Context context, String packageName, Region region, InputStream input,
                       Map<String, String> customConfig, List<Interceptor> interceptors, String identifier) {
        this.context = context;
        this.packageName = packageName;
        this.region = region;
        // Copied so later changes to the caller's map or list do not show here; both must be
        // non-null, as the copy constructors throw on null.
        this.customConfig = new HashMap<>(customConfig);
        this.interceptors = new ArrayList<>(interceptors);
        this.identifier = identifier;
        this.json = readJson(input);
    }

    private static JSONObject readJson(InputStream input) {
        if (input == null) {
            return new JSONObject();
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 4096-byte chunks until read reports -1, then decodes the collected bytes as
            // UTF-8 in one go.
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The text must be a JSON object; an array or an empty stream throws JSONException and
            // yields the empty object from the catch.
            return new JSONObject(new String(out.toByteArray(), "UTF-8"));
        } catch (IOException | JSONException e) {
            Log.e("OptionsImpl", "configuration not readable: " + e.getMessage());
            return new JSONObject();
        } finally {
            try {
                // Runs on success and failure alike, so a non-null stream is closed once reading
                // ends.
                input.close();
            } catch (IOException ignored) {
                // nothing more to read
            }
        }
    }

    @Override
    public Region getRegion() {
        return region;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public String getPackageName() {
        return packageName != null ? packageName : context.getPackageName();
    }

    /**
     * A custom value first, then a processor registered for the key, then the configuration
     * stream; null when none has it.
     */
    @Override
    public String getString(String key) {
        if (key == null) {
            return null;
        }
        // So "/client/app_id" and "client/app_id" reach the same override, processor and JSON
        // entry.
        String path = key.startsWith("/") ? key.substring(1) : key;
        if (customConfig.containsKey(path)) {
            return customConfig.get(path);
        }
        ProcessorRegistry.Processor processor = ProcessorRegistry.getProcessors().get(path);
        if (processor != null) {
            return processor.process(this);
        }
        Object node = json;
        // Example: with {"client":{"app_id":123}}, "client/app_id" descends to 123 and returns
        // "123"; "client/app_id/x" reaches a non-object and returns null.
        for (String part : path.split("/")) {
            if (!(node instanceof JSONObject)) {
                return null;
            }
            node = ((JSONObject) node).opt(part);
        }
        // Only leaf values are returned; a path ending on an object, such as "client", gives null.
        return node == null || node instanceof JSONObject ? null : String.valueOf(node);
    }
}
