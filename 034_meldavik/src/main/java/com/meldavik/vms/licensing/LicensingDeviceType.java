package com.meldavik.vms.licensing;

/**
 * Constant names are in lower case and are used as written.
 */
enum LicensingDeviceType {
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
  mg_hw,
  mg_sw,
}
