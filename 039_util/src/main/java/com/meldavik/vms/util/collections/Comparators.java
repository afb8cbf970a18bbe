/*
 * Builds Comparator instances from plain or Optional-valued field accessors, builds a reversed
 * form, and finds the position of the smallest list element under a given comparator. How null
 * field values are ordered is left to Comparables.nullSafeCompare.
 */
package com.meldavik.vms.util.collections;

import com.google.common.base.Preconditions;
import com.meldavik.vms.util.Comparables;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

public class Comparators {
    private Comparators() {}

    public static <T, X extends Comparable<? super X>> Comparator<T> forField(Function<T, X> accessor) {
        return (one, two) -> Comparables.nullSafeCompare(accessor.apply(one), accessor.apply(two));
    }

    public static <X> Comparator<X> reversed(Comparator<X> original) {
        return (one, two) -> -1 * original.compare(one, two);
    }

    public static <T, X extends Comparable<? super X>> Comparator<T> forOptionalField(Function<T, Optional<X>> accessor) {
        // An empty Optional becomes null, so it is ordered exactly as a null field would be by
        // nullSafeCompare.
        return (one, two) -> Comparables.nullSafeCompare(accessor.apply(one).orElse(null), accessor.apply(two).orElse(null));
    }

    /**
     * A linear scan that keeps the current minimum; the strict greater-than test keeps the earlier
     * index on ties, so [3, 1, 1] yields 1. An empty list fails the precondition with
     * IllegalArgumentException.
     */
    public static <X> int indexOfLowest(List<X> exes, Comparator<X> comparator) {
        Preconditions.checkArgument(!exes.isEmpty(), "Called with empty list");
        int lowestIdx = 0;
        X lowestItem = exes.get(lowestIdx);
        for (int i = 1; i < exes.size(); i++) {
            X next = exes.get(i);
            if (comparator.compare(lowestItem, next) > 0) {
                lowestIdx = i;
                lowestItem = next;
            }
        }
        return lowestIdx;
    }
}
