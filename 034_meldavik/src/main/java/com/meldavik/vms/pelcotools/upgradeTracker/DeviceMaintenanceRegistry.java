/*
 * Keeps one shared map from device ID to expiry holder inside a single enum constant, so every
 * user of the registry sees the same entries.
 */
package com.meldavik.vms.pelcotools.upgradeTracker;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum DeviceMaintenanceRegistry implements DeviceMaintenanceRegistryManager {

    maintenanceRegistry;

    /**
     * A concurrent map lets entries be removed while the map is being iterated; adding an ID that
     * is already present replaces its holder.
     */
    private Map<String, DeviceExpiryHolder> deviceMaintenanceList = new ConcurrentHashMap<>();

    @Override
    public void add(String deviceID, DeviceExpiryHolder device) {
        deviceMaintenanceList.put(deviceID, device);
    }

    @Override
    public void remove(String deviceID) {
        deviceMaintenanceList.remove(deviceID);
    }

    @Override
    public Map<String, DeviceExpiryHolder> getUpgradeDevices() {
        // Returns the live map, not a copy, so later add and remove calls show up in it.
        return deviceMaintenanceList;
    }
}
