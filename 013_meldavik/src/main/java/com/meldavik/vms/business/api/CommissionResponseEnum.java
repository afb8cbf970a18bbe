package com.meldavik.vms.business.api;

/**
 * Result of commissioning one device; OK and ALREADY_COMMISSIONED are the two values without the
 * FAIL_ prefix.
 */
public enum CommissionResponseEnum {
  FAIL_COUNT,
  FAIL_NO_SUCH_DEVICE,
  FAIL_NO_LICENSE,
  FAIL_DEVICE_NOT_READY,
  FAIL_UNKNOWN,
  ALREADY_COMMISSIONED,
  /**
   * An aggregated device must first be commissioned at the system that owns it.
   */
  REMOTE_LICENSE_REQUIRED,
  OK
}
