package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

/**
 * The resource types of the serenity API: the value of every resource's "_type" field, the key of
 * permission checks, and the way from a "_type" (or a link relation) to the class that reads it.
 *
 * The wire form is the type's name in lower case without separators ("datasource" for
 * DATA_SOURCE), the same form the API uses in its paths; it is matched without regard to case.
 * Types that are only checked for permission, or that stand for no resource body (NONE), have no
 * class.
 */
public enum ResourceTypeEnum {
    NONE("none", null),
    ACCESS_POINT("accesspoint", "AccessPoint"),
    ACCESS_POINTS("accesspoints", "AccessPoints"),
    ACTIVATION("activation", "Activation"),
    ALARM_INPUT("alarminput", "AlarmInput"),
    ALARM_INPUTS("alarminputs", "AlarmInputs"),
    ANALYTIC_BEHAVIOR("analyticbehavior", "AnalyticBehavior"),
    ANALYTIC_BEHAVIORS("analyticbehaviors", "AnalyticBehaviors"),
    ANALYTIC_CONFIG("analyticconfig", null),
    ANALYTIC_SESSION("analyticsession", "AnalyticSession"),
    ANALYTIC_SESSIONS("analyticsessions", "AnalyticSessions"),
    AUTO_ACTIVATION("autoactivation", "AutoActivation"),
    AUXILIARY_COMMAND("auxiliarycommand", null),
    AUXILIARY_COMMANDS("auxiliarycommands", null),
    BOOKMARK("bookmark", "Bookmark"),
    BOOKMARKS("bookmarks", "Bookmarks"),
    BOOKMARK_LOCK("bookmarklock", "BookmarkLock"),
    BOOKMARK_LOCKED("bookmarklocked", null),
    CERT_REQUEST("certrequest", "CertRequest"),
    CHISEL_TUNNEL("chiseltunnel", "ChiselTunnel"),
    CLIP("clip", "Clip"),
    CLIPS("clips", "Clips"),
    COLLECTION_HEADER("collectionheader", "CollectionHeader"),
    CONFIG("config", "Config"),
    CONFIG_ANALYTIC("configanalytic", "ConfigAnalytic"),
    CONFIG_AUTH("configauth", "ConfigAuth"),
    CONFIG_BOOKMARK("configbookmark", null),
    CONFIG_EVENT("configevent", "ConfigEvent"),
    CONFIG_INTERFACE("configinterface", "ConfigInterface"),
    CONFIG_LDAP("configldap", "ConfigLdap"),
    CONFIG_LDAP_VALIDATION_CREDENTIALS("configldapvalidationcredentials", "ConfigLdapValidationCredentials"),
    CONFIG_MOTION("configmotion", "ConfigMotion"),
    CONFIG_NEW_VX_ARBITER("confignewvxarbiter", "ConfigNewVxArbiter"),
    CONFIG_NEW_VX_CLUSTER("confignewvxcluster", "ConfigNewVxCluster"),
    CONFIG_NEW_VX_NODES("confignewvxnodes", "ConfigNewVxNodes"),
    CONFIG_SERVER("configserver", "ConfigServer"),
    CONFIG_THERMAL_ETD("configthermaletd", null),
    CONFIG_SNMP("configsnmp", "ConfigSnmp"),
    CONFIG_TIME("configtime", "ConfigTime"),
    CONFIG_TWILIO("configtwilio", "ConfigTwilio"),
    CONFIG_VX_CLUSTER("configvxcluster", "ConfigVxCluster"),
    CONFIG_VX_CONNECTION("configvxconnection", "ConfigVxConnection"),
    CONFIG_VX_NODE("configvxnode", "ConfigVxNode"),
    CONFIG_VX_STORAGE("configvxstorage", "ConfigVxStorage"),
    DATA_INTERFACE("datainterface", "DataInterface"),
    DATA_OBJECT("dataobject", "DataObject"),
    DATA_OBJECTS("dataobjects", "DataObjects"),
    DATA_OBJECT_PRIVATE("dataobjectprivate", null),
    DATA_SESSION("datasession", "DataSession"),
    DATA_SESSIONS("datasessions", "DataSessions"),
    DATA_SOURCE("datasource", "DataSource"),
    DATA_SOURCES("datasources", "DataSources"),
    DATA_SOURCE_CONFIG("datasourceconfig", null),
    DATA_SOURCE_CONFIG_MOTION("datasourceconfigmotion", null),
    DATA_SOURCE_CONFIG_PTZ("datasourceconfigptz", null),
    DATA_SOURCE_CONFIG_SMART_COMPRESSION("datasourceconfigsmartcompression", null),
    DATA_SOURCE_CONFIG_VIDEO_ENCODING("datasourceconfigvideoencoding", null),
    DATA_SOURCE_ENABLED("datasourceenabled", null),
    DATA_SOURCE_WITH_DETAILS("datasourcewithdetails", null),
    DATA_STORAGE("datastorage", "DataStorage"),
    DATA_STORAGES("datastorages", "DataStorages"),
    DB_BACKUP("dbbackup", "DbBackup"),
    DB_BACKUPS("dbbackups", "DbBackups"),
    DEVICE("device", "Device"),
    DEVICES("devices", "Devices"),
    DEVICE_ASSIGNMENT("deviceassignment", "DeviceAssignment"),
    DEVICE_ASSIGNMENTS("deviceassignments", "DeviceAssignments"),
    DEVICE_REPLACEMENT_REQUEST("devicereplacementrequest", "DeviceReplacementRequest"),
    DEVICE_SEARCH_STATUS("devicesearchstatus", "DeviceSearchStatus"),
    DEVICE_WITH_DETAILS("devicewithdetails", null),
    DIAGNOSTIC("diagnostic", "Diagnostic"),
    DIAGNOSTIC_ASSIGNMENTS("diagnosticassignments", "DiagnosticAssignments"),
    DIAGNOSTIC_BACKUP_POWER("diagnosticbackuppower", "DiagnosticBackupPower"),
    DIAGNOSTIC_DB("diagnosticdb", "DiagnosticDb"),
    DIAGNOSTIC_EVENTS("diagnosticevents", "DiagnosticEvents"),
    DIAGNOSTIC_FAN("diagnosticfan", "DiagnosticFan"),
    DIAGNOSTIC_HDD("diagnostichdd", "DiagnosticHdd"),
    DIAGNOSTIC_LOAD("diagnosticload", "DiagnosticLoad"),
    DIAGNOSTIC_NETWORK("diagnosticnetwork", "DiagnosticNetwork"),
    DIAGNOSTIC_POWER("diagnosticpower", "DiagnosticPower"),
    DIAGNOSTIC_RETENTION("diagnosticretention", "DiagnosticRetention"),
    DIAGNOSTIC_STORAGE("diagnosticstorage", "DiagnosticStorage"),
    DIAGNOSTIC_TEMP("diagnostictemp", "DiagnosticTemp"),
    DISCOVERY("discovery", null),
    DISCOVERY_REQUEST("discoveryrequest", "DiscoveryRequest"),
    DRAWING("drawing", "Drawing"),
    DRAWINGS("drawings", "Drawings"),
    DRIVER("driver", "Driver"),
    DRIVERS("drivers", "Drivers"),
    ESTIMATE_EXPORT_REQUEST("estimateexportrequest", "EstimateExportRequest"),
    ERROR("error", "SerenityError"),
    EVENT("event", "Event"),
    EVENTS("events", "Events"),
    EVENT_ACK("eventack", "EventAck"),
    EVENT_SILENCE("eventsilence", "EventSilence"),
    EVENT_SUBSCRIPTION("eventsubscription", "EventSubscription"),
    EVENT_SUBSCRIPTIONS("eventsubscriptions", "EventSubscriptions"),
    EXPORT("export", "Export"),
    EXPORTS("exports", "Exports"),
    EXPORT_CLIP("exportclip", "ExportClip"),
    EXPORT_DOWNLOAD("exportdownload", null),
    EXPORT_ESTIMATE("exportestimate", "ExportEstimate"),
    EXPORT_PLAYER("exportplayer", "ExportPlayer"),
    EXPORT_PLAYERS("exportplayers", "ExportPlayers"),
    EXPORT_STREAM("exportstream", "ExportStream"),
    FEATURE("feature", "Feature"),
    FILE_RECOVERY("filerecovery", "FileRecovery"),
    FILE_RECOVERY_REQUEST("filerecoveryrequest", "FileRecoveryRequest"),
    GAP("gap", "Gap"),
    GAPS("gaps", "Gaps"),
    GEOLOCATION("geolocation", null),
    INTERESTS("interests", "Interests"),
    LICENSE("license", "License"),
    LICENSE_SUP("licensesup", "LicenseSup"),
    LIMIT_BOOLEAN("limitboolean", "LimitBoolean"),
    LIMIT_FLOAT("limitfloat", "LimitFloat"),
    LIMIT_INTEGER("limitinteger", "LimitInteger"),
    LIMIT_LIST("limitlist", "LimitList"),
    LIMIT_OBJECT("limitobject", "LimitObject"),
    LIMIT_STRING("limitstring", "LimitString"),
    LINE_COUNTING_REQUEST("linecountingrequest", "LineCountingRequest"),
    LINE_COUNTS("linecounts", "LineCounts"),
    LOG("log", "Log"),
    LOGS("logs", "Logs"),
    MANUAL_RECORDING("manualrecording", "ManualRecording"),
    MANUAL_RECORDINGS("manualrecordings", "ManualRecordings"),
    MARKER("marker", "Marker"),
    MARKERS("markers", "Markers"),
    MEDIA_LIVE("medialive", null),
    MEDIA_PLAYBACK("mediaplayback", null),
    MEMBER("member", "Member"),
    MEMBERS("members", "Members"),
    MEMBER_VALIDATION_CREDENTIALS("membervalidationcredentials", "MemberValidationCredentials"),
    MONITOR("monitor", "Monitor"),
    MONITORS("monitors", "Monitors"),
    MONITOR_CELL("monitorcell", "MonitorCell"),
    MONITOR_POSITION("monitorposition", "MonitorPosition"),
    MONITOR_SELECTION_REQUEST("monitorselectionrequest", "MonitorSelectionRequest"),
    MONITOR_WALL("monitorwall", "MonitorWall"),
    MONITOR_WALLS("monitorwalls", "MonitorWalls"),
    MONITOR_WALL_SELECTIONS("monitorwallselections", null),
    MULTIVIEW("multiview", "Multiview"),
    NETWORK_STORAGE_INFO("networkstorageinfo", "NetworkStorageInfo"),
    NEW_ANALYTIC_BEHAVIOR("newanalyticbehavior", "NewAnalyticBehavior"),
    NEW_ANALYTIC_SESSION("newanalyticsession", "NewAnalyticSession"),
    NEW_BOOKMARK("newbookmark", "NewBookmark"),
    NEW_CLIP("newclip", "NewClip"),
    NEW_DATA_OBJECT("newdataobject", "NewDataObject"),
    NEW_DATA_SOURCE("newdatasource", "NewDataSource"),
    NEW_DEVICE("newdevice", "NewDevice"),
    NEW_DEVICE_ASSIGNMENT("newdeviceassignment", "NewDeviceAssignment"),
    NEW_DEVICE_ASSIGNMENTS("newdeviceassignments", "NewDeviceAssignments"),
    NEW_DIGITAL_PTZ_PRESET("newdigitalptzpreset", "NewDigitalPtzPreset"),
    NEW_DRAWING("newdrawing", "NewDrawing"),
    NEW_EVENT("newevent", "NewEvent"),
    NEW_EVENT_SUBSCRIPTION("neweventsubscription", "NewEventSubscription"),
    NEW_EXPORT("newexport", "NewExport"),
    NEW_EXPORT_CLIP("newexportclip", "NewExportClip"),
    NEW_EXPORT_TO("newexportto", "NewExportTo"),
    NEW_LOCKED_BOOKMARK("newlockedbookmark", "NewLockedBookmark"),
    NEW_MANUAL_RECORDING("newmanualrecording", "NewManualRecording"),
    NEW_MARKER("newmarker", "NewMarker"),
    NEW_MEMBER("newmember", "NewMember"),
    NEW_MJPEG_DATA_SESSION("newmjpegdatasession", "NewMjpegDataSession"),
    NEW_MONITOR("newmonitor", "NewMonitor"),
    NEW_MONITOR_WALL("newmonitorwall", "NewMonitorWall"),
    NEW_NOTIFICATION("newnotification", "NewNotification"),
    NEW_ORGANIZATION("neworganization", "NewOrganization"),
    NEW_PASSWORD_REQUEST("newpasswordrequest", "NewPasswordRequest"),
    NEW_PIXEL_SEARCH("newpixelsearch", "NewPixelSearch"),
    NEW_PRIVILEGE("newprivilege", "NewPrivilege"),
    NEW_PTZ_PRESET("newptzpreset", "NewPtzPreset"),
    NEW_REPORT_TEMPLATE("newreporttemplate", "NewReportTemplate"),
    NEW_ROLE("newrole", "NewRole"),
    NEW_RULE("newrule", "NewRule"),
    NEW_SCHEDULE("newschedule", "NewSchedule"),
    NEW_SCHEDULE_TRIGGER("newscheduletrigger", "NewScheduleTrigger"),
    NEW_SITUATION("newsituation", "NewSituation"),
    NEW_TAG("newtag", "NewTag"),
    NEW_TENANT("newtenant", "NewTenant"),
    NEW_TIME_TABLE("newtimetable", "NewTimeTable"),
    NEW_USER("newuser", "NewUser"),
    NEW_VOLUME("newvolume", "NewVolume"),
    NEW_VOLUME_GROUP("newvolumegroup", "NewVolumeGroup"),
    NEW_VX_CONNECTION("newvxconnection", "NewVxConnection"),
    NOTIFICATION("notification", "Notification"),
    NOTIFICATIONS("notifications", "Notifications"),
    NOTIFICATION_REQUEST("notificationrequest", "NotificationRequest"),
    OBJECT_COUNTER("objectcounter", "ObjectCounter"),
    OBJECT_IN_ZONE("objectinzone", null),
    OBJECT_LINE_COUNTER("objectlinecounter", null),
    OBJECT_WRONG_WAY_ZONE("objectwrongwayzone", null),
    OBJECT_ZONE("objectzone", "ObjectZone"),
    OPTERA_PTZ_BOX("opteraptzbox", "OpteraPtzBox"),
    OPTERA_PTZ_POINT("opteraptzpoint", "OpteraPtzPoint"),
    ORGANIZATION("organization", "Organization"),
    ORGANIZATIONS("organizations", "Organizations"),
    PERMISSION_SCHEMA("permissionschema", "PermissionSchema"),
    PIXEL_SEARCH("pixelsearch", "PixelSearch"),
    PRIVILEGE("privilege", "Privilege"),
    PRIVILEGES("privileges", "Privileges"),
    PTZ_CONTROLLER("ptzcontroller", "PtzController"),
    PTZ_LOCK("ptzlock", "PtzLock"),
    PTZ_PATTERN("ptzpattern", "PtzPattern"),
    PTZ_PATTERNS("ptzpatterns", "PtzPatterns"),
    PTZ_PRESET("ptzpreset", "PtzPreset"),
    PTZ_PRESETS("ptzpresets", "PtzPresets"),
    PTZ_VIEW_OBJECT("ptzviewobject", "PtzViewObject"),
    QUICK_REPORT("quickreport", "QuickReport"),
    RECORDING("recording", "Recording"),
    RELAY_OUTPUT("relayoutput", "RelayOutput"),
    RELAY_OUTPUTS("relayoutputs", "RelayOutputs"),
    RELAY_TRIGGER("relaytrigger", "RelayTrigger"),
    REPORT_TEMPLATE("reporttemplate", "ReportTemplate"),
    REPORT_TEMPLATES("reporttemplates", "ReportTemplates"),
    RESOURCES("resources", "Resources"),
    RESOURCE_BOOLEAN("resourceboolean", "ResourceBoolean"),
    RESOURCE_INTEGER("resourceinteger", "ResourceInteger"),
    RESOURCE_LOCK("resourcelock", "ResourceLock"),
    RESOURCE_REF("resourceref", "SerenityResourceRef"),
    RESOURCE_REFS("resourcerefs", "SerenityResourceRefs"),
    RESOURCE_REL("resourcerel", "ResourceRel"),
    RESOURCE_RELS("resourcerels", "ResourceRels"),
    RESOURCE_RESPONSE("resourceresponse", "ResourceResponse"),
    RESOURCE_STRING("resourcestring", "ResourceString"),
    RETENTION("retention", "Retention"),
    RETENTIONS("retentions", "Retentions"),
    ROLE("role", "Role"),
    ROLES("roles", "Roles"),
    RULE("rule", "Rule"),
    RULES("rules", "Rules"),
    RULE_TRIGGER("ruletrigger", "RuleTrigger"),
    SCHEDULE("schedule", "Schedule"),
    SCHEDULES("schedules", "Schedules"),
    SCHEDULE_TRIGGER("scheduletrigger", "ScheduleTrigger"),
    SERVER_CONFIG("serverconfig", null),
    SITUATION("situation", "Situation"),
    SITUATIONS("situations", "Situations"),
    SUBSCRIPTION_REQUEST("subscriptionrequest", "SubscriptionRequest"),
    SYSTEM("system", "SystemRepresentation"),
    TAG("tag", "Tag"),
    TAGS("tags", "Tags"),
    TAG_PRIVATE("tagprivate", null),
    TENANT("tenant", "Tenant"),
    TENANTS("tenants", "Tenants"),
    TIME_TABLE("timetable", "TimeTable"),
    TIME_TABLES("timetables", "TimeTables"),
    TWILIO_INFO("twilioinfo", "TwilioInfo"),
    USER("user", "User"),
    USERS("users", "Users"),
    USER_ACCOUNT("useraccount", "UserAccount"),
    USER_AUTH("userauth", "UserAuth"),
    USER_INFO("userinfo", "UserInfo"),
    VERSIONS("versions", "Versions"),
    VOLUME("volume", "Volume"),
    VOLUMES("volumes", "Volumes"),
    VOLUME_GROUP("volumegroup", "VolumeGroup"),
    VOLUME_GROUPS("volumegroups", "VolumeGroups"),
    VX_CONNECTION("vxconnection", "VxConnection"),
    VX_CONNECTIONS("vxconnections", "VxConnections"),
    VX_CONNECTION_REQUEST("vxconnectionrequest", "VxConnectionRequest");

    /**
     * Where the resource classes live; a type names its class by simple name.
     */
    private static final String TYPES_PACKAGE = ResourceTypeEnum.class.getPackage().getName();

    private final String type;
    private final String className;

    /**
     * Resolved on first use. The classes are named rather than referenced, so a resource class
     * missing from the class path leaves its type without a class instead of breaking the enum.
     */
    private volatile Optional<Class<? extends SerenityResource>> relationClass;

    ResourceTypeEnum(String type, String className) {
        this.type = type;
        this.className = className;
    }

    @JsonValue
    @Override
    public String toString() {
        return type;
    }

    /**
     * The class a resource of this type is read into; empty for types without a resource body.
     */
    public Optional<Class<? extends SerenityResource>> getRelationClass() {
        Optional<Class<? extends SerenityResource>> resolved = relationClass;
        if (resolved == null) {
            resolved = resolveClass();
            relationClass = resolved;
        }
        return resolved;
    }

    private Optional<Class<? extends SerenityResource>> resolveClass() {
        if (className == null) {
            return Optional.empty();
        }
        try {
            Class<?> clazz = Class.forName(TYPES_PACKAGE + "." + className, false, ResourceTypeEnum.class.getClassLoader());
            return SerenityResource.class.isAssignableFrom(clazz)
                    ? Optional.of(clazz.asSubclass(SerenityResource.class))
                    : Optional.empty();
        } catch (ClassNotFoundException e) {
            return Optional.empty();
        }
    }

    /**
     * Case-insensitive match on the wire form; null, empty or unknown values give NONE.
     */
    @JsonCreator
    public static ResourceTypeEnum fromString(String value) {
        if (value == null) {
            return NONE;
        }
        return EnumUtil.toEnum(values(), value).orElse(NONE);
    }

    /**
     * The type whose resources are read into the given class (the type a relation leads to when
     * only its class is known); NONE when no type uses that class.
     */
    public static ResourceTypeEnum fromRelClass(Class<?> clazz) {
        for (ResourceTypeEnum candidate : values()) {
            if (candidate.className != null
                    && clazz.getName().equals(TYPES_PACKAGE + "." + candidate.className)) {
                return candidate;
            }
        }
        return NONE;
    }
}
