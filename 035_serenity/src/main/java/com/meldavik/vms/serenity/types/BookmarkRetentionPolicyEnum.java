package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

/**
 * What happens to a bookmark when the recording it marks is deleted.
 */
public enum BookmarkRetentionPolicyEnum {
    DELETE_AFTER_RECORDING("delete_after_recording");

    private final String value;

    BookmarkRetentionPolicyEnum(String value) {
        this.value = value;
    }

    /**
     * The wire form, used in JSON as well.
     */
    @JsonValue
    @Override
    public String toString() {
        return value;
    }

    /**
     * Case-insensitive match on the wire form; an unknown value gives empty.
     */
    public static Optional<BookmarkRetentionPolicyEnum> fromString(String value) {
        return EnumUtil.toEnum(values(), value);
    }
}
