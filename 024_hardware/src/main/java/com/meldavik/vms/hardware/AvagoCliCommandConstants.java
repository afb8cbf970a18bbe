/*
 * String pieces that the monitor passes as separate arguments to the controller command-line tool.
 * Identifiers are concatenated into paths: CONTROLLER + ENCLOSURE + 8 + SLOT + "3" gives
 * "/c0/e8/s3". Options such as SILENCE are appended to ALARM as "alarm=silence".
 */
package com.meldavik.vms.hardware;

public class AvagoCliCommandConstants {

    // CLI command words
    public static final String SET = "set";
    public static final String SHOW = "show";
    public static final String REBUILD = "rebuild";
    public static final String IMPORT = "import";

    // CLI Command options
    public static final String GOOD = "good";
    public static final String ALARM = "alarm";
    public static final String SILENCE = "silence";
    public static final String ON = "on";
    public static final String OFF = "off";

    // CLI identifiers
    public static final String CONTROLLER = "/c0";
    public static final String ENCLOSURE = "/e";
    public static final String SLOT = "/s";
    public static final String FALL = "/fall";

    /**
     * The private constructor keeps this a holder of constants that is never instantiated.
     */
    private AvagoCliCommandConstants() {
    }

}
