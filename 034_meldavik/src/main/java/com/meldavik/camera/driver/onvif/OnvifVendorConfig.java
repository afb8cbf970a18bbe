package com.meldavik.camera.driver.onvif;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.meldavik.camera.driver.api.AuxiliaryCommand;
import com.meldavik.camera.onvif.profileg.OnvifProfileGConfig;

import java.util.Map;
import java.util.Optional;

/**
 * Settings for the cameras of one vendor (one entry of KnownVendorsConfig.json, keyed by the
 * vendor name). Every field may be left out, meaning "not set"; the getters expose them as
 * Optional and OnvifDriverConfiguration supplies the defaults.
 */
public class OnvifVendorConfig {

    private final String defaultUsername;
    private final String defaultPassword;
    /**
     * Regular expressions matched against the whole model name.
     */
    private final String ptzBlacklistRegex;
    private final String lensControlBlacklistRegex;
    private final String profileCreationBlacklistRegex;
    private final Boolean profileCreationDisabled;
    private final Boolean rtspKeepAliveDisabled;
    private final Boolean tcpKeepAliveDisabled;
    private final Boolean synchronizationDisabled;
    private final Boolean secondaryStreamConfigureDisabled;
    private final Boolean forceWsAuthentication;
    /**
     * Keyed by a regular expression matched against the lower-cased model number.
     */
    private final Map<String, OnvifModelConfig> modelConfigurations;
    private final OnvifProfileGConfig profileGConfig;
    /**
     * The vendor's own command string for each auxiliary command.
     */
    private final Map<AuxiliaryCommand, String> auxiliaryCommands;

    public static final class Field {
        public static final String DEFAULT_USERNAME = "default_username";
        public static final String DEFAULT_PASSWORD = "default_password";
        public static final String PTZ_BLACKLIST_REGEX = "ptz_blacklist_regex";
        public static final String LENS_CONTROL_BLACKLIST_REGEX = "lens_control_blacklist_regex";
        public static final String PROFILE_CREATION_BLACKLIST_REGEX = "profile_creation_blacklist_regex";
        public static final String DISABLE_CREATE_PROFILES = "disable_create_profiles";
        public static final String DISABLE_RTSP_KEEPALIVE = "disable_rtsp_keepalive";
        public static final String DISABLE_TCP_KEEPALIVE = "disable_tcp_keepalive";
        public static final String DISABLE_SYNCHRONIZATION = "disable_synchronization";
        public static final String DISABLE_SECONDARY_STREAM_CONFIGURE = "disable_secondary_stream_configure";
        public static final String FORCE_WS_AUTHENTICATION = "force_ws_authentication";
        public static final String MODEL_CONFIGURATIONS = "model_configurations";
        public static final String PROFILE_G = "profile_g";
        public static final String AUXILIARY_COMMANDS = "auxiliary_commands";
    }

    @JsonCreator
    public OnvifVendorConfig(
            @JsonProperty(Field.DEFAULT_USERNAME) String defaultUsername,
            @JsonProperty(Field.DEFAULT_PASSWORD) String defaultPassword,
            @JsonProperty(Field.PTZ_BLACKLIST_REGEX) String ptzBlacklistRegex,
            @JsonProperty(Field.LENS_CONTROL_BLACKLIST_REGEX) String lensControlBlacklistRegex,
            @JsonProperty(Field.PROFILE_CREATION_BLACKLIST_REGEX) String profileCreationBlacklistRegex,
            @JsonProperty(Field.DISABLE_CREATE_PROFILES) Boolean profileCreationDisabled,
            @JsonProperty(Field.DISABLE_RTSP_KEEPALIVE) Boolean rtspKeepAliveDisabled,
            @JsonProperty(Field.DISABLE_TCP_KEEPALIVE) Boolean tcpKeepAliveDisabled,
            @JsonProperty(Field.DISABLE_SYNCHRONIZATION) Boolean synchronizationDisabled,
            @JsonProperty(Field.DISABLE_SECONDARY_STREAM_CONFIGURE) Boolean secondaryStreamConfigureDisabled,
            @JsonProperty(Field.FORCE_WS_AUTHENTICATION) Boolean forceWsAuthentication,
            @JsonProperty(Field.MODEL_CONFIGURATIONS) Map<String, OnvifModelConfig> modelConfigurations,
            @JsonProperty(Field.PROFILE_G) OnvifProfileGConfig profileGConfig,
            @JsonProperty(Field.AUXILIARY_COMMANDS) Map<AuxiliaryCommand, String> auxiliaryCommands) {
        this.defaultUsername = defaultUsername;
        this.defaultPassword = defaultPassword;
        this.ptzBlacklistRegex = ptzBlacklistRegex;
        this.lensControlBlacklistRegex = lensControlBlacklistRegex;
        this.profileCreationBlacklistRegex = profileCreationBlacklistRegex;
        this.profileCreationDisabled = profileCreationDisabled;
        this.rtspKeepAliveDisabled = rtspKeepAliveDisabled;
        this.tcpKeepAliveDisabled = tcpKeepAliveDisabled;
        this.synchronizationDisabled = synchronizationDisabled;
        this.secondaryStreamConfigureDisabled = secondaryStreamConfigureDisabled;
        this.forceWsAuthentication = forceWsAuthentication;
        this.modelConfigurations = modelConfigurations;
        this.profileGConfig = profileGConfig;
        this.auxiliaryCommands = auxiliaryCommands;
    }

    @JsonProperty(Field.DEFAULT_USERNAME)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getDefaultUsername() {
        return Optional.ofNullable(defaultUsername);
    }

    @JsonProperty(Field.DEFAULT_PASSWORD)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getDefaultPassword() {
        return Optional.ofNullable(defaultPassword);
    }

    @JsonProperty(Field.PTZ_BLACKLIST_REGEX)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getPtzBlacklistRegex() {
        return Optional.ofNullable(ptzBlacklistRegex);
    }

    @JsonProperty(Field.LENS_CONTROL_BLACKLIST_REGEX)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getLensControlBlacklistRegex() {
        return Optional.ofNullable(lensControlBlacklistRegex);
    }

    @JsonProperty(Field.PROFILE_CREATION_BLACKLIST_REGEX)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getProfileCreationBlacklistRegex() {
        return Optional.ofNullable(profileCreationBlacklistRegex);
    }

    @JsonProperty(Field.DISABLE_CREATE_PROFILES)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isProfileCreationDisabled() {
        return Optional.ofNullable(profileCreationDisabled);
    }

    @JsonProperty(Field.DISABLE_RTSP_KEEPALIVE)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isRtspKeepAliveDisabled() {
        return Optional.ofNullable(rtspKeepAliveDisabled);
    }

    @JsonProperty(Field.DISABLE_TCP_KEEPALIVE)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isTcpKeepAliveDisabled() {
        return Optional.ofNullable(tcpKeepAliveDisabled);
    }

    @JsonProperty(Field.DISABLE_SYNCHRONIZATION)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isSynchronizationDisabled() {
        return Optional.ofNullable(synchronizationDisabled);
    }

    @JsonProperty(Field.DISABLE_SECONDARY_STREAM_CONFIGURE)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isSecondaryStreamConfigureDisabled() {
        return Optional.ofNullable(secondaryStreamConfigureDisabled);
    }

    @JsonProperty(Field.FORCE_WS_AUTHENTICATION)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isForceWsAuthentication() {
        return Optional.ofNullable(forceWsAuthentication);
    }

    @JsonProperty(Field.MODEL_CONFIGURATIONS)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Map<String, OnvifModelConfig>> getModelConfigurations() {
        return Optional.ofNullable(modelConfigurations);
    }

    @JsonProperty(Field.PROFILE_G)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<OnvifProfileGConfig> getProfileGConfig() {
        return Optional.ofNullable(profileGConfig);
    }

    @JsonProperty(Field.AUXILIARY_COMMANDS)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Map<AuxiliaryCommand, String>> getAuxiliaryCommands() {
        return Optional.ofNullable(auxiliaryCommands);
    }

    @Override
    public String toString() {
        // The default password is left out so it never reaches a log.
        return MoreObjects.toStringHelper(OnvifVendorConfig.class)
                .add("defaultUsername", defaultUsername)
                .add("ptzBlacklistRegex", ptzBlacklistRegex)
                .add("lensControlBlacklistRegex", lensControlBlacklistRegex)
                .add("profileCreationBlacklistRegex", profileCreationBlacklistRegex)
                .add("profileCreationDisabled", profileCreationDisabled)
                .add("rtspKeepAliveDisabled", rtspKeepAliveDisabled)
                .add("tcpKeepAliveDisabled", tcpKeepAliveDisabled)
                .add("synchronizationDisabled", synchronizationDisabled)
                .add("secondaryStreamConfigureDisabled", secondaryStreamConfigureDisabled)
                .add("forceWsAuthentication", forceWsAuthentication)
                .add("modelConfigurations", modelConfigurations)
                .add("profileGConfig", profileGConfig)
                .add("auxiliaryCommands", auxiliaryCommands)
                .omitNullValues()
                .toString();
    }
}
