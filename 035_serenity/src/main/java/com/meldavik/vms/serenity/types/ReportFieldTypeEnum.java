package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

/**
 * The fields (columns) a report template may hold; the same set as the fields report schemas
 * offer (reporting.api.ReportField.Type), matched by name.
 */
public enum ReportFieldTypeEnum {
    FIELD_GROUP("field_group"),
    ALARMINPUT_ID("alarminput_id"),
    ALARMINPUT_NAME("alarminput_name"),
    CAMERA_STREAM_BITRATE("camera_stream_bitrate"),
    CAMERA_STREAM_FORMAT("camera_stream_format"),
    CAMERA_STREAM_FRAMERATE("camera_stream_framerate"),
    CAMERA_STREAM_RESOLUTION("camera_stream_resolution"),
    CAMERA_STREAM_ENCODING_ID("camera_stream_encoding_id"),
    CONFIGURED_MAX_RETENTION("configured_max_retention"),
    DATASOURCE_ID("datasource_id"),
    DATASOURCE_NAME("datasource_name"),
    DATASOURCE_NUMBER("datasource_number"),
    DATASOURCE_RECORDING("datasource_recording"),
    DATASOURCE_STATE("datasource_state"),
    DATASOURCE_TYPE("datasource_type"),
    DATASTORAGE_FAILOVER("datastorage_failover"),
    DATASTORAGE_ID("datastorage_id"),
    DATASTORAGE_NAME("datastorage_name"),
    DATASTORAGE_TYPE("datastorage_type"),
    DATASTORAGE_RETENTION("datastorage_retention"),
    DEVICE_COMMISSIONED("device_commissioned"),
    DEVICE_ID("device_id"),
    DEVICE_IP("device_ip"),
    DEVICE_HOSTNAME("device_hostname"),
    DEVICE_MODEL("device_model"),
    DEVICE_NAME("device_name"),
    DEVICE_PORT("device_port"),
    DEVICE_SERIAL("device_serial"),
    DEVICE_STATE("device_state"),
    DEVICE_TYPE("device_type"),
    DEVICE_VENDOR("device_vendor"),
    DEVICE_VERSION("device_version"),
    EVENT_ID("event_id"),
    EVENT_ACK_CLIENT_ID("event_ack_client_id"),
    EVENT_ACK_CLIENT_NAME("event_ack_client_name"),
    EVENT_ACK_STATE("event_ack_state"),
    EVENT_ACK_TIME("event_ack_time"),
    EVENT_ACK_USER("event_ack_user"),
    EVENT_SEVERITY("event_severity"),
    EVENT_SITUATION_TYPE("event_situation_type"),
    EVENT_SOURCE_CLIENT_ID("event_source_client_id"),
    EVENT_SOURCE_DEVICE_ID("event_source_device_id"),
    EVENT_SOURCE_DEVICE_NAME("event_source_device_name"),
    EVENT_SOURCE_USER_NAME("event_source_user_name"),
    EVENT_TIME("event_time"),
    GAP_START("gap_start"),
    GAP_END("gap_end"),
    GAP_REASON("gap_reason"),
    GAP_FILLER_STATUS("gap_filler_status"),
    PERMISSION_SURVEIL_VIDEO("permission_surveil_video"),
    PERMISSION_SURVEIL_VIDEO_PTZ("permission_surveil_video_ptz"),
    PERMISSION_SURVEIL_VIDEO_PTZ_LOCK("permission_surveil_video_ptz_lock"),
    PERMISSION_SURVEIL_VIDEO_RECORD("permission_surveil_video_record"),
    PERMISSION_INVEST_CLIPS("permission_invest_clips"),
    PERMISSION_INVEST_CLIPS_MARKS("permission_invest_clips_marks"),
    PERMISSION_INVEST_CLIPS_MARKS_LOCKS("permission_invest_clips_marks_locks"),
    PERMISSION_SUPER_PTZPRESETS("permission_super_ptzpresets"),
    PERMISSION_DEV_SETTINGS("permission_dev_settings"),
    PERMISSION_SYS_RECORDING("permission_sys_recording"),
    PRIVILEGE_PERMISSION("privilege_permission"),
    PRIVILEGE_PRIORITY("privilege_priority"),
    PRIVILEGE_RESTRICTED("privilege_restricted"),
    PROPERTY_IDS("property_ids"),
    PROPERTY_MODS("property_mods"),
    PROPERTY_OTHER("property_other"),
    ROLE_ID("role_id"),
    ROLE_NAME("role_name"),
    SITUATION_NAME("situation_name"),
    SYSTEM_ID("system_id"),
    SYSTEM_NAME("system_name"),
    SYSTEM_NUM_DEVICES("system_num_devices"),
    SYSTEM_NUM_VIDEO_DATASOURCES("system_num_video_datasources"),
    SYSTEM_NUM_AUDIO_DATASOURCES("system_num_audio_datasources"),
    SYSTEM_NUM_DATASTORAGES("system_num_datastorages"),
    SYSTEM_NUM_USERS("system_num_users"),
    USER_ID("user_id"),
    USER_NAME("user_name"),
    USER_NOTE("user_note"),
    USER_EMPLOYEE_ID("user_employee_id"),
    USER_FIRST_NAME("user_first_name"),
    USER_LAST_NAME("user_last_name"),
    USER_PASSWORD_EXPIRATION("user_password_expiration"),
    USER_PHONE_NUMBER("user_phone_number"),
    USER_ROLE_NAMES("user_role_names"),
    __INVALID("An unknown value");

    private final String value;

    ReportFieldTypeEnum(String value) {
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

    /**
     * Case-insensitive match on the wire form; an unknown value gives empty.
     */
    public static Optional<ReportFieldTypeEnum> fromString(String value) {
        return EnumUtil.toEnum(values(), value);
    }

    private static final EnumUtil<ReportFieldTypeEnum> MAPPER = new EnumUtil<>(values());

    /**
     * Looks constants up by wire form or by name.
     */
    public static EnumUtil<ReportFieldTypeEnum> getMapper() {
        return MAPPER;
    }
}
