package com.meldavik.vms.util.collections;

import com.google.common.collect.Iterators;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;

import java.util.Arrays;
import java.util.Collection;
import java.util.Dictionary;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CollectionUtils {

    private static final Logger LOG = LoggerFactory.getLogger(CollectionUtils.class);

    private CollectionUtils() {}

    /**
     * Attempt to copy a dictionary
     * @param original the dictionary to copy
     * @param <K> key type
     * @param <V> value type
     * @return shallow copy of {@code original}
     */
    public static <K, V> Hashtable<K, V> copy(Dictionary<K,V> original) {
        LOG.debug("Copying dict {}", original);
        // Shallow copy: keys and values are shared with the original.
        return new Hashtable<>(dictToMap(original));
    }

    /**
     * Convert a {@link Dictionary} to a {@link Map}.
     * @param original the dictionary to convert
     * @param <K> key type
     * @param <V> value type
     * @return an immutable map containing all of the keys found in {@code original}
     * mapped to the corresponding values
     */
    public static <K, V> Map<K, V> dictToMap(Dictionary<K, V> original) {
        // Maps.toMap builds an immutable map in the order of keys(); a value looked up as null
        // would be rejected.
        return Maps.toMap(Iterators.forEnumeration(original.keys()), original::get);
    }

    public static boolean dictEquals(Dictionary<?, ?> a, Dictionary<?, ?> b) {
        return dictToMap(a).equals(dictToMap(b));
    }

    public static <T> Optional<T> caseInsensitiveKeySearch(Map<String, T> map, String key) {
        // An exact match wins, even when it maps to null, which then gives empty. Otherwise any
        // case-variant key may be chosen: with both "Id" and "ID", a search for "id" can return
        // either.
        if (map.containsKey(key)) {
            return Optional.ofNullable(map.get(key));
        }
        return map.entrySet().stream()
                .filter(e -> e.getKey().equalsIgnoreCase(key))
                .map(Map.Entry::getValue)
                .findAny();
    }

    public static <T> Optional<T> firstFrom(Collection<T> collection) {
        if (collection == null) {
            return Optional.empty();
        }

        return collection.stream().findFirst();
    }

    public static <K, V> Map<K, V> mapDifference(final Map<K, V> one, final Map<K, V> two) {
        // Keys of one absent from two, with values from one. Both Guava calls return views, so
        // later changes to either map show through.
        return Maps.asMap(Sets.difference(one.keySet(), two.keySet()), one::get);
    }

    public static <K, V> Collector<Map.Entry<K, V>, ?, Map<K,V>> entriesToMap() {
        // Collectors.toMap throws IllegalStateException on a duplicate key and
        // NullPointerException on a null value.
        return Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue);
    }

    public static <K, V> Map<K, V> singletonMap(final K key, final V value) {
        // Unlike Collections.singletonMap, the result is a mutable HashMap.
        Map<K,V> map = new HashMap<>(1);
        map.put(key, value);
        return map;
    }

    @SafeVarargs
    public static <K extends Enum<K>> EnumSet<K> enumSetOf(final K... ks) {
        // EnumSet.copyOf rejects an empty collection, so an empty call gets its enum type from the
        // varargs array's component type.
        if (ks.length == 0) {
            @SuppressWarnings("unchecked")
            final Class<K> type = (Class<K>) ks.getClass().getComponentType();
            return EnumSet.noneOf(type);
        }
        return EnumSet.copyOf(Arrays.asList(ks));
    }

    @SafeVarargs
    public static <K extends Enum<K>> EnumSet<K> enumSetExcluding(final K... ks) {
        // Called with no arguments, this returns every constant of the enum.
        return EnumSet.complementOf(enumSetOf(ks));
    }

    public static <T> Predicate<T> distinctBy(Function<? super T, ?> key) {
        // The predicate is stateful: only the first element seen for each key passes. The
        // concurrent set allows parallel streams; use a fresh predicate per stream. A null key
        // throws.
        final Set<Object> values = ConcurrentHashMap.newKeySet();
        return t -> values.add(key.apply(t));
    }

    public static <T, C extends Collection<T>> C drainTo(final Collection<T> original, final C snapshot) {
        final Iterator<T> iter = original.iterator();
        while (iter.hasNext()) {
            // Each element is added to snapshot before it is removed, so if add throws, that
            // element stays in original. original's iterator must support remove().
            snapshot.add(iter.next());
            iter.remove();
        }
        return snapshot;
    }

    /**
     * The elements that are instances of the given class, as that class, in the collection's
     * order.
     */
    public static <T> Stream<T> instancesOf(final Collection<?> collection, final Class<T> clazz) {
        return collection.stream().filter(clazz::isInstance).map(clazz::cast);
    }

    /**
     * Execute an action on a collection with the index
     * of the element added in the collection as argument
     * @param collection the collection to iterate on
     * @param consumer the consumer accepting the current element and its index
     */
    public static <T> void forEachWithIndex(Collection<T> collection, final BiConsumer<T, Integer> consumer){
            // Indexes follow the collection's iteration order, starting at 0.
            Streams.forEachPair(collection.stream(), IntStream.range(0, collection.size()).boxed(), consumer);
    }
}
