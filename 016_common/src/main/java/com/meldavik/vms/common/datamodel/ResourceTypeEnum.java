package com.meldavik.vms.common.datamodel;

import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Optional;
import com.meldavik.vms.common.datamodel.serenity.Activation;
import com.meldavik.vms.common.datamodel.serenity.Clip;
import com.meldavik.vms.common.datamodel.serenity.Clips;
import com.meldavik.vms.common.datamodel.serenity.CollectionHeader;
import com.meldavik.vms.common.datamodel.serenity.Config;
import com.meldavik.vms.common.datamodel.serenity.ConfigAggregation;
import com.meldavik.vms.common.datamodel.serenity.ConfigInterface;
import com.meldavik.vms.common.datamodel.serenity.ConfigVxNode;
import com.meldavik.vms.common.datamodel.serenity.DataInterface;
import com.meldavik.vms.common.datamodel.serenity.DataObject;
import com.meldavik.vms.common.datamodel.serenity.DataObjects;
import com.meldavik.vms.common.datamodel.serenity.DataSession;
import com.meldavik.vms.common.datamodel.serenity.DataSessions;
import com.meldavik.vms.common.datamodel.serenity.DataSource;
import com.meldavik.vms.common.datamodel.serenity.DataSources;
import com.meldavik.vms.common.datamodel.serenity.DataStorage;
import com.meldavik.vms.common.datamodel.serenity.DataStorages;
import com.meldavik.vms.common.datamodel.serenity.Device;
import com.meldavik.vms.common.datamodel.serenity.Devices;
import com.meldavik.vms.common.datamodel.serenity.Drawing;
import com.meldavik.vms.common.datamodel.serenity.Drawings;
import com.meldavik.vms.common.datamodel.serenity.Event;
import com.meldavik.vms.common.datamodel.serenity.EventSilence;
import com.meldavik.vms.common.datamodel.serenity.Events;
import com.meldavik.vms.common.datamodel.serenity.Export;
import com.meldavik.vms.common.datamodel.serenity.ExportClip;
import com.meldavik.vms.common.datamodel.serenity.ExportPlayer;
import com.meldavik.vms.common.datamodel.serenity.ExportPlayers;
import com.meldavik.vms.common.datamodel.serenity.ExportRequest;
import com.meldavik.vms.common.datamodel.serenity.Exports;
import com.meldavik.vms.common.datamodel.serenity.Feature;
import com.meldavik.vms.common.datamodel.serenity.Group;
import com.meldavik.vms.common.datamodel.serenity.LimitFloat;
import com.meldavik.vms.common.datamodel.serenity.LimitInteger;
import com.meldavik.vms.common.datamodel.serenity.LimitList;
import com.meldavik.vms.common.datamodel.serenity.LimitString;
import com.meldavik.vms.common.datamodel.serenity.Marker;
import com.meldavik.vms.common.datamodel.serenity.Markers;
import com.meldavik.vms.common.datamodel.serenity.Member;
import com.meldavik.vms.common.datamodel.serenity.Members;
import com.meldavik.vms.common.datamodel.serenity.NewDataObject;
import com.meldavik.vms.common.datamodel.serenity.NewDataSource;
import com.meldavik.vms.common.datamodel.serenity.NewDevice;
import com.meldavik.vms.common.datamodel.serenity.NewEvent;
import com.meldavik.vms.common.datamodel.serenity.NewExport;
import com.meldavik.vms.common.datamodel.serenity.NewExportClip;
import com.meldavik.vms.common.datamodel.serenity.NewMarker;
import com.meldavik.vms.common.datamodel.serenity.NewNotification;
import com.meldavik.vms.common.datamodel.serenity.NewPasswordRequest;
import com.meldavik.vms.common.datamodel.serenity.NewPrivilege;
import com.meldavik.vms.common.datamodel.serenity.NewRole;
import com.meldavik.vms.common.datamodel.serenity.NewSituation;
import com.meldavik.vms.common.datamodel.serenity.NewTag;
import com.meldavik.vms.common.datamodel.serenity.Notification;
import com.meldavik.vms.common.datamodel.serenity.Notifications;
import com.meldavik.vms.common.datamodel.serenity.PermissionSchema;
import com.meldavik.vms.common.datamodel.serenity.Privilege;
import com.meldavik.vms.common.datamodel.serenity.Privileges;
import com.meldavik.vms.common.datamodel.serenity.PtzController;
import com.meldavik.vms.common.datamodel.serenity.PtzLock;
import com.meldavik.vms.common.datamodel.serenity.PtzPattern;
import com.meldavik.vms.common.datamodel.serenity.PtzPatterns;
import com.meldavik.vms.common.datamodel.serenity.PtzPreset;
import com.meldavik.vms.common.datamodel.serenity.PtzPresets;
import com.meldavik.vms.common.datamodel.serenity.ResourceLock;
import com.meldavik.vms.common.datamodel.serenity.SerenityResource;
import com.meldavik.vms.common.datamodel.serenity.Situation;
import com.meldavik.vms.common.datamodel.serenity.Situations;
import com.meldavik.vms.common.datamodel.serenity.StreamInterface;
import com.meldavik.vms.common.datamodel.serenity.StreamInterfaces;
import com.meldavik.vms.common.datamodel.serenity.StreamSession;
import com.meldavik.vms.common.datamodel.serenity.StreamSessions;
import com.meldavik.vms.common.datamodel.serenity.Versions;

import java.util.Locale;

/**
 * The Serenity resource types, written in the "_type" property of every resource as the type's
 * name in lower case without separators ("datasource" for DATA_SOURCE), the form the API's paths
 * use. Each type that has a class in this data model names it, so a body can be read by its
 * "_type"; ERROR, NONE, RESOURCES, ROLE, TAG and USER have none here.
 */
public enum ResourceTypeEnum {
    ACTIVATION("activation", Activation.class),
    CLIP("clip", Clip.class),
    CLIPS("clips", Clips.class),
    COLLECTION_HEADER("collectionheader", CollectionHeader.class),
    CONFIG("config", Config.class),
    CONFIG_AGGREGATION("configaggregation", ConfigAggregation.class),
    CONFIG_INTERFACE("configinterface", ConfigInterface.class),
    CONFIG_VX_NODE("configvxnode", ConfigVxNode.class),
    DATA_INTERFACE("datainterface", DataInterface.class),
    DATA_OBJECT("dataobject", DataObject.class),
    DATA_OBJECTS("dataobjects", DataObjects.class),
    DATA_SESSION("datasession", DataSession.class),
    DATA_SESSIONS("datasessions", DataSessions.class),
    DATA_SOURCE("datasource", DataSource.class),
    DATA_SOURCES("datasources", DataSources.class),
    DATA_SOURCE_STREAM_INTERFACE("datasourcestreaminterface", StreamInterface.class),
    DATA_SOURCE_STREAM_INTERFACES("datasourcestreaminterfaces", StreamInterfaces.class),
    DATA_STORAGE("datastorage", DataStorage.class),
    DATA_STORAGES("datastorages", DataStorages.class),
    DEVICE("device", Device.class),
    DEVICES("devices", Devices.class),
    DRAWING("drawing", Drawing.class),
    DRAWINGS("drawings", Drawings.class),
    ERROR("error"),
    EVENT("event", Event.class),
    EVENTS("events", Events.class),
    EVENT_SILENCE("eventsilence", EventSilence.class),
    EXPORT("export", Export.class),
    EXPORTS("exports", Exports.class),
    EXPORT_CLIP("exportclip", ExportClip.class),
    EXPORT_PLAYER("exportplayer", ExportPlayer.class),
    EXPORT_PLAYERS("exportplayers", ExportPlayers.class),
    EXPORT_REQUEST("exportrequest", ExportRequest.class),
    FEATURE("feature", Feature.class),
    GROUP("group", Group.class),
    LIMIT_FLOAT("limitfloat", LimitFloat.class),
    LIMIT_INTEGER("limitinteger", LimitInteger.class),
    LIMIT_LIST("limitlist", LimitList.class),
    LIMIT_STRING("limitstring", LimitString.class),
    MARKER("marker", Marker.class),
    MARKERS("markers", Markers.class),
    MEMBER("member", Member.class),
    MEMBERS("members", Members.class),
    NEW_DATA_OBJECT("newdataobject", NewDataObject.class),
    NEW_DATA_SOURCE("newdatasource", NewDataSource.class),
    NEW_DEVICE("newdevice", NewDevice.class),
    NEW_EVENT("newevent", NewEvent.class),
    NEW_EXPORT("newexport", NewExport.class),
    NEW_EXPORT_CLIP("newexportclip", NewExportClip.class),
    NEW_MARKER("newmarker", NewMarker.class),
    NEW_NOTIFICATION("newnotification", NewNotification.class),
    NEW_PASSWORD_REQUEST("newpasswordrequest", NewPasswordRequest.class),
    NEW_PRIVILEGE("newprivilege", NewPrivilege.class),
    NEW_ROLE("newrole", NewRole.class),
    NEW_SITUATION("newsituation", NewSituation.class),
    NEW_TAG("newtag", NewTag.class),
    NONE("none"),
    NOTIFICATION("notification", Notification.class),
    NOTIFICATIONS("notifications", Notifications.class),
    PERMISSION_SCHEMA("permissionschema", PermissionSchema.class),
    PRIVILEGE("privilege", Privilege.class),
    PRIVILEGES("privileges", Privileges.class),
    PTZ_CONTROLLER("ptzcontroller", PtzController.class),
    PTZ_LOCK("ptzlock", PtzLock.class),
    PTZ_PATTERN("ptzpattern", PtzPattern.class),
    PTZ_PATTERNS("ptzpatterns", PtzPatterns.class),
    PTZ_PRESET("ptzpreset", PtzPreset.class),
    PTZ_PRESETS("ptzpresets", PtzPresets.class),
    RESOURCES("resources"),
    RESOURCE_LOCK("resourcelock", ResourceLock.class),
    ROLE("role"),
    SITUATION("situation", Situation.class),
    SITUATIONS("situations", Situations.class),
    STREAM_SESSION("streamsession", StreamSession.class),
    STREAM_SESSIONS("streamsessions", StreamSessions.class),
    TAG("tag"),
    USER("user"),
    VERSIONS("versions", Versions.class);

    private final String type;
    private final Optional<Class<? extends SerenityResource>> relationClass;

    ResourceTypeEnum(final String type) {
        this.type = type;
        this.relationClass = Optional.absent();
    }

    ResourceTypeEnum(final String type, final Class<? extends SerenityResource> relationClass) {
        this.type = type;
        this.relationClass = Optional.<Class<? extends SerenityResource>>of(relationClass);
    }

    /**
     * The "_type" text of this type, which is also its JSON form.
     */
    @JsonValue
    @Override
    public String toString() {
        return type;
    }

    /**
     * The class a resource of this type is read as; absent where this data model has none.
     */
    public Optional<Class<? extends SerenityResource>> getRelationClass() {
        return relationClass;
    }

    /**
     * The type as it stands in paths, such as the type segment of a resource lock.
     */
    public String asLowerCase() {
        return type.toLowerCase(Locale.ROOT);
    }

    /**
     * Matches the "_type" text without regard to case; null or an unknown text gives NONE.
     */
    public static ResourceTypeEnum fromString(final String type) {
        for (ResourceTypeEnum value : values()) {
            if (value.type.equalsIgnoreCase(type)) {
                return value;
            }
        }
        return NONE;
    }
}
