/*
 * Maps the state strings read from a service query, such as "RUNNING" or "STOP_PENDING", to enum
 * constants and marks which of them are transitional. A map built once at class load gives lookup
 * by string, and getServiceStatusEnum throws rather than returning null for unknown text.
 */
package com.meldavik.vms.common.util;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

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
    /**
     * True only for the four *_PENDING constants; the wait loop in the Windows implementation
     * keeps polling while a status is pending and stops at the first stable one.
     */
    private final boolean pending;

    private static final Map<String, ServiceStatusEnum> strToServiceStatusEnumMap = new HashMap<>();

    static {
        for (ServiceStatusEnum serviceStatusEnum : ServiceStatusEnum.values()) {
            ServiceStatusEnum prev = strToServiceStatusEnumMap.put(serviceStatusEnum.value, serviceStatusEnum);
            // Fails class initialization if two constants share a string, so each string maps to
            // exactly one constant.
            Preconditions.checkState(prev == null);
        }
    }

    ServiceStatusEnum(String value) {
        Preconditions.checkNotNull(value);
        this.value = value;
        this.pending = false;
    }

    ServiceStatusEnum(String value, boolean pending) {
        Preconditions.checkNotNull(value);
        this.value = value;
        this.pending = pending;
    }

    /**
     *  Return the ServiceStatusEnum given it's string representation as returned by a queryService.
     */
    public static ServiceStatusEnum getServiceStatusEnum(String enumStr) {
        Preconditions.checkNotNull(enumStr);
        ServiceStatusEnum serviceStatusEnum = strToServiceStatusEnumMap.get(enumStr);
        // An unrecognised string, for example "UNKNOWN", leaves the lookup null, and Guava's check
        // then throws NullPointerException.
        Preconditions.checkNotNull(serviceStatusEnum);
        return serviceStatusEnum;
    }

    /**
    *  Return true if this enum is a pending state (i.e. startPending, stopPending).
    */
    public boolean isPending() {
        return pending;
    }
}
