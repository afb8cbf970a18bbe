/*
 * Lists the data storage types, each with a short code and a model name prefix. The short code is
 * the JSON form through toString, and the prefix lets getEnumFromModelName recognise the type from
 * a device model name. fromString converts a string through EnumUtil.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Optional;
import com.meldavik.vms.util.serialization.EnumUtil;

public enum DataStorageTypeEnum {

    DS("ds", "DigitalSENTRY"),
    NSM("nsm", "NSM"),
    VXS("vxs", "T1000");

    private final String dataStorageType;
    private final String dataStorageModelNamePrefix;

    DataStorageTypeEnum(String externalStorageType, String externalStorageModelNamePrefix) {
        this.dataStorageType = externalStorageType;
        this.dataStorageModelNamePrefix = externalStorageModelNamePrefix;
    }

    public String getModelNamePrefix() {
        return dataStorageModelNamePrefix;
    }

    @Override
    @JsonValue
    public String toString() {
        return dataStorageType;
    }

    /**
     * Checks prefixes in declaration order and returns the first match using case-sensitive
     * startsWith. A model name matching no prefix gives absent, and a null model name throws
     * NullPointerException.
     */
    public static Optional<DataStorageTypeEnum> getEnumFromModelName(String modelName) {
        DataStorageTypeEnum dataStorageType = null;
        for (DataStorageTypeEnum dataStorageTypeEnum: values()) {
            if (modelName.startsWith(dataStorageTypeEnum.dataStorageModelNamePrefix)) {
                dataStorageType = dataStorageTypeEnum;
                break;
            }
        }
        return Optional.fromNullable(dataStorageType);
    }

    public static Optional<DataStorageTypeEnum> fromString(final String stringValue) {
        return Optional.fromJavaUtil(EnumUtil.toEnum(values(), stringValue));
    }
}
