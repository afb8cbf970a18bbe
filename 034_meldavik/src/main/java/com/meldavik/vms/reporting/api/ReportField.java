/*
 * A report field is a node in a tree: it has a type from the enum below, a display name, a
 * selected flag, and two lists of child fields, every child and the chosen subset. A report
 * fetches its data by reading each selected field's type, and a FIELD_GROUP field stands for a set
 * of child fields whose values come back together as nested rows. A filler maps the types it knows
 * to values and returns a placeholder for the rest. The CAMERA filler, for example, handles only
 * the DATASOURCE, DEVICE, CAMERA_STREAM and DATASTORAGE types.
 */
package com.meldavik.vms.reporting.api;

import java.util.List;

/**
 * Defines a field in a report. Fields are specific to the type of report being
 * requested and are used to define how the system will gather data and also
 * determine what the user intends to display.
 * 
 * 
 */
public interface ReportField {
    /**
     * Every child field that could be shown under this field, whether or not it is chosen.
     */
    List<ReportField> getAllSubFields();

    /**
     * The chosen children only. The camera filler reads this list, not getAllSubFields, to decide
     * which columns a field group produces.
     */
    List<ReportField> getSelectedSubFields();

    Type getType();

    String getName();

    boolean isSelected();

    public enum Type {
        /**
         * Marks a field that holds child fields instead of one value. The camera filler picks the
         * group's data source by looking for "stream" or "storage" in the field's name.
         */
        FIELD_GROUP,

        ALARMINPUT_ID,
        ALARMINPUT_NAME,

        CAMERA_STREAM_BITRATE,
        CAMERA_STREAM_FORMAT,
        CAMERA_STREAM_FRAMERATE,
        CAMERA_STREAM_RESOLUTION,
        CAMERA_STREAM_ENCODING_ID,

        CONFIGURED_MAX_RETENTION,

        DATASOURCE_ID,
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
        USER_ROLE_NAMES,
    }
}
