package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;
import java.util.Set;

/**
 * The situation types the system itself raises events for. Each type is written
 * "&lt;category&gt;/&lt;name&gt;", the category being admin (configuration changes), analytic
 * (video analytics), hardware (device health) or system (everything the system reports on its
 * own); custom types from integrations are written "external/&lt;source&gt;/&lt;name&gt;" and are
 * not listed here.
 *
 * A type raised for a particular resource (a data source, a device, an alarm input ...) names the
 * event property that carries that resource's id: its source service property.
 */
public enum InternalSituationTypeEnum {
    ADMIN_ACCESS_POINT_MODIFIED("admin/access_point_modified", null),
    ADMIN_ALARM_INPUT_MODIFIED("admin/alarm_input_modified", null),
    ADMIN_ANALYTIC_BEHAVIOR_ADDED("admin/analytic_behavior_added", null),
    ADMIN_ANALYTIC_BEHAVIOR_MODIFIED("admin/analytic_behavior_modified", null),
    ADMIN_ANALYTIC_BEHAVIOR_REMOVED("admin/analytic_behavior_removed", null),
    ADMIN_ANALYTIC_SESSION_ADDED("admin/analytic_session_added", null),
    ADMIN_ANALYTIC_SESSION_MODIFIED("admin/analytic_session_modified", null),
    ADMIN_ANALYTIC_SESSION_REMOVED("admin/analytic_session_removed", null),
    ADMIN_CERT_EXPIRED("admin/cert_expired", null),
    ADMIN_CERT_MODIFIED("admin/cert_modified", null),
    ADMIN_CLIPS_REMOVED("admin/clips_removed", null),
    ADMIN_CONFIG_BOOKMARK_MODIFIED("admin/config_bookmark_modified", null),
    ADMIN_CONFIG_VX_CONNECTION_MODIFIED("admin/config_vx_connection_modified", null),
    ADMIN_CORE_DB_BACKUP_FAILED("admin/core_db_backup_failed", null),
    ADMIN_CORE_DB_BACKUP_HALTED("admin/core_db_backup_halted", null),
    ADMIN_CORE_DB_BACKUP_REMOVED("admin/core_db_backup_removed", null),
    ADMIN_CORE_DB_BACKUP_RESTORE("admin/core_db_backup_restore", null),
    ADMIN_CORE_DB_BACKUP_STARTED("admin/core_db_backup_started", null),
    ADMIN_CORE_DB_BACKUP_SUCCESS("admin/core_db_backup_success", null),
    ADMIN_CRITICAL_LICENSE_EXPIRING("admin/critical_license_expiring", null),
    ADMIN_DATA_SOURCE_MODIFIED("admin/data_source_modified", null),
    ADMIN_DB_BACKUP_FAILED("admin/db_backup_failed", null),
    ADMIN_DB_BACKUP_REMOVED("admin/db_backup_removed", null),
    ADMIN_DB_BACKUP_STARTED("admin/db_backup_started", null),
    ADMIN_DB_BACKUP_SUCCESS("admin/db_backup_success", null),
    ADMIN_DB_REBUILD_REQUESTED("admin/db_rebuild_requested", null),
    ADMIN_DB_RESTORE_FAILED("admin/db_restore_failed", null),
    ADMIN_DB_RESTORE_STARTED("admin/db_restore_started", null),
    ADMIN_DB_RESTORE_SUCCESS("admin/db_restore_success", null),
    ADMIN_DEVICE_ADDED("admin/device_added", null),
    ADMIN_DEVICE_ASSIGNED("admin/device_assigned", null),
    ADMIN_DEVICE_COMMISSIONED("admin/device_commissioned", null),
    ADMIN_DEVICE_DECOMMISSIONED("admin/device_decommissioned", null),
    ADMIN_DEVICE_MODIFIED("admin/device_modified", null),
    ADMIN_DEVICE_REBOOTED("admin/device_rebooted", null),
    ADMIN_DEVICE_REMOVED("admin/device_removed", null),
    ADMIN_DEVICE_REPLACED("admin/device_replaced", null),
    ADMIN_DEVICE_RESET("admin/device_reset", null),
    ADMIN_DEVICE_UNASSIGNED("admin/device_unassigned", null),
    ADMIN_DRAWING_ADDED("admin/drawing_added", null),
    ADMIN_DRAWING_IMAGE_MODIFIED("admin/drawing_image_modified", null),
    ADMIN_DRAWING_IMAGE_REMOVED("admin/drawing_image_removed", null),
    ADMIN_DRAWING_IMAGE_RETRIEVED("admin/drawing_image_retrieved", null),
    ADMIN_DRAWING_MARKER_ADDED("admin/drawing_marker_added", null),
    ADMIN_DRAWING_MARKER_MODIFIED("admin/drawing_marker_modified", null),
    ADMIN_DRAWING_MARKER_REMOVED("admin/drawing_marker_removed", null),
    ADMIN_DRAWING_MODIFIED("admin/drawing_modified", null),
    ADMIN_DRAWING_REMOVED("admin/drawing_removed", null),
    ADMIN_EXPORT_PATH_MODIFIED("admin/export_path_modified", null),
    ADMIN_LICENSE_ADDED("admin/license_added", null),
    ADMIN_LICENSE_EXPIRED("admin/license_expired", null),
    ADMIN_LICENSE_EXPIRING("admin/license_expiring", null),
    ADMIN_LICENSE_FAILURE("admin/license_failure", null),
    ADMIN_LICENSE_MODIFIED("admin/license_modified", null),
    ADMIN_LOG_ADDED("admin/log_added", null),
    ADMIN_LOG_DOWNLOADED("admin/log_downloaded", null),
    ADMIN_LOG_REMOVED("admin/log_removed", null),
    ADMIN_MEMBER_ADDED("admin/member_added", null),
    ADMIN_MEMBER_MODIFIED("admin/member_modified", null),
    ADMIN_MEMBER_REMOVED("admin/member_removed", null),
    ADMIN_MONITORWALL_ADDED("admin/monitorwall_added", null),
    ADMIN_MONITORWALL_MODIFIED("admin/monitorwall_modified", null),
    ADMIN_MONITORWALL_REMOVED("admin/monitorwall_removed", null),
    ADMIN_MONITOR_ADDED("admin/monitor_added", null),
    ADMIN_MONITOR_CELL_MODIFIED("admin/monitor_cell_modified", null),
    ADMIN_MONITOR_MODIFIED("admin/monitor_modified", null),
    ADMIN_MONITOR_REMOVED("admin/monitor_removed", null),
    ADMIN_NEW_EXPORT_KEYS("admin/new_export_keys", null),
    ADMIN_NOTIFICATION_ADDED("admin/notification_added", null),
    ADMIN_NOTIFICATION_ADDED_ROLE("admin/notification_added_role", null),
    ADMIN_NOTIFICATION_MODIFIED("admin/notification_modified", null),
    ADMIN_NOTIFICATION_REMOVED("admin/notification_removed", null),
    ADMIN_NOTIFICATION_REMOVED_ROLE("admin/notification_removed_role", null),
    ADMIN_PRIVILEGE_ADDED("admin/privilege_added", null),
    ADMIN_PRIVILEGE_MODIFIED("admin/privilege_modified", null),
    ADMIN_PRIVILEGE_REMOVED("admin/privilege_removed", null),
    ADMIN_PTZ_PRESET_ADDED("admin/ptz_preset_added", null),
    ADMIN_PTZ_PRESET_REMOVED("admin/ptz_preset_removed", null),
    ADMIN_RELAY_OUTPUT_MODIFIED("admin/relay_output_modified", null),
    ADMIN_REPORT_TEMPLATE_ADDED("admin/report_template_added", null),
    ADMIN_REPORT_TEMPLATE_MODIFIED("admin/report_template_modified", null),
    ADMIN_REPORT_TEMPLATE_REMOVED("admin/report_template_removed", null),
    ADMIN_ROLE_ADDED("admin/role_added", null),
    ADMIN_ROLE_MODIFIED("admin/role_modified", null),
    ADMIN_ROLE_REMOVED("admin/role_removed", null),
    ADMIN_RULE_ADDED("admin/rule_added", null),
    ADMIN_RULE_MODIFIED("admin/rule_modified", null),
    ADMIN_RULE_REMOVED("admin/rule_removed", null),
    ADMIN_SCHEDULE_ADDED("admin/schedule_added", null),
    ADMIN_SCHEDULE_MODIFIED("admin/schedule_modified", null),
    ADMIN_SCHEDULE_REMOVED("admin/schedule_removed", null),
    ADMIN_SITUATION_ADDED("admin/situation_added", null),
    ADMIN_SITUATION_MODIFIED("admin/situation_modified", null),
    ADMIN_SITUATION_NOTIFICATION_ADDED("admin/situation_notification_added", null),
    ADMIN_SITUATION_NOTIFICATION_REMOVED("admin/situation_notification_removed", null),
    ADMIN_SITUATION_REMOVED("admin/situation_removed", null),
    ADMIN_SITUATION_RESOURCE_LINKED("admin/situation_resource_linked", null),
    ADMIN_SITUATION_RESOURCE_UNLINKED("admin/situation_resource_unlinked", null),
    ADMIN_SSH_DISABLED("admin/ssh_disabled", null),
    ADMIN_TIMETABLE_REMOVED("admin/timetable_removed", null),
    ADMIN_USER_ADDED("admin/user_added", null),
    ADMIN_USER_MODIFIED("admin/user_modified", null),
    ADMIN_USER_NEW_PASSWORD("admin/user_new_password", null),
    ADMIN_USER_REMOVED("admin/user_removed", null),
    ADMIN_USER_ROLE_ADDED("admin/user_role_added", null),
    ADMIN_USER_ROLE_REMOVED("admin/user_role_removed", null),
    ADMIN_VXS_DB_REBUILD("admin/vxs_db_rebuild", null),
    ADMIN_VXS_DB_RESTORE("admin/vxs_db_restore", null),
    ADMIN_VXS_RECONFIGURED("admin/vxs_reconfigured", null),
    ADMIN_VX_CONNECTION_APPROVED("admin/vx_connection_approved", null),
    ADMIN_VX_CONNECTION_DISABLED("admin/vx_connection_disabled", null),
    ADMIN_VX_CONNECTION_ENABLED("admin/vx_connection_enabled", null),
    ADMIN_VX_CONNECTION_EXPIRED("admin/vx_connection_expired", null),
    ADMIN_VX_CONNECTION_REMOVED("admin/vx_connection_removed", null),
    ANALYTIC_ABANDONED_OBJECT("analytic/abandoned_object", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_ADAPTIVE_MOTION("analytic/adaptive_motion", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_AUDIO_DETECTED("analytic/audio_detected", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_CHANGE_IN_TEMPERATURE("analytic/change_in_temperature", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_CONNECTION_LOSS("analytic/connection_loss", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_CROWD_GROWTH_ANOMALY("analytic/crowd_growth_anomaly", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_CROWD_SIZE_ANOMALY("analytic/crowd_size_anomaly", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_CROWD_SIZE_THRESHOLD("analytic/crowd_size_threshold", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_DIRECTIONAL_MOTION("analytic/directional_motion", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_FIREARM_DETECTED("analytic/firearm_detected", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_IMAGE_HEALTH_ALERT("analytic/image_health_alert", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_IMAGE_HEALTH_RESTORED("analytic/image_health_restored", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_IMAGE_TOO_DARK("analytic/image_too_dark", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_INTRUSION("analytic/intrusion", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_IN_OUT_CAPACITY_REACHED("analytic/in_out_capacity_reached", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_LOITERING("analytic/loitering", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_MOTION("analytic/motion", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_NO_ABANDONED_OBJECT("analytic/no_abandoned_object", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_NO_ADAPTIVE_MOTION("analytic/no_adaptive_motion", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_NO_CONNECTION_LOSS("analytic/no_connection_loss", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_NO_DIRECTIONAL_MOTION("analytic/no_directional_motion", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_NO_IMAGE_TOO_DARK("analytic/no_image_too_dark", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_NO_INTRUSION("analytic/no_intrusion", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_NO_LOITERING("analytic/no_loitering", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_NO_MOTION("analytic/no_motion", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_NO_OBJECT_COUNT("analytic/no_object_count", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_NO_OBJECT_IN_ZONE("analytic/no_object_in_zone", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_NO_OBJECT_REMOVAL("analytic/no_object_removal", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_NO_SABOTAGE("analytic/no_sabotage", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_NO_STOPPED_VEHICLE("analytic/no_stopped_vehicle", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_OBJECTS_ENTER_ZONE("analytic/objects_enter_zone", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_OBJECTS_IN_ZONE("analytic/objects_in_zone", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_OBJECTS_LEAVE_ZONE("analytic/objects_leave_zone", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_OBJECT_COUNT("analytic/object_count", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_OBJECT_COUNT_THRESHOLD_REACHED("analytic/object_count_threshold_reached", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_OBJECT_COUNT_THRESHOLD_REACHED_IN_DURATION("analytic/object_count_threshold_reached_in_duration", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_OBJECT_ENTERS_ZONE("analytic/object_enters_zone", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_OBJECT_IN_ZONE("analytic/object_in_zone", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_OBJECT_LOITERING("analytic/object_loitering", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_OBJECT_NOT_PRESENT_IN_ZONE("analytic/object_not_present_in_zone", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_OBJECT_REMOVAL("analytic/object_removal", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_OBJECT_STOPS_IN_ZONE("analytic/object_stops_in_zone", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_OVERCROWD_DETECTION("analytic/overcrowd_detection", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_PERSONAL_PROTECTIVE_EQUIPMENT("analytic/personal_protective_equipment", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_PERSON_ELEVATED_TEMPERATURE("analytic/person_elevated_temperature", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_PERSON_LOW_TEMPERATURE("analytic/person_low_temperature", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_PERSON_NORMAL_TEMPERATURE("analytic/person_normal_temperature", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_SABOTAGE("analytic/sabotage", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_STOPPED_VEHICLE("analytic/stopped_vehicle", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_SUDDEN_CHANGE_IN_TEMPERATURE("analytic/sudden_change_in_temperature", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_TRIPWIRE("analytic/tripwire", EventPropertyKey.DATA_SOURCE_ID),
    ANALYTIC_WRONG_WAY_DETECTED("analytic/wrong_way_detected", EventPropertyKey.DATA_SOURCE_ID),
    HARDWARE_CPU_LOAD("hardware/cpu_load", EventPropertyKey.DEVICE_ID),
    HARDWARE_DATA_LOSS("hardware/data_loss", EventPropertyKey.DATA_SOURCE_ID),
    HARDWARE_DISK_FAILURE("hardware/disk_failure", EventPropertyKey.DEVICE_ID),
    HARDWARE_FAN_FAILURE("hardware/fan_failure", EventPropertyKey.DEVICE_ID),
    HARDWARE_INPUT_LOSS("hardware/input_loss", EventPropertyKey.DEVICE_ID),
    HARDWARE_INPUT_RESTORED("hardware/input_restored", EventPropertyKey.DEVICE_ID),
    HARDWARE_LINK_SPEED("hardware/link_speed", EventPropertyKey.DEVICE_ID),
    HARDWARE_MEMORY_LOAD("hardware/memory_load", EventPropertyKey.DEVICE_ID),
    HARDWARE_PACKET_LOSS("hardware/packet_loss", EventPropertyKey.DATA_SOURCE_ID),
    HARDWARE_PS_FAILURE("hardware/ps_failure", EventPropertyKey.DEVICE_ID),
    HARDWARE_SD_CARD_FAULT("hardware/sd_card_fault", EventPropertyKey.DEVICE_ID),
    HARDWARE_SD_CARD_NOT_DETECTED("hardware/sd_card_not_detected", EventPropertyKey.DEVICE_ID),
    HARDWARE_SD_CARD_RECORDING_STARTED("hardware/sd_card_recording_started", EventPropertyKey.DEVICE_ID),
    HARDWARE_SD_CARD_RECORDING_STOPPED("hardware/sd_card_recording_stopped", EventPropertyKey.DEVICE_ID),
    HARDWARE_TEMPERATURE("hardware/temperature", EventPropertyKey.DEVICE_ID),
    HARDWARE_UPS_LOW("hardware/ups_low", EventPropertyKey.DEVICE_ID),
    HARDWARE_VOLUME_FULL("hardware/volume_full", EventPropertyKey.DEVICE_ID),
    HARDWARE_VOLUME_OFFLINE("hardware/volume_offline", EventPropertyKey.DEVICE_ID),
    HARDWARE_VOLUME_ONLINE("hardware/volume_online", EventPropertyKey.DEVICE_ID),
    SYSTEM_ACCESS_DENIED("system/access_denied", EventPropertyKey.ACCESS_POINT_ID),
    SYSTEM_ACCESS_DOOR_CLOSED("system/access_door_closed", EventPropertyKey.ACCESS_POINT_ID),
    SYSTEM_ACCESS_DOOR_FAULTED("system/access_door_faulted", EventPropertyKey.ACCESS_POINT_ID),
    SYSTEM_ACCESS_DOOR_FORCED("system/access_door_forced", EventPropertyKey.ACCESS_POINT_ID),
    SYSTEM_ACCESS_DOOR_LOCKED("system/access_door_locked", EventPropertyKey.ACCESS_POINT_ID),
    SYSTEM_ACCESS_DOOR_OPENED("system/access_door_opened", EventPropertyKey.ACCESS_POINT_ID),
    SYSTEM_ACCESS_DOOR_PROPPED("system/access_door_propped", EventPropertyKey.ACCESS_POINT_ID),
    SYSTEM_ACCESS_DOOR_UNKNOWN("system/access_door_unknown", EventPropertyKey.ACCESS_POINT_ID),
    SYSTEM_ACCESS_DOOR_UNLOCKED("system/access_door_unlocked", EventPropertyKey.ACCESS_POINT_ID),
    SYSTEM_ACCESS_GRANTED("system/access_granted", EventPropertyKey.ACCESS_POINT_ID),
    SYSTEM_ALARM_ACTIVE("system/alarm_active", EventPropertyKey.ALARM_INPUT_ID),
    SYSTEM_ALARM_FAULTED("system/alarm_faulted", EventPropertyKey.ALARM_INPUT_ID),
    SYSTEM_ALARM_INACTIVE("system/alarm_inactive", EventPropertyKey.ALARM_INPUT_ID),
    SYSTEM_ALARM_UNKNOWN("system/alarm_unknown", EventPropertyKey.ALARM_INPUT_ID),
    SYSTEM_AUTHENTICATION_FAILURE("system/authentication_failure", null),
    SYSTEM_AUTHORIZATION_FAILURE("system/authorization_failure", null),
    SYSTEM_BOOKMARK_ADDED("system/bookmark_added", null),
    SYSTEM_BOOKMARK_LOCK_DISABLED("system/bookmark_lock_disabled", null),
    SYSTEM_BOOKMARK_LOCK_ENABLED("system/bookmark_lock_enabled", null),
    SYSTEM_BOOKMARK_LOCK_MODIFIED("system/bookmark_lock_modified", null),
    SYSTEM_BOOKMARK_MODIFIED("system/bookmark_modified", null),
    SYSTEM_BOOKMARK_REMOVED("system/bookmark_removed", null),
    SYSTEM_CLIENT_PUSH("system/client_push", null),
    SYSTEM_CLIENT_PUSH_ACK("system/client_push_ack", null),
    SYSTEM_CLIP_ADDED("system/clip_added", EventPropertyKey.DATA_SOURCE_ID),
    SYSTEM_CLIP_FAILED("system/clip_failed", EventPropertyKey.DATA_SOURCE_ID),
    SYSTEM_DATA_SOURCE_OFFLINE("system/data_source_offline", EventPropertyKey.DATA_SOURCE_ID),
    SYSTEM_DATA_SOURCE_ONLINE("system/data_source_online", EventPropertyKey.DATA_SOURCE_ID),
    SYSTEM_DEVICE_OFFLINE("system/device_offline", EventPropertyKey.DEVICE_ID),
    SYSTEM_DEVICE_ONLINE("system/device_online", EventPropertyKey.DEVICE_ID),
    SYSTEM_DEVICE_STATUS_INITIALIZED("system/device_status_initialized", EventPropertyKey.DEVICE_ID),
    SYSTEM_DEVICE_STATUS_UNAUTHENTICATED("system/device_status_unauthenticated", EventPropertyKey.DEVICE_ID),
    SYSTEM_DISCOVERY_COMPLETED("system/discovery_completed", null),
    SYSTEM_DISCOVERY_INITIALIZATION_COMPLETED("system/discovery_initialization_completed", null),
    SYSTEM_DISCOVERY_INITIALIZATION_STARTED("system/discovery_initialization_started", null),
    SYSTEM_DISCOVERY_STARTED("system/discovery_started", null),
    SYSTEM_EXPORT_DELETED("system/export_deleted", null),
    SYSTEM_EXPORT_DOWNLOADED("system/export_downloaded", null),
    SYSTEM_EXPORT_FAILURE("system/export_failure", null),
    SYSTEM_EXPORT_MODIFIED("system/export_modified", null),
    SYSTEM_EXPORT_RESTORED("system/export_restored", null),
    SYSTEM_EXPORT_STARTED("system/export_started", null),
    SYSTEM_EXPORT_SUCCESS("system/export_success", null),
    SYSTEM_EXPORT_TRASHED("system/export_trashed", null),
    SYSTEM_FAILOVER_COMPLETED("system/failover_completed", null),
    SYSTEM_FAILOVER_STARTED("system/failover_started", null),
    SYSTEM_FAULT("system/fault", null),
    SYSTEM_GAP_FILLER_FAILURE("system/gap_filler_failure", null),
    SYSTEM_GAP_FILLER_SUCCESS("system/gap_filler_success", null),
    SYSTEM_LDAP_FAULT("system/ldap_fault", null),
    SYSTEM_MANUAL_RECORDING_ADDED("system/manual_recording_added", null),
    SYSTEM_MANUAL_RECORDING_REMOVED("system/manual_recording_removed", null),
    SYSTEM_MEMBER_OFFLINE("system/member_offline", EventPropertyKey.MEMBER_ID),
    SYSTEM_MEMBER_ONLINE("system/member_online", EventPropertyKey.MEMBER_ID),
    SYSTEM_MONITORWALLSELECTIONS_MODIFIED("system/monitorwallselections_modified", null),
    SYSTEM_PTZ_LOCK("system/ptz_lock", EventPropertyKey.DATA_SOURCE_ID),
    SYSTEM_PTZ_PATTERN_TRIGGERED("system/ptz_pattern_triggered", EventPropertyKey.DATA_SOURCE_ID),
    SYSTEM_PTZ_PRESET_TRIGGERED("system/ptz_preset_triggered", EventPropertyKey.DATA_SOURCE_ID),
    SYSTEM_PTZ_UNLOCK("system/ptz_unlock", EventPropertyKey.DATA_SOURCE_ID),
    SYSTEM_QREPORT_DOWNLOADED("system/qreport_downloaded", null),
    SYSTEM_RECORDING_FAILURE_BANDWIDTH("system/recording_failure_bandwidth", EventPropertyKey.DATA_SOURCE_ID),
    SYSTEM_RELAY_ACTIVE("system/relay_active", EventPropertyKey.RELAY_OUTPUT_ID),
    SYSTEM_RELAY_INACTIVE("system/relay_inactive", EventPropertyKey.RELAY_OUTPUT_ID),
    SYSTEM_SCRIPT_FAILURE("system/script_failure", null),
    SYSTEM_STREAM_LOSS("system/stream_loss", EventPropertyKey.DATA_SOURCE_ID),
    SYSTEM_STREAM_RESTORED("system/stream_restored", EventPropertyKey.DATA_SOURCE_ID),
    SYSTEM_STREAM_VIEW_DENIED("system/stream_view_denied", null),
    SYSTEM_STREAM_VIEW_STARTED("system/stream_view_started", null),
    SYSTEM_STREAM_VIEW_STOPPED("system/stream_view_stopped", null),
    SYSTEM_STREAM_VIEW_TIMEOUT("system/stream_view_timeout", null),
    SYSTEM_TAG_ADDED("system/tag_added", null),
    SYSTEM_TAG_LINKED("system/tag_linked", null),
    SYSTEM_TAG_MERGED("system/tag_merged", null),
    SYSTEM_TAG_MODIFIED("system/tag_modified", null),
    SYSTEM_TAG_REMOVED("system/tag_removed", null),
    SYSTEM_TAG_UNLINKED("system/tag_unlinked", null),
    SYSTEM_VX_RECORDER_OFFLINE("system/vx_recorder_offline", EventPropertyKey.DEVICE_ID),
    SYSTEM_VX_RECORDER_ONLINE("system/vx_recorder_online", EventPropertyKey.DEVICE_ID),
    SYSTEM_VX_SERVER_OFFLINE("system/vx_server_offline", EventPropertyKey.DEVICE_ID),
    SYSTEM_VX_SERVER_ONLINE("system/vx_server_online", EventPropertyKey.DEVICE_ID),
    __INVALID("An unknown value", null);

    /**
     * The name property that goes with each source id property.
     */
    private static final ImmutableMap<EventPropertyKey, EventPropertyKey> NAME_OF_SOURCE = ImmutableMap.of(
            EventPropertyKey.DATA_SOURCE_ID, EventPropertyKey.DATA_SOURCE_NAME,
            EventPropertyKey.DEVICE_ID, EventPropertyKey.DEVICE_NAME,
            EventPropertyKey.ALARM_INPUT_ID, EventPropertyKey.ALARM_INPUT_NAME,
            EventPropertyKey.RELAY_OUTPUT_ID, EventPropertyKey.RELAY_OUTPUT_NAME,
            EventPropertyKey.ACCESS_POINT_ID, EventPropertyKey.ACCESS_POINT_NAME,
            EventPropertyKey.MEMBER_ID, EventPropertyKey.MEMBER_NAME);

    private static final EnumUtil<InternalSituationTypeEnum> util = new EnumUtil<>(values());

    /**
     * Word pairs naming a state and the state that ends it, as they appear at the end of a type's
     * name (SYSTEM_ALARM_ACTIVE / SYSTEM_ALARM_INACTIVE, SYSTEM_STREAM_LOSS /
     * SYSTEM_STREAM_RESTORED ...).
     */
    private static final ImmutableMap<String, String> OPPOSITE_ENDINGS = ImmutableMap.<String, String>builder()
            .put("_ACTIVE", "_INACTIVE")
            .put("_ONLINE", "_OFFLINE")
            .put("_LOSS", "_RESTORED")
            .put("_ALERT", "_RESTORED")
            .put("_LOCKED", "_UNLOCKED")
            .put("_OPENED", "_CLOSED")
            .put("_LOCK", "_UNLOCK")
            .build();

    /**
     * Each type that starts a state mapped to the type that ends it and back, found from the names:
     * the ending pairs above, and an analytic ANALYTIC_X with its ANALYTIC_NO_X.
     */
    private static final ImmutableMap<InternalSituationTypeEnum, InternalSituationTypeEnum> OPPOSITES = findOpposites();

    private static ImmutableMap<InternalSituationTypeEnum, InternalSituationTypeEnum> findOpposites() {
        java.util.Map<InternalSituationTypeEnum, InternalSituationTypeEnum> opposites = new java.util.EnumMap<>(InternalSituationTypeEnum.class);
        for (InternalSituationTypeEnum start : values()) {
            String name = start.name();
            java.util.List<String> candidates = new java.util.ArrayList<>();
            OPPOSITE_ENDINGS.forEach((from, to) -> {
                if (name.endsWith(from)) {
                    candidates.add(name.substring(0, name.length() - from.length()) + to);
                }
            });
            if (name.startsWith("ANALYTIC_") && !name.startsWith("ANALYTIC_NO_")) {
                candidates.add("ANALYTIC_NO_" + name.substring("ANALYTIC_".length()));
            }
            for (String candidate : candidates) {
                for (InternalSituationTypeEnum end : values()) {
                    if (end.name().equals(candidate)) {
                        opposites.put(start, end);
                        opposites.put(end, start);
                    }
                }
            }
        }
        return ImmutableMap.copyOf(opposites);
    }

    private final String type;
    private final EventPropertyKey sourceServicePropertyId;

    InternalSituationTypeEnum(String type, EventPropertyKey sourceServicePropertyId) {
        this.type = type;
        this.sourceServicePropertyId = sourceServicePropertyId;
    }

    public String getType() {
        return type;
    }

    /**
     * The event property holding the id of the resource this situation is raised for; empty for
     * situations of the system as a whole.
     */
    public Optional<EventPropertyKey> getSourceServicePropertyId() {
        return Optional.ofNullable(sourceServicePropertyId);
    }

    /**
     * The event properties that identify this situation's source: its id and its name. An event
     * of this type may carry these (and "_data"); a missing name is filled in from the id.
     */
    public Set<EventPropertyKey> getProperties() {
        if (sourceServicePropertyId == null) {
            return ImmutableSet.of();
        }
        return ImmutableSet.of(sourceServicePropertyId, NAME_OF_SOURCE.get(sourceServicePropertyId));
    }

    /**
     * The kinds of device a situation of this type can be raised for, so a per-device situation
     * can name only such a device: a situation raised for a data source comes from a device that
     * has data sources (a camera or an encoder, which the devices handler treats alike). Empty when
     * any device can be its source.
     */
    public Set<DeviceTypeEnum> getSourceDeviceTypes() {
        return sourceServicePropertyId == EventPropertyKey.DATA_SOURCE_ID
                ? ImmutableSet.of(DeviceTypeEnum.CAMERA, DeviceTypeEnum.ENCODER)
                : ImmutableSet.of();
    }

    /**
     * getProperties under the name the older handlers use.
     */
    public Set<EventPropertyKey> getPropertyKeys() {
        return getProperties();
    }

    /**
     * The type of the situation that ends (or is ended by) this one, as a type string; empty for
     * situations that are single occurrences.
     */
    public Optional<String> getOppositeType() {
        return Optional.ofNullable(OPPOSITES.get(this)).map(InternalSituationTypeEnum::getType);
    }

    /**
     * Configuration changes (admin situations) are an audit trail and are always logged; for every
     * other situation logging is the owner's choice.
     */
    public Optional<Boolean> isOnlyValidValueForLog() {
        return type.startsWith("admin/") ? Optional.of(true) : Optional.empty();
    }

    /**
     * Whether this situation's events may be read by anyone who may read the resource they were
     * raised for, without a permission to read events.
     */
    public boolean isSituationIsPermissive() {
        return sourceServicePropertyId != null;
    }

    @JsonValue
    @Override
    public String toString() {
        return type;
    }

    /**
     * Exact match on the type string; unknown and custom types give empty.
     */
    public static Optional<InternalSituationTypeEnum> fromString(String type) {
        return util.toEnum(type);
    }
}
