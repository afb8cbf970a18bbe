/*
 * Maps "vxpro" in any letter case to VXPRO; any other string gives VXS.
 */
package com.meldavik.vms.vxs.config;

public enum OperatingMode {
    VXS,
    VXPRO;

    public static OperatingMode fromString(String mode) {
        if (mode.equalsIgnoreCase("vxpro")) {
            return VXPRO;
        } else {
            return VXS;
        }
    }
}
