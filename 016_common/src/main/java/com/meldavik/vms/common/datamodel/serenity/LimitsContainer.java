package com.meldavik.vms.common.datamodel.serenity;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

/* Wrapper container for the limits map. */
public class LimitsContainer {
    private final Optional<ImmutableMap<String, SerenityResource>> limits;

    /**
     * A null map is held as absent, the same state the no-argument constructor gives.
     */
    public LimitsContainer(ImmutableMap<String, SerenityResource> limits) {
        this.limits = Optional.fromNullable(limits);
    }

    public LimitsContainer() {
        this.limits = Optional.absent();
    }

    public Optional<ImmutableMap<String, SerenityResource>> getLimits() {
        return limits;
    }
}
