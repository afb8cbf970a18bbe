package com.meldavik.vms.hardware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.vms.eventing.EventManagerImpl;
import com.meldavik.vms.serenity.types.DiagnosticHdd;
import com.meldavik.vms.serenity.types.HddStatusEnum;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * RAID health from the storcli drive table: one entry per slot, gaps and trailing slots up to 16
 * filled as missing, and a failure event only when a drive that was fine or rebuilding goes bad.
 */
class SuperMicroHardwareMonitorTest {

    private static final String CLI_OUTPUT = String.join("\n",
            "Controller = 0",
            "Status = Success",
            "",
            "PD LIST :",
            "=======",
            "",
            "-------------------------------------------------------------------------",
            "EID:Slt DID State DG     Size Intf Med SED PI SeSz Model              Sp",
            "-------------------------------------------------------------------------",
            "8:0      10 Onln   0 1.818 TB SATA HDD N   N  512B ST2000NM0055-1V4104 U",
            "8:1      11 Offln  0 1.818 TB SATA HDD N   N  512B ST2000NM0055-1V4104 U",
            "8:3      12 Rbld   0 1.818 TB SATA HDD N   N  512B ST2000NM0055-1V4104 U",
            "8:4      13 Odd    0 1.818 TB SATA HDD N   N  512B ST2000NM0055-1V4104 U",
            "-------------------------------------------------------------------------",
            "",
            "EID-Enclosure Device ID|Slt-Slot No.|DID-Device ID|DG-DriveGroup",
            "");

    @Test
    void drivesAreReadFromTheCliTableSlotBySlot() {
        SuperMicroHardwareMonitor monitor = new SuperMicroHardwareMonitor(new EventManagerImpl());
        List<DiagnosticHdd> drives = monitor.parseMegaRaidCliOutput(CLI_OUTPUT);

        assertEquals(8, monitor.getEnclosureId());
        assertEquals(16, drives.size());
        assertEquals(List.of(HddStatusEnum.OK, HddStatusEnum.FAILED, HddStatusEnum.MISSING, HddStatusEnum.REBUILDING,
                HddStatusEnum.FAILED, HddStatusEnum.MISSING), drives.subList(0, 6).stream()
                        .map(d -> d.getStatus().get()).collect(Collectors.toList()));
        assertEquals("3", drives.get(3).getId());
        assertEquals("ST2000NM0055-1V4104", drives.get(0).getModel().get().trim());
        assertEquals("/c0/e8/s3", monitor.getSlotParameter("3", 8));
        // Output without a drive table gives no drives at all.
        assertTrue(monitor.parseMegaRaidCliOutput("Controller = 0\nStatus = Failure\n").isEmpty());
    }

    @Test
    void onlyADriveThatWasFineOrRebuildingRaisesAFailure() {
        assertTrue(SuperMicroHardwareMonitor.shouldStatusChangeSendEvent(HddStatusEnum.FAILED, HddStatusEnum.OK));
        assertTrue(SuperMicroHardwareMonitor.shouldStatusChangeSendEvent(HddStatusEnum.MISSING, HddStatusEnum.REBUILDING));
        assertFalse(SuperMicroHardwareMonitor.shouldStatusChangeSendEvent(HddStatusEnum.OK, HddStatusEnum.REBUILDING));
        assertFalse(SuperMicroHardwareMonitor.shouldStatusChangeSendEvent(HddStatusEnum.REBUILDING, HddStatusEnum.FAILED));
        assertFalse(SuperMicroHardwareMonitor.shouldStatusChangeSendEvent(HddStatusEnum.OK, HddStatusEnum.OK));
    }

    @Test
    void otherHardwareReportsNoDrivesAndCannotSilenceAlarms() {
        SuperMicroVxHardware hardware = new SuperMicroVxHardware();
        hardware.setEventManager(new EventManagerImpl());
        hardware.start();
        assertFalse(hardware.isMeldavikHardware());
        assertTrue(hardware.getDriveStatus().isEmpty());
        assertThrows(IOException.class, hardware::silenceAlarms);
        hardware.stop();
    }
}
