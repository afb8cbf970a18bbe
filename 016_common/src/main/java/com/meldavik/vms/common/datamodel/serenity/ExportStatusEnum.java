/*
 * Lists the four states an export can be in, each written to JSON as its lowercase string through
 * toString; fromString turns the java.util.Optional from EnumUtil.toEnum into a Guava Optional for
 * callers.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Optional;
import com.meldavik.vms.util.serialization.EnumUtil;

public enum ExportStatusEnum {
    EXPORTING("exporting"),
    FAILED("failed"),
    PENDING("pending"),
    SUCCESSFUL("successful");

    private final String exportStatus;

    ExportStatusEnum(String exportStatus) {
        this.exportStatus = exportStatus;
    }

    @JsonValue
    @Override
    public String toString() {
        return this.exportStatus;
    }

    public static Optional<ExportStatusEnum> fromString(final String stringValue) {
        return Optional.fromJavaUtil(EnumUtil.toEnum(ExportStatusEnum.values(), stringValue));
    }
}
