/*
 * Enumerates the two kinds of data source, each paired with the lowercase string used for it in
 * JSON and in text.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Optional;
import com.meldavik.vms.util.serialization.EnumUtil;

public enum DataSourceTypeEnum {
    VIDEO("video"),
    AUDIO("audio");
    private final String dataSourceType;

    private DataSourceTypeEnum(String dataSourceType) {
        this.dataSourceType = dataSourceType;
    }
    @Override
    @JsonValue
    public String toString() {
        return dataSourceType;
    }
    /**
     * Converts the java.util Optional returned by EnumUtil.toEnum into Guava's Optional.
     */
    public static Optional<DataSourceTypeEnum> fromString(String stringValue) {
        return Optional.fromJavaUtil(EnumUtil.toEnum(DataSourceTypeEnum.values(), stringValue));
    }
}
