package com.meldavik.vms.vxs.db.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.serenity.types.StreamSourceEnum;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

/**
 * Where a media source comes from. JSON uses the lower-case friendly name rather than the constant
 * name.
 */
public enum MediaSourceEnum {
    PRIMARY("primary", 1),
    EDGE("edge", null),
    SECONDARY("secondary", 2);

    private final static EnumUtil<MediaSourceEnum> util = new EnumUtil<>(values());

    private final String friendlyName;
    private final Integer order;

    private MediaSourceEnum( String friendlyName, Integer order ) {
        this.friendlyName = friendlyName;
        this.order = order;
    }

    /**
     * The 1-based position, among a device's data interfaces sorted by number, of the stream this
     * source records; empty for the edge (camera storage) source.
     */
    public Optional<Integer> getOrder() {
        return Optional.ofNullable(order);
    }

    /**
     * The media source that records a single configured stream source; empty for BOTH, which
     * stands for two sources.
     */
    public static Optional<MediaSourceEnum> convert(StreamSourceEnum streamSource) {
        switch (streamSource) {
            case PRIMARY:
                return Optional.of(PRIMARY);
            case SECONDARY:
                return Optional.of(SECONDARY);
            default:
                return Optional.empty();
        }
    }

    /**
     * Lookup goes through EnumUtil and returns an Optional rather than throwing on an unknown
     * string.
     */
    @JsonCreator
    public static Optional<MediaSourceEnum> fromString( String string ) {
        return util.toEnum( string );
    }

    @JsonValue
    public String toString() {
        return this.friendlyName;
    }
}
