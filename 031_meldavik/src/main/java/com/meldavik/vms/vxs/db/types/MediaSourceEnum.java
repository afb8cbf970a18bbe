package com.meldavik.vms.vxs.db.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.serenity.types.StreamSourceEnum;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

/**
 * Where a media source comes from. JSON uses the lower-case friendly name rather than the constant
 * name.
 */
public enum MediaSourceEnum {
    PRIMARY("primary", 1),
    EDGE("edge", null),
    SECONDARY("secondary", 2),
    TERTIARY("tertiary", 3),
    QUATERNARY("quaternary", 4),
    QUINARY("quinary", 5),
    SENARY("senary", 6),
    SEPTENARY("septenary", 7),
    OCTONARY("octonary", 8),
    NONARY("nonary", 9),
    DENARY("denary", 10),
    // Recordings of a replaced device's data source, kept apart from the kept data source's own
    // streams after the two are merged.
    MERGED_PRIMARY("merged_primary", null),
    MERGED_SECONDARY("merged_secondary", null),
    MERGED_TERTIARY("merged_tertiary", null),
    MERGED_QUATERNARY("merged_quaternary", null),
    MERGED_QUINARY("merged_quinary", null),
    MERGED_SENARY("merged_senary", null),
    MERGED_SEPTENARY("merged_septenary", null),
    MERGED_OCTONARY("merged_octonary", null),
    MERGED_NONARY("merged_nonary", null),
    MERGED_DENARY("merged_denary", null);

    private static final String MERGED_PREFIX = "MERGED_";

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
     * The stream sources a device's streams are recorded under (PRIMARY to DENARY), without the
     * edge and merged sources.
     */
    public static Set<MediaSourceEnum> getOrdinals() {
        Set<MediaSourceEnum> ordinals = EnumSet.noneOf(MediaSourceEnum.class);
        for (MediaSourceEnum source : values()) {
            if (source.order != null) {
                ordinals.add(source);
            }
        }
        return ordinals;
    }

    /**
     * The data encoding id a client knows the recorded stream by, as data sources name their
     * interfaces: "primary", "secondary", then the 0-based interface number ("2" for TERTIARY). A
     * merged source keeps the id of the stream it was merged from; the edge source is "edge".
     */
    public String toEncodingId() {
        MediaSourceEnum source = name().startsWith(MERGED_PREFIX) ? valueOf(name().substring(MERGED_PREFIX.length())) : this;
        if (source.order == null || source.order <= 2) {
            return source.friendlyName;
        }
        return Integer.toString(source.order - 1);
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
