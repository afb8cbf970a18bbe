/*
 * Lists the kinds of phone number, serialized as lowercase names.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Locale;
import java.util.Optional;

public enum PhoneTypeEnum {

    HOME, HOME_FAX, MOBILE, OTHER, PAGER, WORK, WORK_FAX;

    @Override
    @JsonValue
    public String toString() {
        // Locale.US keeps lowercasing independent of the default locale, so HOME_FAX always
        // becomes home_fax; @JsonValue makes this the JSON form.
        return name().toLowerCase(Locale.US);
    }

    public static Optional<PhoneTypeEnum> fromString(String stringValue) {
        return EnumUtil.toEnum(PhoneTypeEnum.values(), stringValue);
    }
}
