/*
 * Stream Collector that gathers elements into a Guava ImmutableList. Each container is an
 * ImmutableList.Builder, elements are appended in encounter order, parallel partial builders are
 * merged, and the finisher builds the final list.
 */
package com.meldavik.vms.util.collections;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImmutableListCollector<T> implements Collector<T, ImmutableList.Builder<T>, ImmutableList<T>> {
    private  static final Logger LOG = LoggerFactory.getLogger(ImmutableListCollector.class);
    @Override
    public BiConsumer<ImmutableList.Builder<T>, T> accumulator() {
        return ImmutableList.Builder::add;
    }

    @Override
    public Set<Characteristics> characteristics() {
        // With no characteristics declared, streams treat this collector as ordered and
        // non-concurrent, and they always run the finisher to turn the builder into a list.
        return ImmutableSet.of();
    }

    @Override
    public BinaryOperator<ImmutableList.Builder<T>> combiner() {
        return (a, b) -> {
            // Builds the right-hand builder's contents and appends them after the left's, keeping
            // left-then-right encounter order.
            a.addAll(b.build());
            return a;
        };
    }

    @Override
    public Function<ImmutableList.Builder<T>, ImmutableList<T>> finisher() {
        return ImmutableList.Builder::build;
    }

    @Override
    public Supplier<ImmutableList.Builder<T>> supplier() {
        return ImmutableList::builder;
    }

    public static <T> ImmutableListCollector<T> create() {
        return new ImmutableListCollector<>();
    }


}
