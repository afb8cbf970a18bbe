// Stand-in for the Axis camera driver, which is not in this tree (no part holds
// com.meldavik.camera.driver.axis). Only its driver id is referenced, by the legacy migration
// (ds.migration.DeviceDataMigrator), which records it on migrated Axis cameras. The real id is not
// known here, so this one is derived from the class name; no driver factory of the program can
// create a driver under it, so such a device is reported as not supported until a real Axis
// driver is added. See README.md, stubs/.

package com.meldavik.camera.driver.axis;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class AxisDeviceDriver {

    public static final UUID ID = UUID.nameUUIDFromBytes(
            "com.meldavik.camera.driver.axis.AxisDeviceDriver".getBytes(StandardCharsets.UTF_8));

    private AxisDeviceDriver() {
    }
}
