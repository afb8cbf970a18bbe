package com.meldavik.vms.accesspointmanager.api;

import com.meldavik.vms.vxs.db.types.AccessPointInfo;

import java.io.IOException;

/**
 * Keeps the access points and alarms of the access-control systems the server manages, and sends
 * their commands to those systems.
 */
public interface AccessControlManager {

    /**
     * Asks the access-control system that holds the access point to lock or unlock it.
     *
     * @param restoreStateTime how long the system keeps the new state before it restores the
     *        previous one
     * @param lock true to lock, false to unlock
     * @return whether the system accepted the change
     */
    boolean accessPointLockChange(AccessPointInfo accessPointInfo, int restoreStateTime, boolean lock) throws IOException;
}
