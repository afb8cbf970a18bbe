package com.meldavik.vms.licensing.flexera.processor.impl;

import com.google.common.base.MoreObjects;
import com.meldavik.vms.licensing.flexera.processor.api.FlexeraFeature;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Optional;

/**
 * A feature as read from a Flexera capability response; a null expiration means perpetual.
 */
class FlexeraFeatureImpl implements FlexeraFeature {

    private final String name;
    private final Integer allotment;
    private final String version;
    private final ZonedDateTime expiration;
    private final Instant issued;

    FlexeraFeatureImpl(String name, Integer allotment, String version, ZonedDateTime expiration, Instant issued) {
        this.name = name;
        this.allotment = allotment;
        this.version = version;
        this.expiration = expiration;
        this.issued = issued;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Integer getAllotment() {
        return allotment;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public Optional<ZonedDateTime> getExpiration() {
        return Optional.ofNullable(expiration);
    }

    @Override
    public Instant getIssued() {
        return issued;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("name", name)
                .add("allotment", allotment)
                .add("version", version)
                .add("expiration", expiration)
                .toString();
    }
}
