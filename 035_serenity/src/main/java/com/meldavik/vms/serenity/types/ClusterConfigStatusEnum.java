/*
 * Defines three cluster configuration states, each written to JSON as its lowercase string.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;

public enum ClusterConfigStatusEnum {
    
    CONFIGURED ("configured"),
    CONFIGURING ("configuring"),
    UNCONFIGURED ("unconfigured");
    private final String name;
    ClusterConfigStatusEnum(String name) {this.name = name;}
    /**
     * Because Jackson serializes this value, renaming a constant leaves its JSON form unchanged.
     */
    public @JsonValue String toString() {return this.name;}
}
