/*
 * Single entry point that installs a demo license when relevant and may fail as incompatible.
 */
package com.meldavik.vms.licensing.api;

public interface LicensingDemoInstaller {
    void installDemoIfRelevant() throws IncompatibleLicenseException;
}
