/*
 * Decides whether a device model string is an IMM model by matching it case-insensitively against
 * one precompiled pattern.
 */
package com.meldavik.vms.server.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceModelExpert {

    /**
     * Needs "IMM" followed by at least three digits, so "imm123-x" matches but "IMM12" does not.
     */
    private static final String IMM_MODEL_NAME_REGEX = "(?:DigitalSENTRY-)?IMM\\d+(\\d\\d).*";
    private static final Pattern IMM_MODEL_NAME_PATTERN = Pattern.compile(IMM_MODEL_NAME_REGEX, Pattern.CASE_INSENSITIVE);

    private DeviceModelExpert() {

    }

    public static boolean isOpteraModel(final String deviceModel) {
        final Matcher opteraMatcher = IMM_MODEL_NAME_PATTERN.matcher(deviceModel);
        // matches() must cover the whole string, so text before "IMM" other than the optional
        // prefix fails.
        return opteraMatcher.matches();
    }
}
