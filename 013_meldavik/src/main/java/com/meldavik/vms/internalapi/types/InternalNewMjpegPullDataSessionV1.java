package com.meldavik.vms.internalapi.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.net.URI;
import java.util.Optional;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_EMPTY;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * POJO encapsulating the data required to start a new MJPEG pull stream
 */
public class InternalNewMjpegPullDataSessionV1 {

    /**
     * JSON property names shared by the constructor and the getters, so a value written by a
     * getter is read back into the same constructor argument.
     */
    public static final class Field {
        public static final String STREAMING_URI = "streaming_uri";
        public static final String DATA_ENCODING_ID = "data_encoding_id";
        public static final String DATA_SOURCE_ID = "data_source_id";
        public static final String DEVICE_ID = "device_id";
        public static final String DEVICE_USERNAME = "device_username";
        public static final String DEVICE_PASSWORD = "device_password";
        public static final String DEVICE_VENDOR = "device_vendor";
        public static final String USER_UPN = "user_upn";
        public static final String RUNASUSER_UPN = "runasuser_upn";
        public static final String STREAM_REQUEST_ORIGIN = "stream_request_origin";
        public static final String I_FRAME_ONLY = "i_frame_only";
    }

    /**
     * The streaming URI.
     */
    private final URI streamingUri;
    /**
     * The data encoding ID for the session.
     */
    private final String dataEncodingId;
    /**
     * Data source ID for the session.
     */
    private final String dataSourceId;
    /**
     * The node that the data source resides on.
     */
    private final String deviceId;
    /**
     * The device's username on the node
     */
    private final String deviceUsername;
    /**
     * The device's password on the node
     */
    private final String devicePassword;
    /**
     * The device's vendor
     */
    private final String deviceVendor;
    /**
     * The uPN (unique Public Name) for the current user that initiated the session.
     */
    private final String userUpn;
    /**
     * The uPN (unique Public Name) for the user to execute as, which may be different from the user that initiated the session.
     */
    private final String runAsUserUpn;
    /**
     * The location from where the request originated, IP of the requester.
     */
    private final String streamRequestOrigin;
    /**
     * Whether or not to stream I-Frames only or not.
     */
    private final Boolean iFrameOnly;

    /**
     * Jackson builds instances through this constructor, so a JSON body without streaming_uri or
     * data_source_id fails deserialization here instead of producing a half-filled object.
     */
    @JsonCreator
    public InternalNewMjpegPullDataSessionV1(@JsonProperty(Field.STREAMING_URI) URI streamingUri,
                                             @JsonProperty(Field.DATA_ENCODING_ID) String dataEncodingId,
                                             @JsonProperty(Field.DATA_SOURCE_ID) String dataSourceId,
                                             @JsonProperty(Field.DEVICE_ID) String deviceId,
                                             @JsonProperty(Field.DEVICE_USERNAME) String deviceUsername,
                                             @JsonProperty(Field.DEVICE_PASSWORD) String devicePassword,
                                             @JsonProperty(Field.DEVICE_VENDOR) String deviceVendor,
                                             @JsonProperty(Field.USER_UPN) String userUpn,
                                             @JsonProperty(Field.RUNASUSER_UPN) String runAsUserUpn,
                                             @JsonProperty(Field.STREAM_REQUEST_ORIGIN) String streamRequestOrigin,
                                             @JsonProperty(Field.I_FRAME_ONLY) Boolean iFrameOnly) {


        // Fails fast with NullPointerException, both for JSON input and for Builder.build() when
        // streamingUri was never set.
        checkNotNull(streamingUri, "streamingUri (URI) is a required field");
        this.streamingUri = streamingUri;

        this.dataEncodingId = dataEncodingId;

        // Same rule as streamingUri: dataSourceId has no default in the Builder, so it must be set
        // explicitly before build().
        checkNotNull(dataSourceId, "dataSourceId (String) is a required field");
        this.dataSourceId = dataSourceId;

        // These fields take null without complaint. A null value becomes an empty Optional in its
        // getter and is then left out of the JSON.
        this.deviceId = deviceId;
        this.deviceUsername = deviceUsername;
        this.devicePassword = devicePassword;
        this.deviceVendor = deviceVendor;
        this.userUpn = userUpn;
        this.runAsUserUpn = runAsUserUpn;
        this.streamRequestOrigin = streamRequestOrigin;
        this.iFrameOnly = iFrameOnly;
    }

    /**
     * The streaming URI.
     * @return URI
     */
    @JsonProperty(Field.STREAMING_URI)
    public URI getStreamingUri() {
        return streamingUri;
    }

    /**
     * The data encoding ID for the session.
     * @return optional String
     */
    @JsonProperty(Field.DATA_ENCODING_ID)
    @JsonInclude(NON_EMPTY)
    public Optional<String> getDataEncodingId() {
        // NON_EMPTY on the getter drops the property from JSON output when the Optional is empty,
        // so a null field is omitted, not written as null.
        return Optional.ofNullable(dataEncodingId);
    }

    /**
     * Data source ID for the session.
     * @return String
     */
    @JsonProperty(Field.DATA_SOURCE_ID)
    public String getDataSourceId() {
        return dataSourceId;
    }

    /**
     * The node that the data source resides on.
     * @return optional String
     */
    @JsonProperty(Field.DEVICE_ID)
    @JsonInclude(NON_EMPTY)
    public Optional<String> getDeviceId() {
        return Optional.ofNullable(deviceId);
    }

    /**
     * The device's username on the node
     * @return optional String
     */
    @JsonProperty(Field.DEVICE_USERNAME)
    @JsonInclude(NON_EMPTY)
    public Optional<String> getDeviceUsername() {
        return Optional.ofNullable(deviceUsername);
    }

    /**
     * The device's password on the node
     * @return optional String
     */
    @JsonProperty(Field.DEVICE_PASSWORD)
    @JsonInclude(NON_EMPTY)
    public Optional<String> getDevicePassword() {
        return Optional.ofNullable(devicePassword);
    }

    /**
     * The device's vendor
     * @return optional String
     */
    @JsonProperty(Field.DEVICE_VENDOR)
    @JsonInclude(NON_EMPTY)
    public Optional<String> getDeviceVendor() {
        return Optional.ofNullable(deviceVendor);
    }

    /**
     * The uPN (unique Public Name) for the current user that initiated the session.
     * @return optional String
     */
    @JsonProperty(Field.USER_UPN)
    @JsonInclude(NON_EMPTY)
    public Optional<String> getUserUpn() {
        return Optional.ofNullable(userUpn);
    }

    /**
     * The uPN (unique Public Name) for the user to execute as, which may be different from the user that initiated the session.
     * @return optional String
     */
    @JsonProperty(Field.RUNASUSER_UPN)
    @JsonInclude(NON_EMPTY)
    public Optional<String> getRunAsUserUpn() {
        return Optional.ofNullable(runAsUserUpn);
    }

    /**
     * The location from where the request originated, IP of the requester.
     * @return optional String
     */
    @JsonProperty(Field.STREAM_REQUEST_ORIGIN)
    @JsonInclude(NON_EMPTY)
    public Optional<String> getStreamRequestOrigin() {
        return Optional.ofNullable(streamRequestOrigin);
    }

    /**
     * Whether or not to stream I-Frames only or not.
     * @return optional Boolean
     */
    @JsonProperty(Field.I_FRAME_ONLY)
    @JsonInclude(NON_EMPTY)
    public Optional<Boolean> isIFrameOnly() {
        return Optional.ofNullable(iFrameOnly);
    }

    /**
     * Mutable builder with no defaults. build() runs the constructor checks, so a missing
     * streamingUri or dataSourceId surfaces only at build time.
     */
    public static class Builder {
        private URI streamingUri;
        private String dataEncodingId;
        private String dataSourceId;
        private String deviceId;
        private String deviceUsername;
        private String devicePassword;
        private String deviceVendor;
        private String userUpn;
        private String runAsUserUpn;
        private String streamRequestOrigin;
        private Boolean iFrameOnly;

        public Builder() {
            super();
        }

        /**
         * Copies by unwrapping each Optional back to null, so a copy built without changes equals
         * the original.
         */
        public Builder(InternalNewMjpegPullDataSessionV1 original) {
            streamingUri = original.getStreamingUri();
            dataEncodingId = original.getDataEncodingId().orElse(null);
            dataSourceId = original.getDataSourceId();
            deviceId = original.getDeviceId().orElse(null);
            deviceUsername = original.getDeviceUsername().orElse(null);
            devicePassword = original.getDevicePassword().orElse(null);
            deviceVendor = original.getDeviceVendor().orElse(null);
            userUpn = original.getUserUpn().orElse(null);
            runAsUserUpn = original.getRunAsUserUpn().orElse(null);
            streamRequestOrigin = original.getStreamRequestOrigin().orElse(null);
            iFrameOnly = original.isIFrameOnly().orElse(null);
        }

        public Builder streamingUri(URI streamingUri) {
            this.streamingUri = streamingUri;
            return this;
        }

        public Builder dataEncodingId(String dataEncodingId) {
            this.dataEncodingId = dataEncodingId;
            return this;
        }

        public Builder dataSourceId(String dataSourceId) {
            this.dataSourceId = dataSourceId;
            return this;
        }

        public Builder deviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder deviceUsername(String deviceUsername) {
            this.deviceUsername = deviceUsername;
            return this;
        }

        public Builder devicePassword(String devicePassword) {
            this.devicePassword = devicePassword;
            return this;
        }

        public Builder deviceVendor(String deviceVendor) {
            this.deviceVendor = deviceVendor;
            return this;
        }

        public Builder userUpn(String userUpn) {
            this.userUpn = userUpn;
            return this;
        }

        public Builder runAsUserUpn(String runAsUserUpn) {
            this.runAsUserUpn = runAsUserUpn;
            return this;
        }

        public Builder streamRequestOrigin(String streamRequestOrigin) {
            this.streamRequestOrigin = streamRequestOrigin;
            return this;
        }

        public Builder iFrameOnly(Boolean iFrameOnly) {
            this.iFrameOnly = iFrameOnly;
            return this;
        }

        /**
         * Each call creates a new instance from the current builder state. The builder can be
         * changed and built again without affecting earlier results.
         */
        public InternalNewMjpegPullDataSessionV1 build() {
            return new InternalNewMjpegPullDataSessionV1(
                    streamingUri,
                    dataEncodingId,
                    dataSourceId,
                    deviceId,
                    deviceUsername,
                    devicePassword,
                    deviceVendor,
                    userUpn,
                    runAsUserUpn,
                    streamRequestOrigin,
                    iFrameOnly
            );
        }
    }

    /**
     * Compares every field, devicePassword included, so two sessions that differ only in password
     * are not equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof InternalNewMjpegPullDataSessionV1)) {
            return false;
        }

        InternalNewMjpegPullDataSessionV1 that = (InternalNewMjpegPullDataSessionV1) other;
        return Objects.equal(streamingUri, that.streamingUri) &&
                Objects.equal(dataEncodingId, that.dataEncodingId) &&
                Objects.equal(dataSourceId, that.dataSourceId) &&
                Objects.equal(deviceId, that.deviceId) &&
                Objects.equal(deviceUsername, that.deviceUsername) &&
                Objects.equal(devicePassword, that.devicePassword) &&
                Objects.equal(deviceVendor, that.deviceVendor) &&
                Objects.equal(userUpn, that.userUpn) &&
                Objects.equal(runAsUserUpn, that.runAsUserUpn) &&
                Objects.equal(streamRequestOrigin, that.streamRequestOrigin) &&
                Objects.equal(iFrameOnly, that.iFrameOnly);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, keeping the equals/hashCode contract; a field added to
        // one must be added to the other.
        return Objects.hashCode(streamingUri, dataEncodingId, dataSourceId, deviceId, deviceUsername, devicePassword,
                deviceVendor, userUpn, runAsUserUpn, streamRequestOrigin, iFrameOnly);
    }

    @Override
    public String toString() {
        // devicePassword is deliberately absent here, so logging an instance does not print it.
        // Null fields are dropped by omitNullValues.
        return MoreObjects.toStringHelper(InternalNewMjpegPullDataSessionV1.class)
                .add("streamingUri", streamingUri)
                .add("dataEncodingId", dataEncodingId)
                .add("dataSourceId", dataSourceId)
                .add("deviceId", deviceId)
                .add("deviceUsername", deviceUsername)
                .add("deviceVendor", deviceVendor)
                .add("userUpn", userUpn)
                .add("runAsUserUpn", runAsUserUpn)
                .add("streamRequestOrigin", streamRequestOrigin)
                .add("iFrameOnly", iFrameOnly)
                .omitNullValues()
                .toString();
    }

    /**
     * Create a builder for this class.
     * @return InternalNewMjpegPullDataSessionV1 builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Create a builder for this class.
     * @param copy The InternalNewMjpegPullDataSessionV1 object to copy
     * @return InternalNewMjpegPullDataSessionV1 builder
     */
    public static Builder builder(InternalNewMjpegPullDataSessionV1 copy) {
        return new Builder(copy);
    }


}
