package com.meldavik.vms.server.manager.discovery;

import org.slf4j.helpers.MessageFormatter;

/**
 * A discovered device is already in the system (same host, or the same unique device), so it is
 * not added again. The message takes "{}" placeholders like the log calls beside it. Unchecked:
 * the discovery helper throws it from deep in its processing and the processor catches it per host.
 */
public class DuplicateDeviceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DuplicateDeviceException(String messagePattern, Object... args) {
        super(MessageFormatter.arrayFormat(messagePattern, args).getMessage());
    }
}
