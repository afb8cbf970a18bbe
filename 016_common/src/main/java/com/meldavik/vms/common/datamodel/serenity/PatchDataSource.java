/*
 * Holds the optional name and number of a data source patch. A property missing or null in the
 * JSON becomes absent, so callers can tell which fields were sent.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Optional;

/**
 * Patch VMS data source resource
 */
public class PatchDataSource {

    public static final class Field {

        public static final String NAME = "name";
        public static final String NUMBER = "number";

    }

    private final Optional<String> name;
    private final Optional<Integer> number;

    @JsonCreator
    public PatchDataSource(@JsonProperty(Field.NAME) String name,
                           @JsonProperty(Field.NUMBER) Integer number) {

        // No other checks: any string, including empty, and any integer, including negative or
        // zero, is kept.
        this.name = Optional.<String>fromNullable(name);
        this.number = Optional.<Integer>fromNullable(number);
    }

    @JsonProperty(Field.NAME)
    public Optional<String> getName() {
        return name;
    }

    @JsonProperty(Field.NUMBER)
    public Optional<Integer> getNumber() {
        return number;
    }
}
