package com.meldavik.vms.hardware.api;

import com.meldavik.vms.serenity.types.DiagnosticHdd;

import java.io.IOException;
import java.util.List;

/**
 * The appliance's own hardware: whether this host is the vendor's hardware, the health of its
 * RAID drives and the controller's audible alarm.
 */
public interface HardwareSupport {

    /**
     * Silences the RAID controller's alarm.
     *
     * @throws IOException when there is no controller to reach on this host
     */
    void silenceAlarms() throws IOException;

    /**
     * The status of each drive behind the RAID controller; empty on other hardware.
     */
    List<DiagnosticHdd> getDriveStatus();

    /**
     * True when the host is the vendor's own appliance.
     */
    boolean isMeldavikHardware();
}
