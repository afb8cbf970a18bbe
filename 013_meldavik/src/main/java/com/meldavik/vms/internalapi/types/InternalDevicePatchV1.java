/*
 * Carries two values, a Boolean under the JSON key meldavikHardware and a version string, and
 * neither is required. The constructor stores both without checks. The getters return them wrapped
 * in Optional, with NON_EMPTY telling Jackson to leave out empty ones. The Builder can therefore
 * build an instance with nothing set.
 */
package com.meldavik.vms.internalapi.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Optional;

public class InternalDevicePatchV1 {

    private final Boolean meldavikHardware;

    private final String version;

    public static final class Field {

        public static final String MELDAVIK_HARDWARE = "meldavikHardware";

        public static final String VERSION = "version";
    }

    /**
     * Creates an instance of InternalDevicePatchV1 with all constructor parameters
     */
    @JsonCreator
    public InternalDevicePatchV1(@JsonProperty("meldavikHardware") Boolean meldavikHardware,
                                 @JsonProperty("version") String version) {
        // No checks are made: either value may be null, so new Builder().build() gives an instance
        // whose getters both return Optional.empty().
        this.meldavikHardware = meldavikHardware;

        this.version = version;

    }

    @JsonProperty("meldavikHardware")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isMeldavikHardware() {
        return Optional.ofNullable(meldavikHardware);
    }

    @JsonProperty("version")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getVersion() {
        return Optional.ofNullable(version);
    }

    //////////////////////////////// Builder ////////////////////////////////

    public static class Builder {

        private Boolean meldavikHardware;

        private String version;

        /**
         * Creates a builder for {@link InternalDevicePatchV1}
         */
        public Builder() {
        }

        /**
         * Creates a builder for {@link InternalDevicePatchV1} initialized with the given instance.
         */
        public Builder(InternalDevicePatchV1 original) {
            // orElse(null) restores null for an absent value, so a copy keeps an unset flag
            // distinct from false.
            meldavikHardware = original.isMeldavikHardware().orElse(null);
            version = original.getVersion().orElse(null);
        }

        public Builder meldavikHardware(Boolean meldavikHardware) {
            this.meldavikHardware = meldavikHardware;
            return this;
        }

        public Builder version(String version) {
            this.version = version;
            return this;
        }

        /**
         * Returns a {@code InternalDevicePatchV1} built from the parameters previously set.
         */
        public InternalDevicePatchV1 build() {
            return new InternalDevicePatchV1(meldavikHardware, version);
        }
    }

    //////////////////////////////// Object ////////////////////////////////

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof InternalDevicePatchV1)) {
            return false;
        }
        InternalDevicePatchV1 that = (InternalDevicePatchV1) other;
        // Null matches null, so two empty patches are equal, while an unset flag differs from
        // false.
        return Objects.equal(meldavikHardware, that.meldavikHardware)
                && Objects.equal(version, that.version);

    }

    @Override
    public int hashCode() {
        return Objects.hashCode(meldavikHardware, version);
    }

    @Override
    public String toString() {
        // omitNullValues leaves unset fields out of the text, so an empty patch prints as
        // InternalDevicePatchV1{}.
        return MoreObjects.toStringHelper(InternalDevicePatchV1.class)
                .add("meldavikHardware", meldavikHardware)
                .add("version", version)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new InternalDevicePatchV1.Builder();
    }

    public static Builder builder(InternalDevicePatchV1 copy) {
        return new InternalDevicePatchV1.Builder(copy);
    }
}
