/*
 * Four cluster configuration status values, each written by Jackson as the lowercase string
 * toString returns, so FAILED appears as "failed".
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonValue;

public enum ClusterConfigStatusEnum {
    CONFIGURED("configured"),
    CONFIGURING("configuring"),
    UNCONFIGURED("unconfigured"),
    FAILED("failed");

    private final String name;

    private ClusterConfigStatusEnum(String name) {
        this.name = name;
    }

    @JsonValue
    @Override
    public String toString() {
        return this.name;
    }

}
