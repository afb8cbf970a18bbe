/*
 * Holds one shared string constant, and the private constructor prevents instantiation.
 */
package com.meldavik.vms.pelcotools.db.types;

public class DbConstants {

    public static final String DEFAULT_UNKNOWN_FIELD_VALUE = "-";

    private DbConstants() {

    }
}
