package com.meldavik.vms.licensing;

import java.time.Instant;

/**
 * Receives what the licensing code finds while expiring and checking features.
 */
interface LicensingEventHandler {

    /**
     * A device lost its licence because the feature it drew from expired.
     */
    void licenseExpiredDecommission(String deviceId);

    void licenseExpired(String featureId, String featureName);

    void licenseExpiring(String featureName, Instant expiration);

    /**
     * A feature the system itself needs to stay licensed is about to expire.
     */
    void criticalLicenseExpiring(String featureName, Instant expiration);
}
