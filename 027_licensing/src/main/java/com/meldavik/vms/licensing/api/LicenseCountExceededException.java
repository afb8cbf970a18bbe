/*
 * Checked licensing exception with only the implicit no-argument constructor, so it carries no
 * message.
 */
package com.meldavik.vms.licensing.api;

public class LicenseCountExceededException extends LicensingException {

    private static final long serialVersionUID = 1L;
}
