/*
 * Top-level licensing facade: it starts and stops, commissions and decommissions devices, requests
 * and applies licenses, and reports the company name, system type and licensed status. Most
 * commissioning calls take a customer name alongside the devices; one decommissionDevices overload
 * and reevaluateCommissioning do not. A license arrives either through applyLicense with license
 * bytes or through onlineAutoActivation against an external URI, and both return a set of feature
 * names.
 */
package com.meldavik.vms.licensing.api;

import com.meldavik.vms.licensing.flexera.processor.api.FnoHostNotFoundException;
import com.meldavik.vms.licensing.flexera.processor.api.FnoOperationFailedException;
import com.meldavik.vms.licensing.flexera.processor.api.InvalidLicenseException;

import java.net.URI;
import java.util.Optional;
import java.util.Set;

public interface VmsLicensing {
  void start() throws IncompatibleLicenseException;
  
  /**
   * Declares InterruptedException, so a caller must handle interruption while stopping.
   */
  void stop() throws InterruptedException;
  
  /**
   * The single-device form also declares LicenseCountExceededException, which the set form does
   * not.
   */
  void commissionDevice(String customerName, LicensingDevice device) throws NoEligibleFeatureFoundForDevicesException, LicenseCountExceededException;
  
  void commissionDevices(String customerName, Set<LicensingDevice> devices) throws NoEligibleFeatureFoundForDevicesException;
  
  void decommissionDevice(String customerName, LicensingDevice device);
  
  void decommissionDevices(String customerName, Set<LicensingDevice> devices);
  
  void decommissionDevices(Set<LicensingDevice> devices);
  
  void reevaluateCommissioning(LicensingDevice device) throws LicenseCountExceededException;
  
  /**
   * Returns a License for the activation id and requested count, or throws
   * ActivationConflictException.
   */
  License createCapabilityRequest(String activationId, int count) throws ActivationConflictException;
  
  Set<FeatureName> applyLicense(String activationId, byte[] licenseData) throws InvalidLicenseException, IncompatibleLicenseException;
  
  /**
   * Declares the widest set of checked exceptions here: host-not-found and operation failures, an
   * invalid or incompatible license, and an activation conflict.
   */
  Set<FeatureName> onlineAutoActivation(String activationId, URI externalActivation, String uniqueId, int count) throws FnoHostNotFoundException, FnoOperationFailedException, InvalidLicenseException, IncompatibleLicenseException, ActivationConflictException;
  
  Optional<License> getLicense(String licenseId);
  
  Optional<String> getCompanyName();
  
  LicenseSystemType getSystemType();
  
  void setCompanyName(String companyName);
  
  boolean isApplicationLicensed();
  
  boolean isApplicationMajorVersionUpgradeable();

  void processExpiredFeatures();
}
