package com.meldavik.vms.common.serenity;

import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Optional;
import com.meldavik.vms.common.datamodel.serenity.Clips;
import com.meldavik.vms.common.datamodel.serenity.Config;
import com.meldavik.vms.common.datamodel.serenity.ConfigAggregation;
import com.meldavik.vms.common.datamodel.serenity.DataObjects;
import com.meldavik.vms.common.datamodel.serenity.DataSources;
import com.meldavik.vms.common.datamodel.serenity.DataStorages;
import com.meldavik.vms.common.datamodel.serenity.Device;
import com.meldavik.vms.common.datamodel.serenity.Devices;
import com.meldavik.vms.common.datamodel.serenity.Drawing;
import com.meldavik.vms.common.datamodel.serenity.Drawings;
import com.meldavik.vms.common.datamodel.serenity.Events;
import com.meldavik.vms.common.datamodel.serenity.ExportPlayers;
import com.meldavik.vms.common.datamodel.serenity.Exports;
import com.meldavik.vms.common.datamodel.serenity.Markers;
import com.meldavik.vms.common.datamodel.serenity.Members;
import com.meldavik.vms.common.datamodel.serenity.Notifications;
import com.meldavik.vms.common.datamodel.serenity.PermissionSchema;
import com.meldavik.vms.common.datamodel.serenity.Privileges;
import com.meldavik.vms.common.datamodel.serenity.PtzController;
import com.meldavik.vms.common.datamodel.serenity.PtzLock;
import com.meldavik.vms.common.datamodel.serenity.PtzPatterns;
import com.meldavik.vms.common.datamodel.serenity.PtzPresets;
import com.meldavik.vms.common.datamodel.serenity.ResourceLock;
import com.meldavik.vms.common.datamodel.serenity.SerenityResource;
import com.meldavik.vms.common.datamodel.serenity.Situation;
import com.meldavik.vms.common.datamodel.serenity.Situations;
import com.meldavik.vms.common.datamodel.serenity.StreamInterfaces;
import com.meldavik.vms.common.datamodel.serenity.StreamSessions;

/**
 * The link relations of the Serenity API. The standard relations keep their registered names;
 * the others are "/meldavik/rel/" and the relation's name. A relation that leads to a resource of
 * this data model names its class, so that resource can be read when it is embedded under the
 * relation.
 */
public enum SerenityRelationEnum {
    SELF("self"),
    EDIT("edit"),
    NEXT("next"),
    PREVIOUS("prev"),
    MELDAVIK_REL_ACCOUNT("/meldavik/rel/account"),
    MELDAVIK_REL_ACK("/meldavik/rel/ack"),
    MELDAVIK_REL_ADD_ACTIVATION("/meldavik/rel/add_activation"),
    MELDAVIK_REL_ADD_CLIENT_EVENT("/meldavik/rel/add_client_event"),
    MELDAVIK_REL_ADD_DEVICE("/meldavik/rel/add_device"),
    MELDAVIK_REL_ADD_DRAWING("/meldavik/rel/add_drawing"),
    MELDAVIK_REL_ADD_EVENT("/meldavik/rel/add_event"),
    MELDAVIK_REL_ADD_EXPORT("/meldavik/rel/add_export"),
    MELDAVIK_REL_ADD_LICENSE("/meldavik/rel/add_license"),
    MELDAVIK_REL_ADD_MARKER("/meldavik/rel/add_marker"),
    MELDAVIK_REL_ADD_MEMBER("/meldavik/rel/add_member"),
    MELDAVIK_REL_ADD_NOTIFICATION("/meldavik/rel/add_notification"),
    MELDAVIK_REL_ADD_PATTERN("/meldavik/rel/add_pattern"),
    MELDAVIK_REL_ADD_PRESET("/meldavik/rel/add_preset"),
    MELDAVIK_REL_ADD_PRIVATE_DATA_OBJECT("/meldavik/rel/add_private_data_object"),
    MELDAVIK_REL_ADD_PRIVILEGE("/meldavik/rel/add_privilege"),
    MELDAVIK_REL_ADD_PUBLIC_DATA_OBJECT("/meldavik/rel/add_public_data_object"),
    MELDAVIK_REL_ADD_ROLE_CREATE("/meldavik/rel/add_role_create"),
    MELDAVIK_REL_ADD_SITUATION("/meldavik/rel/add_situation"),
    MELDAVIK_REL_ADD_TAG("/meldavik/rel/add_tag"),
    MELDAVIK_REL_ADD_USER("/meldavik/rel/add_user"),
    MELDAVIK_REL_AGGREGATION_CONFIG("/meldavik/rel/aggregation_config", ConfigAggregation.class),
    MELDAVIK_REL_AUTH("/meldavik/rel/auth"),
    MELDAVIK_REL_CAPABILITIES("/meldavik/rel/capabilities"),
    MELDAVIK_REL_CHILDREN("/meldavik/rel/children"),
    MELDAVIK_REL_CLIPS("/meldavik/rel/clips", Clips.class),
    MELDAVIK_REL_CLUSTER("/meldavik/rel/cluster"),
    MELDAVIK_REL_CONFIGURATION("/meldavik/rel/configuration", Config.class),
    MELDAVIK_REL_CONTROL("/meldavik/rel/control"),
    MELDAVIK_REL_DATA("/meldavik/rel/data"),
    MELDAVIK_REL_DATA_OBJECTS("/meldavik/rel/data_objects", DataObjects.class),
    MELDAVIK_REL_DATA_SOURCES("/meldavik/rel/data_sources", DataSources.class),
    MELDAVIK_REL_DATA_STORAGES("/meldavik/rel/data_storages", DataStorages.class),
    MELDAVIK_REL_DELETE("/meldavik/rel/delete"),
    MELDAVIK_REL_DELETE_HEOB("/meldavik/rel/delete_heob"),
    MELDAVIK_REL_DELETE_IMAGE("/meldavik/rel/delete_image"),
    MELDAVIK_REL_DEVICE("/meldavik/rel/device", Device.class),
    MELDAVIK_REL_DEVICES("/meldavik/rel/devices", Devices.class),
    MELDAVIK_REL_DIAGNOSTIC("/meldavik/rel/diagnostic"),
    MELDAVIK_REL_DRAWING("/meldavik/rel/drawing", Drawing.class),
    MELDAVIK_REL_DRAWINGS("/meldavik/rel/drawings", Drawings.class),
    MELDAVIK_REL_EVENTS("/meldavik/rel/events", Events.class),
    MELDAVIK_REL_EVENT_WSS("/meldavik/rel/event_wss"),
    MELDAVIK_REL_EXPORTS("/meldavik/rel/exports", Exports.class),
    MELDAVIK_REL_EXPORT_PLAYERS("/meldavik/rel/export_players", ExportPlayers.class),
    MELDAVIK_REL_GENERATOR_DEVICE("/meldavik/rel/generator_device", Device.class),
    MELDAVIK_REL_GROUPS("/meldavik/rel/groups"),
    MELDAVIK_REL_HEOB("/meldavik/rel/heob"),
    MELDAVIK_REL_IMAGE("/meldavik/rel/image"),
    MELDAVIK_REL_LICENSE("/meldavik/rel/license"),
    MELDAVIK_REL_LINK("/meldavik/rel/link"),
    MELDAVIK_REL_LOCK("/meldavik/rel/lock", ResourceLock.class),
    MELDAVIK_REL_MARKERS("/meldavik/rel/markers", Markers.class),
    MELDAVIK_REL_MEMBER("/meldavik/rel/member"),
    MELDAVIK_REL_MEMBERS("/meldavik/rel/members", Members.class),
    MELDAVIK_REL_MERGE("/meldavik/rel/merge"),
    MELDAVIK_REL_MULTIEDIT("/meldavik/rel/multiedit"),
    MELDAVIK_REL_NA_RESOURCES("/meldavik/rel/na_resources"),
    MELDAVIK_REL_NEW_PASSWORD("/meldavik/rel/new_password"),
    MELDAVIK_REL_NOTIFICATIONS("/meldavik/rel/notifications", Notifications.class),
    MELDAVIK_REL_PARENT("/meldavik/rel/parent"),
    MELDAVIK_REL_PERMISSION_SCHEMA("/meldavik/rel/permission_schema", PermissionSchema.class),
    MELDAVIK_REL_PRIVILEGES("/meldavik/rel/privileges", Privileges.class),
    MELDAVIK_REL_PTZ_CONTROLLER("/meldavik/rel/ptz_controller", PtzController.class),
    MELDAVIK_REL_PTZ_LOCK("/meldavik/rel/ptz_lock", PtzLock.class),
    MELDAVIK_REL_PTZ_PATTERNS("/meldavik/rel/ptz_patterns", PtzPatterns.class),
    MELDAVIK_REL_PTZ_PRESETS("/meldavik/rel/ptz_presets", PtzPresets.class),
    MELDAVIK_REL_QUICKREPORT("/meldavik/rel/quickreport"),
    MELDAVIK_REL_REMOVE_NOTIFICATION("/meldavik/rel/remove_notification"),
    MELDAVIK_REL_REMOVE_ROLE("/meldavik/rel/remove_role"),
    MELDAVIK_REL_RESOURCE("/meldavik/rel/resource"),
    MELDAVIK_REL_RESOURCES("/meldavik/rel/resources"),
    MELDAVIK_REL_ROLES("/meldavik/rel/roles"),
    MELDAVIK_REL_SET_HEOB("/meldavik/rel/set_heob"),
    MELDAVIK_REL_SET_IMAGE("/meldavik/rel/set_image"),
    MELDAVIK_REL_SET_LOCK("/meldavik/rel/set_lock"),
    MELDAVIK_REL_SILENCE("/meldavik/rel/silence"),
    MELDAVIK_REL_SITUATION("/meldavik/rel/situation", Situation.class),
    MELDAVIK_REL_SITUATIONS("/meldavik/rel/situations", Situations.class),
    MELDAVIK_REL_SNAPSHOTS("/meldavik/rel/snapshots"),
    MELDAVIK_REL_SOURCE_DEVICE("/meldavik/rel/source_device", Device.class),
    MELDAVIK_REL_SOURCE_USER("/meldavik/rel/source_user"),
    MELDAVIK_REL_START_SESSION("/meldavik/rel/start_session"),
    MELDAVIK_REL_STREAM_INTERFACES("/meldavik/rel/stream_interfaces", StreamInterfaces.class),
    MELDAVIK_REL_STREAM_SESSIONS("/meldavik/rel/stream_sessions", StreamSessions.class),
    MELDAVIK_REL_TAGS("/meldavik/rel/tags"),
    MELDAVIK_REL_TRIGGER("/meldavik/rel/trigger"),
    MELDAVIK_REL_UNLINK("/meldavik/rel/unlink"),
    MELDAVIK_REL_USER("/meldavik/rel/user"),
    MELDAVIK_REL_USERS("/meldavik/rel/users"),
    MELDAVIK_REL_VALIDATE("/meldavik/rel/validate"),
    MELDAVIK_REL_VIEW_OBJECT("/meldavik/rel/view_object");

    private final String rel;
    private final Optional<Class<? extends SerenityResource>> relationClass;

    SerenityRelationEnum(final String rel) {
        this.rel = rel;
        this.relationClass = Optional.absent();
    }

    SerenityRelationEnum(final String rel, final Class<? extends SerenityResource> relationClass) {
        this.rel = rel;
        this.relationClass = Optional.<Class<? extends SerenityResource>>of(relationClass);
    }

    /**
     * The relation name, which is also the key of the relation in "_links" and "_embedded".
     */
    @JsonValue
    @Override
    public String toString() {
        return rel;
    }

    /**
     * The class of the resource this relation leads to; absent where the relation names an action
     * or a resource this data model has no class for.
     */
    public Optional<Class<? extends SerenityResource>> getRelationClass() {
        return relationClass;
    }

    /**
     * Exact match on the relation name; null or an unknown name gives absent.
     */
    public static Optional<SerenityRelationEnum> fromString(final String rel) {
        for (SerenityRelationEnum value : values()) {
            if (value.rel.equals(rel)) {
                return Optional.of(value);
            }
        }
        return Optional.absent();
    }
}
