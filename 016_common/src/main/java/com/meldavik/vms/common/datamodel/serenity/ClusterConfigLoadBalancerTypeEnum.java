/*
 * Jackson writes each constant as the lowercase string toString returns, so SOFTWARE appears as
 * "software".
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Enum model for possible ClusterConfig's load balancer types
 */
public enum ClusterConfigLoadBalancerTypeEnum {
    HARDWARE("hardware"),
    NONE("none"),
    SOFTWARE("software");

    private final String name;

    private ClusterConfigLoadBalancerTypeEnum(final String name) {
        this.name = name;
    }

    @JsonValue
    @Override
    public String toString() {
        return this.name;
    }
}

// EOF
