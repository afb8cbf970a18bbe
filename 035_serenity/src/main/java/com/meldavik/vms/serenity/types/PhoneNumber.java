/*
 * Holds a phone number string and its kind as an immutable value that Jackson reads through the
 * annotated constructor and writes through the two getters. Validation runs only in the
 * constructor, so every instance has a non-null number of at most 64 characters and a non-null
 * type; equality and hashing are based on both fields.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.Objects;

public class PhoneNumber {

    /**
     * JSON keys for the constructor and getters, reused as the labels in toString.
     */
    public static class Field {
        public static final String NUMBER = "number";
        public static final String TYPE = "type";
    }

    // ============================================================================================
    //                                                                    member variables
    // ============================================================================================
    private final String number;
    private final PhoneTypeEnum type;

    // ============================================================================================
    //																	construction
    // ============================================================================================
    @JsonCreator
    public PhoneNumber(@JsonProperty(Field.NUMBER) String number,
                       @JsonProperty(Field.TYPE) PhoneTypeEnum type) {
        // The null check runs first so length() is never called on null, and it throws
        // NullPointerException. The length test accepts under 65 characters: a 64-character number
        // passes, a 65-character one throws IllegalArgumentException. JSON missing either property
        // arrives here as null and so fails to deserialize.
        this.number = Preconditions.checkNotNull(number, "Number must be provided");
        Preconditions.checkArgument(number.length() < 65, "Number must be at most 64 characters");
        this.type = Preconditions.checkNotNull(type, "Type must be provided");
    }

    // ============================================================================================
    //                                                                            immutable accessors
    // ============================================================================================
    @JsonProperty(Field.NUMBER)
    public String getNumber() {
        return number;
    }

    @JsonProperty(Field.TYPE)
    public PhoneTypeEnum getType() {
        return type;
    }

    // ============================================================================================
    //                                                                       equals / hashCode
    // ============================================================================================

    @Override
    public String toString() {
        return MoreObjects
                .toStringHelper(PhoneNumber.class)
                .add(Field.TYPE, type)
                .add(Field.NUMBER, number)
                .toString();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PhoneNumber)) {
            return false;
        }
        PhoneNumber that = (PhoneNumber) other;
        // Both fields are compared null-safely; hashCode hashes the same two fields, so equal
        // numbers always have equal hashes.
        return Objects.equals(type, that.type) && Objects.equals(number, that.number);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, number);
    }

}
