package com.meldavik.vms.serenity;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Values shared across the serenity API.
 */
public final class SerenityConstants {

    private SerenityConstants() {
    }

    /**
     * The local users the system creates for itself (the administrator and the accounts its own
     * services log in with). They are never authenticated against a directory, cannot be created
     * or modified through the API, and are hidden or protected accordingly.
     */
    public static final Set<String> INTERNAL_USER_NAMES =
            ImmutableSet.of("admin", "internal", "snmp", "cloud_agent", "rule_engine", "_analyticserver");
}
