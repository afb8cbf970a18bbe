package com.meldavik.md.snmp.metric;

/**
 * The services the components table reports on; the name is the service name the operating
 * system knows it by, and the text of the table's name column.
 */
public enum ServiceNameMetricEnum {
    PRO_SERVICE("ProServer"),
    PRO_DATABASE_SERVICE("ProServer Database"),
    CORE_SERVICE("Core"),
    MEDIA_GATEWAY_SERVICE("Media Gateway"),
    STORAGE_SERVICE("Storage"),
    STORAGE_DATABASE_SERVICE("Storage Database");

    private final String name;

    ServiceNameMetricEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
