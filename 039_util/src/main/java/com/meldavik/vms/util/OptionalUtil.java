package com.meldavik.vms.util;

import java.util.Optional;

/**
 * Helpers for values that may come as an Optional.
 */
public final class OptionalUtil {

    private OptionalUtil() {
    }

    /**
     * The first if it holds a value, else the second.
     */
    @SuppressWarnings("unchecked")
    public static <T> Optional<T> or(Optional<? extends T> first, Optional<? extends T> second) {
        // An Optional is read-only, so one of a subtype can stand as one of T.
        return (Optional<T>) (first.isPresent() ? first : second);
    }

    /**
     * The value inside an Optional (null when it is empty); anything else is returned as it is.
     * Field accessors give an Optional for optional fields and the bare value for the others.
     */
    public static Object unwrap(Object value) {
        if (value instanceof Optional) {
            return ((Optional<?>) value).orElse(null);
        }
        return value;
    }
}
