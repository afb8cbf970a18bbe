package com.meldavik.vms.util;

/**
 * Readable comparisons of Comparable values, for example
 * {@code Comparables.lessThan(version, SerenityVersion.V4_9)}.
 */
public final class Comparables {

    private Comparables() {
    }

    public static <T extends Comparable<? super T>> boolean lessThan(T one, T two) {
        return one.compareTo(two) < 0;
    }

    public static <T extends Comparable<? super T>> boolean lessThanOrEqualTo(T one, T two) {
        return one.compareTo(two) <= 0;
    }

    public static <T extends Comparable<? super T>> boolean greaterThan(T one, T two) {
        return one.compareTo(two) > 0;
    }

    public static <T extends Comparable<? super T>> boolean greaterThanOrEqualTo(T one, T two) {
        return one.compareTo(two) >= 0;
    }

    /**
     * The greater of the two; the first when they compare equal.
     */
    public static <T extends Comparable<? super T>> T greaterOf(T one, T two) {
        return one.compareTo(two) >= 0 ? one : two;
    }

    /**
     * The lesser of the two; the first when they compare equal.
     */
    public static <T extends Comparable<? super T>> T lesserOf(T one, T two) {
        return one.compareTo(two) <= 0 ? one : two;
    }

    /**
     * Compares like compareTo, but a null sorts before every value and equals another null.
     */
    public static <T extends Comparable<? super T>> int nullSafeCompare(T one, T two) {
        if (one == null) {
            return two == null ? 0 : -1;
        }
        if (two == null) {
            return 1;
        }
        return one.compareTo(two);
    }
}
