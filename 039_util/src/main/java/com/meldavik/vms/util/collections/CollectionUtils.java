/*
 * Turns legacy Dictionary objects into Map form so that copy can build a fresh Hashtable and
 * dictEquals can compare by content. It also picks an optional first element from a collection
 * that may be null.
 */
package com.meldavik.vms.util.collections;

import com.google.common.collect.Iterators;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CollectionUtils {
    private static final Logger LOG = LoggerFactory.getLogger(CollectionUtils.class);
    private CollectionUtils() {}

    public static <K, V> Hashtable<K, V> copy(Dictionary<K, V> original) {
        LOG.debug("Copying dict {}", original);
        return new Hashtable<>(dictToMap(original));
    }

    public static <K, V> Map<K, V> dictToMap(Dictionary<K, V> original) {
        // Walks the dictionary's keys and looks up each value, producing an immutable Guava map
        // snapshot that later changes to the dictionary do not affect.
        return Maps.toMap(Iterators.forEnumeration(original.keys()), original::get);
    }

    public static boolean dictEquals(Dictionary<?, ?> a, Dictionary<?, ?> b) {
        return dictToMap(a).equals(dictToMap(b));
    }


    public static <T> Optional<T> firstFrom(Collection<T> collection) {
        if (collection == null) {
            return Optional.empty();
        }
        // For an unordered collection, "first" is whichever element its iteration yields first.
        return collection.stream().findFirst();
    }
}
