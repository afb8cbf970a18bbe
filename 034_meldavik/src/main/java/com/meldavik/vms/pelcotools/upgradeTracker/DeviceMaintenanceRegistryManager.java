/*
 * Contract for tracking devices by ID, each paired with an expiry holder, and for reading back the
 * whole map.
 */
package com.meldavik.vms.pelcotools.upgradeTracker;

import java.util.Map;

public interface DeviceMaintenanceRegistryManager {

    void add(String deviceID, DeviceExpiryHolder upgradeDevice);

    void remove(String deviceID);

    Map<String, DeviceExpiryHolder> getUpgradeDevices();
}
