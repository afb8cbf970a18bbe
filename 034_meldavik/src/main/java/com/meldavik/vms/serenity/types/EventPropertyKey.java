/*
 * Maps each event property to the snake_case key used for it in JSON. toString returns that key,
 * and @JsonValue makes Jackson write each constant as that text. fromString goes the other way,
 * handing every constant to EnumUtil.toEnum to find the one matching a given string. Two pairs of
 * constants share a key: NAME and USER_NAME both use "name", and DEVICE_RETENTION_MINUTES and
 * RETENTION_MINUTES both use "retention_minutes". Either member of a pair therefore serializes to
 * the same text, and a reverse lookup of that text can yield only one of them.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

/**
 * Names of the properties carried by events.
 */
public enum EventPropertyKey {
  /**
   * Distinct from DATA below only by the leading underscore in both the constant and its key.
   */
  _DATA("_data"),
  ACCESS_POINT_ID("access_point_id"),
  ACCESS_POINT_NAME("access_point_name"),
  ALARM_INPUT_ID("alarm_input_id"),
  ALARM_INPUT_NAME("alarm_input_name"),
  ALARM_ID("alarm_id"),
  ALARM_INDEX("alarm_index"),
  ALARM_NAME("alarm_name"),
  ANALYTIC_BEHAVIOR_ID("analytic_behavior_id"),
  ANALYTIC_BEHAVIOR_NAME("analytic_behavior_name"),
  ANALYTIC_SESSION_ID("analytic_session_id"),
  BOOKMARK_ID("bookmark_id"),
  BOOKMARK_NAME("bookmark_name"),
  CLIENT_ID("client_id"),
  DATA("data"),
  DATA_SOURCE_ID("data_source_id"),
  DATA_SOURCE_NAME("data_source_name"),
  DATA_STORAGE_ID("data_storage_id"),
  DATA_STORAGE_NAME("data_storage_name"),
  DATA_TYPE("data_type"),
  DETECTION_ZONE_ID("detection_zone_id"),
  DETECTION_ZONE_NAME("detection_zone_name"),
  DETECTION_ZONE_TYPE("detection_zone_type"),
  DEVICE_ASSIGNMENT_ID("device_assignment_id"),
  DEVICE_HOSTNAME("device_hostname"),
  DEVICE_ID("device_id"),
  DEVICE_IP("device_ip"),
  DEVICE_NAME("device_name"),
  DEVICE_TYPE("device_type"),
  /**
   * Shares "retention_minutes" with RETENTION_MINUTES, so the two are indistinguishable once
   * serialized.
   */
  DEVICE_RETENTION_MINUTES("retention_minutes"),
  DISK_ID("disk_id"),
  DRAWING_ID("drawing_id"),
  DRAWING_NAME("drawing_name"),
  END_TIME("end_time"),
  EVENT_ID("event_id"),
  EVENT_TIME("event_time"),
  EXPIRATION("expiration"),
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
  LDAP_MIRROR("ldap_mirror"),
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
  NEW_DATA_SOURCE_ID("new_data_source_id"),
  NEW_LAYOUT("new_layout"),
  NEW_NAME("new_name"),
  NEW_NUMBER("new_number"),
  NEW_SPEED("new_speed"),
  NEW_TIME("new_time"),
  NOTIFICATION_ID("notification_id"),
  OWNER("owner"),
  PERCENT_LOSS("percent_loss"),
  PTZPATTERN_NAME("ptzpattern_name"),
  PTZPRESET_NAME("ptzpreset_name"),
  PTZ_PRESET_DESCRIPTION("ptz_preset_description"),
  REMAINING_SECONDS("remaining_seconds"),
  PERMISSION("permission"),
  PRIVILEGE_ID("privilege_id"),
  REQUEST_ID("request_id"),
  RELAY_ID("relay_id"),
  RELAY_NAME("relay_name"),
  RETENTION_MINUTES("retention_minutes"),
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
  RELAY_OUTPUT_ID("relay_output_id"),
  RELAY_OUTPUT_NAME("relay_output_name"),
  REPLACEMENT_DEVICE_ID("replacement_device_id"),
  REPORT_TEMPLATE_ID("report_template_id"),
  REPORT_TEMPLATE_NAME("report_template_name"),
  RESOURCE_ID("resource_id"),
  RESOURCE_NAME("resource_name"),
  RESOURCE_TYPE("resource_type"),
  /**
   * Shares the "name" key with NAME; which of the two a lookup of "name" returns is decided by
   * EnumUtil.toEnum.
   */
  USER_NAME("name"),
  VX_CONNECTION_ID("vx_connection_id"),
  WORKSPACE_NAME("workspace_name"),
  ZONE_NAME("zone_name");

  /**
   * The exact JSON text for the constant, fixed at declaration and returned unchanged by toString.
   */
  private final String keyName;

  private EventPropertyKey(final String keyName) {
    this.keyName = keyName;
  }

  @JsonValue
  @Override
  public String toString() {
    return this.keyName;
  }

  /**
   * Looks up the EventPropertyKey matching the given text.
   *
   * @param propName
   *          The string value, can be null.
   * @return An Optional that contains the corresponding EventPropertyKey, if one exists.
   */
  public static Optional<EventPropertyKey> fromString(final String propName) {
    // Passes the full values() array along with the raw string; the documented contract allows a
    // null string and reports no match as an empty Optional.
    return EnumUtil.toEnum(EventPropertyKey.values(), propName);
  }
}
