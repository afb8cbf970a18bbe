/*
 * Holds shared licensing defaults: the lite license activation id and the expiration spans in
 * days.
 */
package com.meldavik.vms.licensing.impl;

public class LicensingConstants {

    public static final String P2_LITE_LICENSE_ACTIVATION_ID = "P2-LITE";

    public static final int DEFAULT_PRO_LITE_EXPIRATION_DAYS = 366;
    public static final int DEFAULT_EVAL_EXPIRATION_DAYS = 60;
    
}
