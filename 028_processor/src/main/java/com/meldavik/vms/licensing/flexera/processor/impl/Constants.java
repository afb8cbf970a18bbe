/*
 * Groups static final string and byte-array constants that other code in this package reads by
 * name.
 */
package com.meldavik.vms.licensing.flexera.processor.impl;

class Constants {

    private Constants() {
        // Do not instantiate this class.
    }

    static final String NATIVE_LIBRARY = "FlxCore64-2014.03.0";

    static final byte[] IDENTITY_DATA = {0x00, 0x00, 0x00, 0x00};
    public static final String FLEXERA_AUTO_LOAD_DISABLED = "flexera.auto.load.disabled";
}
