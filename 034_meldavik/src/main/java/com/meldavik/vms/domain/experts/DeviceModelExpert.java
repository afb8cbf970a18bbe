/*
 * Recognises camera models from their model-name strings, by pattern or by exact name.
 */
package com.meldavik.vms.domain.experts;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceModelExpert {

    /**
     * Needs "IMM" and at least three digits, with an optional prefix; "IMM12345X" matches, "IMM12"
     * does not.
     */
    private static final String IMM_MODEL_NAME_REGEX = "(?:DigitalSENTRY-)?IMM\\d+(\\d\\d).*";
    private static final Pattern IMM_MODEL_NAME_PATTERN = Pattern.compile(IMM_MODEL_NAME_REGEX, Pattern.CASE_INSENSITIVE);

    private DeviceModelExpert() { }

    public static boolean isOpteraModel(String deviceModel) {
        Matcher opteraMatcher = IMM_MODEL_NAME_PATTERN.matcher(deviceModel);
        return opteraMatcher.matches();
    }

    public static boolean isVivotek4in1(String deviceModel) {
        // Exact, case-sensitive comparison; a null model gives false.
        return "IMD2007-1ES".equals(deviceModel);
    }    
}
