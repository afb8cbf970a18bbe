package com.meldavik.vms.util.debug;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Named diagnostic context which holds properties that should be added to
 * a log message
 */
public class DiagnosticContext {

    /**
     * A context property map.
     */
    private final Map<String, Object> PROPERTIES = new ConcurrentHashMap<>();

    private String name;
    private String id;

    public DiagnosticContext(String name, String id) {
        this.id = id;
        this.name = name;
    }

    /**
     * Associates a value with a key; null values are ignored
     * @param key the item key
     * @param value the item value
     * @return calling context
     */
    public DiagnosticContext put(String key, Object value) {
        // Skipping nulls keeps the ConcurrentHashMap from throwing. A null key still throws there.
        if (value != null) {
            PROPERTIES.put(key, value);
        }
        return this;
    }

    /**
     * Removes the item with the key
     * @param key the item key
     */
    public void remove(String key) {
        PROPERTIES.remove(key);
    }

    /**
     * Gets an unmodifiable view of the properties. The view reflects later changes to the properties.
     *
     * @return an unmodifiable view of the context properties
     */
    public Map<String, Object> getProperties() {
        return Collections.unmodifiableMap(PROPERTIES);
    }

    /**
     * Creates a deep copy of the current context, including its name and id.
     *
     * @return a deep copy of the underlying properties map
     */
    public Map<String, Object> snapshot() {
        // The extra 2 slots are for the "context" and "id" entries.
        HashMap<String, Object> snapshot = new HashMap<>(PROPERTIES.size() + 2);
        snapshot.put("context", name);
        snapshot.put("id", id);
        // The keys "context" and "id" go in first, so a property with either key overwrites them.
        // Keys of nested maps are turned into strings.
        snapshot.putAll((Map<String, Object>)deepCopy(PROPERTIES));
        return snapshot;
    }

    /**
     * Creates a deep copy of the given object and significant descendents of that object.
     * Nested contexts are replaced by their snapshots, nested {@link Map}s are copied deeply
     * and {@link Throwable}s are replaced by their root cause stack trace.
     * Any other object is returned as is.
     *
     * @param obj the object to copy
     * @return the deep copy
     */
    private static Object deepCopy(Object obj) {
        if (obj instanceof DiagnosticContext) {
            // A nested context becomes its own snapshot map, so its name and id stay with its
            // properties. A context that contains itself recurses without end.
            return ((DiagnosticContext) obj).snapshot();
        } else if (obj instanceof Map) {
            Map<?, ?> original = (Map) obj;
            Map<String, Object> copy = new HashMap<>(original.size());
            // Keys go through toString(), so two distinct keys with the same text collapse into
            // one entry. A null key throws here.
            original.forEach((k, v) -> copy.put(k.toString(), deepCopy(v)));
            return copy;
        } else if (obj instanceof Throwable) {
            StringWriter stringWriter = new StringWriter();
            // Only the root cause's trace is kept, as a string, so the snapshot holds no live
            // exception objects.
            ExceptionUtils.printRootCauseStackTrace((Throwable) obj, new PrintWriter(stringWriter));
            return stringWriter.toString();
        } else {
            // Lists, arrays and other mutable values are shared with the live context rather than
            // copied.
            return obj;
        }
    }
}
