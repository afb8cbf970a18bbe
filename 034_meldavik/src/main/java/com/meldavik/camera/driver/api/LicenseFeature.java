/*
 * Immutable record of a feature's license activation (name, activation id, installation time and
 * version), with equality and hashing over all four values.
 */
package com.meldavik.camera.driver.api;

import org.joda.time.DateTime;

/**
 * This class represents the licensing activation record for a feature.
 */
public class LicenseFeature {
    private final String name;
    private final String activationId;
    private final DateTime installationDate;
    private final String version;

    public LicenseFeature(String name, String activationId, DateTime installationDate, String version) {
        this.name = name;
        this.activationId = activationId;
        this.installationDate = installationDate;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getActivationId() {
        return activationId;
    }

    public DateTime getInstallationDate() {
        return installationDate;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object object) {
        if(!(object instanceof LicenseFeature)) {
            return false;
        }
        LicenseFeature otherMember = (LicenseFeature)object;
        // Installation times are compared with Joda's isEqual, which checks only the millisecond
        // instant and not the chronology or time zone; the three strings use String.equals.
        return otherMember.getName().equals(getName()) &&
                otherMember.getActivationId().equals(getActivationId()) &&
                otherMember.getInstallationDate().isEqual(getInstallationDate()) &&
                otherMember.getVersion().equals(getVersion());
    }

    @Override
    public int hashCode() {
        // Each step multiplies the running result by 31 before adding the next field's hash, so
        // the order of the fields changes the result.
        int result = 15;
        result = 31 * result + name.hashCode();
        result = 31 * result + activationId.hashCode();
        result = 31 * result + installationDate.hashCode();
        result = 31 * result + version.hashCode();
        return result;
    }
}
