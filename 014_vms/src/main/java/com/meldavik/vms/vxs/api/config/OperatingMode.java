/*
 * Lists three operating modes and parses a mode name into one of them.
 */
package com.meldavik.vms.vxs.api.config;

public enum OperatingMode {
    FAKER,
    VXS,
    VXPRO;

    /**
     * Matching ignores case, so "VxPro" gives VXPRO. Any other text gives VXS, and a null mode
     * throws NullPointerException.
     */
    public static OperatingMode fromString(String mode) {
        if (mode.equalsIgnoreCase("vxpro")) {
            return VXPRO;
        } else if (mode.equalsIgnoreCase("faker")) {
            return FAKER;
        } else {
            return VXS;
        }
    }
}
