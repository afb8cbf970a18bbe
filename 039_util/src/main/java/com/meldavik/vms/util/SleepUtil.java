/*
 * Sleeps the current thread for a given time. An interrupt ends the sleep early and is logged, and
 * the interrupt flag is set again so that callers can still detect it.
 */
package com.meldavik.vms.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SleepUtil {
    private static final Logger LOG = LoggerFactory.getLogger(SleepUtil.class);

    private SleepUtil() {}

	public static void sleepForSeconds(long timeToWaitInSecs) {

        long timeToSleepInMillis = timeToWaitInSecs * 1000;
        sleepForMillis(timeToSleepInMillis);
	}

    public static void sleepForMillis(long timeInMillis) {
        try {
            Thread.sleep(timeInMillis);
        } catch (InterruptedException ex) {
            LOG.warn("An interrupt stopped a Thread.sleep() call");
            Thread.currentThread().interrupt();
        }
    }

}
