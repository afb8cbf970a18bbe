package com.meldavik.vms.common.datamodel.serenity;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

/**
 * The situation types the system raises itself, as opposed to the "external/" ones clients
 * define. Each type is written "&lt;category&gt;/&lt;name&gt;" and names the event properties
 * its events carry.
 */
public enum InternalSituationTypeEnum {
    HARDWARE_CPU_LOAD("hardware/cpu_load"),
    HARDWARE_DISK_VOLUME_FULL("hardware/volume_full"),
    SYSTEM_DATASOURCE_STREAM_VIEW_DENIED("system/stream_view_denied", EventPropertyKey.DATA_SOURCE_ID),
    SYSTEM_DATASOURCE_STREAM_VIEW_STARTED("system/stream_view_started", EventPropertyKey.DATA_SOURCE_ID,
            EventPropertyKey.TIME),
    SYSTEM_DATASOURCE_STREAM_VIEW_STOPPED("system/stream_view_stopped", EventPropertyKey.DATA_SOURCE_ID),
    SYSTEM_DATASOURCE_STREAM_VIEW_TIMEOUT("system/stream_view_timeout", EventPropertyKey.DATA_SOURCE_ID),
    SYSTEM_EXPORT_FAILURE("system/export_failure", EventPropertyKey.EXPORT_ID);

    private final String type;
    private final Optional<ImmutableList<EventPropertyKey>> propertyKeys;

    InternalSituationTypeEnum(final String type, final EventPropertyKey... propertyKeys) {
        this.type = type;
        // A type whose events carry no properties has its keys absent rather than empty.
        this.propertyKeys = propertyKeys.length == 0
                ? Optional.<ImmutableList<EventPropertyKey>>absent()
                : Optional.of(ImmutableList.copyOf(propertyKeys));
    }

    public String getType() {
        return type;
    }

    public Optional<ImmutableList<EventPropertyKey>> getPropertyKeys() {
        return propertyKeys;
    }

    @Override
    public String toString() {
        return type;
    }

    /**
     * Exact match on the type text; anything else, null included, gives absent.
     */
    public static Optional<InternalSituationTypeEnum> fromString(final String type) {
        for (InternalSituationTypeEnum value : values()) {
            if (value.type.equals(type)) {
                return Optional.of(value);
            }
        }
        return Optional.absent();
    }
}
