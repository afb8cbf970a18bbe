/*
 * Enumerates the kinds of data source, each written to JSON as its lowercase string through
 * toString.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

public enum DataSourceTypeEnum {
    VIDEO("video"),
    AUDIO("audio"),
    METADATA("metadata"),
    __INVALID("An unknown value");

    private final String dataSourceType;

    private DataSourceTypeEnum(String dataSourceType) {
        this.dataSourceType = dataSourceType;
    }

    @Override()
    @JsonValue()
    public String toString() {
        return this.dataSourceType;
    }

    /**
     * Delegates to the shared EnumUtil over all constants, __INVALID included.
     */
    public static Optional<DataSourceTypeEnum> fromString(String stringValue) {
        return EnumUtil.toEnum(DataSourceTypeEnum.values(), stringValue);
    }
}
