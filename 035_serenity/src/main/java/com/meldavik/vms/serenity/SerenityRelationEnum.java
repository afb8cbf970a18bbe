package com.meldavik.vms.serenity;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

/**
 * The link relations shared by the resources of the serenity API: the keys of "_links" and
 * "_embedded". The standard relations (self, edit, next) keep their plain names; the API's own
 * relations are written as "/meldavik/rel/&lt;name&gt;".
 *
 * Each relation names the resource type that following it leads to (NONE when it leads to no typed
 * resource, such as a binary download or an action) and the operation it performs: links that are
 * followed with GET read, "add" links create, and action links update or delete the resource that
 * carries them. Permission checks on links and link expansion ("embed") rest on these two values.
 */
public enum SerenityRelationEnum implements SerenityRel {
    SELF("self", ResourceTypeEnum.NONE, CrudOperationEnum.READ),
    EDIT("edit", ResourceTypeEnum.NONE, CrudOperationEnum.UPDATE),
    NEXT("next", ResourceTypeEnum.NONE, CrudOperationEnum.READ),
    MELDAVIK_REL_ACCESS_LOCK("/meldavik/rel/access_lock", ResourceTypeEnum.NONE, CrudOperationEnum.UPDATE),
    MELDAVIK_REL_ACCESS_POINTS("/meldavik/rel/access_points", ResourceTypeEnum.ACCESS_POINTS, CrudOperationEnum.READ),
    MELDAVIK_REL_ACCESS_UNLOCK("/meldavik/rel/access_unlock", ResourceTypeEnum.NONE, CrudOperationEnum.UPDATE),
    MELDAVIK_REL_ACCOUNT("/meldavik/rel/account", ResourceTypeEnum.USER_ACCOUNT, CrudOperationEnum.READ),
    MELDAVIK_REL_ACK("/meldavik/rel/ack", ResourceTypeEnum.NONE, CrudOperationEnum.UPDATE),
    MELDAVIK_REL_ADD_ACTIVATION("/meldavik/rel/add_activation", ResourceTypeEnum.ACTIVATION, CrudOperationEnum.CREATE),
    MELDAVIK_REL_ADD_ANALYTIC_BEHAVIOR("/meldavik/rel/add_analytic_behavior", ResourceTypeEnum.ANALYTIC_BEHAVIOR, CrudOperationEnum.CREATE),
    MELDAVIK_REL_ADD_ANALYTIC_SESSION("/meldavik/rel/add_analytic_session", ResourceTypeEnum.ANALYTIC_SESSION, CrudOperationEnum.CREATE),
    MELDAVIK_REL_ADD_BOOKMARK("/meldavik/rel/add_bookmark", ResourceTypeEnum.BOOKMARK, CrudOperationEnum.CREATE),
    MELDAVIK_REL_ADD_CLIENT_EVENT("/meldavik/rel/add_client_event", ResourceTypeEnum.EVENT, CrudOperationEnum.CREATE),
    MELDAVIK_REL_ADD_CLIENT_EVENT_2("/meldavik/rel/add_client_event_2", ResourceTypeEnum.EVENT, CrudOperationEnum.CREATE),
    MELDAVIK_REL_ADD_CLIP("/meldavik/rel/add_clip", ResourceTypeEnum.CLIP, CrudOperationEnum.CREATE),
    MELDAVIK_REL_ADD_DEVICE("/meldavik/rel/add_device", ResourceTypeEnum.DEVICE, CrudOperationEnum.CREATE),
    MELDAVIK_REL_ADD_DIGITAL_PRESET("/meldavik/rel/add_digital_preset", ResourceTypeEnum.PTZ_PRESET, CrudOperationEnum.CREATE),
    MELDAVIK_REL_ADD_DRAWING("/meldavik/rel/add_drawing", ResourceTypeEnum.DRAWING, CrudOperationEnum.CREATE),
    MELDAVIK_REL_ADD_EVENT("/meldavik/rel/add_event", ResourceTypeEnum.EVENT, CrudOperationEnum.CREATE),
    MELDAVIK_REL_ADD_EXPORT("/meldavik/rel/add_export", ResourceTypeEnum.EXPORT, CrudOperationEnum.CREATE),
    MELDAVIK_REL_ADD_EXPORT_TO("/meldavik/rel/add_export_to", ResourceTypeEnum.EXPORT, CrudOperationEnum.CREATE),
    MELDAVIK_REL_ADD_LICENSE("/meldavik/rel/add_license", ResourceTypeEnum.LICENSE, CrudOperationEnum.CREATE),
    MELDAVIK_REL_ADD_LOCKED_BOOKMARK("/meldavik/rel/add_locked_bookmark", ResourceTypeEnum.BOOKMARK_LOCKED, CrudOperationEnum.CREATE),
    MELDAVIK_REL_ADD_LOG("/meldavik/rel/add_log", ResourceTypeEnum.LOG, CrudOperationEnum.CREATE),
    MELDAVIK_REL_ADD_MANUAL_RECORDING("/meldavik/rel/add_manual_recording", ResourceTypeEnum.MANUAL_RECORDING, CrudOperationEnum.CREATE),
    MELDAVIK_REL_ADD_MARKER("/meldavik/rel/add_marker", ResourceTypeEnum.MARKER, CrudOperationEnum.CREATE),
    MELDAVIK_REL_ADD_MEMBER("/meldavik/rel/add_member", ResourceTypeEnum.MEMBER, CrudOperationEnum.CREATE),
    MELDAVIK_REL_ADD_MONITOR("/meldavik/rel/add_monitor", ResourceTypeEnum.MONITOR, CrudOperationEnum.CREATE),
    MELDAVIK_REL_ADD_NODES("/meldavik/rel/add_nodes", ResourceTypeEnum.CONFIG_VX_CLUSTER, CrudOperationEnum.UPDATE),
    MELDAVIK_REL_ADD_NOTIFICATION("/meldavik/rel/add_notification", ResourceTypeEnum.NOTIFICATION, CrudOperationEnum.CREATE),
    MELDAVIK_REL_ADD_PRESET("/meldavik/rel/add_preset", ResourceTypeEnum.PTZ_PRESET, CrudOperationEnum.CREATE),
    MELDAVIK_REL_ADD_PRIVATE_DATA_OBJECT("/meldavik/rel/add_private_data_object", ResourceTypeEnum.DATA_OBJECT_PRIVATE, CrudOperationEnum.CREATE),
    MELDAVIK_REL_ADD_PRIVATE_TAG("/meldavik/rel/add_private_tag", ResourceTypeEnum.TAG_PRIVATE, CrudOperationEnum.CREATE),
    MELDAVIK_REL_ADD_PRIVILEGE("/meldavik/rel/add_privilege", ResourceTypeEnum.PRIVILEGE, CrudOperationEnum.CREATE),
    MELDAVIK_REL_ADD_PUBLIC_DATA_OBJECT("/meldavik/rel/add_public_data_object", ResourceTypeEnum.DATA_OBJECT, CrudOperationEnum.CREATE),
    MELDAVIK_REL_ADD_PUBLIC_TAG("/meldavik/rel/add_public_tag", ResourceTypeEnum.TAG, CrudOperationEnum.CREATE),
    MELDAVIK_REL_ADD_ROLE("/meldavik/rel/add_role", ResourceTypeEnum.ROLE, CrudOperationEnum.CREATE),
    MELDAVIK_REL_ADD_RULE("/meldavik/rel/add_rule", ResourceTypeEnum.RULE, CrudOperationEnum.CREATE),
    MELDAVIK_REL_ADD_SCHEDULE("/meldavik/rel/add_schedule", ResourceTypeEnum.SCHEDULE, CrudOperationEnum.CREATE),
    MELDAVIK_REL_ADD_SCHEDULE_TRIGGER("/meldavik/rel/add_schedule_trigger", ResourceTypeEnum.SCHEDULE_TRIGGER, CrudOperationEnum.CREATE),
    MELDAVIK_REL_ADD_SITUATION("/meldavik/rel/add_situation", ResourceTypeEnum.SITUATION, CrudOperationEnum.CREATE),
    MELDAVIK_REL_ADD_SUBSCRIPTION("/meldavik/rel/add_subscription", ResourceTypeEnum.EVENT_SUBSCRIPTION, CrudOperationEnum.CREATE),
    MELDAVIK_REL_ADD_TIME_TABLE("/meldavik/rel/add_time_table", ResourceTypeEnum.TIME_TABLE, CrudOperationEnum.CREATE),
    MELDAVIK_REL_ADD_USER("/meldavik/rel/add_user", ResourceTypeEnum.USER, CrudOperationEnum.CREATE),
    MELDAVIK_REL_ADD_VOLUME("/meldavik/rel/add_volume", ResourceTypeEnum.VOLUME, CrudOperationEnum.CREATE),
    MELDAVIK_REL_ADD_VOLUME_GROUP("/meldavik/rel/add_volume_group", ResourceTypeEnum.VOLUME_GROUP, CrudOperationEnum.CREATE),
    MELDAVIK_REL_ALARM_INPUTS("/meldavik/rel/alarm_inputs", ResourceTypeEnum.ALARM_INPUTS, CrudOperationEnum.READ),
    MELDAVIK_REL_ALL_DATA_STORAGES("/meldavik/rel/all_data_storages", ResourceTypeEnum.DATA_STORAGES, CrudOperationEnum.READ),
    MELDAVIK_REL_ANALYTIC("/meldavik/rel/analytic", ResourceTypeEnum.CONFIG_ANALYTIC, CrudOperationEnum.READ),
    MELDAVIK_REL_ANALYTIC_BEHAVIORS("/meldavik/rel/analytic_behaviors", ResourceTypeEnum.ANALYTIC_BEHAVIORS, CrudOperationEnum.READ),
    MELDAVIK_REL_ANALYTIC_SESSIONS("/meldavik/rel/analytic_sessions", ResourceTypeEnum.ANALYTIC_SESSIONS, CrudOperationEnum.READ),
    MELDAVIK_REL_ASSIGN("/meldavik/rel/assign", ResourceTypeEnum.NONE, CrudOperationEnum.CREATE),
    MELDAVIK_REL_ASSIGNMENTS("/meldavik/rel/assignments", ResourceTypeEnum.DEVICE_ASSIGNMENTS, CrudOperationEnum.READ),
    MELDAVIK_REL_AUDIO("/meldavik/rel/audio", ResourceTypeEnum.NONE, CrudOperationEnum.READ),
    MELDAVIK_REL_AUDIO_RELS("/meldavik/rel/audio_rels", ResourceTypeEnum.RESOURCE_RELS, CrudOperationEnum.READ),
    MELDAVIK_REL_AUTH("/meldavik/rel/auth", ResourceTypeEnum.USER_AUTH, CrudOperationEnum.READ),
    MELDAVIK_REL_AUTO_ACTIVATE("/meldavik/rel/auto_activate", ResourceTypeEnum.AUTO_ACTIVATION, CrudOperationEnum.CREATE),
    MELDAVIK_REL_BOOKMARK("/meldavik/rel/bookmark", ResourceTypeEnum.BOOKMARK, CrudOperationEnum.READ),
    MELDAVIK_REL_BOOKMARKS("/meldavik/rel/bookmarks", ResourceTypeEnum.BOOKMARKS, CrudOperationEnum.READ),
    MELDAVIK_REL_CAPABILITIES("/meldavik/rel/capabilities", ResourceTypeEnum.NONE, CrudOperationEnum.READ),
    MELDAVIK_REL_CERT("/meldavik/rel/cert", ResourceTypeEnum.NONE, CrudOperationEnum.READ),
    MELDAVIK_REL_CLEAR_AUTH_TOKEN("/meldavik/rel/clear_auth_token", ResourceTypeEnum.NONE, CrudOperationEnum.DELETE),
    MELDAVIK_REL_CLIPS("/meldavik/rel/clips", ResourceTypeEnum.CLIPS, CrudOperationEnum.READ),
    MELDAVIK_REL_CLUSTER("/meldavik/rel/cluster", ResourceTypeEnum.CONFIG_VX_CLUSTER, CrudOperationEnum.READ),
    MELDAVIK_REL_CONFIGURATION("/meldavik/rel/configuration", ResourceTypeEnum.CONFIG, CrudOperationEnum.READ),
    MELDAVIK_REL_CONFIG_MOTION("/meldavik/rel/config_motion", ResourceTypeEnum.CONFIG_MOTION, CrudOperationEnum.READ),
    MELDAVIK_REL_DATA("/meldavik/rel/data", ResourceTypeEnum.NONE, CrudOperationEnum.READ),
    MELDAVIK_REL_DATA_OBJECTS("/meldavik/rel/data_objects", ResourceTypeEnum.DATA_OBJECTS, CrudOperationEnum.READ),
    MELDAVIK_REL_DATA_SOURCE("/meldavik/rel/data_source", ResourceTypeEnum.DATA_SOURCE, CrudOperationEnum.READ),
    MELDAVIK_REL_DATA_SOURCES("/meldavik/rel/data_sources", ResourceTypeEnum.DATA_SOURCES, CrudOperationEnum.READ),
    MELDAVIK_REL_DATA_STORAGE("/meldavik/rel/data_storage", ResourceTypeEnum.DATA_STORAGE, CrudOperationEnum.READ),
    MELDAVIK_REL_DATA_STORAGES("/meldavik/rel/data_storages", ResourceTypeEnum.DATA_STORAGES, CrudOperationEnum.READ),
    MELDAVIK_REL_DB_BACKUPS("/meldavik/rel/db_backups", ResourceTypeEnum.DB_BACKUPS, CrudOperationEnum.READ),
    MELDAVIK_REL_DELETE("/meldavik/rel/delete", ResourceTypeEnum.NONE, CrudOperationEnum.DELETE),
    MELDAVIK_REL_DELETE_AUDIO("/meldavik/rel/delete_audio", ResourceTypeEnum.NONE, CrudOperationEnum.UPDATE),
    MELDAVIK_REL_DELETE_HEOB("/meldavik/rel/delete_heob", ResourceTypeEnum.NONE, CrudOperationEnum.UPDATE),
    MELDAVIK_REL_DELETE_IMAGE("/meldavik/rel/delete_image", ResourceTypeEnum.NONE, CrudOperationEnum.UPDATE),
    MELDAVIK_REL_DEVICE("/meldavik/rel/device", ResourceTypeEnum.DEVICE, CrudOperationEnum.READ),
    MELDAVIK_REL_DEVICES("/meldavik/rel/devices", ResourceTypeEnum.DEVICES, CrudOperationEnum.READ),
    MELDAVIK_REL_DIAGNOSTIC("/meldavik/rel/diagnostic", ResourceTypeEnum.DIAGNOSTIC, CrudOperationEnum.READ),
    MELDAVIK_REL_DRAWING("/meldavik/rel/drawing", ResourceTypeEnum.DRAWING, CrudOperationEnum.READ),
    MELDAVIK_REL_DRAWINGS("/meldavik/rel/drawings", ResourceTypeEnum.DRAWINGS, CrudOperationEnum.READ),
    MELDAVIK_REL_DRIVER("/meldavik/rel/driver", ResourceTypeEnum.DRIVER, CrudOperationEnum.READ),
    MELDAVIK_REL_DRIVERS("/meldavik/rel/drivers", ResourceTypeEnum.DRIVERS, CrudOperationEnum.READ),
    MELDAVIK_REL_EDGE_CLIPS("/meldavik/rel/edge_clips", ResourceTypeEnum.CLIPS, CrudOperationEnum.READ),
    MELDAVIK_REL_ENDPOINT("/meldavik/rel/endpoint", ResourceTypeEnum.NONE, CrudOperationEnum.READ),
    MELDAVIK_REL_EVENTS("/meldavik/rel/events", ResourceTypeEnum.EVENTS, CrudOperationEnum.READ),
    MELDAVIK_REL_EVENT_SUBS("/meldavik/rel/event_subs", ResourceTypeEnum.EVENT_SUBSCRIPTIONS, CrudOperationEnum.READ),
    MELDAVIK_REL_EVENT_WSS("/meldavik/rel/event_wss", ResourceTypeEnum.NOTIFICATION_REQUEST, CrudOperationEnum.CREATE),
    MELDAVIK_REL_EXPORTS("/meldavik/rel/exports", ResourceTypeEnum.EXPORTS, CrudOperationEnum.READ),
    MELDAVIK_REL_FILE_RECOVERY("/meldavik/rel/file_recovery", ResourceTypeEnum.NONE, CrudOperationEnum.CREATE),
    MELDAVIK_REL_GAPS("/meldavik/rel/gaps", ResourceTypeEnum.GAPS, CrudOperationEnum.READ),
    MELDAVIK_REL_GENERATOR_DEVICE("/meldavik/rel/generator_device", ResourceTypeEnum.DEVICE, CrudOperationEnum.READ),
    MELDAVIK_REL_HALT("/meldavik/rel/halt", ResourceTypeEnum.NONE, CrudOperationEnum.UPDATE),
    MELDAVIK_REL_HEOB("/meldavik/rel/heob", ResourceTypeEnum.NONE, CrudOperationEnum.READ),
    MELDAVIK_REL_IMAGE("/meldavik/rel/image", ResourceTypeEnum.NONE, CrudOperationEnum.READ),
    MELDAVIK_REL_INTERESTS("/meldavik/rel/interests", ResourceTypeEnum.INTERESTS, CrudOperationEnum.READ),
    MELDAVIK_REL_LDAP("/meldavik/rel/ldap", ResourceTypeEnum.CONFIG_LDAP, CrudOperationEnum.READ),
    MELDAVIK_REL_LICENSE("/meldavik/rel/license", ResourceTypeEnum.LICENSE, CrudOperationEnum.READ),
    MELDAVIK_REL_LINK("/meldavik/rel/link", ResourceTypeEnum.NONE, CrudOperationEnum.UPDATE),
    MELDAVIK_REL_LINKED_PTZ_BOX("/meldavik/rel/linked_ptz_box", ResourceTypeEnum.NONE, CrudOperationEnum.UPDATE),
    MELDAVIK_REL_LINKED_PTZ_POINT("/meldavik/rel/linked_ptz_point", ResourceTypeEnum.NONE, CrudOperationEnum.UPDATE),
    MELDAVIK_REL_LIVE("/meldavik/rel/live", ResourceTypeEnum.NONE, CrudOperationEnum.READ),
    MELDAVIK_REL_LOCK("/meldavik/rel/lock", ResourceTypeEnum.NONE, CrudOperationEnum.READ),
    MELDAVIK_REL_LOGS("/meldavik/rel/logs", ResourceTypeEnum.LOGS, CrudOperationEnum.READ),
    MELDAVIK_REL_MANUAL_RECORDINGS("/meldavik/rel/manual_recordings", ResourceTypeEnum.MANUAL_RECORDINGS, CrudOperationEnum.READ),
    MELDAVIK_REL_MARKERS("/meldavik/rel/markers", ResourceTypeEnum.MARKERS, CrudOperationEnum.READ),
    MELDAVIK_REL_MEMBER("/meldavik/rel/member", ResourceTypeEnum.MEMBER, CrudOperationEnum.READ),
    MELDAVIK_REL_MEMBERS("/meldavik/rel/members", ResourceTypeEnum.MEMBERS, CrudOperationEnum.READ),
    MELDAVIK_REL_MERGE("/meldavik/rel/merge", ResourceTypeEnum.NONE, CrudOperationEnum.UPDATE),
    MELDAVIK_REL_METADATA_RELS("/meldavik/rel/metadata_rels", ResourceTypeEnum.RESOURCE_RELS, CrudOperationEnum.READ),
    MELDAVIK_REL_METADATA_SNAPSHOT("/meldavik/rel/metadata_snapshot", ResourceTypeEnum.NONE, CrudOperationEnum.READ),
    MELDAVIK_REL_MONITORS("/meldavik/rel/monitors", ResourceTypeEnum.MONITORS, CrudOperationEnum.READ),
    MELDAVIK_REL_MULTIVIEW("/meldavik/rel/multiview", ResourceTypeEnum.MULTIVIEW, CrudOperationEnum.READ),
    MELDAVIK_REL_NA_RESOURCES("/meldavik/rel/na_resources", ResourceTypeEnum.RESOURCES, CrudOperationEnum.READ),
    MELDAVIK_REL_NEW_PASSWORD("/meldavik/rel/new_password", ResourceTypeEnum.NONE, CrudOperationEnum.UPDATE),
    MELDAVIK_REL_NOTIFICATIONS("/meldavik/rel/notifications", ResourceTypeEnum.NOTIFICATIONS, CrudOperationEnum.READ),
    MELDAVIK_REL_PARENT("/meldavik/rel/parent", ResourceTypeEnum.NONE, CrudOperationEnum.READ),
    MELDAVIK_REL_PASSWORD("/meldavik/rel/password", ResourceTypeEnum.NONE, CrudOperationEnum.UPDATE),
    MELDAVIK_REL_PERMISSION_SCHEMA("/meldavik/rel/permission_schema", ResourceTypeEnum.PERMISSION_SCHEMA, CrudOperationEnum.READ),
    MELDAVIK_REL_PIXEL_SEARCH("/meldavik/rel/pixel_search", ResourceTypeEnum.PIXEL_SEARCH, CrudOperationEnum.CREATE),
    MELDAVIK_REL_PREPARE("/meldavik/rel/prepare", ResourceTypeEnum.NONE, CrudOperationEnum.UPDATE),
    MELDAVIK_REL_PRIVILEGES("/meldavik/rel/privileges", ResourceTypeEnum.PRIVILEGES, CrudOperationEnum.READ),
    MELDAVIK_REL_PTZ_CONTROLLER("/meldavik/rel/ptz_controller", ResourceTypeEnum.PTZ_CONTROLLER, CrudOperationEnum.READ),
    MELDAVIK_REL_PTZ_LOCK("/meldavik/rel/ptz_lock", ResourceTypeEnum.PTZ_LOCK, CrudOperationEnum.READ),
    MELDAVIK_REL_PTZ_PATTERNS("/meldavik/rel/ptz_patterns", ResourceTypeEnum.PTZ_PATTERNS, CrudOperationEnum.READ),
    MELDAVIK_REL_PTZ_PRESETS("/meldavik/rel/ptz_presets", ResourceTypeEnum.PTZ_PRESETS, CrudOperationEnum.READ),
    MELDAVIK_REL_REBUILD_DB("/meldavik/rel/rebuild_db", ResourceTypeEnum.NONE, CrudOperationEnum.CREATE),
    MELDAVIK_REL_REFRESH("/meldavik/rel/refresh", ResourceTypeEnum.NONE, CrudOperationEnum.UPDATE),
    MELDAVIK_REL_RELAY_OUTPUTS("/meldavik/rel/relay_outputs", ResourceTypeEnum.RELAY_OUTPUTS, CrudOperationEnum.READ),
    MELDAVIK_REL_REMOVE_NOTIFICATION("/meldavik/rel/remove_notification", ResourceTypeEnum.NONE, CrudOperationEnum.UPDATE),
    MELDAVIK_REL_REMOVE_ROLE("/meldavik/rel/remove_role", ResourceTypeEnum.NONE, CrudOperationEnum.UPDATE),
    MELDAVIK_REL_REPLACE("/meldavik/rel/replace", ResourceTypeEnum.NONE, CrudOperationEnum.UPDATE),
    MELDAVIK_REL_REPOSITION("/meldavik/rel/reposition", ResourceTypeEnum.NONE, CrudOperationEnum.UPDATE),
    MELDAVIK_REL_REPORT_TEMPLATES("/meldavik/rel/report_templates", ResourceTypeEnum.REPORT_TEMPLATES, CrudOperationEnum.READ),
    MELDAVIK_REL_RESET_CERT("/meldavik/rel/reset_cert", ResourceTypeEnum.NONE, CrudOperationEnum.UPDATE),
    MELDAVIK_REL_RESOURCE("/meldavik/rel/resource", ResourceTypeEnum.NONE, CrudOperationEnum.READ),
    MELDAVIK_REL_RESOURCES("/meldavik/rel/resources", ResourceTypeEnum.RESOURCES, CrudOperationEnum.READ),
    MELDAVIK_REL_RESOURCE_REFS("/meldavik/rel/resource_refs", ResourceTypeEnum.RESOURCE_REFS, CrudOperationEnum.READ),
    MELDAVIK_REL_RESOURCE_RELS("/meldavik/rel/resource_rels", ResourceTypeEnum.RESOURCE_RELS, CrudOperationEnum.READ),
    MELDAVIK_REL_RESTART("/meldavik/rel/restart", ResourceTypeEnum.NONE, CrudOperationEnum.UPDATE),
    MELDAVIK_REL_RESTORE("/meldavik/rel/restore", ResourceTypeEnum.NONE, CrudOperationEnum.UPDATE),
    MELDAVIK_REL_RETENTIONS("/meldavik/rel/retentions", ResourceTypeEnum.RETENTIONS, CrudOperationEnum.READ),
    MELDAVIK_REL_ROLES("/meldavik/rel/roles", ResourceTypeEnum.ROLES, CrudOperationEnum.READ),
    MELDAVIK_REL_RULES("/meldavik/rel/rules", ResourceTypeEnum.RULES, CrudOperationEnum.READ),
    MELDAVIK_REL_SCHEDULES("/meldavik/rel/schedules", ResourceTypeEnum.SCHEDULES, CrudOperationEnum.READ),
    MELDAVIK_REL_SERVER("/meldavik/rel/server", ResourceTypeEnum.CONFIG_SERVER, CrudOperationEnum.READ),
    MELDAVIK_REL_SET_AUDIO("/meldavik/rel/set_audio", ResourceTypeEnum.NONE, CrudOperationEnum.UPDATE),
    MELDAVIK_REL_SET_CERT("/meldavik/rel/set_cert", ResourceTypeEnum.NONE, CrudOperationEnum.UPDATE),
    MELDAVIK_REL_SET_COMPANY("/meldavik/rel/set_company", ResourceTypeEnum.NONE, CrudOperationEnum.UPDATE),
    MELDAVIK_REL_SET_CONFIG("/meldavik/rel/set_config", ResourceTypeEnum.NONE, CrudOperationEnum.UPDATE),
    MELDAVIK_REL_SET_FAILOVER_GROUP("/meldavik/rel/set_failover_group", ResourceTypeEnum.NONE, CrudOperationEnum.UPDATE),
    MELDAVIK_REL_SET_HEOB("/meldavik/rel/set_heob", ResourceTypeEnum.NONE, CrudOperationEnum.UPDATE),
    MELDAVIK_REL_SET_IMAGE("/meldavik/rel/set_image", ResourceTypeEnum.NONE, CrudOperationEnum.UPDATE),
    MELDAVIK_REL_SET_LOCK("/meldavik/rel/set_lock", ResourceTypeEnum.NONE, CrudOperationEnum.UPDATE),
    MELDAVIK_REL_SILENCE("/meldavik/rel/silence", ResourceTypeEnum.NONE, CrudOperationEnum.UPDATE),
    MELDAVIK_REL_SITUATIONS("/meldavik/rel/situations", ResourceTypeEnum.SITUATIONS, CrudOperationEnum.READ),
    MELDAVIK_REL_SMTP("/meldavik/rel/smtp", ResourceTypeEnum.NONE, CrudOperationEnum.READ),
    MELDAVIK_REL_SNAPSHOT("/meldavik/rel/snapshot", ResourceTypeEnum.NONE, CrudOperationEnum.READ),
    MELDAVIK_REL_SNAPSHOTS("/meldavik/rel/snapshots", ResourceTypeEnum.NONE, CrudOperationEnum.READ),
    MELDAVIK_REL_SNMP("/meldavik/rel/snmp", ResourceTypeEnum.NONE, CrudOperationEnum.READ),
    MELDAVIK_REL_SOURCE_DEVICE("/meldavik/rel/source_device", ResourceTypeEnum.DEVICE, CrudOperationEnum.READ),
    MELDAVIK_REL_SOURCE_USER("/meldavik/rel/source_user", ResourceTypeEnum.USER, CrudOperationEnum.READ),
    MELDAVIK_REL_STREAM("/meldavik/rel/stream", ResourceTypeEnum.NONE, CrudOperationEnum.READ),
    MELDAVIK_REL_TAGS("/meldavik/rel/tags", ResourceTypeEnum.TAGS, CrudOperationEnum.READ),
    MELDAVIK_REL_TIME("/meldavik/rel/time", ResourceTypeEnum.CONFIG_TIME, CrudOperationEnum.READ),
    MELDAVIK_REL_TIME_TABLES("/meldavik/rel/time_tables", ResourceTypeEnum.TIME_TABLES, CrudOperationEnum.READ),
    MELDAVIK_REL_TRASH("/meldavik/rel/trash", ResourceTypeEnum.NONE, CrudOperationEnum.READ),
    MELDAVIK_REL_TRIGGER("/meldavik/rel/trigger", ResourceTypeEnum.NONE, CrudOperationEnum.UPDATE),
    MELDAVIK_REL_TRIGGER_PRESET("/meldavik/rel/trigger_preset", ResourceTypeEnum.NONE, CrudOperationEnum.UPDATE),
    MELDAVIK_REL_TWILIO("/meldavik/rel/twilio", ResourceTypeEnum.CONFIG_TWILIO, CrudOperationEnum.READ),
    MELDAVIK_REL_UNASSIGN("/meldavik/rel/unassign", ResourceTypeEnum.NONE, CrudOperationEnum.DELETE),
    MELDAVIK_REL_UNLINK("/meldavik/rel/unlink", ResourceTypeEnum.NONE, CrudOperationEnum.UPDATE),
    MELDAVIK_REL_USER("/meldavik/rel/user", ResourceTypeEnum.USER, CrudOperationEnum.READ),
    MELDAVIK_REL_USERS("/meldavik/rel/users", ResourceTypeEnum.USERS, CrudOperationEnum.READ),
    MELDAVIK_REL_VALIDATE("/meldavik/rel/validate", ResourceTypeEnum.NONE, CrudOperationEnum.CREATE),
    MELDAVIK_REL_VALIDATE_PATH("/meldavik/rel/validate_path", ResourceTypeEnum.NONE, CrudOperationEnum.CREATE),
    MELDAVIK_REL_VIDEO_RELS("/meldavik/rel/video_rels", ResourceTypeEnum.RESOURCE_RELS, CrudOperationEnum.READ),
    MELDAVIK_REL_VIEW_OBJECT("/meldavik/rel/view_object", ResourceTypeEnum.NONE, CrudOperationEnum.UPDATE),
    MELDAVIK_REL_VOLUMES("/meldavik/rel/volumes", ResourceTypeEnum.VOLUMES, CrudOperationEnum.READ),
    MELDAVIK_REL_VOLUME_GROUP("/meldavik/rel/volume_group", ResourceTypeEnum.VOLUME_GROUP, CrudOperationEnum.READ),
    MELDAVIK_REL_VOLUME_GROUPS("/meldavik/rel/volume_groups", ResourceTypeEnum.VOLUME_GROUPS, CrudOperationEnum.READ),
    MELDAVIK_REL_VXS("/meldavik/rel/vxs", ResourceTypeEnum.CONFIG_VX_STORAGE, CrudOperationEnum.READ);

    private static final EnumUtil<SerenityRelationEnum> util = new EnumUtil<>(values());

    private final String rel;
    private final ResourceTypeEnum relType;
    private final CrudOperationEnum crud;

    SerenityRelationEnum(String rel, ResourceTypeEnum relType, CrudOperationEnum crud) {
        this.rel = rel;
        this.relType = relType;
        this.crud = crud;
    }

    /**
     * The relation as written on the wire.
     */
    @JsonValue
    @Override
    public String toString() {
        return rel;
    }

    @Override
    public ResourceTypeEnum getRelationResourceType() {
        return relType;
    }

    @Override
    public CrudOperationEnum getCrudOperationEnum() {
        return crud;
    }

    /**
     * Exact match on the wire form; an unknown relation gives empty.
     */
    public static Optional<SerenityRelationEnum> fromString(String value) {
        return util.toEnum(value);
    }
}
