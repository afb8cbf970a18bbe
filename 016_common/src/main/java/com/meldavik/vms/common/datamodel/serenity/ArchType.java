/*
 * Names the two supported architectures and converts each constant to and from its hyphenated
 * string.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.google.common.base.Optional;

public enum ArchType {
    X86_32("x86-32"),
    X86_64("x86-64");

    private final String value;

    ArchType(final String value) {
        this.value = value;
    }

    /**
     * Matching ignores case, so "X86-64" gives X86_64, while unknown or null input returns absent
     * because equalsIgnoreCase is false for null.
     */
    public static Optional<ArchType> fromString(final String archStrName) {
        for (final ArchType archType : ArchType.values()) {
            if (archType.value.equalsIgnoreCase(archStrName)) {
                return Optional.of(archType);
            }
        }

        return Optional.absent();
    }

    @Override
    public String toString() {
        return this.value;
    }
}

// EOF
