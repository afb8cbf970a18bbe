package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;

import java.net.URI;

/**
 * A class representing a data interface
 * 
 */
public class DataInterface extends SerenityResource {

    /**
     * Field names expected in RESTful interface
     */
    public static final class Field {
        public static final String ENDPOINT = "endpoint";
        public static final String PROTOCOL = "protocol";
        public static final String MULTICAST = "multicast";
    }

    private final URI endpoint;
    private final StreamProtocolEnum protocolEnum;
    private final Boolean multicast;

    /**
     * Constructor
     * 
     * @param etag
     * @param endpoint
     * @param protocolEnum
     * @param multicast
     */
    @JsonCreator
    private DataInterface(@JsonProperty("etag") String etag, @JsonProperty(Field.ENDPOINT) URI endpoint,
            @JsonProperty(Field.PROTOCOL) StreamProtocolEnum protocolEnum,
            @JsonProperty(Field.MULTICAST) Boolean multicast) {

        // The etag may be null. Only endpoint, protocol and multicast are mandatory, on every path
        // into the object.
        super(ResourceTypeEnum.DATA_INTERFACE, etag);
        Preconditions.checkNotNull(endpoint);
        Preconditions.checkNotNull(protocolEnum);
        // Multicast is a Boolean, not a boolean, so a missing JSON value arrives as null and is
        // rejected here instead of silently becoming false.
        Preconditions.checkNotNull(multicast);

        this.endpoint = endpoint;
        this.protocolEnum = protocolEnum;
        this.multicast = multicast;
    }

    /**
     * JsonInclude with no argument means ALWAYS. These fields are written even if a class or
     * mapper default would drop nulls.
     */
    @JsonInclude
    @JsonProperty(Field.ENDPOINT)
    public URI getEndpoint() {
        return endpoint;
    }

    @JsonInclude
    @JsonProperty(Field.PROTOCOL)
    public StreamProtocolEnum getProtocolEnum() {
        return protocolEnum;
    }

    @JsonInclude
    @JsonProperty(Field.MULTICAST)
    public Boolean getMulticast() {
        return multicast;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DataInterface)) {
            return false;
        }
        DataInterface that = (DataInterface) other;

        return super.equals(other) 
                && Objects.equal(this.endpoint, that.endpoint) 
                && Objects.equal(this.protocolEnum, that.protocolEnum)
                && Objects.equal(this.multicast, that.multicast);
    }

    @Override
    public int hashCode() {
        // The superclass hash is added to the field hash, which matches the fields compared in
        // equals.
        return super.hashCode() + Objects.hashCode(endpoint, protocolEnum, multicast);
    }

    @Override
    public String toString() {
        return super.toStringHelper()
                .add(Field.ENDPOINT, endpoint)
                .add(Field.PROTOCOL, protocolEnum)
                .add(Field.MULTICAST, multicast)
                .toString();
    }

    /**
     * Return a new instance of the data interface builder
     * 
     * @return a new instance of the data interface builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * A builder used to construct instances of DataInterface instead of using
     * JSON to construct the object
     * 
     */
    public static final class Builder {

        private URI endpoint;
        private StreamProtocolEnum protocolEnum;
        private Boolean multicast;

        private Builder() {
        }

        /**
         * Takes the current builder and updates all the the fields to match the
         * supplied DataInterface
         * 
         * @param dataInterface the old DataInterface that has all of the data
         *            used to update the builder
         * @return an updated builder with all the fields of the old
         *         DataInterface
         */
        public Builder copy(DataInterface dataInterface) {
            // The etag is not copied. Only the three payload fields carry over to the copy.
            this.endpoint = dataInterface.endpoint;
            this.protocolEnum = dataInterface.protocolEnum;
            this.multicast = dataInterface.multicast;
            return this;
        }

        /**
         * Return an immutable instance of DataInterface constructed with the
         * fields that currently reside in this builder
         * 
         * @return a new instance of DataInterface
         */
        public DataInterface build() {
            // Null here stands for the etag. Unset endpoint, protocol or multicast will fail the
            // constructor's not-null checks.
            return new DataInterface(null, endpoint, protocolEnum, multicast);
        }

        /**
         * Set the endpoint of the data interface
         * 
         * @param endpoint the endpoint to set
         * @see DataInterface#getEndpoint
         * @return this builder
         */
        public Builder endpoint(URI endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        /**
         * Set the protocolEnum of the data interface
         * 
         * @param protocol the protocolEnum to set
         * @see DataInterface#getProtocolEnum
         * @return this builder
         */
        public Builder protocolEnum(StreamProtocolEnum protocol) {
            this.protocolEnum = protocol;
            return this;
        }

        /**
         * Set the multicast state of the data interface
         * 
         * @param multicast the multicast to set
         * @see DataInterface#getMulticast
         * @return this builder
         */
        public Builder multicast(Boolean multicast) {
            this.multicast = multicast;
            return this;
        }
    }
}
