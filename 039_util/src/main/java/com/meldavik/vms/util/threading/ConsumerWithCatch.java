package com.meldavik.vms.util.threading;

import java.util.function.Consumer;

/**
 * A consumer whose work may throw: what it throws is logged and swallowed, as
 * {@link RunnableWithCatch} does for a runnable, so one failing element does not stop the others.
 */
@FunctionalInterface
public interface ConsumerWithCatch<T> extends Consumer<T> {

    @Override
    default void accept(T t) {
        try {
            acceptWithCatch(t);
        } catch (Throwable e) {
            RunnableWithCatch.runWithCatchLogger.warn("{} caught an exception for {}", getClass().getSimpleName(), t, e);
        }
    }

    void acceptWithCatch(T t) throws Exception;
}
