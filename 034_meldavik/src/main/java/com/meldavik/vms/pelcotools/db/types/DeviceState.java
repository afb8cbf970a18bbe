/*
 * Lists device states; isAvailable is false only for REBOOT, UPGRADE, CHANGE_PASSWORD and RESTORE.
 */
package com.meldavik.vms.pelcotools.db.types;

public enum DeviceState {
    UNKNOWN,
    ONLINE,
    OFFLINE,
    REBOOT,
    UPGRADE,
    CHANGE_PASSWORD,
    RESTORE;

    public boolean isAvailable() {
        return this != REBOOT && this != UPGRADE && this != CHANGE_PASSWORD && this != RESTORE;
    }
}
