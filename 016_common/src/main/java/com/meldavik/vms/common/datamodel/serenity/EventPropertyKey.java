/*
 * Enumerates the property keys that may appear on an event, each constant carrying the snake_case
 * key used on the wire. Jackson serializes a constant through its toString, so JSON carries the
 * key text (for example "ps_id" for POWER_SUPPLY_ID) rather than the constant name.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Enumeration of different event properties
 */
public enum EventPropertyKey {
    ALARM_ID("alarm_id"),
    APPLICATION_FAULT_CODE("fault_code"),
    APPLICATION_SOFTWARE_ID("software_id"),
    CLIENT_ID("client_id"),
    DATA("data"),
    DATA_SOURCE_ID("data_source_id"),
    DEVICE_ID("device_id"),
    DEVICE_RETENTION_MINUTES("retention_minutes"),
    DISK_ID("disk_id"),
    DISK_VOLUME_ID("volume_id"),
    DRAWING_ID("drawing_id"),
    EXPORT_ID("export_id"),
    FAN_ID("fan_id"),
    FEATURE_NAME("feature_name"),
    LINK_SPEED("speed"),
    MARKER_ID("marker_id"),
    MEMBER_ID("member_id"),
    PACKET_PERCENT_LOSS("percent_loss"),
    POWER_SUPPLY_ID("ps_id"),
    POWER_SUPPLY_REMAINING_SECONDS("remaining_seconds"),
    REQUEST_ID("request_id"),
    TEMPERATURE("temperature"),
    SITUATION_TYPE("situation_type"),
    USER_NAME("name"),
    ROLE_ID("role_id"),
    MONITOR_ID("monitor_id"),
    MONITORWALL_ID("monitorwall_id"),
    NOTIFICATION_ID("notification_id"),
    PRIVILEGE_ID("privilege_id"),
    SITUATION_ID("situation_id"),
    SOURCE_DEVICE_ID("source_device_id"),
    BOOKMARK_ID("bookmark_id"),
    TIME("time"),
    LOCK_ID("lock_id"),
    END_TIME("end_time"),
    START_TIME("start_time"),

    TAG_ID("tag_id"),
    TAG1_ID("tag1_id"),
    TAG2_ID("tag2_id"),
    REPORT_ID("report_id"),
    RESOURCE_ID("resource_id"),
    SOFTWARE_ID("software_id");

    /**
     * Wire form of the key, fixed per constant and never null for the constants declared here.
     */
    private final String keyName;

    EventPropertyKey(final String keyName) {
        this.keyName = keyName;
    }

    @Override
    @JsonValue
    public String toString() {
        return this.keyName;
    }

}
