package com.meldavik.vms.licensing.flexera.processor.api;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Optional;

/**
 * Represents a feature provided by Flexera.
 */
public interface FlexeraFeature {

    String getName();

    /**
     * Filled from the feature's available acquisition count, narrowed to int.
     */
    Integer getAllotment();

    String getVersion();

    /**
     * Empty for perpetual features.
     */
    Optional<ZonedDateTime> getExpiration();

    /**
     * When the licence server issued the feature.
     */
    Instant getIssued();

}
