/*
 * Maps operating system names to constants and back, matching names regardless of case.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.google.common.base.Optional;

public enum OsType {

    LINUX("linux"),
    WINDOWS("windows"),
    ;

    private final String value;

    OsType(String value) {
        this.value = value;
    }

    /**
     * Compares against each value ignoring case, so "Windows" gives WINDOWS; an unknown or null
     * name gives absent.
     */
    public static Optional<OsType> fromString(final String osStrName) {
        for (OsType osType : OsType.values()) {
            if (osType.value.equalsIgnoreCase(osStrName)) {
                return Optional.of(osType);
            }
        }
        return Optional.absent();
    }

    @Override
    public String toString() {
        // Returns the lower-case value, so fromString reads it back.
        return value;
    }
}
