/*
 * Looks up the SOAP action string for a request object by its class, caching results in one shared
 * concurrent map. Entries given to registerActions overwrite cached values; any other class gets
 * an action derived from its package path on first lookup.
 */
package com.meldavik.camera.onvif.soap;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ActionHelper {

    private static final Map<Class<?>, String> ACTION_MAP = new ConcurrentHashMap<>();

    private ActionHelper() {
    }

    public static void registerActions(ImmutableMap<Class<?>, String> actions) {
        ACTION_MAP.putAll(actions);
    }

    public static String getAction(Object obj) {
        // When constructAction returns null, computeIfAbsent stores nothing, so classes that do
        // not match are rebuilt on every call.
        return ACTION_MAP.computeIfAbsent(obj.getClass(), ActionHelper::constructAction);
    }

    private static String constructAction(Class<?> clazz) {
        String[] components = clazz.getName().split("\\.");

        if (components.length < 3
                || !"org".equals(components[0])
                || !"onvif".equals(components[1])) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        builder.append("http://www.onvif.org");

        // Example: org.onvif.ver10.device.GetX gives the fixed prefix followed by
        // /ver10/device/GetX.
        for (int i = 2; i < components.length; ++i) {
            builder.append('/').append(components[i]);
        }

        return builder.toString();
    }
}
