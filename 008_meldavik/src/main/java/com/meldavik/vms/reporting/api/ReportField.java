/*
 * Describes one field a report can include: its Type, its name, whether it is selected, and its
 * child fields, so fields nest into a tree. getAllSubFields returns every child, while
 * getSelectedSubFields returns the selected subset, so a caller walking the tree can read either
 * the full layout or only what has been picked. Type is the fixed list of field kinds, grouped by
 * the entity each name prefix refers to.
 */
package com.meldavik.vms.reporting.api;

import java.util.List;

/**
 * An interface for report fields.
 */
public interface ReportField {
  /**
   * The enum of report field types.
   */
  enum Type {
      /**
       * Constants are grouped by a shared name prefix, with the FIELD_GROUP forms first; Type
       * declares no fields or methods of its own, so each constant carries only its name and
       * ordinal.
       */
      FIELD_GROUP,
      FIELD_GROUP_CAMERA_ASSIGNMENTS,
      FIELD_GROUP_PRIVILEGES,
      FIELD_GROUP_STREAM_CONFIGURATION,

      ALARMINPUT_ID,
      ALARMINPUT_NAME,

      CAMERA_STREAM_BITRATE,
      CAMERA_STREAM_FORMAT,
      CAMERA_STREAM_FRAMERATE,
      CAMERA_STREAM_RESOLUTION,
      CAMERA_STREAM_ENCODING_ID,

      CONFIGURED_MAX_RETENTION,

      DATASOURCE_ID,
      DATASOURCE_IP,
      DATASOURCE_NAME,
      DATASOURCE_NUMBER,
      DATASOURCE_RECORDING,
      DATASOURCE_STATE,
      DATASOURCE_TYPE,

      DATASTORAGE_FAILOVER,
      DATASTORAGE_ID,
      DATASTORAGE_NAME,
      DATASTORAGE_TYPE,
      DATASTORAGE_RETENTION,

      DEVICE_COMMISSIONED,
      DEVICE_ID,
      DEVICE_IP,
      DEVICE_HOSTNAME,
      DEVICE_MODEL,
      DEVICE_NAME,
      DEVICE_PORT,
      DEVICE_SERIAL,
      DEVICE_STATE,
      DEVICE_TYPE,
      DEVICE_VENDOR,
      DEVICE_VERSION,

      /**
       * Ordinals follow declaration order, so inserting a constant mid-list shifts the ordinal of
       * every later one, which matters to any code that stores or compares ordinal() rather than
       * name().
       */
      EVENT_ID,
      EVENT_ACK_CLIENT_ID,
      EVENT_ACK_CLIENT_NAME,
      EVENT_ACK_STATE,
      EVENT_ACK_TIME,
      EVENT_ACK_USER,
      EVENT_SEVERITY,
      EVENT_SITUATION_TYPE,
      EVENT_SOURCE_CLIENT_ID,
      EVENT_SOURCE_DEVICE_ID,
      EVENT_SOURCE_DEVICE_NAME,
      EVENT_SOURCE_USER_NAME,
      EVENT_TIME,

      GAP_START,
      GAP_END,
      GAP_REASON,
      GAP_FILLER_STATUS,

      LICENSE_NAME,
      LICENSE_ACTIVATION_ID,
      LICENSE_ADDED_ON,
      LICENSE_STATUS,
      LICENSE_EXPIRATION,
      LICENSE_TOTAL,
      LICENSE_USED,
      LICENSE_REMAINING,

      LINE_COUNTER_NAME,
      LINE_COUNTER_TYPE,

      /**
       * Count and correction constants come in pairs: one pair for the total, and one pair each
       * for the in and out directions.
       */
      LINE_COUNTER_COUNT,
      LINE_COUNTER_COUNT_CORRECTION,

      LINE_COUNTER_IN_COUNT,
      LINE_COUNTER_IN_COUNT_CORRECTION,
      LINE_COUNTER_OUT_COUNT,
      LINE_COUNTER_OUT_COUNT_CORRECTION,
      LINE_COUNTER_START_TIME,
      LINE_COUNTER_END_TIME,

      PERMISSION_SURVEIL_VIDEO,
      PERMISSION_SURVEIL_VIDEO_PTZ,
      PERMISSION_SURVEIL_VIDEO_PTZ_LOCK,
      PERMISSION_SURVEIL_VIDEO_RECORD,
      PERMISSION_INVEST_CLIPS,
      PERMISSION_INVEST_CLIPS_MARKS,
      PERMISSION_INVEST_CLIPS_MARKS_LOCKS,
      PERMISSION_SUPER_PTZPRESETS,
      PERMISSION_DEV_SETTINGS,
      PERMISSION_SYS_RECORDING,
      PRIVILEGE_PERMISSION,
      PRIVILEGE_PRIORITY,
      PRIVILEGE_RESTRICTED,

      PROPERTY_IDS,
      PROPERTY_MODS,
      PROPERTY_OTHER,

      ROLE_ID,
      ROLE_NAME,

      SITUATION_NAME,
      STATUS_HTTP,
      STATUS_RTSP,
      STATUS_SERVICE_STATE,

      SYSTEM_ID,
      SYSTEM_NAME,
      SYSTEM_NUM_DEVICES,
      SYSTEM_NUM_VIDEO_DATASOURCES,
      SYSTEM_NUM_AUDIO_DATASOURCES,
      SYSTEM_NUM_DATASTORAGES,
      SYSTEM_NUM_USERS,

      USER_ID,
      USER_NAME,
      USER_NOTE,
      USER_EMPLOYEE_ID,
      USER_FIRST_NAME,
      USER_LAST_NAME,
      USER_PASSWORD_EXPIRATION,
      USER_PHONE_NUMBER,
      /**
       * USER_ROLE_NAMES is declared last, so it has the highest ordinal; the semicolon closes the
       * constant list.
       */
      USER_ROLE_NAMES;
  }

  /**
   * Returns the type of the field.
   * @return the type
   */
  Type getType();
  
  /**
   * Returns the name of the field.
   * @return the name
   */
  String getName();

  /**
   * Returns whether the field is checked/enabled for selection.
   * @return whether the field is selected
   */
  boolean isSelected();

  /**
   * Returns the list of subfields.
   * @return list of subfields
   */
  List<ReportField> getAllSubFields();

  /**
   * Returns list of selected subfields.
   * @return list of selected subfields
   */
  List<ReportField> getSelectedSubFields();
}
