/*
 * Publishes a device's firmware as one settings group and applies firmware upgrades to it.
 * getConfigSettings returns a group whose two children are a read-only firmware version and a
 * write-only file-id field. It does so only when the device is online, a driver is obtained,
 * device information is non-null and the FIRMWARE_UPDATE capability is present; otherwise it
 * returns an empty list. setConfigSettings treats the first request's value as a file id and
 * resolves it through the data store to a path. It marks the device UPGRADE, passes the file to
 * the driver and restores hostState if the driver throws, reporting each failure through
 * resultHandler.
 */
package com.meldavik.vms.pelcotools.settings;

import com.google.common.base.Preconditions;
import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.db.types.DeviceState;
import com.meldavik.vms.pelcotools.db.types.FileDbObject;
import com.meldavik.vms.pelcotools.grpc.ConfigSchema;
import com.meldavik.vms.pelcotools.grpc.ConfigSetting;
import com.meldavik.vms.pelcotools.grpc.SetConfigError;
import com.meldavik.vms.pelcotools.grpc.SetConfigRequest;
import com.meldavik.vms.pelcotools.grpc.SetConfigResponse;
import com.meldavik.vms.util.StringLocalization;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for software config
 */
public class SoftwareSettingsHandler extends ConfigSettingHandler {
    private static final Logger LOG = LoggerFactory.getLogger(SoftwareSettingsHandler.class);
    /**
     * Each child id is the SOFTWARE_SETTING value, a pipe, then a suffix, so the suffix "Version"
     * gives that value followed by "|Version".
     */
    private static final String CHILD_SETTING_ID_FORMAT = SettingEnum.SOFTWARE_SETTING.getValue() + "|%s";
    /**
     * Looked up once when the class loads; the same string names the parent setting and is the
     * group name of both children, which links them.
     */
    private static final String GROUP_SETTING_NAME = StringLocalization.getString("DEVICE_SETTINGS_SOFTWARE_SETTINGS_FIRMWARE_GROUP_NAME");

    /**
     * Pairs a localized client label with a camera field name; this handler reads only
     * clientFieldName.
     */
    public enum SoftwareSettingsEnum {
        FIRMWARE_VERSION("DEVICE_SETTINGS_SOFTWARE_SETTINGS_VERSION_LABEL", "firmwareVersion"),
        UPDATE_FIRMWARE("DEVICE_SETTINGS_SOFTWARE_SETTINGS_UPDATE_FIRMWARE_LABEL", "updateFirmware");

        private final String clientFieldName;
        private final String cameraFieldName;

        SoftwareSettingsEnum(String clientFieldKey, String cameraFieldName) {
            // The key is resolved at enum construction and not kept, so only the localized text is
            // available afterwards.
            clientFieldName = StringLocalization.getString(clientFieldKey);
            this.cameraFieldName = cameraFieldName;
        }

        public String clientFieldName() {
            return clientFieldName;
        }

        public String cameraFieldName() {
            return cameraFieldName;
        }
    }

    /**
     * Receives the error responses built by sendFailure.
     */
    ConfigSettingsResultHandler resultHandler;

    /**
     * Constructor for SoftwareSettingsHandler
     * @param hostInfo {@link com.meldavik.vms.pelcotools.settings.ConfigSettingHandler.HostInfo} for device
     * @param dataStore {@link DataStoreManager} to perform db operations
     * @param deviceManager {@link DriverManager} to retrieve driver on demand
     * @param resultHandler {@link ConfigSettingsResultHandler} to notify error and progress
     */
    public SoftwareSettingsHandler(ConfigSettingHandler.HostInfo hostInfo, DataStoreManager dataStore, DriverManager deviceManager,
                          ConfigSettingsResultHandler resultHandler) {
        super(hostInfo, dataStore, deviceManager);
        this.resultHandler = resultHandler;
    }

    /**
     * Get software settings of device. Supported only if device is online and capabilities exist
     * @return list of {@link ConfigSetting} for software for the given host
     */
    @Override
    List<ConfigSetting> getConfigSettings() {
        List<ConfigSetting> configSettings = new ArrayList<>();
        // Each failed check returns the empty list rather than null, so callers can add it to
        // results without a null test.
        if (!isOnlineDevice()) {
            LOG.debug("Requested device is offline or not found {}", hostID);
            return configSettings;
        }

        Optional<DeviceDriver> deviceDriver = getDriver();
        if (!deviceDriver.isPresent()) {
            LOG.debug("Unable to retrieve driver for host {}", hostID);
            return configSettings;
        }

        DeviceInformation deviceInfo = deviceDriver.get().getDeviceInformation();
        // Short-circuit order matters: the null check stops the capability query, and a non-null
        // deviceInfo is required below for getFirmwareVersion.
        if (deviceInfo == null ||
                !deviceDriver.get().getDeviceCapabilities().contains(Capabilities.FIRMWARE_UPDATE)) {
            LOG.debug("Device does not support firmware update {}", hostID);
            return configSettings;
        }

        // The parent setting carries no value; it only groups the two children added below.
        ConfigSetting.Builder builder = ConfigSetting.newBuilder()
                .setGroupName(StringLocalization.getString("DEVICE_SETTINGS_SYSTEM_GROUP_NAME"))
                .setName(GROUP_SETTING_NAME)
                .setId(String.format(CHILD_SETTING_ID_FORMAT, "Group"))
                .setHostId(hostID)
                .setSchema(ConfigSchema.newBuilder()
                        .setAccessType(getAccessType(ConfigSchema.AccessType.READ_ONLY))
                        .setMultipleDeviceSelectionSupported(true).build());

        builder.addChildSetting(ConfigSetting.newBuilder()
                .setGroupName(GROUP_SETTING_NAME)
                .setHostId(hostID)
                .setName(SoftwareSettingsEnum.FIRMWARE_VERSION.clientFieldName)
                .setId(String.format(CHILD_SETTING_ID_FORMAT, "Version"))
                .setValueString(deviceInfo.getFirmwareVersion())
                .setSchema(ConfigSchema.newBuilder()
                        .setAccessType(getAccessType(ConfigSchema.AccessType.READ_ONLY))
                        .setMultipleDeviceSelectionSupported(true).build()).build());

        // No value is set here; the FILE_ID type means the client writes a stored file id, which
        // setConfigSettings reads back with getSettingValue.
        builder.addChildSetting(ConfigSetting.newBuilder()
                .setGroupName(GROUP_SETTING_NAME)
                .setHostId(hostID)
                .setName(SoftwareSettingsEnum.UPDATE_FIRMWARE.clientFieldName)
                .setId(String.format(CHILD_SETTING_ID_FORMAT, "Update"))
                .setSchema(ConfigSchema.newBuilder()
                        .setType(ConfigSchema.Type.FILE_ID)
                        .setAccessType(getAccessType(ConfigSchema.AccessType.WRITE_ONLY))
                        .setMultipleDeviceSelectionSupported(true).build()).build());

        configSettings.add(builder.build());
        return configSettings;
    }

    /**
     * Method to pass the firmware update to camera
     * @param configUpdates SetConfigRequest with file id value
     * @return true if device supports upgrade and accepts the file
     */
    @Override
    boolean setConfigSettings(List<SetConfigRequest> configUpdates) {
        // Both checks throw IllegalStateException instead of reporting through resultHandler; only
        // element 0 of the list is read.
        Preconditions.checkState(!configUpdates.isEmpty(), "Set settings should not be called without any updates");
        Preconditions.checkState(isOnlineDevice(), "Should only be called with online device");
        SetConfigRequest setConfigRequest = configUpdates.get(0);
        String fileID = getSettingValue(setConfigRequest);
        Optional<FileDbObject> firmware = dataStore.getFileFromFileStore(fileID);

        // filePath is empty when either the stored file or its path is absent.
        Optional<Path> filePath = firmware.flatMap(FileDbObject::getPath);
        if (!firmware.isPresent() || !filePath.isPresent()) {
            sendFailure("Unable to find the firmware file for given file id :" + fileID);
            return false;
        }
        Optional<DeviceDriver> deviceDriver = getDriver();
        // The capability is tested again because this path does not go through getConfigSettings.
        if (!deviceDriver.isPresent() ||
                !deviceDriver.get().getDeviceCapabilities().contains(Capabilities.FIRMWARE_UPDATE)) {
            sendFailure("Unable to create driver for the given host :" + hostID);
            return false;
        }
        // The state is set before the driver call so the upgrade is recorded while it runs; the
        // catch block puts back hostState, the state held before this call.
        updateDeviceState(DeviceState.UPGRADE);
        try {
            deviceDriver.get().upgradeSystemFirmware(filePath.get().toFile());
            // Reached only when upgradeSystemFirmware returns without throwing.
            addToStatusRegistry();
            return true;
        } catch (Exception ex) {
            LOG.warn("Firmware update rejected by camera", ex);
            updateDeviceState(hostState);
            // getMessage can be null, for example for a bare NullPointerException, so toString is
            // used to give at least the exception class name.
            sendFailure(ex.getMessage() != null ? ex.getMessage() : ex.toString());
            return false;
        }
    }

    /**
     * Wraps the text in a SetConfigResponse for this hostID with status OPERATION_FAILED and hands
     * it to resultHandler; it does not change the return value of the caller.
     */
    private void sendFailure(String failureMessage) {
        resultHandler.onResponseReceived(
                SetConfigResponse.newBuilder()
                        .setHostId(hostID)
                        .setError(SetConfigError.newBuilder().setDescription(failureMessage).setStatus(SetConfigError.Status.OPERATION_FAILED).build())
                        .build());
    }
}
