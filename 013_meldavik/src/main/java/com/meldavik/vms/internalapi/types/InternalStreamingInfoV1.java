/*
 * Holds the credentials, vendor, endpoint URIs and streaming flags for one data source, as a value
 * that Jackson reads and writes under the keys in Field. Instances come either from JSON through
 * the annotated constructor or from Builder.build(), and both paths go through the same null
 * checks, so vendor, endpoints, permitted and forceTcpStreaming are never null once constructed.
 * Optional getters turn nulls into empty values, and the copying Builder turns them back into
 * null, so copying and rebuilding keeps absent fields absent. equals, hashCode and toString cover
 * all eight fields.
 */
package com.meldavik.vms.internalapi.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_EMPTY;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * POJO encapsulating the V1 of the Internal Streaming Info object.
 */
public class InternalStreamingInfoV1 {

    /**
     * The constructor parameters and the getters both use these key names, so changing a key
     * changes it for reading and writing together.
     */
    public static final class Field {
        public static final String USER = "user";
        public static final String PASSWORD = "password";
        public static final String VENDOR = "vendor";
        public static final String ENDPOINTS = "endpoints";
        public static final String PERMITTED = "permitted";
        public static final String FROM_VX = "from_vx";
        public static final String FORCE_TCP_STREAMING = "force_tcp_streaming";
        public static final String STREAM_TYPE = "stream_type";
    }

    /**
     * The user
     */
    private final String user;
    /**
     * Encrypted password
     */
    private final String encryptedPassword;
    /**
     * The vendor
     */
    private final String vendor;
    /**
     * The list of URIs for the streaming endpoint.
     */
    private final List<URI> endpoints;
    /**
     * Whether or not the request is permitted on this streaming endpoint.
     */
    private final Boolean permitted;
    /**
     * Whether or not this JSON was received from Video Xpert.
     */
    private final Boolean fromVideoXpert;
    /**
     * Whether or not this stream should be forced to use TCP.
     */
    private final Boolean forceTcpStreaming;
    /**
     * The type of the datasource for this streaming info map.
     */
    private final DataSourceTypeEnum streamType;

    /**
     * Jackson passes null for any key missing from the JSON. The four checks below then throw
     * NullPointerException with the given message, while the other four fields simply stay null.
     */
    @JsonCreator
    public InternalStreamingInfoV1(@JsonProperty(Field.USER) String user,
                                   @JsonProperty(Field.PASSWORD) String encryptedPassword,
                                   @JsonProperty(Field.VENDOR) String vendor,
                                   @JsonProperty(Field.ENDPOINTS) List<URI> endpoints,
                                   @JsonProperty(Field.PERMITTED) Boolean permitted,
                                   @JsonProperty(Field.FROM_VX) Boolean fromVideoXpert,
                                   @JsonProperty(Field.FORCE_TCP_STREAMING) Boolean forceTcpStreaming,
                                   @JsonProperty(Field.STREAM_TYPE) DataSourceTypeEnum streamType) {
        this.user = user;
        this.encryptedPassword = encryptedPassword;

        checkNotNull(vendor, "vendor (String) is a required field");
        this.vendor = vendor;

        checkNotNull(endpoints, "endpoints (List<URI>) is a required field");
        // The list is stored as given, not copied. When built through Builder it is that builder's
        // own list, so later addEndpoints or clearEndpoints calls on the same builder also change
        // this instance.
        this.endpoints = endpoints;

        checkNotNull(permitted, "permitted (Boolean) is a required field");
        this.permitted = permitted;

        this.fromVideoXpert = fromVideoXpert;

        checkNotNull(forceTcpStreaming, "forceTcpStreaming (Boolean) is a required field");
        this.forceTcpStreaming = forceTcpStreaming;

        this.streamType = streamType;
    }

    /**
     * The user
     * @return optional String
     */
    @JsonProperty(Field.USER)
    @JsonInclude(NON_EMPTY)
    public Optional<String> getUser() {
        // Returns empty rather than null, and NON_EMPTY lets Jackson leave the key out when
        // writing an absent value.
        return Optional.ofNullable(user);
    }

    /**
     * Encrypted password
     * @return optional String
     */
    @JsonProperty(Field.PASSWORD)
    @JsonInclude(NON_EMPTY)
    public Optional<String> getEncryptedPassword() {
        return Optional.ofNullable(encryptedPassword);
    }

    @JsonProperty(Field.VENDOR)
    public String getVendor() {
        return vendor;
    }

    @JsonProperty(Field.ENDPOINTS)
    public List<URI> getEndpoints() {
        // A read-only view over the stored list: callers cannot change it through this view, but
        // it still reflects changes made to the underlying list.
        return Collections.unmodifiableList(endpoints);
    }

    @JsonProperty(Field.PERMITTED)
    public Boolean isPermitted() {
        return permitted;
    }

    @JsonProperty(Field.FROM_VX)
    @JsonInclude(NON_EMPTY)
    public Optional<Boolean> isFromVideoXpert() {
        return Optional.ofNullable(fromVideoXpert);
    }

    @JsonProperty(Field.FORCE_TCP_STREAMING)
    public Boolean isForceTcpStreaming() {
        return forceTcpStreaming;
    }

    @JsonProperty(Field.STREAM_TYPE)
    @JsonInclude(NON_EMPTY)
    public Optional<DataSourceTypeEnum> getStreamType() {
        return Optional.ofNullable(streamType);
    }

    /**
     * Mutable staging area for the constructor arguments. The non-null defaults below let build()
     * succeed even when only optional fields are set, giving no endpoints, permitted true and TCP
     * not forced.
     */
    public static class Builder {
        private String user;
        private String encryptedPassword;
        private String vendor = "";
        private List<URI> endpoints = new ArrayList<>();
        private Boolean permitted = Boolean.TRUE;
        private Boolean fromVideoXpert;
        private Boolean forceTcpStreaming = Boolean.FALSE;
        private DataSourceTypeEnum streamType;

        public Builder() {
            super();
        }

        /**
         * Copies each field from an existing instance. Endpoints are appended to this builder's
         * fresh list, so edits made here never reach the original's list, and empty Optionals
         * become null again.
         */
        public Builder(InternalStreamingInfoV1 original) {
            user = original.getUser().orElse(null);
            encryptedPassword = original.getEncryptedPassword().orElse(null);
            vendor = original.getVendor();
            addEndpoints(original.getEndpoints());
            permitted = original.isPermitted();
            fromVideoXpert = original.isFromVideoXpert().orElse(null);
            forceTcpStreaming = original.isForceTcpStreaming();
            streamType = original.getStreamType().orElse(null);
        }

        public Builder user(String user) {
            this.user = user;
            return this;
        }

        public Builder encryptedPassword(String encryptedPassword) {
            this.encryptedPassword = encryptedPassword;
            return this;
        }

        public Builder vendor(String vendor) {
            this.vendor = vendor;
            return this;
        }
        
        /**
         * Appends without checking for duplicates, so adding the same URI twice gives a list with
         * two equal entries.
         */
        public Builder addEndpoints(URI endpoints) {
            this.endpoints.add(endpoints);
            return this;
        }

        public Builder addEndpoints(Collection<URI> endpoints) {
            this.endpoints.addAll(endpoints);
            return this;
        }

        /**
         * List.remove(Object) drops only the first equal entry, so with [a, a] one call leaves
         * [a]. A URI that is not in the list is ignored.
         */
        public Builder removeEndpoints(URI endpoints) {
            this.endpoints.remove(endpoints);
            return this;
        }

        /**
         * Empties the list in place, so an instance already built from this builder shares the
         * list and becomes empty too.
         */
        public Builder clearEndpoints() {
            this.endpoints.clear();
            return this;
        }

        public Builder permitted(Boolean permitted) {
            this.permitted = permitted;
            return this;
        }

        public Builder fromVideoXpert(Boolean fromVideoXpert) {
            this.fromVideoXpert = fromVideoXpert;
            return this;
        }

        public Builder forceTcpStreaming(Boolean forceTcpStreaming) {
            this.forceTcpStreaming = forceTcpStreaming;
            return this;
        }

        public Builder streamType(DataSourceTypeEnum streamType) {
            this.streamType = streamType;
            return this;
        }

        /**
         * Goes through the public constructor, so setting vendor, permitted or forceTcpStreaming
         * to null on the builder makes build() throw NullPointerException.
         */
        public InternalStreamingInfoV1 build() {
            return new InternalStreamingInfoV1(
                    user,
                    encryptedPassword,
                    vendor,
                    endpoints,
                    permitted,
                    fromVideoXpert,
                    forceTcpStreaming,
                    streamType
            );
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof InternalStreamingInfoV1)) {
            return false;
        }

        InternalStreamingInfoV1 that = (InternalStreamingInfoV1) other;
        // Endpoints are compared as lists, so order matters: [a, b] and [b, a] are not equal.
        return Objects.equal(user, that.user) &&
                Objects.equal(encryptedPassword, that.encryptedPassword) &&
                Objects.equal(vendor, that.vendor) &&
                Objects.equal(endpoints, that.endpoints) &&
                Objects.equal(permitted, that.permitted) &&
                Objects.equal(fromVideoXpert, that.fromVideoXpert) &&
                Objects.equal(forceTcpStreaming, that.forceTcpStreaming) &&
                Objects.equal(streamType, that.streamType);
    }

    @Override
    public int hashCode() {
        // Uses the same eight fields as equals, so equal instances always have equal hash codes.
        return Objects.hashCode(user, encryptedPassword, vendor, endpoints, permitted, fromVideoXpert,
                forceTcpStreaming, streamType);
    }

    @Override
    public String toString() {
        // omitNullValues drops null fields, so an instance with only the required fields set
        // prints just vendor, endpoints, permitted and forceTcpStreaming.
        return MoreObjects.toStringHelper(InternalStreamingInfoV1.class)
                .add("user", user)
                .add("encryptedPassword", encryptedPassword)
                .add("vendor", vendor)
                .add("endpoints", endpoints)
                .add("permitted", permitted)
                .add("fromVideoXpert", fromVideoXpert)
                .add("forceTcpStreaming", forceTcpStreaming)
                .add("streamType", streamType)
                .omitNullValues()
                .toString();
    }

    /**
     * Create a builder for this class.
     * @return InternalStreamingInfoV1 builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Create a builder for this class.
     * @param copy The InternalStreamingInfoV1 object to copy
     * @return InternalStreamingInfoV1 builder
     */
    public static Builder builder(InternalStreamingInfoV1 copy) {
        return new Builder(copy);
    }
}
