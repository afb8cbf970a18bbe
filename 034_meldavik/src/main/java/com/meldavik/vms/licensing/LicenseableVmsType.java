package com.meldavik.vms.licensing;

/**
 * The kind of VMS the licences are for: a VxPro system takes P2 features, a VxCore (enterprise)
 * system E2 features.
 */
public enum LicenseableVmsType {
    PROFESSIONAL,
    ENTERPRISE;
}
