/*
 * Three system kinds, pro, ent and unlicensed, as reported by VmsLicensing.getSystemType.
 */
package com.meldavik.vms.licensing.api;

public enum LicenseSystemType {
    pro,
    ent,
    unlicensed;
}
