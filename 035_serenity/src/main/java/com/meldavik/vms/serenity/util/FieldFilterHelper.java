package com.meldavik.vms.serenity.util;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.serenity.SerenityField;

import java.util.Arrays;
import java.util.Optional;
import java.util.Set;

/**
 * Reads the "qf" (query fields) parameter of a GET: which fields of the resource the caller
 * wants, so a handler can skip fields that are costly to fill. Without the parameter every field
 * is wanted; otherwise only the fields it names, separated by commas, so "none" or an empty value
 * asks for the links alone.
 */
public class FieldFilterHelper {

    private static final Splitter SPLITTER = Splitter.on(',').trimResults().omitEmptyStrings();

    /**
     * Empty when the caller named no fields (all are wanted).
     */
    private final Optional<Set<String>> fields;

    public FieldFilterHelper(String qf) {
        this.fields = qf == null ? Optional.empty() : Optional.of(ImmutableSet.copyOf(SPLITTER.split(qf)));
    }

    public boolean includes(String fieldName) {
        return fields.map(f -> f.contains(fieldName)).orElse(true);
    }

    public boolean includes(SerenityField<?> field) {
        return includes(field.getName());
    }

    public boolean includesAny(String... fieldNames) {
        return Arrays.stream(fieldNames).anyMatch(this::includes);
    }
}
