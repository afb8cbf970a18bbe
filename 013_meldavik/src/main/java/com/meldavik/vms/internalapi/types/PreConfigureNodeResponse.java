/*
 * Carries a node's pre-configuration reply as an immutable JSON message that Jackson maps in both
 * directions. The @JsonCreator constructor reads the snake_case keys named in Field, and the
 * annotated getters write the same keys back out. Both Jackson input and Builder.build() reach the
 * same constructor, so the null checks apply to either path. Builder collects values with its own
 * defaults, and builder(copy) starts from an existing object so one field can be changed. equals,
 * hashCode and toString cover the same six fields.
 */
package com.meldavik.vms.internalapi.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Immutable JSON message; deviceName, deviceId, deviceVersion, meldavikHardware and
 * certificateRequests are required, only dbColocated may be absent.
 */
public class PreConfigureNodeResponse {
    private final String deviceName;
    private final String deviceId;
    private final String deviceVersion;
    private final Boolean meldavikHardware;
    private final Boolean dbColocated;
    /**
     * Held as passed in, not copied; a caller that keeps a reference to the list can still change
     * it after construction.
     */
    private final List<String> certificateRequests;

    public static final class Field {
        public static final String DEVICE_NAME = "device_name";
        public static final String DEVICE_ID = "device_id";
        public static final String DEVICE_VERSION = "device_version";
        public static final String MELDAVIK_HARDWARE = "meldavik_hardware";
        public static final String DB_COLOCATED = "db_colocated";
        public static final String CERTIFICATE_REQUESTS = "certificate_requests";
    }

    /**
     * Jackson passes null for any key missing from the input. The checks run in declaration order,
     * so when several required keys are absent, the NullPointerException names the first one in
     * the order deviceName, deviceId, deviceVersion, meldavikHardware, certificateRequests.
     */
    @JsonCreator
    public PreConfigureNodeResponse(@JsonProperty(Field.DEVICE_NAME) final String deviceName,
            @JsonProperty(Field.DEVICE_ID) final String deviceId,
            @JsonProperty(Field.DEVICE_VERSION) final String deviceVersion,
            @JsonProperty(Field.MELDAVIK_HARDWARE) final Boolean meldavikHardware,
            @JsonProperty(Field.DB_COLOCATED) final Boolean dbColocated,
            @JsonProperty(Field.CERTIFICATE_REQUESTS) final List<String> certificateRequests) {
        Preconditions.checkNotNull(deviceName, "deviceName (String) is a required field");
        this.deviceName = deviceName;
        Preconditions.checkNotNull(deviceId, "deviceId (String) is a required field");
        this.deviceId = deviceId;
        Preconditions.checkNotNull(deviceVersion, "deviceVersion (String) is a required field");
        this.deviceVersion = deviceVersion;
        Preconditions.checkNotNull(meldavikHardware, "meldavikHardware (Boolean) is a required field");
        this.meldavikHardware = meldavikHardware;
        this.dbColocated = dbColocated;
        Preconditions.checkNotNull(certificateRequests, "certificateRequests (List<String>) is a required field");
        this.certificateRequests = certificateRequests;
    }

    @JsonProperty(Field.DEVICE_NAME)
    public String getDeviceName() {
        return deviceName;
    }

    @JsonProperty(Field.DEVICE_ID)
    public String getDeviceId() {
        return deviceId;
    }

    @JsonProperty(Field.DEVICE_VERSION)
    public String getDeviceVersion() {
        return deviceVersion;
    }

    @JsonProperty(Field.MELDAVIK_HARDWARE)
    public Boolean isMeldavikHardware() {
        return meldavikHardware;
    }

    /**
     * Wraps the nullable field anew on each call. NON_EMPTY asks Jackson to leave the property out
     * when its value counts as empty.
     */
    @JsonProperty(Field.DB_COLOCATED)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isDbColocated() {
        return Optional.ofNullable(dbColocated);
    }

    /**
     * Returns a read-only view over the stored list, not a copy. Adding or removing through the
     * view throws UnsupportedOperationException, but changes made to the underlying list still
     * show through.
     */
    @JsonProperty(Field.CERTIFICATE_REQUESTS)
    public List<String> getCertificateRequests() {
        return Collections.unmodifiableList(certificateRequests);
    }

    public static class Builder {
        private String deviceName;
        private String deviceId;
        private String deviceVersion;
        /**
         * Builder defaults differ from the constructor: meldavikHardware and dbColocated start as
         * false and certificateRequests as empty, so build() never fails on those three.
         */
        private Boolean meldavikHardware = false;
        private Boolean dbColocated = false;
        private List<String> certificateRequests = new ArrayList<>();

        public Builder() {}

        /**
         * Copies each value out of an existing object so that single fields can be changed before
         * build(); the original is left as it is.
         */
        public Builder(PreConfigureNodeResponse original) {
            deviceName = original.getDeviceName();
            deviceId = original.getDeviceId();
            deviceVersion = original.getDeviceVersion();
            meldavikHardware = original.isMeldavikHardware();
            // An absent dbColocated becomes false here. For such an original,
            // builder(original).build() therefore has dbColocated false and is not equal to the
            // original.
            dbColocated = original.isDbColocated().orElse(false);
            // Copies the elements into the builder's own list instead of sharing the original's
            // list, so later add or remove calls leave the original unchanged.
            addCertificateRequests(original.getCertificateRequests());
        }

        public Builder deviceName(String deviceName) {
            this.deviceName = deviceName;
            return this;
        }

        public Builder deviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder deviceVersion(String deviceVersion) {
            this.deviceVersion = deviceVersion;
            return this;
        }

        /**
         * Passing null here makes build() throw NullPointerException, because the constructor
         * requires meldavikHardware.
         */
        public Builder meldavikHardware(Boolean meldavikHardware) {
            this.meldavikHardware = meldavikHardware;
            return this;
        }

        public Builder dbColocated(Boolean dbColocated) {
            this.dbColocated = dbColocated;
            return this;
        }

        /**
         * Appends one entry. Duplicates are kept, and a null element is accepted by both the list
         * and build().
         */
        public Builder addCertificateRequests(String certificateRequests) {
            this.certificateRequests.add(certificateRequests);
            return this;
        }

        /**
         * Appends all entries in the collection's iteration order; a null collection makes addAll
         * throw NullPointerException.
         */
        public Builder addCertificateRequests(Collection<String> certificateRequests) {
            this.certificateRequests.addAll(certificateRequests);
            return this;
        }

        /**
         * Removes only the first entry equal to the argument and leaves the list unchanged if none
         * matches; for example, removing a from [a, b, a] leaves [b, a].
         */
        public Builder removeCertificateRequests(String certificateRequests) {
            this.certificateRequests.remove(certificateRequests);
            return this;
        }

        public Builder clearCertificateRequests() {
            certificateRequests.clear();
            return this;
        }

        public PreConfigureNodeResponse build() {
            // Hands over a copy of the builder's list; further add or remove calls on this builder
            // do not change the already built object.
            return new PreConfigureNodeResponse(deviceName, deviceId, deviceVersion, meldavikHardware, dbColocated,
                    new ArrayList<>(certificateRequests));
        }
    }

    /**
     * Lists compare element by element in order, so [a, b] and [b, a] differ. The instanceof test
     * lets an instance of a subclass compare equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PreConfigureNodeResponse)) {
            return false;
        }
        PreConfigureNodeResponse that = (PreConfigureNodeResponse) other;
        return Objects.equal(deviceName, that.deviceName) && Objects.equal(deviceId, that.deviceId)
                && Objects.equal(deviceVersion, that.deviceVersion) && Objects.equal(meldavikHardware, that.meldavikHardware)
                && Objects.equal(dbColocated, that.dbColocated)
                && Objects.equal(certificateRequests, that.certificateRequests);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields as equals, so equal objects always give equal hash codes.
        return Objects.hashCode(deviceName, deviceId, deviceVersion, meldavikHardware, dbColocated,
                certificateRequests);
    }

    @Override
    public String toString() {
        // Only dbColocated can be dropped by omitNullValues, since the constructor leaves no other
        // field null.
        return MoreObjects.toStringHelper(PreConfigureNodeResponse.class).add("deviceName", deviceName)
                .add("deviceId", deviceId).add("deviceVersion", deviceVersion).add("meldavikHardware", meldavikHardware)
                .add("dbColocated", dbColocated).add("certificateRequests", certificateRequests).omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(PreConfigureNodeResponse copy) {
        return new Builder(copy);
    }
}
