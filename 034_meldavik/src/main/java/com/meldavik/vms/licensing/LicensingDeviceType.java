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
  ;

  /**
   * Aggregated devices are licensed both here and at the system that owns them.
   */
  static boolean requiresLicenseLocallyAndRemotely(LicensingDeviceType type) {
    return type == aggregated_pro_encoder || type == aggregated_enterprise_encoder
        || type == aggregated_pro_camera || type == aggregated_enterprise_camera;
  }
}
