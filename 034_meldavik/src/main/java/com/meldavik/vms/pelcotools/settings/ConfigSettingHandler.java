/*
 * Shared base for per-host setting handlers: it keeps the host's id, type, device record and
 * online flag, and gives subclasses the driver lookup, camera lookup, access-type and state-update
 * helpers. The host state is captured once in the constructor, so access decisions use that
 * snapshot rather than a live value. Subclasses implement getConfigSettings to describe settings
 * and setConfigSettings to apply edits.
 */
package com.meldavik.vms.pelcotools.settings;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.db.types.DeviceDbObject;
import com.meldavik.vms.pelcotools.db.types.DeviceState;
import com.meldavik.vms.pelcotools.grpc.ConfigSchema.AccessType;
import com.meldavik.vms.pelcotools.grpc.ConfigSetting;
import com.meldavik.vms.pelcotools.grpc.Device;
import com.meldavik.vms.pelcotools.grpc.SetConfigRequest;
import com.meldavik.vms.pelcotools.upgradeTracker.DeviceExpiryHolder;
import com.meldavik.vms.pelcotools.upgradeTracker.DeviceMaintenanceRegistry;
import com.meldavik.vms.pelcotools.utils.DeviceStateMapper;

import java.util.List;
import java.util.Optional;

/**
 * Abstract class for config setting handlers.
 */
public abstract class ConfigSettingHandler {

    public enum HostType {
        ACCESS_CONTROLLER,
        ACCESS_POINT,
        ALARM,
        DATA_SOURCE,
        DRIVER_DEVICE,
        RELAY,
        UNKNOWN
    }

    /**
     * A plain mutable holder that the constructor reads from. hostDevice must be non-null, since
     * its state and id are dereferenced.
     */
    public static class HostInfo {
        public String hostID;
        public HostType type;
        public DeviceDbObject hostDevice;
        public boolean isOnline;
    }

    /**
     * Subclasses may reassign this after construction, and the camera lookup and state updates use
     * its current value.
     */
    protected String hostID;
    protected DeviceState hostState;
    protected DataStoreManager dataStore;

    protected DriverManager deviceManager;
    protected HostInfo hostInfo;

    public ConfigSettingHandler(HostInfo hostInfo, DataStoreManager dataStore, DriverManager deviceManager) {
        this.dataStore = dataStore;
        this.deviceManager = deviceManager;
        this.hostInfo = hostInfo;

        hostID = hostInfo.hostID;
        // Snapshot of the device state; later changes in the store are not seen by getAccessType.
        hostState = hostInfo.hostDevice.getState();
    }

    /**
     * Get list of config settings.
     *
     */
    abstract List<ConfigSetting> getConfigSettings();

    /**
     * Set config settings for a host.
     *
     */
    abstract boolean setConfigSettings(List<SetConfigRequest> configUpdates);

    protected boolean isOnlineDevice() {
        // Each isOnline check requires both the matching host type and the online flag. An online
        // host of a different type returns false.
        return hostInfo.type == HostType.DRIVER_DEVICE && hostInfo.isOnline;
    }

    protected boolean isOnlineDataSource() {
        return hostInfo.type == HostType.DATA_SOURCE && hostInfo.isOnline;
    }

    protected Optional<CameraDevice> getHostCamera() {
        // The driver's cameras are searched for the first one whose id is a prefix of hostID. No
        // driver gives an empty list and so an empty result.
        return getDriver().map(DeviceDriver::getCameraDevices)
                .orElseGet(ImmutableList::of).stream()
                .filter(c -> hostID.startsWith(c.getId()))
                .findFirst()
                .map(CameraDevice.class::cast);
    }

    protected boolean isOnlineAlarmInput() {
        return hostInfo.type == HostType.ALARM && hostInfo.isOnline;
    }

    protected boolean isOnlineRelayOutput() {
        return hostInfo.type == HostType.RELAY && hostInfo.isOnline;
    }

    protected boolean isOnlineAccessPoint() {
        return hostInfo.type == HostType.ACCESS_POINT && hostInfo.isOnline;
    }

    protected boolean isOnlineAccessController() {
        return hostInfo.type == HostType.ACCESS_CONTROLLER && hostInfo.isOnline;
    }

    protected Optional<DeviceDriver> getDriver() {
        // The lookup uses the device record's id, not hostID, so it is unaffected when a subclass
        // changes hostID.
        Optional<DeviceDriver> deviceDriver =
                deviceManager.getDriverFromDeviceId(hostInfo.hostDevice.getId());
        return deviceDriver;
    }

    protected String getSettingValue(SetConfigRequest configSetting) {
        // Stays empty when the request carries no value.
        String newValue = "";
        switch (configSetting.getNewValueCase()) {
            case NEW_VALUE_INT32:
                newValue = Integer.toString(configSetting.getNewValueInt32());
                break;
            case NEW_VALUE_BOOL:
                newValue = String.valueOf(configSetting.getNewValueBool());
                break;
            case NEW_VALUE_STRING:
                newValue = configSetting.getNewValueString();
                break;
            default:
        }
        return newValue;
    }

    protected AccessType getAccessType(AccessType settingsAccessType) {
        // Any host whose state maps to OFFLINE is downgraded to READ_ONLY, whatever access was
        // requested.
        AccessType accessType = (DeviceStateMapper.getGRPCDeviceState(hostState).equals(Device.State.OFFLINE))
                ? AccessType.READ_ONLY : settingsAccessType;
        return accessType;
    }

    protected void updateDeviceState(DeviceState state) {
        dataStore.updateDeviceState(hostID, state);
    }

    protected void addToStatusRegistry() {
        DeviceExpiryHolder deviceExpiryHolder = new DeviceExpiryHolder(hostID);
        // Registers an expiry tracker keyed by hostID in the shared static maintenance registry.
        DeviceMaintenanceRegistry.maintenanceRegistry.add(hostID, deviceExpiryHolder);
    }
}
