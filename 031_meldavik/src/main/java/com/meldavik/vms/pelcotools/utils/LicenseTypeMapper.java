/*
 * Maps a driver license enum to the gRPC license type, collapsing every non-PERMANENT value to
 * NON_PERMANENT.
 */
package com.meldavik.vms.pelcotools.utils;

import com.meldavik.camera.driver.api.LicenseTypeEnum;
import com.meldavik.vms.pelcotools.grpc.DeviceLicense;

public class LicenseTypeMapper {

    private LicenseTypeMapper() {
    }
    
    public static DeviceLicense.Type getGRPCLicenseType(LicenseTypeEnum licenseType) {
        // A null licenseType makes this switch throw NullPointerException.
        switch (licenseType) {
            case PERMANENT:
                return DeviceLicense.Type.PERMANENT;
            default:
                return DeviceLicense.Type.NON_PERMANENT;
        }
    }
}
