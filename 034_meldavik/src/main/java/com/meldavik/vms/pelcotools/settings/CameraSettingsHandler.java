/*
 * Builds the PTZ and smart-compression configuration tree for a camera data source and pushes
 * edited values back to the matching camera driver. Reads go from getConfigSettings to
 * createPtzSettings and createSmartCompressionSettings, which read one Settings snapshot and nest
 * the present settings under one group each. Writes go through buildHostIdToSettingsMap, which
 * parses each request id and groups the decoded values by host. setConfigSettings then points
 * hostID at each host in turn so that getHostCamera and applySettings act on that camera. hostID
 * is shared mutable state, so it ends up holding the last host processed.
 */
package com.meldavik.vms.pelcotools.settings;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceSetting;
import com.meldavik.camera.driver.api.DeviceSetting.SettingType;
import com.meldavik.camera.driver.api.Settings;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.grpc.ConfigSchema.AccessType;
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
import java.util.List;
import java.util.Optional;

import javax.ws.rs.ProcessingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration handler for Camera settings.
 */

public class CameraSettingsHandler extends ConfigSettingHandler {

    private static final Logger LOG = LoggerFactory.getLogger(CameraSettingsHandler.class);
    /**
     * Yields ids shaped "<camera prefix>|<host>|<SettingType name>", the same three-part layout
     * that buildHostIdToSettingsMap splits on.
     */
    private static final String CHILD_SETTING_ID_FORMAT = SettingEnum.CAMERA_SETTING.getValue() + "|%s|%s";
    /**
     * Receives the error responses for failed writes, because setConfigSettings only reports
     * whether a driver exists.
     */
    private ConfigSettingsResultHandler resultHandler;

    public CameraSettingsHandler(HostInfo hostInfo, DataStoreManager dataStore, DriverManager deviceManager,
            ConfigSettingsResultHandler resultHandler, int streamSettingRequestTimeOutMs) {
        super(hostInfo, dataStore, deviceManager);
        this.resultHandler = resultHandler;
    }

    @Override
    boolean setConfigSettings(List<SetConfigRequest> configUpdates) {
        // The driver is looked up once, by the host device id held in hostInfo, before any
        // per-host work begins.
        final Optional<DeviceDriver> deviceDriver = getDriver();
        if (deviceDriver.isPresent()) {
            Multimap<String, DeviceSetting> cameraIdToSettingsMap = buildHostIdToSettingsMap(configUpdates);
            cameraIdToSettingsMap.asMap().forEach((dataSourceId, settings) -> {
                // The inherited hostID is reassigned here because getHostCamera and applySettings
                // both read it rather than taking it as an argument.
                hostID = dataSourceId;
                // A host with no camera whose id is a prefix of it is skipped silently, with no
                // error response.
                getHostCamera().ifPresent(camera -> {
                    applySettings(camera, settings);
                });
            });
            // Returns true even if some cameras were skipped or failed, since those failures reach
            // the caller only through resultHandler.
            return true;
        } else {
            LOG.warn("Unable to retrieve driver for host {}", hostID);
            return false;
        }
    }

    private Collection<ConfigSetting> createPtzSettings(Settings settings) {

        Optional<DeviceSetting> protocol = settings.getSetting(SettingType.ENCODER_PTZ_CONTROL_PROTOCOL);
        Optional<DeviceSetting> ptzEnabled = settings.getSetting(SettingType.ENCODER_PTZ_ENABLED);

        // Returns nothing when the camera reports neither PTZ setting, so no empty PTZ group
        // appears.
        if (!protocol.isPresent() && !ptzEnabled.isPresent()) {
            return Collections.emptyList();
        }

        String groupName = StringLocalization.getString("DEVICE_SETTINGS_CAMERA_CONFIG_ENCODER_PTZ_GROUP_LABEL");
        // The group id is the host id with "PTZ" appended directly, with no separator. Only the
        // child ids follow the three-part format.
        ConfigSettingBuilder settingBuilder = new ConfigSettingBuilder(hostID + "PTZ", hostID, groupName, groupName,
                null, null);

        // Resolves to READ_ONLY when the host state maps to OFFLINE, and READ_WRITE otherwise.
        AccessType settingsAccessType = getAccessType(AccessType.READ_WRITE);

        ptzEnabled.ifPresent(ptz -> {
            LOG.info("PTZ is {}", ptz.getValue().orElse(null));
            settingBuilder.addChildSetting(
                    new ConfigSettingBuilder(getSettingID(hostID, SettingType.ENCODER_PTZ_ENABLED), hostID,
                            StringLocalization.getString("DEVICE_SETTINGS_CAMERA_CONFIG_PTZ_ENABLED_LABEL"), null,
                            new ConfigSchemaBuilder(settingsAccessType, Arrays.asList(Boolean.TRUE, Boolean.FALSE), null, null,
                                    Boolean.FALSE, null),
                            ptz.getValue().orElse(Boolean.FALSE)));
        });

        protocol.ifPresent(controlMode -> {
            LOG.info(("Control mode is {}"), controlMode.getValue().orElse(null));
            settingBuilder.addChildSetting(new ConfigSettingBuilder(
                    getSettingID(hostID, DeviceSetting.SettingType.ENCODER_PTZ_CONTROL_PROTOCOL), hostID,
                    StringLocalization.getString("DEVICE_SETTINGS_PTZ_PROTOCOL_GROUP_NAME"), null,
                    new ConfigSchemaBuilder(settingsAccessType, controlMode.getValidValues().orElse(null),
                            controlMode.<Integer>getMaxValue().orElse(null), controlMode.<Integer>getMinValue().orElse(null),
                            controlMode.getDefaultValue().orElse(null), null),
                    controlMode.getValue().orElse(null)));
        });

        return Collections.singleton(settingBuilder.toProto());
    }

    private Collection<ConfigSetting> createSmartCompressionSettings(Settings settings) {
        Optional<DeviceSetting> level = settings.getSetting(SettingType.SMART_COMPRESSION_LEVEL);

        Optional<DeviceSetting> dynamicGopPrimary = settings.getSetting(SettingType.DYNAMIC_GOP_ENABLED_PRIMARY);
        Optional<DeviceSetting> maxGopLengthPrimary = settings.getSetting(SettingType.MAX_GOP_LENGTH_PRIMARY);

        Optional<DeviceSetting> dynamicGopSecondary = settings.getSetting(SettingType.DYNAMIC_GOP_ENABLED_SECONDARY);
        Optional<DeviceSetting> maxGopLengthSecondary = settings.getSetting(SettingType.MAX_GOP_LENGTH_SECONDARY);

        // The group is built if any one of the five settings exists. If only a max GOP length is
        // present, the group is returned with no children, because lengths are attached only under
        // their enabled flag.
        if (!level.isPresent() && !dynamicGopPrimary.isPresent() && !maxGopLengthPrimary.isPresent()
                && !dynamicGopSecondary.isPresent() && !maxGopLengthSecondary.isPresent()) {
            return Collections.emptyList();
        }

        ConfigSettingBuilder settingBuilder = new ConfigSettingBuilder(hostID + "SmartCompression", hostID,
                StringLocalization.getString("DEVICE_SETTINGS_SMART_COMPRESSION_GROUP_NAME"),
                StringLocalization.getString("DEVICE_SETTINGS_VIDEO_CONFIG_GROUP_NAME"), null, null);

        AccessType accessType = getAccessType(AccessType.READ_WRITE);

        level.ifPresent(l -> settingBuilder.addChildSetting(buildConfigSetting(l,
                StringLocalization.getString("DEVICE_SETTINGS_SMART_COMPRESSION_COMPRESSION_LEVEL"),
                SettingType.SMART_COMPRESSION_LEVEL, accessType, null)));

        if (dynamicGopPrimary.isPresent()) {
            ConfigSettingBuilder primaryGopEnabled = buildConfigSetting(dynamicGopPrimary.get(),
                    StringLocalization.getString(
                            "DEVICE_SETTINGS_SMART_COMPRESSION_PRIMARY_STREAM_DYNAMIC_GOP_ENABLE_LABEL"),
                    SettingType.DYNAMIC_GOP_ENABLED_PRIMARY, accessType, null);
            if (maxGopLengthPrimary.isPresent()) {
                ConfigSettingBuilder primaryGopMax = buildConfigSetting(maxGopLengthPrimary.get(),
                        StringLocalization
                                .getString("DEVICE_SETTINGS_SMART_COMPRESSION_PRIMARY_STREAM_MAX_GOP_LENGTH_LABEL"),
                        SettingType.MAX_GOP_LENGTH_PRIMARY, accessType, true);
                primaryGopEnabled.addChildSetting(primaryGopMax);
            }
            settingBuilder.addChildSetting(primaryGopEnabled);
        }

        if (dynamicGopSecondary.isPresent()) {
            ConfigSettingBuilder secondaryGopEnabled = buildConfigSetting(dynamicGopSecondary.get(),
                    StringLocalization.getString(
                            "DEVICE_SETTINGS_SMART_COMPRESSION_SECONDARY_STREAM_DYNAMIC_GOP_ENABLE_LABEL"),
                    SettingType.DYNAMIC_GOP_ENABLED_SECONDARY, accessType, null);
            if (maxGopLengthSecondary.isPresent()) {
                ConfigSettingBuilder secondaryGopMax = buildConfigSetting(maxGopLengthSecondary.get(),
                        StringLocalization
                                .getString("DEVICE_SETTINGS_SMART_COMPRESSION_SECONDARY_STREAM_MAX_GOP_LENGTH_LABEL"),
                        SettingType.MAX_GOP_LENGTH_SECONDARY, accessType, true);
                secondaryGopEnabled.addChildSetting(secondaryGopMax);
            }
            settingBuilder.addChildSetting(secondaryGopEnabled);
        }

        return Collections.singleton(settingBuilder.toProto());
    }

    private ConfigSettingBuilder buildConfigSetting(DeviceSetting setting, String settingName,
            SettingType settingType, AccessType settingsAccessType, Boolean parentValue) {
        // Copies the driver's valid values, max, min, default and current value into the schema.
        // An absent value becomes null, and max and min are read as Integer.
        return new ConfigSettingBuilder(getSettingID(hostID, settingType), hostID, settingName, null,
                new ConfigSchemaBuilder(settingsAccessType, setting.getValidValues().orElse(null),
                        setting.<Integer>getMaxValue().orElse(null), setting.<Integer>getMinValue().orElse(null),
                        setting.getDefaultValue().orElse(null), parentValue),
                setting.getValue().orElse(null));
    }

    /**
     * Returns the PTZ and smart compression config settings of the host camera.
     *
     * @return List of ConfigSetting config setting objects
     */
    @Override
    List<ConfigSetting> getConfigSettings() {
        List<ConfigSetting> configList = new ArrayList<>();
        // Only a DATA_SOURCE host that is online gets settings; every other host gets an empty
        // list.
        if (isOnlineDataSource()) {
            long startTime = System.currentTimeMillis();
            Optional<CameraDevice> cameraDevice = getHostCamera();
            if (cameraDevice.isPresent()) {
                try {
                    Settings cameraSettings = cameraDevice.get().getSettings();
                    configList.addAll(createPtzSettings(cameraSettings));
                    // If the smart-compression step throws after PTZ succeeded, the PTZ group
                    // stays in the returned list.
                    configList.addAll(createSmartCompressionSettings(cameraSettings));
                } catch (DriverException e) {
                    // A driver failure caused by a JAX-RS ProcessingException is rethrown to the
                    // caller. Any other failure is only logged, and a partial or empty list is
                    // returned.
                    if (e.getCause() instanceof ProcessingException) {
                        throw e;
                    }
                    LOG.warn("Unable to create stream settings for host " + hostID, e);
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
     * Applies the given settings to the camera device.
     */
    private void applySettings(CameraDevice cameraDevice, Collection<DeviceSetting> settingsForCamera) {

        try {
            // No driver call is made for an empty batch.
            if (settingsForCamera.isEmpty()) {
                return;
            }
            LOG.debug("Applying settings {}", settingsForCamera);
            Settings.Builder builder = Settings.builder();
            // All settings for one camera are sent in a single setSettings call, so they succeed
            // or fail together from this method's point of view.
            settingsForCamera.forEach(builder::withSetting);
            cameraDevice.setSettings(builder.build());
        } catch (DriverException e) {
            LOG.error("Failed to save stream settings : {}", e);
            resultHandler.onResponseReceived(SetConfigResponse.newBuilder().setHostId(hostID).setError(SetConfigError
                    .newBuilder().setDescription(e.getMessage()).setStatus(SetConfigError.Status.OPERATION_FAILED)
                    .build()).build());
        } catch (UnsupportedOperationException e) {
            LOG.error("Failed to save stream settings : {}", e);
            resultHandler.onResponseReceived(SetConfigResponse.newBuilder().setHostId(hostID).setError(SetConfigError
                    .newBuilder().setDescription(e.getMessage()).setStatus(SetConfigError.Status.INVALID_ARGUMENT)
                    .build()).build());
        }
    }

    private Multimap<String, DeviceSetting> buildHostIdToSettingsMap(List<SetConfigRequest> configSettings) {
        Multimap<String, DeviceSetting> streamIdToSettingsMap = ArrayListMultimap.create();
        configSettings.forEach(c -> {
            // id format is "<prefix>|<hostId>|<name of the setting from the type enum>"
            final String[] idContents = c.getId().split("\\|");
            // split drops trailing empty strings. So "p|host|" yields two parts, and a host
            // containing "|" yields more than three; both are rejected.
            if (idContents.length == 3) {
                String settingReceived = idContents[2];
                final DeviceSetting newSetting = getDeviceSetting(settingReceived, c);
                if (newSetting != null) {
                    // Values are grouped by the host part, so two requests for "p|cam1|A" and
                    // "p|cam1|B" become one batch for cam1.
                    streamIdToSettingsMap.put(idContents[1], newSetting);
                }
            } else {
                LOG.warn("Invalid format received {}", c.getId());
            }
        });
        return streamIdToSettingsMap;
    }

    private String getSettingID(String streamToken, SettingType settingEnum) {
        // For example, host "cam1" and ENCODER_PTZ_ENABLED give "<camera
        // prefix>|cam1|ENCODER_PTZ_ENABLED".
        return String.format(CHILD_SETTING_ID_FORMAT, streamToken, settingEnum);
    }

    private DeviceSetting getDeviceSetting(String settingName, SetConfigRequest configSetting) {
        // The setting type comes from the id, and the value type from whichever protobuf oneof
        // field the request set.
        switch (configSetting.getNewValueCase()) {
        case NEW_VALUE_INT32:
            // valueOf throws IllegalArgumentException for a name that is not a SettingType
            // constant, and nothing in this class catches it.
            return DeviceSetting.builder(SettingType.valueOf(settingName)).setValue(configSetting.getNewValueInt32())
                    .build();
        case NEW_VALUE_BOOL:
            return DeviceSetting.builder(SettingType.valueOf(settingName)).setValue(configSetting.getNewValueBool())
                    .build();
        case NEW_VALUE_STRING:
            return DeviceSetting.builder(SettingType.valueOf(settingName)).setValue(configSetting.getNewValueString())
                    .build();
        default:
            // A request with no value set yields null, which the caller drops.
            return null;
        }
    }
}
