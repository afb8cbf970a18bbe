package com.meldavik.vms.vxs.db.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

/**
 * Where a media source comes from. JSON uses the lower-case friendly name rather than the constant
 * name.
 */
public enum MediaSourceEnum {
    PRIMARY("primary"),
    EDGE("edge"),
    SECONDARY("secondary");

    private final static EnumUtil<MediaSourceEnum> util = new EnumUtil<>(values());

    private final String friendlyName;

    private MediaSourceEnum( String friendlyName ) {
        this.friendlyName = friendlyName;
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
