package com.meldavik.vms.eventing.api;

import com.meldavik.vms.util.threading.ThreadUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports faults (conditions an operator must look at) in the log of the class that found them,
 * under a fault id such as "DatabaseOffline" or "Recording-1".
 */
public final class FaultUtil {

    private FaultUtil() {
    }

    public static void reportFault(Object reporter, String faultId, String message) {
        logger(reporter).error("FAULT [{}]: {}", faultId, message);
    }

    public static void reportFault(Object reporter, String faultId, Throwable cause) {
        logger(reporter).error("FAULT [{}]: {}", faultId, cause.getMessage(), cause);
    }

    /**
     * The frames from..to (exclusive) of a stack, one per line.
     */
    public static String printStack(StackTraceElement[] stack, int from, int to) {
        return ThreadUtils.printStack(stack, from, to);
    }

    private static Logger logger(Object reporter) {
        return LoggerFactory.getLogger(reporter.getClass());
    }
}
