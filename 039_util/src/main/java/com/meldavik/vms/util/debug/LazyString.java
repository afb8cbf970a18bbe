package com.meldavik.vms.util.debug;

import java.util.function.Supplier;

/**
 * A log argument whose text is worked out only when the logger formats it, e.g.
 * LOG.debug("From {}", LazyString.of(() -> expensiveDescription())). The supplier runs on every
 * toString, so the text follows later changes to what it describes.
 */
public final class LazyString {
    private final Supplier<?> supplier;

    private LazyString(Supplier<?> supplier) {
        this.supplier = supplier;
    }

    public static LazyString of(Supplier<?> supplier) {
        return new LazyString(supplier);
    }

    @Override
    public String toString() {
        return String.valueOf(supplier.get());
    }
}
