package com.meldavik.camera.driver.onvif;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.Objects;
import java.util.Optional;

/**
 * The tokens of the profiles chosen for the primary and secondary stream of one video source.
 * Stored in the device data (see ProfileMap) so the same profiles are picked again after a
 * restart.
 */
public class ProfilePair {

    private final String primary;
    private final String secondary;

    public static final class Field {
        public static final String PRIMARY = "primary";
        public static final String SECONDARY = "secondary";
    }

    @JsonCreator
    public ProfilePair(@JsonProperty(Field.PRIMARY) String primary,
                       @JsonProperty(Field.SECONDARY) String secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    @JsonProperty(Field.PRIMARY)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getPrimary() {
        return Optional.ofNullable(primary);
    }

    @JsonProperty(Field.SECONDARY)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getSecondary() {
        return Optional.ofNullable(secondary);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ProfilePair)) {
            return false;
        }
        ProfilePair that = (ProfilePair) other;
        return Objects.equals(primary, that.primary) && Objects.equals(secondary, that.secondary);
    }

    @Override
    public int hashCode() {
        return Objects.hash(primary, secondary);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(ProfilePair.class)
                .add("primary", primary)
                .add("secondary", secondary)
                .omitNullValues()
                .toString();
    }

    public static class Builder {
        private String primary;
        private String secondary;

        public Builder primary(String primary) {
            this.primary = primary;
            return this;
        }

        public Builder secondary(String secondary) {
            this.secondary = secondary;
            return this;
        }

        public ProfilePair build() {
            return new ProfilePair(primary, secondary);
        }
    }
}
