/*
 * Maps each site situation this tool handles onto an internal Serenity situation type and marks it
 * with a priority flag. Constants are looked up by string through fromString. The situation text
 * and toString both come from the internal type. Only DEVICE_ADDED, DEVICE_REMOVED and
 * DEVICE_REPLACED are flagged as priority.
 */
package com.meldavik.vms.pelcotools.vxSite;

import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

public enum SituationTypeEnum {
    /**
     * The boolean argument is the priority flag read by isPrioritySituation.
     */
    DATASOURCE_MODIFIED(InternalSituationTypeEnum.ADMIN_DATA_SOURCE_MODIFIED, false),
    DEVICE_ADDED(InternalSituationTypeEnum.ADMIN_DEVICE_ADDED, true),
    DEVICE_COMMISSIONED(InternalSituationTypeEnum.ADMIN_DEVICE_COMMISSIONED, false),
    DEVICE_DECOMMISSIONED(InternalSituationTypeEnum.ADMIN_DEVICE_DECOMMISSIONED, false),
    DEVICE_MODIFIED(InternalSituationTypeEnum.ADMIN_DEVICE_MODIFIED, false),
    DEVICE_REMOVED(InternalSituationTypeEnum.ADMIN_DEVICE_REMOVED, true),
    DEVICE_REPLACED(InternalSituationTypeEnum.ADMIN_DEVICE_REPLACED, true),
    MEMBER_REMOVED(InternalSituationTypeEnum.ADMIN_MEMBER_REMOVED, false),
    LICENSE_MODIFIED(InternalSituationTypeEnum.ADMIN_LICENSE_MODIFIED, false),

    /**
     * Alarm-input entries pair one admin modification type with system types for the active,
     * inactive, faulted and unknown states.
     */
    ALARMINPUT_MODIFIED(InternalSituationTypeEnum.ADMIN_ALARM_INPUT_MODIFIED, false),
    ALARMINPUT_ACTIVE(InternalSituationTypeEnum.SYSTEM_ALARM_ACTIVE, false),
    ALARMINPUT_INACTIVE(InternalSituationTypeEnum.SYSTEM_ALARM_INACTIVE, false),
    ALARMINPUT_FAULTED(InternalSituationTypeEnum.SYSTEM_ALARM_FAULTED, false),
    ALARMINPUT_UNKNOWN(InternalSituationTypeEnum.SYSTEM_ALARM_UNKNOWN, false),

    /**
     * Relay outputs have only active and inactive states, unlike alarm inputs.
     */
    RELAYOUTPUT_MODIFIED(InternalSituationTypeEnum.ADMIN_RELAY_OUTPUT_MODIFIED, false),
    RELAYOUTPUT_ACTIVE(InternalSituationTypeEnum.SYSTEM_RELAY_ACTIVE, false),
    RELAYOUTPUT_INACTIVE(InternalSituationTypeEnum.SYSTEM_RELAY_INACTIVE, false),

    /**
     * Access-point entries pair one admin modification type with one system type per door state.
     */
    ACCESSPOINT_MODIFIED(InternalSituationTypeEnum.ADMIN_ACCESS_POINT_MODIFIED, false),
    ACCESSPOINT_DOOR_CLOSED(InternalSituationTypeEnum.SYSTEM_ACCESS_DOOR_CLOSED, false),
    ACCESSPOINT_DOOR_FAULTED(InternalSituationTypeEnum.SYSTEM_ACCESS_DOOR_FAULTED, false),
    ACCESSPOINT_DOOR_FORCED(InternalSituationTypeEnum.SYSTEM_ACCESS_DOOR_FORCED, false),
    ACCESSPOINT_DOOR_LOCKED(InternalSituationTypeEnum.SYSTEM_ACCESS_DOOR_LOCKED, false),
    ACCESSPOINT_DOOR_OPENED(InternalSituationTypeEnum.SYSTEM_ACCESS_DOOR_OPENED, false),
    ACCESSPOINT_DOOR_PROPPED(InternalSituationTypeEnum.SYSTEM_ACCESS_DOOR_PROPPED, false),
    ACCESSPOINT_DOOR_UNKNOWN(InternalSituationTypeEnum.SYSTEM_ACCESS_DOOR_UNKNOWN, false),
    ACCESSPOINT_DOOR_UNLOCKED(InternalSituationTypeEnum.SYSTEM_ACCESS_DOOR_UNLOCKED, false);

    private final InternalSituationTypeEnum value;
    private final boolean priority;

    private SituationTypeEnum(InternalSituationTypeEnum value, boolean priority) {
        this.value = value;
        this.priority = priority;
    }

    /**
     * Matching is done entirely by EnumUtil.toEnum over all constants; an empty Optional means no
     * constant matched the string.
     */
    public static Optional<SituationTypeEnum> fromString(String stringValue) {
        return EnumUtil.toEnum(SituationTypeEnum.values(), stringValue);
    }

    /**
     * Returns the internal type's getType() value, which need not equal this enum's toString().
     */
    public String getSituation() {
        return value.getType();
    }

    public boolean isPrioritySituation() {
        return priority;
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
