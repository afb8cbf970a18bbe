/*
 * Looks up enum constants by string. An instance builds two maps, one keyed by toString and one by
 * name, for exact-match lookups that return empty when the key is absent. The static toEnum
 * instead scans the array ignoring case.
 */
package com.meldavik.vms.util.serialization;

import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public class EnumUtil<T extends Enum<?>> {
    private Map<String, T> mapping;
    private Map<String, T> nameMapping;

    /**
     * Collectors.toMap throws IllegalStateException if two constants share a toString value.
     */
    public EnumUtil(T[] values) {
        mapping = Arrays.stream(values)
                        .collect(Collectors.toMap(Object::toString, Function.identity()));
        nameMapping = Arrays.stream(values)
                            .collect(Collectors.toMap(Enum::name, Function.identity()));
    }

    public Optional<T> toEnum(String stringValue) {
        return Optional.ofNullable(mapping.get(stringValue));
    }

    public Optional<T> fromName(String name) {
        return Optional.ofNullable(nameMapping.get(name));
    }

    public static <T extends Enum<?>> Optional<T> toEnum(T[] values, String stringValue) {
        Preconditions.checkNotNull(stringValue);

        // Returns the first constant in array order whose toString matches ignoring case, so
        // "active" finds a constant whose toString is "ACTIVE".
        for (T enumValue : values) {
            if (stringValue.equalsIgnoreCase(enumValue.toString())) {
                return Optional.of(enumValue);
            }
        }

        return Optional.empty();
    }
}
