/*
 * A thread whose run calls the subclass's runWithCatch and logs any Throwable instead of passing
 * it to the uncaught-exception handler; its logger is registered under RunnableWithCatch.
 */
package com.meldavik.vms.common.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ThreadWithCatch extends Thread {
    private static final Logger log = LoggerFactory.getLogger(RunnableWithCatch.class);

    public abstract void runWithCatch();

    @Override
    public void run() {
        try {
            runWithCatch();
        } catch (Throwable th) {
            log.error(th.getMessage(),th);
        }
    }
}
