/*
 * Receives licensing notifications: a license added, expired or failed, and a device commissioned,
 * decommissioned or modified. licenseAdded and licenseFailure each have a form without the license
 * id. deviceCommissioned and deviceDecommissioned each have a form without the company name.
 * deviceModified has a form that also names the changed property. licenseExpired has a single
 * form.
 */
package com.meldavik.vms.licensing.api;

public interface LicensingEventHandler {
    void licenseAdded(String licenseId, String companyName, String activationId);
    void licenseAdded(String companyName, String activationId);
    void licenseExpired(String licenseId, String activationId);
    void licenseFailure(String licenseId, String companyName, String activationId);
    void licenseFailure(String companyName, String activationId);
    void deviceCommissioned(String companyName, String slug);
    void deviceCommissioned(String slug);
    void deviceDecommissioned(String slug);
    void deviceDecommissioned(String companyName, String slug);
    void deviceModified(String slug);
    void deviceModified(String slug, String property);
}
