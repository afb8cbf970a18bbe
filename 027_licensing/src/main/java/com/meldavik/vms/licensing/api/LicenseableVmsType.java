/*
 * Three VMS kinds passed to FeatureFinder when it searches for candidate features.
 */
package com.meldavik.vms.licensing.api;

public enum LicenseableVmsType {
  PRO_HW,
  PRO_SW,
  ENTERPRISE;
}
