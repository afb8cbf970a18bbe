/*
 * Runnable whose run calls runWithCatch and logs any Throwable, Errors included, under getName, so
 * nothing escapes to the calling thread or executor.
 */
package com.meldavik.vms.util.threading;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@FunctionalInterface
public interface RunnableWithCatch extends Runnable {

    public static final RunnableWithCatch NO_OP = () -> {
        // no op
    };

    public static final Logger runWithCatchLogger = LoggerFactory.getLogger(RunnableWithCatch.class);

    @Override
    default void run() {
        try {
            runWithCatch();
        } catch (Throwable e) {
            runWithCatchLogger.warn("{} caught an exception", getName(), e);
        }
    }

    /**
     * Override to label log lines; the default names only the interface.
     */
    default String getName() {
        return "RunnableWithCatch";
    }

    void runWithCatch() throws Exception;
}
