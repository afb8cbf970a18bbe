/*
 * Computes a population standard deviation of a number stream around a mean given at construction.
 * Each element adds its squared distance from that mean to a per-container sum and count, merged
 * containers add both, and the finisher takes the square root of sum over count.
 */
package com.meldavik.vms.util.collections;

import java.util.Collections;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StdDeviationCollector implements Collector<Number, StdDeviationCollector.IntermdiateState, Double> {
    private static final Logger LOG = LoggerFactory.getLogger(StdDeviationCollector.class);
    /**
     * Running count and sum of squared deviations for one container.
     */
    class IntermdiateState {
        private int count = 0;
        private double varianceAccumulator = 0.0d;
    }

    private double average;

    public StdDeviationCollector(double average) {
        LOG.trace("Creating std deviation collector with avg {}", average);
        this.average = average;
    }

    @Override
    public Supplier<IntermdiateState> supplier() {
        return IntermdiateState::new;
    }

    @Override
    public BiConsumer<IntermdiateState, Number> accumulator() {
        return (intermediate, num) -> {
           intermediate.varianceAccumulator += Math.pow(num.doubleValue() - average, 2);
           ++intermediate.count;
        };
    }

    @Override
    public BinaryOperator<IntermdiateState> combiner() {
        return (left, right) -> {
            // Skips a container combined with itself, which would otherwise double-count its
            // values.
            if (left != right) {
                left.count += right.count;
                left.varianceAccumulator += right.varianceAccumulator;
            }
            return left;
        };
    }

    @Override
    public Function<IntermdiateState, Double> finisher() {
        // Divides by n, not n - 1: for 2, 4, 4, 4, 5, 5, 7, 9 with average 5 the squares sum to
        // 32, and 32 / 8 = 4 gives 2.0. An empty stream gives 0.0 / 0, which is NaN.
        return intermediate -> Math.sqrt(intermediate.varianceAccumulator / intermediate.count);
    }

    @Override
    public Set<Characteristics> characteristics() {
        return Collections.singleton(Characteristics.UNORDERED);
    }

}
