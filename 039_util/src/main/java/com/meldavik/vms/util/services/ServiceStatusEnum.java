package com.meldavik.vms.util.services;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

/**
 * Service states keyed by the upper-case text that a service query reports.
 */
public enum ServiceStatusEnum {
    running("RUNNING"),
    startPending("START_PENDING", true),
    stopped("STOPPED"),
    stopPending("STOP_PENDING", true),
    paused("PAUSED"),
    pausePending("PAUSE_PENDING", true),
    continuePending("CONTINUE_PENDING", true),
    doesNotExist("DOES_NOT_EXIST");

    private final String value;
    private final boolean pending;

    private static final Map<String, ServiceStatusEnum> BY_VALUE = new HashMap<>();

    static {
        for (ServiceStatusEnum status : values()) {
            BY_VALUE.put(status.value, status);
        }
    }

    ServiceStatusEnum(String value) {
        this(value, false);
    }

    ServiceStatusEnum(String value, boolean pending) {
        this.value = value;
        this.pending = pending;
    }

    /**
     * The status for the text a service query reports, e.g. "RUNNING". Unknown text fails with
     * IllegalArgumentException.
     */
    public static ServiceStatusEnum fromString(String value) {
        ServiceStatusEnum status = BY_VALUE.get(Preconditions.checkNotNull(value));
        Preconditions.checkArgument(status != null, "Unknown service status: %s", value);
        return status;
    }

    /**
     * True for a state on the way to another (startPending, stopPending ...).
     */
    public boolean isPending() {
        return pending;
    }
}
