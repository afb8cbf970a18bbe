/*
 * Persistence contract for licensing data: the company name, licenses and their features, devices,
 * and per-feature commissioning. Licenses are looked up by id or by activation id, and a pending
 * license is completed later through fulfillPendingLicense with its data and features.
 * Commissioning binds a device to a feature id with a count, and move shifts a device's count from
 * one feature to another. tick takes a high-water mark, and getLicenseMeta exposes the resulting
 * metadata.
 */
package com.meldavik.vms.licensing.api;

import java.time.Instant;
import java.util.Optional;
import java.util.Set;

public interface LicensingDao {
    public abstract Optional<String> getCompanyName();

    public abstract void setCompanyName(final String companyName);

    public abstract void installLicense(final License license) throws IncompatibleLicenseException;

    public abstract Set<LicensingDevice> getDevices(final Set<String> deviceIds);

    public abstract void updateExpiration(final String featureId, final Instant expires);

    /**
     * Can throw LicenseCountExceededException. Apart from installLicense's incompatibility
     * failure, it is the only checked failure this contract declares.
     */
    public abstract void move(final String fromId, final String toId, final String deviceId, final int count) throws LicenseCountExceededException;

    public abstract Set<Feature> getActiveFeaturesForName(final FeatureName name);

    /**
     * Narrows the active features of one name to those not tied to the given device id.
     */
    public abstract Set<Feature> getActiveFeaturesNotCommissioningGivenDevice(final FeatureName type, final String deviceSlugId);

    /**
     * Reports its outcome as a boolean, unlike decommissionDevice, which returns nothing.
     */
    public abstract boolean commissionDevice(final LicensingDevice device, final String featureId, final int count);

    public abstract void decommissionDevice(final LicensingDevice device);

    public abstract Optional<License> getLicenseWithActivationId(final String activationId);

    public abstract Optional<License> getLicense(final String licenseId);

    public abstract void fulfillPendingLicense(final String licenseId, final byte[] licenseData, final Set<Feature> features);

    public abstract Set<License> getLicenses();

    public abstract void tick(final int hwm);

    public abstract LicenseMeta getLicenseMeta();

}
