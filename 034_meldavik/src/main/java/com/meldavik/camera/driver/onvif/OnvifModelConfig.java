/*
 * Per-model ONVIF options: preferred names for the primary and secondary video source
 * configurations, and a flag saying whether profile creation is disabled. Every field is optional.
 * The constructor accepts nulls, and the getters expose each field as an Optional that is empty
 * when the field is null. The Builder's copy constructor unwraps those Optionals back to null, so
 * a config rebuilt from a copy equals its source.
 */
package com.meldavik.camera.driver.onvif;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Optional;

/**
 * Configuration for Onvif
 */
public class OnvifModelConfig {

    private final String preferredPrimaryVideoSourceConfiguration;
    private final String preferredSecondaryVideoSourceConfiguration;
    /**
     * Boxed so that it holds three states: null (not given), TRUE and FALSE.
     * isProfileCreationDisabled is empty only for null.
     */
    private final Boolean profileCreationDisabled;

    /**
     * JSON key names used by both the constructor and the getters. The flag is read and written
     * under "disable_create_profiles", which does not match the getter or field name.
     */
    public static final class Field {
        public static final String PREFERRED_PRIMARY_VIDEO_SOURCE_CONFIGURATION = "preferred_primary_video_source_configuration";
        public static final String PREFERRED_SECONDARY_VIDEO_SOURCE_CONFIGURATION = "preferred_secondary_video_source_configuration";
        public static final String DISABLE_CREATE_PROFILES = "disable_create_profiles";
    }

    // BEGIN OVERRIDE CONSTRUCTORS
    @JsonCreator
    public OnvifModelConfig(
            @JsonProperty(Field.PREFERRED_PRIMARY_VIDEO_SOURCE_CONFIGURATION)
            String preferredPrimaryVideoSourceConfiguration,
            @JsonProperty(Field.PREFERRED_SECONDARY_VIDEO_SOURCE_CONFIGURATION)
            String preferredSecondaryVideoSourceConfiguration,
            @JsonProperty(Field.DISABLE_CREATE_PROFILES)
            Boolean profileCreationDisabled) {
        // No checks are made, so a JSON object with none of these keys gives a config whose three
        // getters all return empty.
        this.preferredPrimaryVideoSourceConfiguration = preferredPrimaryVideoSourceConfiguration;
        this.preferredSecondaryVideoSourceConfiguration = preferredSecondaryVideoSourceConfiguration;
        this.profileCreationDisabled = profileCreationDisabled;
    }
    // END OVERRIDE CONSTRUCTORS

    @JsonProperty(Field.PREFERRED_PRIMARY_VIDEO_SOURCE_CONFIGURATION)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getPreferredPrimaryVideoSourceConfiguration() {
        // Optional.ofNullable maps a null field to an empty Optional and wraps any other value.
        return Optional.ofNullable(this.preferredPrimaryVideoSourceConfiguration);
    }

    @JsonProperty(Field.PREFERRED_SECONDARY_VIDEO_SOURCE_CONFIGURATION)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getPreferredSecondaryVideoSourceConfiguration() {
        return Optional.ofNullable(this.preferredSecondaryVideoSourceConfiguration);
    }

    @JsonProperty(Field.DISABLE_CREATE_PROFILES)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isProfileCreationDisabled() {
        return Optional.ofNullable(this.profileCreationDisabled);
    }

// ---------------------------- Boilerplate -----------------------------

    public static class Builder {
        private String preferredPrimaryVideoSourceConfiguration;
        private String preferredSecondaryVideoSourceConfiguration;
        private Boolean profileCreationDisabled;

        public Builder() {
        }

        public Builder(OnvifModelConfig original) {
            // orElse(null) reverses ofNullable, so the builder holds exactly the source's raw
            // fields. For example, a source with only the primary set to "X" gives a builder
            // holding "X", null, null, and build() then returns a config equal to the source.
            this.preferredPrimaryVideoSourceConfiguration = original.getPreferredPrimaryVideoSourceConfiguration()
                    .orElse(null);
            this.preferredSecondaryVideoSourceConfiguration = original.getPreferredSecondaryVideoSourceConfiguration()
                    .orElse(null);
            this.profileCreationDisabled = original.isProfileCreationDisabled().orElse(null);
        }

        public Builder preferredPrimaryVideoSourceConfiguration(String preferredPrimaryVideoSourceConfiguration) {
            this.preferredPrimaryVideoSourceConfiguration = preferredPrimaryVideoSourceConfiguration;
            return this;
        }

        public Builder preferredSecondaryVideoSourceConfiguration(String preferredSecondaryVideoSourceConfiguration) {
            this.preferredSecondaryVideoSourceConfiguration = preferredSecondaryVideoSourceConfiguration;
            return this;
        }

        /**
         * Passing null returns the flag to its not-given state.
         */
        public Builder profileCreationDisabled(Boolean profileCreationDisabled) {
            this.profileCreationDisabled = profileCreationDisabled;
            return this;
        }

        public OnvifModelConfig build() {
            return new OnvifModelConfig(preferredPrimaryVideoSourceConfiguration,
                    preferredSecondaryVideoSourceConfiguration, profileCreationDisabled);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof OnvifModelConfig)) {
            return false;
        }

        OnvifModelConfig that = (OnvifModelConfig) other;
        // Compares the raw nullable fields, so a config with the flag unset does not equal one
        // with the flag set to FALSE.
        return Objects.equal(this.preferredPrimaryVideoSourceConfiguration,
                that.preferredPrimaryVideoSourceConfiguration) &&
                Objects.equal(this.preferredSecondaryVideoSourceConfiguration,
                        that.preferredSecondaryVideoSourceConfiguration) &&
                Objects.equal(this.profileCreationDisabled, that.profileCreationDisabled);
    }

    @Override
    public int hashCode() {
        return Objects
                .hashCode(preferredPrimaryVideoSourceConfiguration, preferredSecondaryVideoSourceConfiguration,
                        profileCreationDisabled);
    }

    @Override
    public String toString() {
        // omitNullValues leaves out fields that were not given. With only the primary set to "X",
        // this prints OnvifModelConfig{preferredPrimaryVideoSourceConfiguration=X}.
        return MoreObjects.toStringHelper(OnvifModelConfig.class)
                .add("preferredPrimaryVideoSourceConfiguration", preferredPrimaryVideoSourceConfiguration)
                .add("preferredSecondaryVideoSourceConfiguration", preferredSecondaryVideoSourceConfiguration)
                .add("profileCreationDisabled", profileCreationDisabled)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts from an existing config, so a caller can change some fields and keep the rest.
     */
    public static Builder builder(OnvifModelConfig copy) {
        return new Builder(copy);
    }
    // ---------------------------- Boilerplate -----------------------------
}
