/*
 * Wraps a required, immutable list of StreamInterface resources that is read from and written to
 * the 'stream_interfaces' JSON key. Equality, hashing and toString all include the superclass
 * state. Unlike the single resource, it has no builder, and it passes neither an etag nor links to
 * the superclass.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;

/**
 * Represents Serenity correlate of type 'stream_interfaces'.
 */
public class StreamInterfaces extends SerenityResource {
    private static final String STREAM_INTERFACES_PROPERTY_NAME = "stream_interfaces";
    private final ImmutableList<StreamInterface> streamInterfaces;

    @JsonCreator
    public StreamInterfaces(@JsonProperty(STREAM_INTERFACES_PROPERTY_NAME) ImmutableList<StreamInterface> streamInterfaces) {
        // Two-argument super call: no etag and no links map.
        super(ResourceTypeEnum.DATA_SOURCE_STREAM_INTERFACES, null);
        // A null list throws NullPointerException; an empty list is allowed.
        this.streamInterfaces = Preconditions.checkNotNull(streamInterfaces);
    }

    @JsonProperty(STREAM_INTERFACES_PROPERTY_NAME)
    public ImmutableList<StreamInterface> getStreamInterfaces() {
        return streamInterfaces;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof StreamInterfaces)) {
            return false;
        }

        final StreamInterfaces that = (StreamInterfaces) other;
        return super.equals(other)
                && Objects.equal(this.streamInterfaces, that.streamInterfaces);
    }

    @Override
    public int hashCode() {
        return super.hashCode() + Objects.hashCode(streamInterfaces);
    }

    @Override
    public String toString() {
        return toStringHelper().add("streamInterfaces", streamInterfaces).toString();
    }

    /**
     * LIST holds the single value WAN and is built once, when the class loads.
     */
    public static final class Fields {
        public static final String WAN = "wan";

        public static final ImmutableList<String> LIST = ImmutableList.of(WAN);
    }
}
