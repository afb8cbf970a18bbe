package com.meldavik.vms.util.collections;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A map with String keys where case does not matter: "Axis", "AXIS" and "axis" are one key. Keys
 * are kept in lower case; a null key is allowed.
 */
public class CaseInsensitiveMap<V> extends HashMap<String, V> {
    private static final long serialVersionUID = 1L;

    /**
     * A set of strings where case does not matter, kept in lower case.
     */
    public static Set<String> newSet() {
        return Collections.newSetFromMap(new CaseInsensitiveMap<>());
    }

    private static String normalize(Object key) {
        return key == null ? null : key.toString().toLowerCase(Locale.ROOT);
    }

    @Override
    public V put(String key, V value) {
        return super.put(normalize(key), value);
    }

    @Override
    public void putAll(Map<? extends String, ? extends V> map) {
        map.forEach(this::put);
    }

    @Override
    public V putIfAbsent(String key, V value) {
        return super.putIfAbsent(normalize(key), value);
    }

    @Override
    public V get(Object key) {
        return super.get(normalize(key));
    }

    @Override
    public V getOrDefault(Object key, V defaultValue) {
        return super.getOrDefault(normalize(key), defaultValue);
    }

    @Override
    public boolean containsKey(Object key) {
        return super.containsKey(normalize(key));
    }

    @Override
    public V remove(Object key) {
        return super.remove(normalize(key));
    }
}
