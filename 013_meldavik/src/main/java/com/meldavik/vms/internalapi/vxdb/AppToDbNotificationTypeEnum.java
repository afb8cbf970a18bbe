package com.meldavik.vms.internalapi.vxdb;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * What an application-to-database-node notification tells: the only kind carries the host that is now the master
 * (AppToDbNotification.getMaster).
 */
public enum AppToDbNotificationTypeEnum {
    MASTER_CHANGED("master_changed");

    private final String value;

    AppToDbNotificationTypeEnum(String value) {
        this.value = value;
    }

    /**
     * The wire form, used in JSON as well.
     */
    @JsonValue
    @Override
    public String toString() {
        return value;
    }
}
