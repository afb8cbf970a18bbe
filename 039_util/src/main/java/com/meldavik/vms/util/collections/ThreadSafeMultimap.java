package com.meldavik.vms.util.collections;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.Collectors;

/**
 * A map from a key to a set of values that many threads may read and change at once; readers
 * iterate over a snapshot, so a value added meanwhile never breaks an iteration. A key whose last
 * value is removed is gone, but a key given an empty set through replace stays (so "known to have
 * none" can be told from "not known").
 */
public class ThreadSafeMultimap<K, V> {
    private final Map<K, Set<V>> map = new ConcurrentHashMap<>();

    public void put(K key, V value) {
        map.compute(key, (k, values) -> {
            Set<V> set = values == null ? new CopyOnWriteArraySet<>() : values;
            set.add(value);
            return set;
        });
    }

    /**
     * Removes one value of the key; true if it was there.
     */
    public boolean remove(K key, V value) {
        boolean[] removed = {false};
        map.computeIfPresent(key, (k, values) -> {
            removed[0] = values.remove(value);
            return values.isEmpty() ? null : values;
        });
        return removed[0];
    }

    /**
     * Sets the values of the key to those given, which may be none.
     */
    public void replace(K key, Collection<? extends V> values) {
        map.put(key, new CopyOnWriteArraySet<>(values));
    }

    /**
     * The values of the key as a read-only view, or null when the key is not there.
     */
    public Collection<V> get(K key) {
        Set<V> values = map.get(key);
        return values == null ? null : Collections.unmodifiableSet(values);
    }

    public boolean containsKey(K key) {
        return map.containsKey(key);
    }

    /**
     * Every value under every key, as a copy.
     */
    public List<V> values() {
        return map.values().stream().flatMap(Set::stream).collect(Collectors.toList());
    }
}
