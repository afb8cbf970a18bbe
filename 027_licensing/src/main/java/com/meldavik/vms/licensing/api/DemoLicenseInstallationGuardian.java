/*
 * Declares a check on whether a demo license should be generated, plus a way to record its install
 * time and an optional read of it.
 */
package com.meldavik.vms.licensing.api;

import java.time.Instant;
import java.util.Optional;

public interface DemoLicenseInstallationGuardian {
    boolean demoLicenseShouldBeGenerated();
    
    Optional<Instant> getDemoInstallationTime();
    
    void recordWhenDemoLicenseWasInstalled();
}
