package com.meldavik.vms.common.datamodel.serenity;

import com.google.common.base.Preconditions;

/**
 * Checks the values a tag is made of.
 */
public final class TagValueValidator {

    /**
     * Longest tag name accepted.
     */
    public static final int TAG_NAME_MAX_LENGTH = 64;

    private TagValueValidator() {
    }

    /**
     * A tag name has 1 to 64 characters and no comma, since names are listed comma-separated in
     * filters. Returns the name; null throws NullPointerException, any other bad name
     * IllegalArgumentException.
     */
    public static String validateTagName(final String name) {
        Preconditions.checkNotNull(name, "Null tag name");
        Preconditions.checkArgument(!name.isEmpty() && name.length() <= TAG_NAME_MAX_LENGTH && !name.contains(","),
                "Invalid tag name [%s]", name);
        return name;
    }
}
