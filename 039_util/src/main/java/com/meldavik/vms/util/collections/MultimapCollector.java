package com.meldavik.vms.util.collections;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.MultimapBuilder;

import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

/**
 * Groups a stream into a ListMultimap: each element goes, as valueFn gives it, under the key that
 * keyFn gives it. Keys keep the order they were first met in and values the order of the stream.
 * The multimap returned can be changed.
 */
public class MultimapCollector<T, K, V> implements Collector<T, ListMultimap<K, V>, ListMultimap<K, V>> {
    private final Function<? super T, ? extends K> keyFn;
    private final Function<? super T, ? extends V> valueFn;

    private MultimapCollector(Function<? super T, ? extends K> keyFn, Function<? super T, ? extends V> valueFn) {
        this.keyFn = keyFn;
        this.valueFn = valueFn;
    }

    public static <T, K, V> MultimapCollector<T, K, V> create(Function<? super T, ? extends K> keyFn,
                                                             Function<? super T, ? extends V> valueFn) {
        return new MultimapCollector<>(keyFn, valueFn);
    }

    @Override
    public Supplier<ListMultimap<K, V>> supplier() {
        return () -> MultimapBuilder.linkedHashKeys().arrayListValues().build();
    }

    @Override
    public BiConsumer<ListMultimap<K, V>, T> accumulator() {
        return (map, t) -> map.put(keyFn.apply(t), valueFn.apply(t));
    }

    @Override
    public BinaryOperator<ListMultimap<K, V>> combiner() {
        return (a, b) -> {
            a.putAll(b);
            return a;
        };
    }

    @Override
    public Function<ListMultimap<K, V>, ListMultimap<K, V>> finisher() {
        return Function.identity();
    }

    @Override
    public Set<Characteristics> characteristics() {
        return ImmutableSet.of(Characteristics.IDENTITY_FINISH);
    }
}
