/*
 * Exposes a camera's PTZ control and smart compression options as a tree of config settings, and
 * turns edited settings back into driver calls. getConfigSettings reads the current PtzConfig and
 * SmartCompressionConfig from the camera and builds one group setting for each. Each child setting
 * ID carries the camera id and a CameraSettingType name. setConfigSettings splits incoming IDs on
 * the bar, groups the requests per camera into config builders, and pushes them through
 * applySettings. The inherited hostID field is shared state: setConfigSettings reassigns it for
 * each camera, and the ID builders and error responses read it.
 */
package com.meldavik.vms.pelcotools.settings;

import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.PtzConfig;
import com.meldavik.camera.driver.api.PtzControlProtocol;
import com.meldavik.camera.driver.api.SmartCompressionConfig;
import com.meldavik.camera.driver.api.SmartCompressionLevel;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.grpc.ConfigSchema;
import com.meldavik.vms.pelcotools.grpc.ConfigSetting;
import com.meldavik.vms.pelcotools.grpc.SetConfigError;
import com.meldavik.vms.pelcotools.grpc.SetConfigRequest;
import com.meldavik.vms.pelcotools.grpc.SetConfigResponse;
import com.meldavik.vms.pelcotools.settings.util.ConfigSchemaBuilder;
import com.meldavik.vms.pelcotools.settings.util.ConfigSettingBuilder;
import com.meldavik.vms.util.StringLocalization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.ProcessingException;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CameraSettingsHandler extends ConfigSettingHandler{

    /**
     * Display values offered for the compression level. They match the values in LEVEL_MAPPER,
     * which has no entry for DISABLED, so the disabled state is carried only by the separate
     * enabled flag.
     */
    private static final List<Object> AVAILABLE_LEVELS = ImmutableList.of("Low", "Medium", "High");
    private static final Logger LOG = LoggerFactory.getLogger(CameraSettingsHandler.class);
    /**
     * With a prefix that contains no bar, this yields IDs with exactly three bar-separated parts,
     * such as "<prefix>|cam1|SMART_COMPRESSION_LEVEL". buildHostIdToSettingsMap only accepts that
     * three-part shape and reads part 1 as the camera id and part 2 as the enum name.
     */
    private static final String CHILD_SETTING_ID_FORMAT = SettingEnum.CAMERA_SETTING.getValue() + "|%s|%s";

    /**
     * A bidirectional map, so the same table turns a level into its label for reads and a label
     * back into a level for writes. A label not in the table maps back to null.
     */
    private static final BiMap<SmartCompressionLevel, String> LEVEL_MAPPER = ImmutableBiMap
        .<SmartCompressionLevel, String> builder()
            .put(SmartCompressionLevel.LOW, "Low")
            .put(SmartCompressionLevel.MEDIUM, "Medium")
            .put(SmartCompressionLevel.HIGH, "High").build();
    /**
     * As with LEVEL_MAPPER, the inverse view parses the protocol string sent back by a client; an
     * unknown string gives a null protocol.
     */
    private static final BiMap<PtzControlProtocol, String> PROTOCOL_MAPPER = ImmutableBiMap
        .<PtzControlProtocol, String> builder()
            .put(PtzControlProtocol.COAXITRON, "Coaxitron")
            .put(PtzControlProtocol.DISABLED, "Disabled")
            .put(PtzControlProtocol.EXTENDED_COAXITRON, "Extended Coaxitron")
            .put(PtzControlProtocol.P_PROTOCOL, "P-Protocol")
            .put(PtzControlProtocol.D_PROTOCOL, "D-Protocol").build();

    /**
     * Labels in natural String order: Coaxitron, D-Protocol, Disabled, Extended Coaxitron,
     * P-Protocol ('-' sorts before 'i').
     */
    private static final List<Object> AVAILABLE_PROTOCOLS = PROTOCOL_MAPPER.values().stream().sorted().collect(Collectors.toList());

    /**
     * Receives a SetConfigResponse only when applying a camera's settings throws; successful
     * applies send nothing here.
     */
    private ConfigSettingsResultHandler resultHandler;

    /**
     * Constant names are written into setting IDs by getSettingID and parsed back with valueOf, so
     * renaming a constant changes the IDs clients must send.
     */
    public enum CameraSettingType {
        ENCODER_PTZ_ENABLED, ENCODER_PTZ_CONTROL_PROTOCOL,
        SMART_COMPRESSION_ENABLED, SMART_COMPRESSION_LEVEL,
        DYNAMIC_GOP_ENABLED_PRIMARY, MAX_GOP_LENGTH_PRIMARY,
        DYNAMIC_GOP_ENABLED_SECONDARY, MAX_GOP_LENGTH_SECONDARY,
        DYNAMIC_GOP_ENABLED_TERTIARY, MAX_GOP_LENGTH_TERTIARY,
    }

    public CameraSettingsHandler(ConfigSettingHandler.HostInfo hostInfo, DataStoreManager dataStore, DriverManager deviceManager, ConfigSettingsResultHandler resultHandler, int streamSettingRequestTimeOutMs) {
        super(hostInfo, dataStore, deviceManager);
        this.resultHandler = resultHandler;
    }

    /**
     * Always returns true once a driver is found, even if a camera can't be resolved or applying
     * fails; those failures surface only through resultHandler.
     */
    @Override
    boolean setConfigSettings(List<SetConfigRequest> configUpdates) {
       Optional<DeviceDriver> deviceDriver = getDriver();

       if(deviceDriver.isPresent()) {
           Pair<Map<String, PtzConfig>, Map<String, SmartCompressionConfig>> pair = buildHostIdToSettingsMap(configUpdates);
           Map<String, PtzConfig> cameraIdToSettingsMap = pair.getLeft();
           Map<String, SmartCompressionConfig> cameraIdToSmartCompressionMap = pair.getRight();

           // The union covers cameras that appear in only one map; for those the other map gives
           // null, and applySettings skips it.
           Sets.union(cameraIdToSettingsMap.keySet(), cameraIdToSmartCompressionMap.keySet())
               .forEach(dataSourceId -> {
                   // Overwrites the shared hostID for each camera, so the error responses from
                   // applySettings name the camera being handled. After the loop the field holds
                   // the last id visited.
                   hostID = dataSourceId;
                   getHostCamera().ifPresent(camera ->
                       applySettings(camera, cameraIdToSettingsMap.get(dataSourceId), cameraIdToSmartCompressionMap.get(dataSourceId)));
               });

           return true;
       }

       LOG.warn("Unable to retrieve driver for host {}", hostID);
       return false;
    }

    /**
     * Returns nothing for a null config. If the protocol is absent, it still returns the empty PTZ
     * group, with no children.
     */
    private Collection<ConfigSetting> createPtzSettings(PtzConfig settings) {
        if (settings == null) {
            return Collections.emptyList();
        }

        String groupName = StringLocalization.getString("DEVICE_SETTINGS_CAMERA_CONFIG_ENCODER_PTZ_GROUP_LABEL");
        ConfigSettingBuilder settingBuilder = new ConfigSettingBuilder(hostID + "PTZ", hostID, groupName, groupName, null, null);
        ConfigSchema.AccessType settingsAccessType = getAccessType(ConfigSchema.AccessType.READ_WRITE);

        settings.getProtocol().ifPresent(controlMode -> {
            LOG.debug("PTZ control is {}", controlMode);
            // The enabled flag is derived, not stored: any protocol other than DISABLED shows as
            // enabled.
            settingBuilder.addChildSetting(
                new ConfigSettingBuilder(getSettingID(hostID, CameraSettingType.ENCODER_PTZ_ENABLED),
                    hostID,
                    StringLocalization.getString("DEVICE_SETTINGS_CAMERA_CONFIG_PTZ_ENABLED_LABEL"),
                    null,
                    new ConfigSchemaBuilder(settingsAccessType, Arrays.<Object>asList(Boolean.TRUE, Boolean.FALSE), null, null, false, null),
                    (controlMode != PtzControlProtocol.DISABLED)));

            // Shows the protocol's display label. Writing a label back goes through
            // PROTOCOL_MAPPER.inverse() in buildHostIdToSettingsMap.
            settingBuilder.addChildSetting(
                new ConfigSettingBuilder(getSettingID(hostID, CameraSettingType.ENCODER_PTZ_CONTROL_PROTOCOL),
                    hostID,
                    StringLocalization.getString("DEVICE_SETTINGS_PTZ_PROTOCOL_GROUP_NAME"),
                    null,
                    new ConfigSchemaBuilder(settingsAccessType, AVAILABLE_PROTOCOLS, null, null, null, null),
                    PROTOCOL_MAPPER.get(controlMode)));
        });

        return Collections.singleton(settingBuilder.toProto());
    }

    /**
     * Builds a nested tree: group, then the enabled flag, which holds the level and up to three
     * per-stream dynamic GOP subtrees. Each stream's subtree holds an enabled flag with its
     * max-length child.
     */
    private Collection<ConfigSetting> createSmartCompressionSettings(SmartCompressionConfig settings) {
        if (settings == null) {
            return Collections.emptyList();
        }
        ConfigSettingBuilder settingBuilder = new ConfigSettingBuilder(hostID + "SmartCompression",
            hostID,
            StringLocalization.getString("DEVICE_SETTINGS_SMART_COMPRESSION_GROUP_NAME"),
            StringLocalization.getString("DEVICE_SETTINGS_VIDEO_CONFIG_GROUP_NAME"),
            null,
            null);

        ConfigSchema.AccessType accessType = getAccessType(ConfigSchema.AccessType.READ_WRITE);
        ConfigSettingBuilder enabledSetting = buildConfigSetting(settings.getLevel() != SmartCompressionLevel.DISABLED, Optional.empty(),
            StringLocalization.getString("DEVICE_SETTINGS_SMART_COMPRESSION_ENABLED"),
            CameraSettingType.SMART_COMPRESSION_ENABLED, accessType, null);
        settingBuilder.addChildSetting(enabledSetting);

        // A DISABLED level has no label, so it falls back to "Low"; the enabled flag above is what
        // shows it as off.
        ConfigSettingBuilder levelSetting = buildConfigSetting(LEVEL_MAPPER.getOrDefault(settings.getLevel(), "Low"), Optional.empty(),
            StringLocalization.getString("DEVICE_SETTINGS_SMART_COMPRESSION_COMPRESSION_LEVEL"),
            CameraSettingType.SMART_COMPRESSION_LEVEL, accessType, true);
        levelSetting.schema.availableValues = AVAILABLE_LEVELS;
        enabledSetting.addChildSetting(levelSetting);

        Optional<Integer> gop = settings.getPrimaryDynamicGop();
        // Takes the limit for stream index 0. A list that is too short maps to null, and
        // Optional.map turns that into empty. Example: limits of size 1 give a range here but an
        // empty range for the secondary and tertiary streams.
        Optional<Range<Integer>> range = settings.getDynamicGopLimits().map(l -> l.size() >= 1 ? l.get(0) : null);
        // A stream's controls appear if the camera reports either its current GOP or a limit for
        // it. If neither is reported, the stream is left out entirely.
        if (gop.isPresent() || range.isPresent()) {
            // A GOP of 0 or an absent GOP reads as disabled; only a positive value counts as
            // enabled.
            ConfigSettingBuilder primaryGopEnabled = buildConfigSetting(gop.orElse(0) > 0, Optional.empty(),
                StringLocalization.getString("DEVICE_SETTINGS_SMART_COMPRESSION_PRIMARY_STREAM_DYNAMIC_GOP_ENABLE_LABEL"),
                CameraSettingType.DYNAMIC_GOP_ENABLED_PRIMARY, accessType, true);

            // The value shown is the current GOP if present, else the range's upper end, else 1.
            // Example: GOP absent with limits [1..60] shows 60 and disabled; a GOP of 0 shows 0.
            ConfigSettingBuilder primaryGopMax = buildConfigSetting(gop.orElse(range.map(Range::upperEndpoint).orElse(1)), range,
                StringLocalization.getString("DEVICE_SETTINGS_SMART_COMPRESSION_PRIMARY_STREAM_MAX_GOP_LENGTH_LABEL"),
                CameraSettingType.MAX_GOP_LENGTH_PRIMARY, accessType, true);

            primaryGopEnabled.addChildSetting(primaryGopMax);
            enabledSetting.addChildSetting(primaryGopEnabled);
        }

        // Same derivation as the primary stream, using index 1 of the limits list.
        gop = settings.getSecondaryDynamicGop();
        range = settings.getDynamicGopLimits().map(l -> l.size() >= 2 ? l.get(1) : null);
        if (gop.isPresent() || range.isPresent()) {
            ConfigSettingBuilder secondaryGopEnabled = buildConfigSetting(gop.orElse(0) > 0, Optional.empty(),
                StringLocalization.getString("DEVICE_SETTINGS_SMART_COMPRESSION_SECONDARY_STREAM_DYNAMIC_GOP_ENABLE_LABEL"),
                CameraSettingType.DYNAMIC_GOP_ENABLED_SECONDARY, accessType, true);

            ConfigSettingBuilder secondaryGopMax = buildConfigSetting(gop.orElse(range.map(Range::upperEndpoint).orElse(1)), range,
                StringLocalization.getString("DEVICE_SETTINGS_SMART_COMPRESSION_SECONDARY_STREAM_MAX_GOP_LENGTH_LABEL"),
                CameraSettingType.MAX_GOP_LENGTH_SECONDARY, accessType, true);

            secondaryGopEnabled.addChildSetting(secondaryGopMax);
            enabledSetting.addChildSetting(secondaryGopEnabled);
        }

        // Same derivation as the primary stream, using index 2 of the limits list.
        gop = settings.getTertiaryDynamicGop();
        range = settings.getDynamicGopLimits().map(l -> l.size() >= 3 ? l.get(2) : null);
        if (gop.isPresent() || range.isPresent()) {
            ConfigSettingBuilder tertiaryGopEnabled = buildConfigSetting(gop.orElse(0) > 0, Optional.empty(),
                StringLocalization.getString("DEVICE_SETTINGS_SMART_COMPRESSION_TERTIARY_STREAM_DYNAMIC_GOP_ENABLE_LABEL"),
                CameraSettingType.DYNAMIC_GOP_ENABLED_TERTIARY, accessType, true);

            ConfigSettingBuilder tertiaryGopMax = buildConfigSetting(gop.orElse(range.map(Range::upperEndpoint).orElse(1)), range,
                StringLocalization.getString("DEVICE_SETTINGS_SMART_COMPRESSION_TERTIARY_STREAM_MAX_GOP_LENGTH_LABEL"),
                CameraSettingType.MAX_GOP_LENGTH_TERTIARY, accessType, true);

            tertiaryGopEnabled.addChildSetting(tertiaryGopMax);
            enabledSetting.addChildSetting(tertiaryGopEnabled);
        }


        return Collections.singleton(settingBuilder.toProto());
    }

    /**
     * Passes the range's upper endpoint to the schema, then its lower endpoint twice; an empty
     * range passes null for all three. Guava's endpoint accessors throw for an unbounded side, so
     * any range given here needs both bounds.
     */
    private ConfigSettingBuilder buildConfigSetting(Object setting, Optional<Range<Integer>> range, String settingName,
        CameraSettingType settingType, ConfigSchema.AccessType settingsAccessType, Boolean enableValue) {

        return new ConfigSettingBuilder(
            getSettingID(hostID, settingType),
            hostID,
            settingName,
            null,
            new ConfigSchemaBuilder(settingsAccessType, null, range.map(Range::upperEndpoint).orElse(null),
                range.map(Range::lowerEndpoint).orElse(null), range.map(Range::lowerEndpoint).orElse(null), enableValue),
            setting
        );
    }
    @Override
    List<ConfigSetting> getConfigSettings() {
        List<ConfigSetting> configList = new ArrayList<>();
      
        // Offline sources give an empty list without touching the camera.
        if (isOnlineDataSource()) {
            long startTime = System.currentTimeMillis();
            Optional<CameraDevice> cameraDevice = getHostCamera();
            if (cameraDevice.isPresent()) {
            try {
                PtzConfig cameraSettings = cameraDevice.get().getPtzSettings().orElse(null);
                // PTZ settings are added before smart compression is read. If reading smart
                // compression then throws, the list returned still holds the PTZ group.
                configList.addAll(createPtzSettings(cameraSettings));
                configList.addAll(
                    createSmartCompressionSettings(cameraDevice.get().getSmartCompression().orElse(null)));
                
            } catch (DriverException e) {
                // A driver error caused by a JAX-RS ProcessingException is rethrown to the caller.
                // Any other failure is only logged, and the partial list is returned.
                if (e.getCause() instanceof ProcessingException) {
                    throw e;
                } else {
                    LOG.warn("Unable to create stream settings for host " + hostID, e);
                }
            } catch (Exception e) {
                LOG.warn("Unable to create stream settings for host {}, {}", hostID, e);
            }
            long endTime = System.currentTimeMillis();
            LOG.trace("Getting Stream configuration took for host : {} - {} msec", hostID, (endTime - startTime));
        } else {
            LOG.warn("Unable to retrieve driver for host {}", hostID);
        }
        } else {
            LOG.debug("Requested data source is offline or not found {}", hostID);
        }
        return configList;
    }

    /**
     * PTZ settings are applied before smart compression. If the PTZ call throws, smart compression
     * is not applied for that camera, and one error response is sent.
     */
    private void applySettings(CameraDevice cameraDevice, PtzConfig ptzSettings, SmartCompressionConfig smartCompressionConfig ) {
        try {
            if(ptzSettings != null) {
                LOG.debug("Applying settings {}", ptzSettings);
                cameraDevice.setPtzSettings(ptzSettings);
            }
            if (smartCompressionConfig != null) {
                cameraDevice.setSmartCompression(smartCompressionConfig);
            }
        } catch (DriverException e) {
            LOG.error("Failed to save stream settings : {}", e);
            resultHandler.onResponseReceived(
                SetConfigResponse.newBuilder()
                    .setHostId(hostID)
                    .setError(SetConfigError.newBuilder()
                        .setDescription(e.getMessage())
                        .setStatus(SetConfigError.Status.OPERATION_FAILED).build()).build());
        } catch (UnsupportedOperationException e) {
            LOG.error("Failed to save stream settings : {}", e);
            resultHandler.onResponseReceived(
                SetConfigResponse.newBuilder()
                    .setHostId(hostID)
                    .setError(SetConfigError.newBuilder()
                        .setDescription(e.getMessage())
                        .setStatus(SetConfigError.Status.INVALID_ARGUMENT).build()).build());
        }
    }

    /**
     * Requests are folded in list order into one builder per camera and per config type. When two
     * requests touch the same field, the later one wins. Example: ENCODER_PTZ_ENABLED=false
     * followed by ENCODER_PTZ_CONTROL_PROTOCOL="Coaxitron" leaves the protocol as COAXITRON.
     */
    private Pair<Map<String, PtzConfig>, Map<String, SmartCompressionConfig>> buildHostIdToSettingsMap(List<SetConfigRequest> configSettings) {
        Map<String, SmartCompressionConfig.Builder> streamIdToSmartCompressionSettingsMap = new HashMap<>();
        Map<String, PtzConfig.Builder> streamIdToSettingsMap = new HashMap<>();
        configSettings.forEach(c -> {
            // Splits on a literal bar; the regex needs the escape because a bare bar means
            // alternation.
            String[] idContents = c.getId().split("\\|");

            if(idContents.length == 3) {
                String settingReceived = idContents[2];
                // valueOf throws IllegalArgumentException for a name that is not a
                // CameraSettingType. That exception escapes forEach and aborts the whole batch.
                switch (CameraSettingType.valueOf(settingReceived)) {
                    case ENCODER_PTZ_CONTROL_PROTOCOL:
                        streamIdToSettingsMap.computeIfAbsent(idContents[1], v -> PtzConfig.builder()).protocol(PROTOCOL_MAPPER.inverse().get(c.getNewValueString()));
                        break;
                    case ENCODER_PTZ_ENABLED:
                        // Only a false value changes anything. Turning PTZ on relies on a protocol
                        // request, because true alone leaves no builder entry for that camera.
                        if (!c.getNewValueBool()) {
                            streamIdToSettingsMap.computeIfAbsent(idContents[1], v -> PtzConfig.builder()).protocol(PtzControlProtocol.DISABLED);
                        }
                        break;
                    default:
                        // Every remaining type creates a smart compression entry for the camera.
                        // That includes an enabled flag set to true, which changes nothing, so the
                        // camera still gets a setSmartCompression call with an otherwise empty
                        // builder.
                        SmartCompressionConfig.Builder builder = streamIdToSmartCompressionSettingsMap.computeIfAbsent(idContents[1], v -> SmartCompressionConfig.builder());
                        switch (CameraSettingType.valueOf(settingReceived)) {
                            case DYNAMIC_GOP_ENABLED_PRIMARY:
                                // Disabling a stream's dynamic GOP is encoded as a GOP of 0,
                                // matching the read side, where only positive values count as
                                // enabled.
                                if (!c.getNewValueBool()) {
                                    builder.primaryDynamicGop(0);
                                }
                                break;
                            case DYNAMIC_GOP_ENABLED_SECONDARY:
                                if (!c.getNewValueBool()) {
                                    builder.secondaryDynamicGop(0);
                                }
                                break;
                            case DYNAMIC_GOP_ENABLED_TERTIARY:
                                if (!c.getNewValueBool()) {
                                    builder.tertiaryDynamicGop(0);
                                }
                                break;
                            case MAX_GOP_LENGTH_PRIMARY:
                                builder.primaryDynamicGop(c.getNewValueInt32());
                                break;
                            case MAX_GOP_LENGTH_SECONDARY:
                                builder.secondaryDynamicGop(c.getNewValueInt32());
                                break;
                            case MAX_GOP_LENGTH_TERTIARY:
                                builder.tertiaryDynamicGop(c.getNewValueInt32());
                                break;
                            case SMART_COMPRESSION_ENABLED:
                                if (!c.getNewValueBool()) {
                                    builder.level(SmartCompressionLevel.DISABLED);
                                }
                                break;
                            case SMART_COMPRESSION_LEVEL:
                                builder.level(LEVEL_MAPPER.inverse().get(c.getNewValueString()));
                                break;
                            default:
                                break;
                        }
                        break;
                }
            } else {
                LOG.warn("Invalid format received {}", c.getId());
            }
        });
        // Maps.transformValues returns lazy views, so build runs again on each lookup rather than
        // once here.
        return Pair.of(Maps.transformValues(streamIdToSettingsMap, PtzConfig.Builder::build),
            Maps.transformValues(streamIdToSmartCompressionSettingsMap, SmartCompressionConfig.Builder::build));
    }

    /**
     * Example: streamToken "cam1" with MAX_GOP_LENGTH_PRIMARY gives
     * "<prefix>|cam1|MAX_GOP_LENGTH_PRIMARY", where the prefix is SettingEnum.CAMERA_SETTING's
     * value.
     */
    private String getSettingID(String streamToken, CameraSettingType settingEnum) {
        return String.format(CHILD_SETTING_ID_FORMAT, streamToken, settingEnum);
    }
}
