/*
 * Static helpers for converting and querying collections. They turn a legacy Dictionary into a Map
 * snapshot or a Hashtable copy, look up map values with a case-insensitive fallback, and build
 * EnumSets from varargs, including the empty case. The rest are small stream and Optional helpers.
 * The methods share no state; copy and dictEquals both go through dictToMap, and enumSetExcluding
 * builds on enumSetOf.
 */
package com.meldavik.vms.util.collections;

import com.google.common.collect.Iterators;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CollectionUtils {

  private static final Logger LOG = LoggerFactory.getLogger(CollectionUtils.class);

  private CollectionUtils() {
    // Do nothing
  }

  public static <K, V> Hashtable<K, V> copy(Dictionary<K, V> original) {
    LOG.debug("Copying dict {}", original);
    return new Hashtable<>(dictToMap(original));
  }

  public static <K, V> Map<K, V> dictToMap(Dictionary<K, V> original) {
    // Walks the key enumeration and looks up each value once, giving an immutable Guava map, so
    // later changes to the dictionary do not show in the result.
    return Maps.toMap(Iterators.forEnumeration(original.keys()), original::get);
  }

  public static boolean dictEquals(Dictionary<?, ?> a, Dictionary<?, ?> b) {
    return dictToMap(a).equals(dictToMap(b));
  }

  public static <T> Optional<T> caseInsensitiveKeySearch(Map<String, T> map, String key) {
    // The exact lookup runs first so a direct hit needs no scan; a key mapped to null yields an
    // empty Optional. If several keys match ignoring case, such as "Foo" and "FOO" for "foo",
    // findAny may return either value.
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

  public static <K, V> Map<K, V> mapDifference(Map<K, V> one, Map<K, V> two) {
    // Maps.asMap gives a live view over the keys of one that are absent from two, with values read
    // through one::get, so later changes to either map show through.
    return Maps.asMap(Sets.difference(one.keySet(), two.keySet()), one::get);
  }

  public static <K, V> Collector<Map.Entry<K, V>, ?, Map<K, V>> entriesToMap() {
    // Collectors.toMap throws IllegalStateException on a duplicate key and NullPointerException on
    // a null value.
    return Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue);
  }

  public static <K, V> Map<K, V> singletonMap(K key, V value) {
    // Unlike Collections.singletonMap, the returned HashMap is mutable.
    Map<K, V> map = new HashMap<>(1);
    map.put(key, value);
    return map;
  }

  @SafeVarargs
  public static <K extends Enum<K>> EnumSet<K> enumSetOf(K... ks) {
    // EnumSet.copyOf needs at least one element to learn the enum type, so with no arguments the
    // class is taken from the runtime component type of the varargs array that the caller created.
    if (ks.length == 0) {
      @SuppressWarnings("unchecked")
      final Class<K> type = (Class<K>) ks.getClass().getComponentType();
      return EnumSet.noneOf(type);
    }
    return EnumSet.copyOf(Arrays.asList(ks));
  }

  @SafeVarargs
  public static <K extends Enum<K>> EnumSet<K> enumSetExcluding(K... ks) {
    // With no arguments the complement of the empty set holds every constant of the enum.
    return EnumSet.complementOf(enumSetOf(ks));
  }

  public static <T> Predicate<T> distinctBy(Function<? super T, ?> key) {
    // One set is shared by every call of the returned predicate, so it keeps the first element
    // seen for each key and is meant for a single stream. ConcurrentHashMap keys reject null, so a
    // null key throws NullPointerException.
    Set<Object> values = ConcurrentHashMap.newKeySet();
    return t -> values.add(key.apply(t));
  }

  public static <T, C extends Collection<T>> C drainTo(Collection<T> original, C snapshot) {
    // Each element is copied to the snapshot and then removed from the original. If the original
    // iterator does not support remove, the first element is already in the snapshot when the
    // exception is thrown.
    Iterator<T> iter = original.iterator();
    while (iter.hasNext()) {
      snapshot.add(iter.next());
      iter.remove();
    }
    return snapshot;
  }

  public static <T> void forEachWithIndex(Collection<T> collection, BiConsumer<T, Integer> consumer) {
    // Pairs each element, in stream order, with its position 0 to size-1.
    Streams.forEachPair(collection.stream(), IntStream.range(0, collection.size()).boxed(), consumer);
  }

  public static <T> Set<T> optionalToSet(Optional<T> opt) {
    // An empty Optional maps to an immutable empty set and a present value to an immutable
    // one-element set.
    return opt.map(Collections::singleton)
        .orElseGet(Collections::emptySet);
  }

}
