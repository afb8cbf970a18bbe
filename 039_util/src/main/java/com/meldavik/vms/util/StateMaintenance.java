package com.meldavik.vms.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.stream.Stream;

/**
 * Keeps a set of live items (data sources, monitored devices) in step with the configuration they
 * are built from. Each {@link #update} is given the whole wanted configuration by key: a new key
 * creates its item, a key whose configuration changed modifies its item, and a key that is gone
 * removes its item. An unchanged configuration leaves the item alone.
 *
 * @param <K> the key of an item
 * @param <V> the item kept for a key
 * @param <C> the configuration an item is built from
 */
public class StateMaintenance<K, V, C> {

    /**
     * What is done when an item comes, changes or goes.
     */
    public interface ChangeHandler<K, V, C> {
        /** Builds the item for a new key. */
        V onAddition(C config, K key);

        /** Applies a changed configuration; returns the item to keep (the same one or a new one). */
        V onModify(V item, C config);

        /** Releases the item of a key that is gone. */
        void onRemove(K key, V item);
    }

    private final ChangeHandler<K, V, C> handler;
    private final Map<K, V> items = new LinkedHashMap<>();
    private final Map<K, C> configs = new HashMap<>();

    public StateMaintenance(ChangeHandler<K, V, C> handler) {
        this.handler = handler;
    }

    public StateMaintenance(BiFunction<C, K, V> addFn, BiFunction<V, C, V> modifyFn, BiConsumer<K, V> removeFn) {
        this(new ChangeHandler<K, V, C>() {
            @Override
            public V onAddition(C config, K key) {
                return addFn.apply(config, key);
            }

            @Override
            public V onModify(V item, C config) {
                return modifyFn.apply(item, config);
            }

            @Override
            public void onRemove(K key, V item) {
                removeFn.accept(key, item);
            }
        });
    }

    /**
     * Brings the items in line with the given configuration, which replaces the previous one.
     */
    public synchronized void update(Map<K, C> newState) {
        for (K key : new ArrayList<>(items.keySet())) {
            if (!newState.containsKey(key)) {
                remove(key);
            }
        }
        newState.forEach((key, config) -> {
            if (!items.containsKey(key)) {
                items.put(key, handler.onAddition(config, key));
            } else if (!Objects.equals(configs.get(key), config)) {
                items.put(key, handler.onModify(items.get(key), config));
            }
            configs.put(key, config);
        });
    }

    /**
     * Removes every item, as an update with an empty configuration does.
     */
    public synchronized void clear() {
        for (K key : new ArrayList<>(items.keySet())) {
            remove(key);
        }
    }

    private void remove(K key) {
        V item = items.remove(key);
        configs.remove(key);
        handler.onRemove(key, item);
    }

    /**
     * The items kept now, in the order their keys came; later updates do not change the stream.
     */
    public synchronized Stream<V> getItems() {
        List<V> snapshot = new ArrayList<>(items.values());
        return snapshot.stream();
    }
}
