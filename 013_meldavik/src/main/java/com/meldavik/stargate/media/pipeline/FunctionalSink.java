package com.meldavik.stargate.media.pipeline;

/**
 * A sink written as a lambda: every buffer is handed to {@link #accept} and counted as taken;
 * stopping does nothing.
 */
@FunctionalInterface
public interface FunctionalSink extends Sink {

    void accept(WrappedBuffer buf);

    @Override
    default boolean writeBuffer(WrappedBuffer buf) {
        accept(buf);
        return true;
    }

    @Override
    default void stop() {
    }
}
