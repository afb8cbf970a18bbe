/*
 * Translates stream settings between the device's stream-configuration SOAP schema and the driver
 * API. Each setting is keyed by a wire name, and a bidirectional table maps every SettingType to
 * that name and back. createSetting builds one outgoing schema Setting from a type and its text
 * value. createVideoStreamSettings walks a StreamConfigurationInfo response and turns each
 * recognised setting, plus the options the device advertises for it, into a DeviceSetting.
 * addDefaultMulticastSettings overlays port and address defaults on existing settings, and
 * retryWithDefaultGOP patches a save request that lacks a GOP for H264 streams and sends it again.
 */
package com.meldavik.camera.driver.meldavik;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.meldavik.camera.driver.api.DeviceSetting;
import com.meldavik.camera.driver.api.DeviceSetting.SettingType;
import com.meldavik.camera.driver.api.VideoFormat;
import com.meldavik.camera.driver.api.VideoStreamSettings;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.meldavik.util.SoapService;
import com.meldavik.schemas.service.streamconfiguration._1.DecimalEnumeration;
import com.meldavik.schemas.service.streamconfiguration._1.IntRange;
import com.meldavik.schemas.service.streamconfiguration._1.Resolution;
import com.meldavik.schemas.service.streamconfiguration._1.ResolutionEnumeration;
import com.meldavik.schemas.service.streamconfiguration._1.SaveAllSettings;
import com.meldavik.schemas.service.streamconfiguration._1.SaveAllSettingsResponse;
import com.meldavik.schemas.service.streamconfiguration._1.Setting;
import com.meldavik.schemas.service.streamconfiguration._1.SettingOptions;
import com.meldavik.schemas.service.streamconfiguration._1.StreamConfigurationInfo;
import com.meldavik.schemas.service.streamconfiguration._1.StreamIDSettings;
import com.meldavik.schemas.service.streamconfiguration._1.StringEnumeration;

import java.math.BigDecimal;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public class MeldavikStreamSettingsUtil {
    
    /**
     * Wire names the device uses for each setting; they serve both as values of the lookup table
     * below and as the names matched against SettingOptions entries.
     */
    private static final String NAME_GOP = "gop";
    private static final String NAME_MULTICAST_PORT = "multicastPort";
    private static final String NAME_MULTICAST_IP = "multicastIP";
    private static final String NAME_BITRATE = "bitrate";
    private static final String NAME_RESOLUTION = "resolution";
    private static final String NAME_FRAMERATE = "framerate";
    private static final String NAME_ENCODING = "encoding";
    private static final String NAME_DESCRIPTIVE_NAME = "descriptiveName";
    private static final String NAME_PROFILE = "profile";
    private static final String NAME_RATECONTROL = "rateControl";

    /**
     * Default multicast ports: stream 0 gets the primary port and every other stream id the
     * secondary one, both in createVideoStreamSettings and in addDefaultMulticastSettings.
     */
    private static final int DEFAULT_SECONDARY_MULTICAST_PORT = 6820;
    private static final int DEFAULT_PRIMARY_MULTICAST_PORT = 6780;
    private static final String DEFAULT_MULTICAST_IP_FIRST_OCTET = "239";
    /**
     * A BiMap lets one table serve both type-to-name and name-to-type lookups; ImmutableBiMap
     * rejects a duplicate key or value when the class initialises, so each wire name must stay
     * unique.
     */
    private static final BiMap<SettingType, String> SETTING_NAME_LOOKUP = ImmutableBiMap.<SettingType, String> builder()
            .put(SettingType.GOP, NAME_GOP)
            .put(SettingType.MULTICAST_PORT, NAME_MULTICAST_PORT)
            .put(SettingType.MULTICAST_IP, NAME_MULTICAST_IP)
            .put(SettingType.BITRATE, NAME_BITRATE)
            .put(SettingType.RESOLUTION, NAME_RESOLUTION)
            .put(SettingType.FRAMERATE, NAME_FRAMERATE)
            .put(SettingType.ENCODING, NAME_ENCODING)
            .put(SettingType.NAME, NAME_DESCRIPTIVE_NAME)
            .put(SettingType.PROFILE, NAME_PROFILE)
            .put(SettingType.RATECONTROL, NAME_RATECONTROL)
            .build();

    protected MeldavikStreamSettingsUtil() {
    }
    
    /**
     * Returns null for a SettingType that has no entry in the table.
     */
    public static String getNameForType(SettingType type) {
        return SETTING_NAME_LOOKUP.get(type);
    }
    
    /**
     * Returns null for an unknown name; createVideoStreamSettings relies on this to skip settings
     * it does not model.
     */
    public static SettingType getTypeForName(String name) {
        return SETTING_NAME_LOOKUP.inverse().get(name);
    }

    /**
     * Fills exactly one value field of the schema Setting, chosen by type. The integer and decimal
     * branches trim the text first, so " 15 " parses as 15, while non-numeric text throws
     * NumberFormatException. A type without a branch yields a Setting that carries only its name.
     */
    public static Setting createSetting(SettingType settingType, String value) {
        Setting setting = new Setting();
        setting.setName(getNameForType(settingType));
        switch (settingType) {
            case ENCODING:
            case MULTICAST_IP:
            case PROFILE:
            case RATECONTROL:
            case NAME:
                setting.setStringValue(value);
                break;
            case BITRATE:
            case GOP:
            case MULTICAST_PORT:
                setting.setIntValue(Long.valueOf(value.trim()));
                break;
            case FRAMERATE:
                // Parses through a double and then BigDecimal.valueOf, which goes via
                // Double.toString, so "29.97" yields 29.97 rather than the full binary expansion
                // of the double.
                setting.setDecimalValue(BigDecimal.valueOf(Double.valueOf(value.trim())));
                break;
            case RESOLUTION:
                setting.setResolutionValue(createResolution(value));
                break;
            default:
                break;
        }
        return setting;
    }

    /**
     * Accepts WIDTHxHEIGHT text; any other shape, or a part that is not an integer, raises
     * DriverException.
     */
    private static Resolution createResolution(String resolutionString) {

        Resolution resolution = new Resolution();
        // The character class splits on 'x', 'X' or a comma, so "1920x1080" and "1920,1080" both
        // give {1920, 1080}. "1920x1080x1" gives three parts and is rejected, as is "1920x",
        // because split drops the trailing empty part.
        String[] resolutionValues = resolutionString.split("[x,X]");
        if (resolutionValues.length == 2) {
            try {
                resolution.setWidth(Integer.parseInt(resolutionValues[0].trim()));
                resolution.setHeight(Integer.parseInt(resolutionValues[1].trim()));
            }
            catch (NumberFormatException e) {
                throw new DriverException("Invalid resoltuion setting " + resolutionString, e);
            }
        }
        else {
            throw new DriverException("Invalid resoltuion setting " + resolutionString);
        }

        return resolution;
    }

    /**
     * Integer bounds and default taken from a setting's IntRange; each field stays null when the
     * device advertises no range.
     */
    private static class SettingRange {
        Integer min;
        Integer max;
        Integer def;

        public SettingRange(Integer min, Integer max, Integer def) {
            this.min = min;
            this.max = max;
            this.def = def;
        }
    }

    /**
     * Finds the SettingOptions entry whose name matches the setting. If there is none, or it has
     * no IntRange, all three values stay null, and the caller passes them unchanged to the
     * DeviceSetting builder.
     */
    private static SettingRange getSettingRangeFor(Setting setting, StreamConfigurationInfo configInfo) {
        checkNotNull(setting);
        checkNotNull(configInfo);
        Integer min = null;
        Integer max = null;
        Integer def = null;

        Optional<SettingOptions> settingOptions = configInfo.getResult().getSettingOptions().stream()
                .filter(s -> s.getName().equals(setting.getName())).findAny();
        if (settingOptions.isPresent()) {
            IntRange intRange = settingOptions.get().getIntRange();
            if (intRange != null) {
                min = intRange.getMinValue();
                max = intRange.getMaxValue();
                def = intRange.getDefault();
            }
        }

        return new SettingRange(min, max, def);
    }

    /**
     * Emits one DeviceSetting for each recognised entry in the response, attaching any valid
     * values or range declared by the SettingOptions entry of the same name.
     */
    public static VideoStreamSettings createVideoStreamSettings(StreamConfigurationInfo configInfo, int sourceId, InetAddress deviceIpAddress) {
        VideoStreamSettings.Builder videoStreamSettingsBuilder = VideoStreamSettings.builder(
                String.valueOf(sourceId));

        // Stream 0 defaults to port 6780 and any other id to 6820; this value is only reported as
        // the default of the multicast port setting.
        int defaultMulticastPort = (sourceId == 0) ? DEFAULT_PRIMARY_MULTICAST_PORT : DEFAULT_SECONDARY_MULTICAST_PORT;

        // Indexes the options by name for the lookups below; Collectors.toMap throws
        // IllegalStateException if two options share a name.
        final Map<String, SettingOptions> settingOptionsMap = configInfo.getResult().getSettingOptions().stream()
                .collect(Collectors.toMap(SettingOptions::getName, Function.identity()));

        for (Setting s : configInfo.getResult().getSetting()) {
            // Empty when the device advertises no options for this setting, in which case valid
            // values are left null.
            Optional<SettingOptions> settingOptions = Optional.ofNullable(settingOptionsMap.get(s.getName()));
            SettingType settingType = getTypeForName(s.getName());
            if (settingType == null) {
                continue;
            }

            switch (settingType) {
                case ENCODING:
                case PROFILE: 
                case RATECONTROL: 
                case NAME:
                    // Valid values are set only when the options carry a StringEnumeration;
                    // otherwise null is passed to the builder.
                    List<String> validValues = null;
                    if (settingOptions.isPresent()) {
                        StringEnumeration value = settingOptions.get().getStringEnumeration();
                        validValues = value == null ? null : value.getValue();
                    }
                    videoStreamSettingsBuilder.withSetting(
                            DeviceSetting
                                    .<String> builder(settingType)
                                    .setValue(s.getStringValue())
                                    .setValidValues(validValues)
                                    .build());
                    break;
                // No options are consulted here, so the address is reported as a plain string with
                // no valid values.
                case MULTICAST_IP:
                    videoStreamSettingsBuilder.withSetting(
                            DeviceSetting
                                    .<String> builder(settingType)
                                    .setValue(s.getStringValue())
                                    .build());
                    break;
                case BITRATE:
                case GOP:
                    // Bounds come from the device's IntRange and may be null; the schema's long
                    // value is narrowed with intValue().
                    SettingRange settingRange = getSettingRangeFor(s, configInfo);
                    videoStreamSettingsBuilder.withSetting(
                            DeviceSetting
                                    .<Integer> builder(settingType)
                                    .setValue(s.getIntValue().intValue())
                                    .setMinValue(settingRange.min)
                                    .setMaxValue(settingRange.max)
                                    .setDefaultValue(settingRange.def)
                                    .build());
                    break;
                // Port bounds are fixed here rather than read from the device, and the default
                // depends on the stream id computed above.
                case MULTICAST_PORT:
                    videoStreamSettingsBuilder.withSetting(
                            DeviceSetting
                                    .<Integer> builder(settingType)
                                    .setValue(s.getIntValue().intValue())
                                    .setMinValue(0)
                                    .setMaxValue(65536)
                                    .setDefaultValue(defaultMulticastPort)
                                    .build());
                    break;
                case FRAMERATE:
                    // Valid frame rates are filled only when the options carry a
                    // DecimalEnumeration.
                    List<BigDecimal> validFramerates = null;
                    if (settingOptions.isPresent()) {
                        DecimalEnumeration value = settingOptions.get().getDecimalEnumeration();
                        validFramerates = value == null ? null : value.getValue();
                    }
                    videoStreamSettingsBuilder.withSetting(
                            DeviceSetting
                                    .<BigDecimal> builder(settingType)
                                    .setValue(s.getDecimalValue())
                                    .setValidValues(validFramerates)
                                    .build());
                    break;
                case RESOLUTION:
                    // The API Resolution shares its simple name with the imported schema class,
                    // hence the fully qualified name; each advertised schema resolution is copied
                    // into an API one.
                    List<com.meldavik.camera.driver.api.Resolution> validResolutions = null;
                    if (settingOptions.isPresent()) {
                        ResolutionEnumeration value = settingOptions.get().getResolutionEnumeration();
                        if (value != null) {
                            validResolutions = new ArrayList<>();
                            for (Resolution resolution : value.getValue()) {
                                validResolutions.add(new com.meldavik.camera.driver.api.Resolution(resolution.getWidth(),
                                        resolution.getHeight()));
                            }
                        }
                    }

                    videoStreamSettingsBuilder.withSetting(
                            DeviceSetting
                                    .<com.meldavik.camera.driver.api.Resolution> builder(settingType)
                                    .setValue(new com.meldavik.camera.driver.api.Resolution(s.getResolutionValue().getWidth(),
                                            s.getResolutionValue().getHeight()))
                                    .setValidValues(validResolutions)
                                    .build());
                    break;
                default:
                    break;
            }
        }

        return videoStreamSettingsBuilder.build();
    }
    
    /**
     * Returns new settings built from a copy of the input. The multicast port is set to the
     * per-stream default, and for IPv4 devices only, the multicast IP is set to the device address
     * with its first octet replaced.
     */
    public static VideoStreamSettings addDefaultMulticastSettings(int streamNum, InetAddress deviceIpAddress,
            VideoStreamSettings videoStreamSettings) {
        VideoStreamSettings.Builder videoStreamSettingsBuilder = videoStreamSettings.copyBuilder();
        videoStreamSettingsBuilder.withSetting(DeviceSetting
                .<Integer> builder(SettingType.MULTICAST_PORT)
                .setValue(streamNum == 0 ? DEFAULT_PRIMARY_MULTICAST_PORT : DEFAULT_SECONDARY_MULTICAST_PORT)
                .build());
        
        // An IPv6 address, or null, fails this instanceof test, so only the port default is
        // applied.
        if (deviceIpAddress instanceof Inet4Address) {
            // replaceFirst with \d+ touches only the leading run of digits, which is the first
            // octet of the dotted address.
            String multicastAddress = deviceIpAddress.getHostAddress().replaceFirst("\\d+", DEFAULT_MULTICAST_IP_FIRST_OCTET);

            videoStreamSettingsBuilder.withSetting(DeviceSetting
                    .<String> builder(SettingType.MULTICAST_IP)
                    .setValue(multicastAddress)
                    .build());
        }
        
        return videoStreamSettingsBuilder.build();
    }

    /**
     * Fallback GOP of 15, appended when an H264 stream is saved without one.
     */
    private static Setting createDefaultGOPSetting() {
        Setting gopSetting = new Setting();
        gopSetting.setName(NAME_GOP);
        gopSetting.setIntValue(15L);
        return gopSetting;
    }

    /**
     * Mutates the request in place. Each H264 stream (the encoding is compared case-insensitively
     * with the enum name) whose settings lack a GOP gets the default appended. If any stream was
     * patched, the whole request is sent again through the service. Returns whether that resend
     * happened.
     */
    public static boolean retryWithDefaultGOP(SaveAllSettings saveRequest, Optional<SoapService> streamConfigurationService) {
        boolean shouldRetry = false;
        for (StreamIDSettings streamidSetting : saveRequest.getStreamSettingsList().getStreamIDSettings()) {
            // Streams without a settings list are skipped rather than treated as errors.
            if (streamidSetting == null || streamidSetting.getSettings() == null
                    || streamidSetting.getSettings().getSetting() == null) {
                continue;
            }
            List<Setting> allSettings = streamidSetting.getSettings().getSetting();
            // Each remaining stream must carry an encoding setting; findAny().get() throws
            // NoSuchElementException when it is missing.
            String encoding = allSettings.stream().filter(s -> s.getName().equals(NAME_ENCODING)).findAny().get()
                    .getStringValue();
            if (encoding.equalsIgnoreCase(VideoFormat.H264.name())) {
                Setting gopSetting = allSettings.stream().filter(s -> s.getName().equals(NAME_GOP)).findAny()
                        .orElse(null);
                if (gopSetting == null) {
                    shouldRetry = true;
                    allSettings.add(createDefaultGOPSetting());
                }
            }
        }

        // The service Optional is opened only when a resend is needed, so an empty one is accepted
        // as long as no stream was patched; otherwise get() throws.
        if (shouldRetry) {
            streamConfigurationService.get().execute(saveRequest, SaveAllSettingsResponse.class,
                    5000, 60000);
        }
        return shouldRetry;
    }

}
