/*
 * Device categories. The constants keep lower-case names with underscores, so name() returns them
 * exactly as written, for example aggregated_pro_camera.
 */
package com.meldavik.vms.licensing.api;

public enum LicensingDeviceType {
  encoder,
  aggregated_pro_encoder,
  aggregated_enterprise_encoder,
  camera,
  aggregated_enterprise_camera,
  aggregated_pro_camera,
  vxs_hw,
  vxs_sw,
  nsm,
  ds,
  enterprise_hw,
  enterprise_sw,
  pro_hw,
  pro_sw,
  mg_hw, mg_sw;
}
