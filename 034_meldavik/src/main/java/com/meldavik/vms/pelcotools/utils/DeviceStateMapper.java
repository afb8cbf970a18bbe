/*
 * Static helpers that fold stored device states into the gRPC states ONLINE, OFFLINE and
 * UNKNOWN_STATE, and that stamp the current time.
 */
package com.meldavik.vms.pelcotools.utils;

import com.meldavik.vms.pelcotools.db.types.DeviceState;
import com.meldavik.vms.pelcotools.grpc.Device;

import java.sql.Timestamp;

public class DeviceStateMapper {

    private DeviceStateMapper() {

    }

    /**
     * REBOOT, UPGRADE and RESTORE all report as OFFLINE, so clients cannot tell them apart;
     * UNKNOWN and any unlisted state give UNKNOWN_STATE. A null argument makes the switch throw
     * NullPointerException.
     */
    public static Device.State getGRPCDeviceState(DeviceState deviceState) {
        switch (deviceState) {
        case ONLINE:
            return Device.State.ONLINE;
        case OFFLINE:
            return Device.State.OFFLINE;
        case REBOOT:
            return Device.State.OFFLINE;
        case UPGRADE:
            return Device.State.OFFLINE;
        case RESTORE:
            return Device.State.OFFLINE;
        case UNKNOWN:
            return Device.State.UNKNOWN_STATE;
        default:
            return Device.State.UNKNOWN_STATE;
        }
    }

    public static Timestamp getCurrentLocalDateTimeStamp() {
        // Built from epoch milliseconds of the system clock, so precision stops at milliseconds.
        return new Timestamp(System.currentTimeMillis());
    }
}
