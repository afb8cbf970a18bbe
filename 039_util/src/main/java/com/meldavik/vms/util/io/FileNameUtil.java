package com.meldavik.vms.util.io;

/**
 * Makes names safe to use as a file name on any platform the server runs on.
 */
public class FileNameUtil {

    private FileNameUtil() {
    }

    /**
     * Replaces each character that a file name may not hold (path separators, {@code : * ? " < > |}
     * and control characters) with an underscore.
     */
    public static String sanitize(String name) {
        StringBuilder sanitized = new StringBuilder(name.length());
        for (char c : name.toCharArray()) {
            sanitized.append(c < 0x20 || "\\/:*?\"<>|".indexOf(c) >= 0 ? '_' : c);
        }
        return sanitized.toString();
    }
}
