package com.meldavik.vms.eventing.api;

import com.meldavik.vms.util.threading.ThreadUtils;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports faults (conditions an operator must look at) in the log of the class that found them,
 * under a fault id such as "DatabaseOffline" or "Recording-1", and to the fault listeners (the
 * events handler raises them as system/fault events).
 */
public final class FaultUtil {

    /**
     * Told of every fault reported, on the reporting thread.
     */
    public interface FaultListener {
        void onFault(Object reporter, String faultId, String message);
    }

    private static final Set<FaultListener> LISTENERS = new CopyOnWriteArraySet<>();

    private FaultUtil() {
    }

    public static void reportFault(Object reporter, String faultId, String message) {
        logger(reporter).error("FAULT [{}]: {}", faultId, message);
        LISTENERS.forEach(listener -> listener.onFault(reporter, faultId, message));
    }

    public static void reportFault(Object reporter, String faultId, Throwable cause) {
        logger(reporter).error("FAULT [{}]: {}", faultId, cause.getMessage(), cause);
        LISTENERS.forEach(listener -> listener.onFault(reporter, faultId, String.valueOf(cause.getMessage())));
    }

    public static void addListener(FaultListener listener) {
        LISTENERS.add(listener);
    }

    public static void removeListener(FaultListener listener) {
        LISTENERS.remove(listener);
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
