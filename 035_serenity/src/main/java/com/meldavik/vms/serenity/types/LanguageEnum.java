package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

/**
 * Languages reports can be written in.
 */
public enum LanguageEnum {
    ENGLISH("english"),
    ARABIC("arabic"),
    BULGARIAN("bulgarian"),
    CHINESE("chinese"),
    CROATIAN("croatian"),
    CZECH("czech"),
    GERMAN("german"),
    FRENCH("french"),
    HUNGARIAN("hungarian"),
    ITALIAN("italian"),
    JAPANESE("japanese"),
    KOREAN("korean"),
    POLISH("polish"),
    PORTUGUESE("portuguese"),
    ROMANIAN("romanian"),
    RUSSIAN("russian"),
    SPANISH("spanish"),
    TURKISH("turkish");

    private final String value;

    LanguageEnum(String value) {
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
    public static Optional<LanguageEnum> fromString(String value) {
        return EnumUtil.toEnum(values(), value);
    }
}
