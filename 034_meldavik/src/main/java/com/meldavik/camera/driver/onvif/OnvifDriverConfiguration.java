/*
 * Turns an OnvifDriverConfig into the per-vendor and per-model answers the driver asks for:
 * default credentials, regex blacklists, behaviour flags, model overrides, Profile G settings and
 * auxiliary command strings. At construction it copies the vendor map into a CaseInsensitiveMap
 * and parses the event topics once, so later calls are plain lookups. Vendor queries answer false,
 * empty or a default when the vendor has no entry or its entry leaves the setting unset.
 */
package com.meldavik.camera.driver.onvif;

import com.meldavik.camera.driver.api.AuxiliaryCommand;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.onvif.eventing.TopicConfig;
import com.meldavik.camera.onvif.profileg.OnvifProfileGConfig;
import com.meldavik.vms.soap.SimpleNamespaceContext;
import com.meldavik.vms.util.collections.CaseInsensitiveMap;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;

public class OnvifDriverConfiguration
{
    private OnvifDriverConfig onvifDriverConfig;

    /**
     * Parsed event topics keyed by their QName path, in configured order.
     */
    private LinkedHashMap<List<QName>, TopicConfig> eventTopics;


    private CaseInsensitiveMap<OnvifVendorConfig> vendorConfig;



    public OnvifDriverConfiguration(OnvifDriverConfig onvifDriverConfig)
    {
        this.onvifDriverConfig = Objects.requireNonNull(onvifDriverConfig);

        vendorConfig = new CaseInsensitiveMap<>();
        vendorConfig.putAll(Objects.requireNonNull(onvifDriverConfig.getVendorConfig()));

        OnvifEventConfig eventConfig =
                Objects.requireNonNull(onvifDriverConfig.getEventConfig());

        // Built once here; getEventTopics returns this same map, so every caller shares it.
        this.eventTopics = buildTopics(eventConfig);
    }

    public LinkedHashMap<List<QName>, TopicConfig> getEventTopics()
    {
        return eventTopics;
    }

    /**
     * Empty unless the vendor entry has a default username. A missing password becomes "", so an
     * entry with only a username gives Credentials(username, "").
     */
    public Optional<Credentials> getDefaultCredentials(String vendor)
    {
        if (vendorConfig.containsKey(vendor)) {
            OnvifVendorConfig thisVendorsConfig = vendorConfig.get(vendor);
            return thisVendorsConfig.getDefaultUsername().map(u -> new Credentials(u, thisVendorsConfig.getDefaultPassword().orElse("")));
        }
        return Optional.empty();
    }

    /**
     * String.matches needs the whole model to match. For example, regex "AB.*" blacklists model
     * "AB-12", while regex "AB" does not. model must be non-null whenever a regex is set.
     */
    public boolean isPTZBlackListed(String vendor, String model)
    {
        if (vendorConfig.containsKey(vendor)) {
            OnvifVendorConfig thisVendorsConfig = vendorConfig.get(vendor);
            if (thisVendorsConfig.getPtzBlacklistRegex().isPresent()) {
                String regex = thisVendorsConfig.getPtzBlacklistRegex().get();
                return model.matches(regex);
            }
        }

        return false;
    }

    /**
     * Follows the same rules as isPTZBlackListed, applied to the lens-control regex.
     */
    public boolean isLensControlBlackListed(String vendor, String model)
    {
        if (vendorConfig.containsKey(vendor)) {
            OnvifVendorConfig thisVendorsConfig = vendorConfig.get(vendor);
            if (thisVendorsConfig.getLensControlBlacklistRegex().isPresent()) {
                String regex = thisVendorsConfig.getLensControlBlacklistRegex().get();
                return model.matches(regex);
            }
        }

        return false;
    }

    /**
     * For a vendor with no entry, get returns null, map turns that into an empty Optional, and the
     * result is false.
     */
    public boolean isProfileCreationDisabled(String vendor, String modelName)
    {
        return Optional.of(vendorConfig)
                .map(c -> c.get(vendor))
                .map(c -> isProfileCreationDisabled(c, modelName))
                .orElse(false);
    }

    /**
     * True when the vendor's disable flag is set or the whole model name matches the blacklist
     * regex. The flag is checked first and short-circuits the regex.
     */
    private boolean isProfileCreationDisabled(OnvifVendorConfig c, String modelName) {
        return c.isProfileCreationDisabled().orElse(false) ||
                modelName.matches(c.getProfileCreationBlacklistRegex().orElse(""));
    }

    /**
     * Unboxing cannot meet null, because OnvifDriverConfig rejects null values at construction.
     */
    public boolean isMetadataEnabled()
    {
        return onvifDriverConfig.isEnableMetadata();
    }

    public boolean profileSConformanceModeEnabled()
    {
        return onvifDriverConfig.isProfileSConformanceMode();
    }

    /**
     * A missing vendor entry and an unset flag both give false; the three methods that follow use
     * the same pattern.
     */
    public boolean isRtspKeepaliveDisabled(String vendor)
    {
        return Optional.ofNullable(vendorConfig.get(vendor))
                .flatMap(OnvifVendorConfig::isRtspKeepAliveDisabled)
                .orElse(false);
    }

    public boolean isTcpKeepaliveDisabled(String vendor)
    {
        return Optional.ofNullable(vendorConfig.get(vendor))
                .flatMap(OnvifVendorConfig::isTcpKeepAliveDisabled)
                .orElse(false);
    }

    public boolean isSynchronizationDisabled(String vendor)
    {
        return Optional.ofNullable(vendorConfig.get(vendor))
                .flatMap(OnvifVendorConfig::isSynchronizationDisabled)
                .orElse(false);
    }

    public boolean isSecondaryStreamConfigureDisabled(String vendor) {
        return Optional.ofNullable(vendorConfig.get(vendor))
                .flatMap(OnvifVendorConfig::isSecondaryStreamConfigureDisabled)
                .orElse(false);
    }

    public int baseMulticastRtpPort()
    {
        return onvifDriverConfig.getBaseMulticastRtpPort();
    }

    public int getConfigRequestTimeOutMs()
    {
        return onvifDriverConfig.getConfigRequestTimeoutMs();
    }

    private LinkedHashMap<List<QName>, TopicConfig> buildTopics(OnvifEventConfig onvifEventConfig)
    {
        // A single namespace context resolves the configured prefixes for every topic.
        NamespaceContext ctx = new SimpleNamespaceContext(onvifEventConfig.getNamespaces());

        // When two topics yield the same QName list, the merge function keeps the first.
        // LinkedHashMap keeps the configured order.
        return onvifEventConfig.getTopics()
                .stream()
                .map(topicConfigMap -> TopicConfig.fromConfig(topicConfigMap, ctx))
                .collect(
                        Collectors.toMap(
                                topicConfig -> topicConfig.getQNameList(),
                                topicConfig -> topicConfig,
                                (v1, v2) -> v1,
                                LinkedHashMap::new));
    }

    /**
     * The vendor is lowercased before lookup, and a null vendor throws. The model is lowercased
     * before it is matched against each key as a full regex, so a key matches only through
     * lowercase letters or an inline case-insensitive flag. For example, key "ab-.*" matches model
     * "AB-12". If several keys match, the first in the map's iteration order wins.
     */
    public Optional<OnvifModelConfig> getModelConfig(String vendor, String modelNumber) {
        OnvifVendorConfig thisVendorsConfig = vendorConfig.get(vendor.toLowerCase());

        if (thisVendorsConfig != null) {
            Map<String, OnvifModelConfig> modelConfigs = thisVendorsConfig.getModelConfigurations().orElse(null);

            if (modelConfigs != null) {
                String modelNumberLowerCase = modelNumber.toLowerCase();

                return modelConfigs.entrySet().stream().filter(e -> modelNumberLowerCase.matches(e.getKey())).findFirst().map(e -> e.getValue());
            }
        }

        return Optional.empty();
    }

    /**
     * Returns a freshly built default OnvifProfileGConfig both when the vendor has no entry and
     * when its entry sets none.
     */
    public OnvifProfileGConfig getProfileGConfig(String vendor) {
        if (vendorConfig.containsKey(vendor)) {
            OnvifVendorConfig thisVendorsConfig = vendorConfig.get(vendor);
            return thisVendorsConfig.getProfileGConfig().orElse(OnvifProfileGConfig.builder().build());
        }

        return OnvifProfileGConfig.builder().build();
    }

    /**
     * Returns an empty map when the vendor is absent or defines no auxiliary commands.
     */
    public Map<AuxiliaryCommand, String> getAuxCommandToCommandString(String vendor) {
        return Optional.ofNullable(vendorConfig.get(vendor))
                        .flatMap(OnvifVendorConfig::getAuxiliaryCommands)
                        .orElse(Collections.emptyMap());
    }

    /**
     * Decided by the vendor's force flag alone; false when the vendor or the flag is absent.
     */
    public boolean doesDeviceRequireForcedWsAuthentication(String vendor, String model) {
        return Optional.ofNullable(vendorConfig.get(vendor))
                .flatMap(OnvifVendorConfig::isForceWsAuthentication)
                .orElse(false);
    }

}
