/*
 * Publishes one host's firmware settings and starts a firmware upgrade when a client writes a file
 * id to them. getConfigSettings returns a single group setting with a read-only version child and
 * a write-only update child, but only when the host is online, its driver is available, device
 * information is non-null and the driver reports the FIRMWARE_UPDATE capability. In every other
 * case it returns an empty list. setConfigSettings looks up the first request's file id in the
 * data store to get a path on disk, sets the device state to UPGRADE, and hands the file to the
 * driver. Failures past the two precondition checks are reported as error responses through the
 * result handler given to the constructor rather than thrown.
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

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Responsible for fetching software settings for the host.
 * Current software settings is mainly firmware information of the
 * device along with firmware upgrade option
 *
 */
public class SoftwareSettingsHandler extends  ConfigSettingHandler {


    private static final Logger LOG = LoggerFactory.getLogger(SoftwareSettingsHandler.class);

    /**
     * Setting ids are the software setting's value, a "|", then a suffix; the suffix "Version"
     * gives "<value>|Version", and the group, version and update settings each use a distinct
     * suffix.
     */
    private static final String CHILD_SETTING_ID_FORMAT = SettingEnum.SOFTWARE_SETTING.getValue() + "|%s";
    private static final String GROUP_SETTING_NAME = StringLocalization.getString("DEVICE_SETTINGS_SOFTWARE_SETTINGS_FIRMWARE_GROUP_NAME");

    /**
     * Receives the error responses built by sendFailure; the constructor assigns it and it is not
     * final.
     */
    ConfigSettingsResultHandler resultHandler;

    /**
     * Each constant pairs a localized label for clients with a camera field name; this class reads
     * only the client label.
     */
    public enum SoftwareSettingsEnum {
        FIRMWARE_VERSION("DEVICE_SETTINGS_SOFTWARE_SETTINGS_VERSION_LABEL", "firmwareVersion"),
        UPDATE_FIRMWARE("DEVICE_SETTINGS_SOFTWARE_SETTINGS_UPDATE_FIRMWARE_LABEL", "updateFirmware");

        private final String clientFieldName;
        private final String cameraFieldName;

        SoftwareSettingsEnum(final String clientFieldKey, final String cameraFieldName) {
            // The label is resolved once, when the enum is initialized, so later changes to
            // localization do not reach it.
            this.clientFieldName = StringLocalization.getString(clientFieldKey);
            this.cameraFieldName = cameraFieldName;
        }

        public String clientFieldName() {
            return clientFieldName;
        }

        public String cameraFieldName() { return cameraFieldName; }
    }


    public SoftwareSettingsHandler(final HostInfo hostInfo,
                                   final DataStoreManager dataStore,
                                   final DriverManager deviceManager,
                                   final ConfigSettingsResultHandler resultHandler) {
        super(hostInfo, dataStore, deviceManager);
        this.resultHandler = resultHandler;
    }

    @Override
    List<ConfigSetting> getConfigSettings() {

        final List<ConfigSetting> configSettings = new ArrayList<>();

        // An offline or unknown host is not an error here; it only logs and yields an empty list.
        if (isOnlineDevice()) {

            final Optional<DeviceDriver> deviceDriver = getDriver();
            if (deviceDriver.isPresent()) {
                final DeviceInformation deviceInfo = deviceDriver.get().getDeviceInformation();
                // Without the capability nothing is returned at all, not even the read-only
                // firmware version.
                if (deviceInfo != null && deviceDriver.get().getDeviceCapabilities().contains(Capabilities.FIRMWARE_UPDATE)) {
                    // The parent is a read-only container whose schema allows selecting several
                    // devices; the values live in its two children.
                    final ConfigSetting.Builder builder = ConfigSetting.newBuilder()
                                                                       .setGroupName(StringLocalization.getString("DEVICE_SETTINGS_SYSTEM_GROUP_NAME"))
                                                                       .setName(GROUP_SETTING_NAME)
                                                                       .setId(String.format(CHILD_SETTING_ID_FORMAT, "Group"))
                                                                       .setHostId(hostID)
                                                                       .setSchema(ConfigSchema.newBuilder().setAccessType(getAccessType(ConfigSchema.AccessType.READ_ONLY)).setMultipleDeviceSelectionSupported(true).build());

                    builder.addChildSetting(ConfigSetting.newBuilder()
                                                     .setGroupName(GROUP_SETTING_NAME)
                                                     .setHostId(hostID)
                                                     .setName(SoftwareSettingsEnum.FIRMWARE_VERSION.clientFieldName)
                                                     .setId(String.format(CHILD_SETTING_ID_FORMAT, "Version"))
                                                     .setValueString(deviceInfo.getFirmwareVersion())
                                                     .setSchema(ConfigSchema.newBuilder().setAccessType(getAccessType(ConfigSchema.AccessType.READ_ONLY)).setMultipleDeviceSelectionSupported(true).build())
                                                     .build());

                    // This child carries no value. Its FILE_ID, WRITE_ONLY schema marks what
                    // setConfigSettings later reads back as a file store id.
                    builder.addChildSetting(ConfigSetting.newBuilder()
                                                         .setGroupName(GROUP_SETTING_NAME)
                                                         .setHostId(hostID)
                                                         .setName(SoftwareSettingsEnum.UPDATE_FIRMWARE.clientFieldName)
                                                         .setId(String.format(CHILD_SETTING_ID_FORMAT, "Update"))
                                                         .setSchema(ConfigSchema.newBuilder().setType(ConfigSchema.Type.FILE_ID).setAccessType(getAccessType(ConfigSchema.AccessType.WRITE_ONLY)).setMultipleDeviceSelectionSupported(true).build())
                                                         .build());
                    configSettings.add(builder.build());

                }  else {

                    LOG.debug("Device does not support firmware update {}", hostID);
                }
            } else {

                LOG.debug("Unable to retrieve driver for host {}", hostID);
            }
        } else {
            LOG.debug("Requested device is offline or not found {}", hostID);
        }

        return configSettings;
    }

    @Override
    boolean setConfigSettings(final List<SetConfigRequest> configUpdates) {

        // Preconditions.checkState throws IllegalStateException, so an empty list or an offline
        // host fails the call instead of producing a response.
        Preconditions.checkState(!configUpdates.isEmpty(), "Set settings should not be called without any updates");
        Preconditions.checkState(isOnlineDevice(), "Should only be called with online device");

        // Only the first request is used, and any further entries in the list are ignored.
        final SetConfigRequest setConfigRequest = configUpdates.get(0);
        final String fileID = getSettingValue(setConfigRequest);

        final Optional<FileDbObject> firmware = dataStore.getFileFromFileStore(fileID);
        final Optional<Path> filePath = firmware.flatMap(FileDbObject::getPath);

        // A stored record that has no path is treated the same as a missing record.
        if (firmware.isPresent() && filePath.isPresent()) {

            final File firmwareFile = filePath.get().toFile();
            if (!firmwareFile.exists()) {
                sendFailure("Unable to find the firmware file for given file id :" + fileID);
                // A record whose file is gone from disk is dropped from the store, so a retry with
                // the same id finds no record.
                dataStore.removeFileFromFileStore(fileID);
                return false;
            }

            final Optional<DeviceDriver> deviceDriver = getDriver();

            // The driver is fetched again here. An absent driver and a driver without the
            // capability both take the same failure branch.
            if (deviceDriver.map(driver -> driver.getDeviceCapabilities().contains(Capabilities.FIRMWARE_UPDATE)).orElse(false)) {
                // The state is switched before the blocking upgrade call, and the catch block
                // restores the host's previous state.
                updateDeviceState(DeviceState.UPGRADE);
                try {
                    deviceDriver.get().upgradeSystemFirmware(firmwareFile, false);
                    // Reached only when the upgrade call returns without throwing.
                    addToStatusRegistry();
                } catch (Exception ex) {
                    LOG.warn("Firmware update failed:", ex);
                    updateDeviceState(hostState);
                    // An exception from the driver is reported through the result handler. The
                    // method then still reaches the final return, so the boolean is false only for
                    // the file and driver failures.
                    sendFailure(ex.getMessage());
                }
            } else {
                sendFailure("Unable to create driver for the given host :" + hostID);
                return false;
            }
        } else {
            sendFailure("Unable to find the firmware file for given file id :" + fileID);
            dataStore.removeFileFromFileStore(fileID);
            return false;
        }
        return true;
    }

    /**
     * Wraps the message in an OPERATION_FAILED error tagged with this host's id and passes it to
     * the result handler.
     */
    private void sendFailure(final String failureMessage) {
        resultHandler.onResponseReceived(SetConfigResponse.newBuilder()
                                                          .setHostId(hostID).setError(SetConfigError.newBuilder().setDescription(failureMessage).setStatus(SetConfigError.Status.OPERATION_FAILED).build()).build());
    }
}
