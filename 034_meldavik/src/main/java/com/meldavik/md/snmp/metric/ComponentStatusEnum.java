package com.meldavik.md.snmp.metric;

/**
 * The status column of the components table: the value an SNMP manager reads.
 */
public enum ComponentStatusEnum {
    SERVICE_ONLINE(1),
    SERVICE_OFFLINE(2),
    SERVICE_NOT_INSTALLED(3);

    private final int status;

    ComponentStatusEnum(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
