package com.meldavik.vms.eventdistribution;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;

/**
 * A set multimap that can be read in both directions: the values of a key and the keys of a value.
 */
class ImmutableBiMultimap<K, V> {

    private final ImmutableSetMultimap<K, V> keyToValues;
    private final ImmutableSetMultimap<V, K> valueToKeys;

    ImmutableBiMultimap(ImmutableSetMultimap<K, V> keyToValues) {
        this.keyToValues = keyToValues;
        this.valueToKeys = keyToValues.inverse();
    }

    boolean containsKey(K key) {
        return keyToValues.containsKey(key);
    }

    ImmutableSet<V> getValueOfKey(K key) {
        return keyToValues.get(key);
    }

    ImmutableSet<K> getKeyOfValue(V value) {
        return valueToKeys.get(value);
    }
}
