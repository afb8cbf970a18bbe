package com.meldavik.vms.business.api;

/**
 * Why a licensing operation failed; the REST layer maps each to a Serenity error code.
 */
public enum LicensingFailureCode {
    ACTIVATION_CONFLICT,
    INCOMPATIBLE_LICENSE,
    INVALID_LICENSE,
    COMPANY_NAME_NOT_SET,
    /** The licence server (FlexNet Operations) could not be reached. */
    FNO_NOT_FOUND,
    /** The licence server refused or failed the operation. */
    FNO_OPERATION_FAILED,
    LICENSE_COUNT_EXCEEDED,
    NOT_FOUND,
    NOT_SUPPORTED,
    DEVICE_OPERATION_FAILED,
    UNKNOWN
}
