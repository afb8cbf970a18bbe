package com.meldavik.vms.actionEngine.api;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Told when a rule status event (script started, succeeded or failed) could not be sent. Such a
 * fault never stops or fails the script, so it is only recorded in the log.
 */
public class SendEventFaultCallback {

    private static final Logger LOG = LoggerFactory.getLogger(SendEventFaultCallback.class);

    public void sendEventFault(Exception fault) {
        LOG.warn("Could not send a rule status event", fault);
    }
}
