package com.meldavik.vms.util.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class SystemUtilsTest {

    @Test
    void healthFiguresComeFromTheOperatingSystem() {
        long total = SystemUtils.getTotalPhysicalMemorySize();
        long free = SystemUtils.getFreePhysicalMemorySize();
        assertTrue(total > 0 && free > 0 && free <= total, total + " / " + free);
        assertTrue(SystemUtils.getCommittedVirtualMemorySize() > 0);

        double cpu = SystemUtils.getSystemCpuUsagePercent();
        assertTrue(cpu >= 0 && cpu <= 100, String.valueOf(cpu));

        // Off Windows there is no native library and no vendor hardware check.
        assumeFalse(SystemUtils.IS_WINDOWS);
        assertFalse(SystemUtils.isMeldavikHardware());
        assertEquals(Paths.get(System.getProperty("user.dir")), SystemUtils.getApplicationDataPath());
    }
}
