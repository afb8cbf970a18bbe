/*
 * Wraps an optional map from string keys to serenity resources and reads it from JSON with
 * LimitsContainerDeserializer rather than default binding; a null map and the no-argument
 * constructor both give an absent value.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.common.serenity.LimitsContainerDeserializer;

/* Wrapper container for the limits map. */
@JsonDeserialize(using = LimitsContainerDeserializer.class)
public class LimitsContainer {
    private final Optional<ImmutableMap<String, SerenityResource>> limits;

    public LimitsContainer(ImmutableMap<String, SerenityResource> limits) {
        this.limits = Optional.fromNullable(limits);
    }

    /**
     * Without equals or hashCode overrides, two containers are equal only when they are the same
     * object.
     */
    public LimitsContainer() {
        this.limits = Optional.absent();
    }

    public Optional<ImmutableMap<String, SerenityResource>> getLimits() {
        return limits;
    }
}
