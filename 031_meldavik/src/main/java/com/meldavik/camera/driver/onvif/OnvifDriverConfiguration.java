/*
 * Answers per-vendor and per-model questions for an ONVIF driver from one OnvifDriverConfig. The
 * constructor copies the vendor entries into a CaseInsensitiveMap and builds the event topic map
 * once; every query after that reads only these fields. Most queries find the vendor's entry, read
 * an optional setting and, for model checks, test the whole model string against a regex with
 * String.matches. A missing vendor or a missing setting gives false, an empty Optional, an empty
 * map or a default-built object, never an exception.
 */
package com.meldavik.camera.driver.onvif;

import com.meldavik.camera.driver.api.AuxiliaryCommand;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.onvif.eventing.TopicConfig;
import com.meldavik.camera.onvif.profileg.OnvifProfileGConfig;
import com.meldavik.vms.soap.SimpleNamespaceContext;
import com.meldavik.vms.util.collections.CaseInsensitiveMap;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;

public class OnvifDriverConfiguration {

    private OnvifDriverConfig onvifDriverConfig;
    /**
     * Keyed by each topic's QName path; insertion order follows the configured topic list, and the
     * first topic wins when two share a path.
     */
    private LinkedHashMap<List<QName>, TopicConfig> eventTopics;
    /**
     * Filled only in the constructor; every vendor-based query reads this map rather than the
     * original config.
     */
    private CaseInsensitiveMap<OnvifVendorConfig> vendorConfig;

    public OnvifDriverConfiguration(OnvifDriverConfig onvifDriverConfig) {
        this.onvifDriverConfig = Objects.requireNonNull(onvifDriverConfig);
        vendorConfig = new CaseInsensitiveMap<>();
        // requireNonNull makes construction fail with NullPointerException if the config or its
        // vendor map is null.
        vendorConfig.putAll(Objects.requireNonNull(onvifDriverConfig.getVendorConfig()));

        OnvifEventConfig eventConfig = Objects.requireNonNull(onvifDriverConfig.getEventConfig());
        // The event config is also required, and topics are parsed here once instead of on each
        // getEventTopics call.
        eventTopics = buildTopics(eventConfig);
    }

    public LinkedHashMap<List<QName>, TopicConfig> getEventTopics() {
        // Returns the field itself, so callers share this map with every other caller.
        return eventTopics;
    }

    public Optional<Credentials> getDefaultCredentials(String vendor) {
        if (vendorConfig.containsKey(vendor)) {
            OnvifVendorConfig thisVendorsConfig = vendorConfig.get(vendor);
            // Credentials exist only when a default username is set; a missing password becomes
            // "", e.g. username "admin" with no password gives Credentials("admin", "").
            return thisVendorsConfig.getDefaultUsername()
                    .map(u -> new Credentials(u, thisVendorsConfig.getDefaultPassword().orElse("")));
        }
        return Optional.empty();
    }

    public boolean isPTZBlackListed(String vendor, String model) {
        if (vendorConfig.containsKey(vendor)) {
            OnvifVendorConfig thisVendorsConfig = vendorConfig.get(vendor);
            if (thisVendorsConfig.getPtzBlacklistRegex().isPresent()) {
                String regex = thisVendorsConfig.getPtzBlacklistRegex().get();
                // String.matches needs the whole model to match, so the regex "P1" does not match
                // the model "P100".
                return model.matches(regex);
            } else return false;
        } else return false;
    }

    public boolean isDeviceAnEncoder(String vendor, String model) {
        if (vendorConfig.containsKey(vendor)) {
            OnvifVendorConfig thisVendorConfig = vendorConfig.get(vendor);
            if (thisVendorConfig.getOnvifEncoderModelsRegex().isPresent()) {
                // The "(?i)" prefix makes this check case-insensitive, unlike the PTZ, lens and
                // other model regex checks.
                String regex = "(?i)" + thisVendorConfig.getOnvifEncoderModelsRegex().get();
                return model.matches(regex);
            } else return false;
        } else return false;
    }

    public boolean isLensControlBlackListed(String vendor, String model) {
        if (vendorConfig.containsKey(vendor)) {
            OnvifVendorConfig thisVendorsConfig = vendorConfig.get(vendor);
            if (thisVendorsConfig.getLensControlBlacklistRegex().isPresent()) {
                String regex = thisVendorsConfig.getLensControlBlacklistRegex().get();
                return model.matches(regex);
            }
        }
        return false;
    }

    //profile creation
    public boolean preferProfileCreation(String vendor, String modelName) {
        // Optional.of(vendorConfig) is never empty; it becomes empty only when the vendor has no
        // entry, which yields false.
        return Optional.of(vendorConfig)
                .map(c -> c.get(vendor))
                .map(c -> isPreferProfileCreationEnabled(c, modelName))
                .orElse(false);
    }

    public boolean isProfileCreationDisabled(String vendor, String modelName) {
        return Optional.of(vendorConfig)
                .map(c -> c.get(vendor))
                .map(c -> isProfileCreationDisabled(c, modelName))
                .orElse(false);
    }

    private boolean isProfileCreationDisabled(OnvifVendorConfig cfg, String modelName) {
        // A missing regex defaults to "", which matches only an empty model name, so normally just
        // the flag decides.
        return cfg.isProfileCreationDisabled().orElse(false)
                || modelName.matches(cfg.getProfileCreationBlacklistRegex().orElse(""));
    }

    private boolean isPreferProfileCreationEnabled(OnvifVendorConfig cfg, String modelName) {
        // Either the vendor-wide flag or a whitelist match enables it; with no whitelist only an
        // empty model name matches "".
        return cfg.isPreferProfileCreation().orElse(false)
                || modelName.matches(cfg.getPreferProfileCreationWhitelistRegex().orElse(""));
    }

    public boolean isMetadataEnabled() {
        return onvifDriverConfig.isEnableMetadata();
    }

    public boolean profileSConformanceModeEnabled() {
        return onvifDriverConfig.isProfileSConformanceMode();
    }


    public boolean isRtspKeepaliveDisabled(String vendor) {
        // flatMap is used because the setting itself is optional; an absent vendor or setting both
        // mean keep-alive stays enabled.
        return Optional.ofNullable(vendorConfig.get(vendor))
                .flatMap(OnvifVendorConfig::isRtspKeepAliveDisabled)
                .orElse(false);
    }

    public boolean isTcpKeepaliveDisabled(String vendor) {
        return Optional.ofNullable(vendorConfig.get(vendor))
                .flatMap(OnvifVendorConfig::isTcpKeepAliveDisabled)
                .orElse(false);
    }

    public boolean isSynchronizationDisabled(String vendor) {
        return Optional.ofNullable(vendorConfig.get(vendor))
                .flatMap(OnvifVendorConfig::isSynchronizationDisabled)
                .orElse(false);
    }

    public boolean isSecondaryStreamConfigureDisabled(String vendor) {
        return Optional.ofNullable(vendorConfig.get(vendor))
                .flatMap(OnvifVendorConfig::isSecondaryStreamConfigureDisabled)
                .orElse(false);
    }


    public int baseMulticastRtpPort() {
        return onvifDriverConfig.getBaseMulticastRtpPort();
    }

    public int getConfigRequestTimeOutMs() {
        return onvifDriverConfig.getConfigRequestTimeoutMs();
    }

    private LinkedHashMap<List<QName>, TopicConfig> buildTopics(final OnvifEventConfig onvifEventConfig) {
        // Namespace prefixes from the event config resolve the prefixed names inside each topic
        // definition.
        final NamespaceContext ctx = new SimpleNamespaceContext(onvifEventConfig.getNamespaces());
        return onvifEventConfig.getTopics().stream()
                .map(topicConfigMap -> TopicConfig.fromConfig(topicConfigMap, ctx))
                .collect(
                        Collectors.toMap(
                                TopicConfig::getQNameList,
                                topicConfig -> topicConfig,
                                (v1, v2) -> v1,
                                LinkedHashMap::new));
    }

    public Optional<OnvifModelConfig> getModelConfig(String vendor, String modelNumber) {
        // Both vendor and model are lowercased with Locale.ROOT, so model keys should be lowercase
        // patterns: key "ab-.*" matches model "AB-12" because it is tested as "ab-12".
        final OnvifVendorConfig thisVendorsConfig = vendorConfig.get(vendor.toLowerCase(Locale.ROOT));
        if (thisVendorsConfig != null) {
            final Map<String, OnvifModelConfig> modelConfigs = thisVendorsConfig.getModelConfigurations().orElse(null);
            if (modelConfigs != null) {
                String modelNumberLowerCase = modelNumber.toLowerCase(Locale.ROOT);
                // findFirst returns the first matching key in the map's iteration order, so
                // overlapping patterns depend on that order.
                return modelConfigs.entrySet().stream()
                        .filter(e -> modelNumberLowerCase.matches(e.getKey()))
                        .findFirst()
                        .map(Map.Entry::getValue);
            }
        }
        return Optional.empty();
    }

    public OnvifProfileGConfig getProfileGConfig(String vendor) {
        if (vendorConfig.containsKey(vendor)) {
            OnvifVendorConfig thisVendorsConfig = vendorConfig.get(vendor);
            // Without a vendor-specific Profile G config, a default built from an empty builder is
            // returned.
            return thisVendorsConfig.getProfileGConfig().orElse(OnvifProfileGConfig.builder().build());
        } else {
            return OnvifProfileGConfig.builder().build();
        }
    }


    public Map<AuxiliaryCommand, String> getAuxCommandToCommandString(String vendor) {
        return Optional.ofNullable(vendorConfig.get(vendor))
                .flatMap(OnvifVendorConfig::getAuxiliaryCommands)
                .orElse(Collections.emptyMap());
    }

    public boolean doesDeviceRequireForcedWsAuthentication(String vendor, String model) {
        // The model argument is not used; the answer depends only on the vendor setting.
        return Optional.ofNullable(vendorConfig.get(vendor))
                .flatMap(OnvifVendorConfig::isForceWsAuthentication)
                .orElse(false);
    }

    public Optional<URI> getKnownEntrypointUri(String vendor) {
        return Optional.ofNullable(vendorConfig.get(vendor)).flatMap(OnvifVendorConfig::getKnownEntrypointUri);
    }

    public boolean isMulticastBlacklisted(String vendor, String model) {
        // As with forced WS authentication, only the vendor is consulted and the model is ignored.
        return Optional.of(vendorConfig)
                .map(c -> c.get(vendor))
                .flatMap(OnvifVendorConfig::isMulticastDisabled)
                .orElse(false);
    }

    public boolean isEvoMulticastWorkaround(String vendor, String model, String firmwareVersion) {
        OnvifVendorConfig thisVendorConfig = vendorConfig.get(vendor);
        if (thisVendorConfig != null) {
            // Each entry pairs a model regex with a firmware regex; any pair where both fully
            // match returns true, e.g. key "X.*" with value "1\\..*" matches model "X5" at
            // firmware "1.2".
            Map<String, String> evoMulticastWorkaroundMap = thisVendorConfig.getEvoMulticastWorkaroundMap().orElse(Collections.emptyMap());
            return evoMulticastWorkaroundMap.entrySet().stream()
                    .anyMatch(entry -> model.matches(entry.getKey()) && firmwareVersion.matches(entry.getValue()));
        }
        return false;
    }

    public boolean isHttpAuthenticationBlacklisted(String vendor) {
        // Absent vendor or absent setting leaves HTTP authentication allowed.
        return Optional.of(vendorConfig)
                .map(c -> c.get(vendor))
                .flatMap(OnvifVendorConfig::isDisableHttpAuthentication)
                .orElse(false);

    }

    public boolean isFisheye(String vendor, String model) {
        if (vendorConfig.containsKey(vendor)) {
            OnvifVendorConfig thisVendorsConfig = vendorConfig.get(vendor);
            if (thisVendorsConfig.getFisheyeRegex().isPresent()) {
                // Unlike the other checks, fisheye takes a list of regexes and is true when any
                // one matches the whole model.
                return thisVendorsConfig.getFisheyeRegex().get()
                        .stream()
                        .anyMatch(r -> model.matches(r));
            }
        }
        return false;
    }

    public boolean isForceRtspInterleaved(String vendor, String model) {
        if (vendorConfig.containsKey(vendor)) {
            OnvifVendorConfig thisVendorsConfig = vendorConfig.get(vendor);
            if (thisVendorsConfig.getForceRtspInterleavedRegex().isPresent()) {
                // A full-model regex match forces RTSP interleaving; no regex means false.
                return model.matches(thisVendorsConfig.getForceRtspInterleavedRegex().get());
            }
        }
        return false;
    }

    public boolean isOnvifPullpointWorkaround(String vendor, String model) {
        if (vendorConfig.containsKey(vendor)) {
            OnvifVendorConfig thisVendorsConfig = vendorConfig.get(vendor);
            if (thisVendorsConfig.getOnvifPullPointWorkaround().isPresent()) {
                // The pull-point workaround setting is itself a model regex, so it applies only to
                // matching models.
                return model.matches(thisVendorsConfig.getOnvifPullPointWorkaround().get());
            }
        }
        return false;
    }

    public boolean ignoreTopicFilter(String vendor, String model) {
        if (vendorConfig.containsKey(vendor)) {
            OnvifVendorConfig thisVendorsConfig = vendorConfig.get(vendor);
            if (thisVendorsConfig.getIgnoreTopicFilter().isPresent()) {
                // The ignore-topic-filter setting is also a model regex tested against the whole
                // model string.
                return model.matches(thisVendorsConfig.getIgnoreTopicFilter().get());
            }
        }
        return false;
    }
}
