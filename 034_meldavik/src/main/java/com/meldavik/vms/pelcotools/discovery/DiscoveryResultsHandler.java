package com.meldavik.vms.pelcotools.discovery;

import com.meldavik.vms.pelcotools.db.types.DeviceDbObject;

/**
 * This interface is a contract to passing back discovered results, such as
 * a new device being found, and the end of a discovery run.
 *
 */
public interface DiscoveryResultsHandler {
    /**
     * Called when a new device is added to the system as part of discovery.
     *
     * @param newDevice     Contains the newly created object.
     */
    void onNewDeviceAdded(DeviceDbObject newDevice);

    /**
     * Called when discovery has finished.
     */
    void onComplete();
}
