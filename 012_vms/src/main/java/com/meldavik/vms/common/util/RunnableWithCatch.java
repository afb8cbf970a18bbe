/*
 * Wraps a subclass's runWithCatch so that any Throwable it throws, errors included, is logged with
 * its message and stack trace instead of escaping run.
 */
package com.meldavik.vms.common.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RunnableWithCatch implements Runnable {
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
