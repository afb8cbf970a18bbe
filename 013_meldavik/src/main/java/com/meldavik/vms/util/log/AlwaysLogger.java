package com.meldavik.vms.util.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs milestones that belong in every log, whatever level the caller's own logger is set to.
 */
public class AlwaysLogger {
    private static final Logger LOG = LoggerFactory.getLogger(AlwaysLogger.class);

    private AlwaysLogger() {
    }

    public static void log(String format, Object... args) {
        if (LOG.isInfoEnabled()) {
            LOG.info(format, args);
        } else {
            LOG.warn(format, args);
        }
    }
}
