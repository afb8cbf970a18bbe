/*
 * Offers a single confirmable reboot command for online driver devices whose driver advertises the
 * REBOOT capability, and runs it on request. getConfigSettings builds one group holding the reboot
 * command. setConfigSettings accepts the matching id, reboots through the driver, marks the device
 * as rebooting and registers it in the maintenance registry. Failures during reboot are sent to
 * the result handler as OPERATION_FAILED.
 */
package com.meldavik.vms.pelcotools.settings;

import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.db.types.DeviceState;
import com.meldavik.vms.pelcotools.grpc.ConfigSchema;
import com.meldavik.vms.pelcotools.grpc.ConfigSchema.AccessType;
import com.meldavik.vms.pelcotools.grpc.ConfigSchema.Type;
import com.meldavik.vms.pelcotools.grpc.ConfigSetting;
import com.meldavik.vms.pelcotools.grpc.SetConfigError;
import com.meldavik.vms.pelcotools.grpc.SetConfigRequest;
import com.meldavik.vms.pelcotools.grpc.SetConfigResponse;
import com.meldavik.vms.util.StringLocalization;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler class for Maintenance settings. Settings implemented for Reboot only.
 */
public class MaintenanceSettingHandler extends ConfigSettingHandler {

    /**
     * Both labels are resolved once, when the class loads, so later locale changes do not reach
     * them.
     */
    private static final String GROUP_NAME =
            StringLocalization.getString("DEVICE_SETTINGS_SYSTEM_GROUP_NAME");
    private static final String REBOOT_STRING =
            StringLocalization.getString("DEVICE_SETTINGS_MAINTENANCE_LABEL_REBOOT");

    private static final Logger LOG = LoggerFactory.getLogger(MaintenanceSettingHandler.class);

    /**
     * Produces "<maintenance prefix>|<suffix>". The reboot command uses the localized reboot label
     * as its suffix.
     */
    private static final String CHILD_SETTING_ID_FORMAT = SettingEnum.MAINTENANCE_SETTING.getValue() + "|%s";

    private ConfigSettingsResultHandler resultHandler;

    public MaintenanceSettingHandler(ConfigSettingHandler.HostInfo hostInfo,
            DataStoreManager dataStore, DriverManager deviceManager,
            ConfigSettingsResultHandler resultHandler) {
        super(hostInfo, dataStore, deviceManager);
        this.resultHandler = resultHandler;
    }

    @Override
    List<ConfigSetting> getConfigSettings() {

        List<ConfigSetting> configSettings = new ArrayList<>();

        // Both conditions are needed: the host must be an online DRIVER_DEVICE, and a missing
        // driver counts as lacking the capability.
        if (isOnlineDevice() &&
                getDriver().map(driver -> driver.getDeviceCapabilities().contains(Capabilities.REBOOT)).orElse(false)) {
            ConfigSetting.Builder maintenanceSettingBuilder = ConfigSetting.newBuilder()
                    .setGroupName(GROUP_NAME)
                    .setName(StringLocalization.getString("DEVICE_SETTINGS_MAINTENANCE_GROUP_LABEL"))
                    .setId(String.format(CHILD_SETTING_ID_FORMAT, "Group"))
                    .setHostId(hostID);
            maintenanceSettingBuilder
                   .addChildSetting(ConfigSetting.newBuilder()
                            .setHostId(hostID)
                            .setId(String.format(CHILD_SETTING_ID_FORMAT, REBOOT_STRING))
                            .setName(REBOOT_STRING)
                            .setSchema(ConfigSchema.newBuilder()
                                    .setType(Type.COMMAND)
                                    .setAccessType(getAccessType(AccessType.READ_WRITE))
                                    .setConfirm(true)
                                    .setMultipleDeviceSelectionSupported(true)
                                    .build())
                            .build());

            configSettings.add(maintenanceSettingBuilder.build());
        } else {
            LOG.debug("Got a non device level call with ID {}", hostID);
        }

        return configSettings;
    }

    @Override
    boolean setConfigSettings(List<SetConfigRequest> configUpdates) {

        // An empty list is rejected here because get(0) below would otherwise throw.
        if (!isOnlineDevice() || configUpdates.isEmpty()) {
            LOG.debug("Requested device is offline or not found {}", hostID);
            return false;
        }

        // Only the first request is examined; any others in the list are ignored.
        SetConfigRequest setConfigRequest = configUpdates.get(0);
        String id = setConfigRequest.getId();
        // Matching by suffix relies on the same localized REBOOT_STRING used when the id was
        // built.
        if (id.endsWith(REBOOT_STRING)) {
            final Optional<DeviceDriver> deviceDriver = getDriver();
            if (deviceDriver.isPresent()) {
                try {
                    deviceDriver.get().reboot();
                    // The state update and registry entry happen only after reboot returns without
                    // throwing.
                    updateDeviceState(DeviceState.REBOOT);
                    addToStatusRegistry();
                    return true;
                } catch (Exception e) {
                    LOG.error("exception occurred:{} ", e);
                    resultHandler.onResponseReceived(SetConfigResponse.newBuilder()
                            .setHostId(hostID)
                            .setError(SetConfigError.newBuilder()
                                    .setDescription(e.getMessage() != null ? e.getMessage() : e.toString())
                                    .setStatus(SetConfigError.Status.OPERATION_FAILED)
                                    .build())
                            .build());
                }
            } else {
                LOG.warn("Unable to retrive device driver for host :{} ", hostID);
            }
        } else {
            LOG.warn("Got invalid set configuration request with ID {}", id);
        }

        // Reached when the driver is missing, the id does not match, or the reboot threw.
        return false;
    }
}
