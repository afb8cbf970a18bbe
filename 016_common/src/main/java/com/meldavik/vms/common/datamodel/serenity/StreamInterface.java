/*
 * Models one stream interface resource: a required protocol string and an optional load, id and
 * data source id, plus the etag and links kept by the superclass. Jackson builds instances through
 * the private creator, and Builder.build() calls the same creator, so protocol is enforced on both
 * paths. Builder.copy unwraps Optional fields to nullable values and also carries over the etag,
 * which is the only way a builder gets one. Equality, hashing and toString cover the superclass
 * state and all four fields.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.common.datamodel.JsonDbProperty;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;
import com.meldavik.vms.common.serenity.SerenityRelationEnum;

import java.net.URI;

/**
 * Serenity correlate of type 'stream_interface'.
 */
public final class StreamInterface extends SerenityResource {
    private static final String LOAD_PROPERTY_NAME = "load";
    private static final String PROTOCOL_PROPERTY_NAME = "protocol";

    /**
     * Only protocol is required; the other three are wrapped, so their getters return absent
     * instead of null.
     */
    private final Optional<Integer> load;
    private final String protocol;
    private final Optional<String> id;
    private final Optional<String> dataSourceId;

    /**
     * Property names for id and datasourceId, matching the keys used by the creator and by the
     * JsonDbProperty getters.
     */
    public static final class Field {
        public static final String ID = "id";
        public static final String DATASOURCE_ID = "datasourceId";
    }

    @JsonCreator
    private StreamInterface(@JsonProperty("etag") String etag,
                          @JsonProperty("load") Integer load,
                          @JsonProperty("protocol") String protocol,
                          @JsonProperty("id") String id,
                          @JsonProperty("datasourceId") String dataSourceId,
                          @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links) {
        // The resource type is fixed; etag and links come from JSON or from Builder.copy.
        super(ResourceTypeEnum.DATA_SOURCE_STREAM_INTERFACE, etag, links);
        // A null protocol throws NullPointerException, so every instance has one; its value is not
        // checked against StreamProtocolEnum.
        this.protocol = Preconditions.checkNotNull(protocol);
        this.load = Optional.fromNullable(load);
        this.id = Optional.fromNullable(id);
        this.dataSourceId = Optional.fromNullable(dataSourceId);
    }


    @JsonProperty(LOAD_PROPERTY_NAME)
    public Optional<Integer> getLoad() {
        return load;
    }

    @JsonProperty(PROTOCOL_PROPERTY_NAME)
    public String getProtocol() {
        return protocol;
    }

    /**
     * Tagged with JsonDbProperty rather than JsonProperty, unlike load and protocol.
     */
    @JsonDbProperty("id")
    public Optional<String> getId() {
        return id;
    }

    @JsonDbProperty("datasourceId")
    public Optional<String> getDataSourceId() {
        return dataSourceId;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof StreamInterface)) {
            return false;
        }

        final StreamInterface that = (StreamInterface) other;
        // Compares the superclass state and then every field; Optional fields compare by presence
        // and value, so two absent loads are equal.
        return super.equals(other)
                && Objects.equal(this.load, that.load)
                && Objects.equal(this.protocol, that.protocol)
                && Objects.equal(this.id, that.id)
                && Objects.equal(this.dataSourceId, that.dataSourceId);
    }

    @Override
    public int hashCode() {
        // Adds the superclass hash to the field hash; overflow wraps around.
        return super.hashCode() + Objects.hashCode(load, protocol, id, dataSourceId);
    }

    @Override
    public String toString() {
        return toStringHelper().add(LOAD_PROPERTY_NAME, load)
                .add(PROTOCOL_PROPERTY_NAME, protocol)
                .add("id", id)
                .add("datasourceId", dataSourceId)
                .toString();
    }

    public static final class Builder {
        /**
         * No setter exists for etag; only copy fills it, so a fresh builder builds with a null
         * etag.
         */
        private String etag;
        private Integer load;
        private String protocol;
        private String id;
        private String dataSourceId;
        private ImmutableMap<SerenityRelationEnum, URI> links;

        private Builder() {
        }

        /**
         * Unwraps each Optional with orNull so that build() can feed the values back through the
         * nullable creator.
         */
        public Builder copy(StreamInterface streamInterface) {
            this.etag = streamInterface.etag;
            this.load = streamInterface.load.orNull();
            this.protocol = streamInterface.protocol;
            this.id = streamInterface.id.orNull();
            this.dataSourceId = streamInterface.dataSourceId.orNull();
            this.links = streamInterface.links.orNull();
            return this;
        }

        /**
         * Throws NullPointerException here if protocol was never set.
         */
        public StreamInterface build() {
            return new StreamInterface(etag, load, protocol, id, dataSourceId, links);
        }

        /**
         * Sets the {@code protocol} and returns a reference to this Builder so that the method can be chained together.
         *
         * @param protocol the value to set
         * @return a reference to this Builder
         */
        public Builder protocol(String protocol) {
            this.protocol = protocol;
            return this;
        }

        /**
         * Sets the {@code load} and returns a reference to this Builder so that the method can be chained together.
         *
         * @param load the value to set
         * @return a reference to this Builder
         */
        public Builder load(Integer load) {
            this.load = load;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder dataSourceId(String dataSourceId) {
            this.dataSourceId = dataSourceId;
            return this;
        }

        public Builder links(ImmutableList<SerenityLink> links) {
            // A null list fails at once with NullPointerException, before toMap runs.
            this.links = toMap(Preconditions.checkNotNull(links));
            return this;
        }
    }
}
