/*
 * Lists the property keys that can appear on an event, pairing each constant with the lowercase
 * string used on the wire. Jackson writes a constant as that string through the @JsonValue
 * toString. fromString maps a string back to an Optional constant through EnumUtil. Most keys are
 * the constant name in lowercase, but a few are not, so code that reads or writes JSON must go by
 * the key string, not by the constant name.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

public enum EventPropertyKey {
    ALARM_ID("alarm_id"),
    ALARM_INDEX("alarm_index"),
    ALARM_NAME("alarm_name"),
    BOOKMARK_ID("bookmark_id"),
    BOOKMARK_LOCK_ID("bookmark_lock_id"),
    BOOKMARK_NAME("bookmark_name"),
    CLIENT_ID("client_id"),
    DATA("data"),
    DATA_SOURCE_ID("data_source_id"),
    DATA_SOURCE_NAME("data_source_name"),
    DATA_STORAGE_ID("data_storage_id"),
    DATA_STORAGE_NAME("data_storage_name"),
    DEVICE_ASSIGNMENT_ID("device_assignment_id"),
    DEVICE_ID("device_id"),
    DEVICE_IP("device_ip"),
    DEVICE_NAME("device_name"),
    DEVICE_TYPE("device_type"),
    /**
     * The key drops the DEVICE_ prefix, so the wire name "retention_minutes" cannot be derived
     * from the constant name.
     */
    DEVICE_RETENTION_MINUTES("retention_minutes"),
    DISK_ID("disk_id"),
    DRAWING_ID("drawing_id"),
    DRAWING_NAME("drawing_name"),
    END_TIME("end_time"),
    EVENT_ID("event_id"),
    EVENT_TIME("event_time"),
    EXPORT_ID("export_id"),
    EXPORT_NAME("export_name"),
    FAN_ID("fan_id"),
    FAULT_CODE("fault_code"),
    FAULT_DATA("fault_data"),
    FAULT_MESSAGE("fault_message"),
    FEATURE_NAME("feature_name"),
    FIRST_NAME("first_name"),
    LAST_NAME("last_name"),
    SPEED("speed"),
    LOG_ID("log_id"),
    LOCK_ID("lock_id"),
    MANUAL_RECORDING_ID("manual_recording_id"),
    MARKER_ID("marker_id"),
    MARKER_NAME("marker_name"),
    MEMBER_ID("member_id"),
    MEMBER_NAME("member_name"),
    MOD_CHANGES("mod_changes"),
    MOD_ORIGINAL("mod_original"),
    MONITOR_CELL_INDEX("monitor_cell_index"),
    MONITOR_ID("monitor_id"),
    MONITOR_NAME("monitor_name"),
    MONITORWALL_ID("monitorwall_id"),
    MONITORWALL_NAME("monitorwall_name"),
    NAME("name"),
    NOTIFICATION_ID("notification_id"),
    NEW_DATA_SOURCE_ID("new_data_source_id"),
    NEW_LAYOUT("new_layout"),
    NEW_NAME("new_name"),
    NEW_NUMBER("new_number"),
    NEW_SPEED("new_speed"),
    NEW_TIME("new_time"),
    PERCENT_LOSS("percent_loss"),
    PTZPATTERN_NAME("ptzpattern_name"),
    PTZPRESET_NAME("ptzpreset_name"),
    /**
     * Serialized as the short key "ps_id", not "power_supply_id".
     */
    POWER_SUPPLY_ID("ps_id"),
    REMAINING_SECONDS("remaining_seconds"),
    PRIVILEGE_ID("privilege_id"),
    REQUEST_ID("request_id"),
    RELAY_ID("relay_id"),
    RELAY_NAME("relay_name"),
    ROLE_ID("role_id"),
    ROLE_NAME("role_name"),
    RULE_ID("rule_id"),
    RULE_NAME("rule_name"),
    SAVED_VIEW_NAME("saved_view_name"),
    SAVED_VIEW_TYPE("saved_view_type"),
    SCHEDULE_ID("schedule_id"),
    SCHEDULE_NAME("schedule_name"),
    SERVICE_ID("service_id"),
    SITUATION_NAME("situation_name"),
    SITUATION_SOURCE_DEVICE_ID("situation_source_device_id"),
    SITUATION_TYPE("situation_type"),
    SNOOZE_TIME("snooze_time"),
    SOFTWARE_ID("software_id"),
    SOURCE_DEVICE_ID("source_device_id"),
    START_TIME("start_time"),
    TAB_NAME("tab_name"),
    TAG_ID("tag_id"),
    TAG_NAME("tag_name"),
    TAG1_ID("tag1_id"),
    TAG1_NAME("tag1_name"),
    TAG2_ID("tag2_id"),
    TAG2_NAME("tag2_name"),
    TEMPERATURE("temperature"),
    TIME("time"),
    TIMETABLE_ID("timetable_id"),
    TIMETABLE_NAME("timetable_name"),
    TYPE("type"),
    VOLUME_ID("volume_id"),
    REPORT_ID("report_id"),
    RESOURCE_ID("resource_id"),
    RESOURCE_NAME("resource_name"),
    RESOURCE_TYPE("resource_type"),
    /**
     * Serializes to "name", the same key as NAME, so both constants produce identical JSON output.
     */
    USER_NAME("name"),
    WORKSPACE_NAME("workspace_name");

    /**
     * Wire name of the key. It is fixed per constant and is the only value toString returns.
     */
    private final String keyName;

    EventPropertyKey(String keyName) {
        this.keyName = keyName;
    }

    @Override
    @JsonValue
    public String toString() {
        // Returning keyName instead of the constant name means JSON, string concatenation and
        // logging all show the wire key. For example, EVENT_TIME prints as "event_time".
        return this.keyName;
    }

    /**
     * Passes every constant to EnumUtil.toEnum, which decides how propName is matched against
     * them. The result comes back wrapped in an Optional.
     */
    public static Optional<EventPropertyKey> fromString(String propName) {
        return EnumUtil.toEnum(EventPropertyKey.values(), propName);
    }
}
