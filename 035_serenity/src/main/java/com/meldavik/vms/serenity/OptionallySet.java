package com.meldavik.vms.serenity;

import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A patch value that tells "not sent" apart from "sent as null": set says whether the field was in
 * the patch, and the value may be null even when it was.
 *
 * Reading it like an Optional (isPresent, get, orElse ...) looks at the value alone; ifSet and
 * isSet look at whether the field was sent.
 */
public final class OptionallySet<T> {

    private static final OptionallySet<?> UNSET = new OptionallySet<>(null, false);

    private final T value;
    private final boolean set;

    private OptionallySet(T value, boolean set) {
        this.value = value;
        this.set = set;
    }

    /**
     * A value that was not set is dropped, so an unset field never carries one.
     */
    @SuppressWarnings("unchecked")
    public static <T> OptionallySet<T> of(T value, boolean set) {
        return set ? new OptionallySet<>(value, true) : (OptionallySet<T>) UNSET;
    }

    public boolean isSet() {
        return set;
    }

    public boolean isPresent() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }

    public T orElse(T other) {
        return value != null ? value : other;
    }

    public T orElseNull() {
        return value;
    }

    public T orElseGet(Supplier<? extends T> other) {
        return value != null ? value : other.get();
    }

    public void ifPresent(Consumer<? super T> consumer) {
        if (value != null) {
            consumer.accept(value);
        }
    }

    /**
     * Runs only when the field was sent, with the value (empty when it was sent as null).
     */
    public void ifSet(Consumer<? super Optional<T>> consumer) {
        if (set) {
            consumer.accept(Optional.ofNullable(value));
        }
    }

    public <U> Optional<U> map(Function<? super T, ? extends U> mapper) {
        return asOptional().map(mapper);
    }

    public Optional<T> asOptional() {
        return Optional.ofNullable(value);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof OptionallySet)) {
            return false;
        }
        OptionallySet<?> that = (OptionallySet<?>) other;
        return set == that.set && java.util.Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(value, set);
    }

    @Override
    public String toString() {
        return set ? "OptionallySet[" + value + "]" : "OptionallySet.unset";
    }
}
