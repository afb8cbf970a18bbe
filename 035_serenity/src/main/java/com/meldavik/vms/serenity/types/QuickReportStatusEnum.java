/*
 * Lists the three states a quick report can be in, each tied to the lowercase string used in JSON.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

public enum QuickReportStatusEnum {

    FAILED("failed"),
    IN_PROGRESS("inprogress"),
    SUCCESSFUL("successful");

    private String value;

    private QuickReportStatusEnum(String value) {
        this.value = value;
    }

    /**
     * Both toString and JSON output give the stored string, for example IN_PROGRESS gives
     * "inprogress" rather than the constant name.
     */
    @Override
    @JsonValue
    public String toString() {
        return this.value;
    }

    public static Optional<QuickReportStatusEnum> fromString(String stringValue) {
        return EnumUtil.toEnum(QuickReportStatusEnum.values(), stringValue);
    }
}
