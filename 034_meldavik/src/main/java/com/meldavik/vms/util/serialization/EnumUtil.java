/*
 * Converts strings and ordinals back to enum constants in two ways: an instance built from a
 * constant array precomputes exact-match maps keyed by toString and by name, while the static
 * helpers scan the constants on every call. Every lookup returns an empty Optional on no match,
 * and getAnnotatedEnumValue exposes a constant's declared field so annotations on it can be read.
 */
package com.meldavik.vms.util.serialization;

import com.google.common.base.Preconditions;

import java.lang.reflect.AnnotatedElement;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public class EnumUtil <T extends Enum<?>> {

    private Map<String, T>  mapping;
    private Map<String, T>  nameMapping;

    public EnumUtil (T[] values) {
        // Collectors.toMap throws IllegalStateException if two constants share a toString value or
        // a name, so construction fails for such arrays.
        this.mapping   = Arrays.stream (values).collect (Collectors.toMap (Object::toString, Function.identity()));
        this.nameMapping = Arrays.stream (values).collect (Collectors.toMap (Enum::name, Function.identity()));
    }

    public Optional<T> toEnum (String stringValue) {
        return Optional.ofNullable (mapping.get (stringValue));
    }

    public Optional<T> fromName (String name) {
        return Optional.ofNullable (nameMapping.get (name));
    }

    /**
     * Unlike the instance toEnum, this ignores case and returns the first match in array order; a
     * null string fails at once with NullPointerException.
     */
    public static <T extends Enum<?>> Optional<T> toEnum (T[] values, String stringValue) {
        Preconditions.checkNotNull (stringValue);

        for (T enumValue : values) {
            if (stringValue.equalsIgnoreCase (enumValue.toString())) {
                return Optional.of (enumValue);
            }
        }

        return Optional.empty();
    }

    /**
     * An ordinal below zero or past the last constant matches nothing and yields empty.
     */
    public static <T extends Enum<?>> Optional<T> toEnum (Class<T> clazz, int ordinalValue) {
        for (T enumValue : clazz.getEnumConstants()) {
            if (ordinalValue == enumValue.ordinal()) {
                return Optional.of (enumValue);
            }
        }

        return Optional.empty();
    }

    public static AnnotatedElement getAnnotatedEnumValue (Enum<?> enumValue) {
        try {
            return enumValue.getClass().getField (enumValue.name());
        } catch (NoSuchFieldException | SecurityException e) {
            throw new RuntimeException (e);
        }
    }
}
