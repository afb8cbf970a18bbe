/*
 * Commissions and decommissions sets of devices against license features through the DAO. After
 * each change it notifies the commission callback once and sends one event per affected device,
 * tagged with the user when a UPN is given. Commissioning uses the feature finder to pick a
 * feature with free count and the calculator to decide how much count to consume. Devices that
 * find no feature are reported through an exception only after the others have been committed and
 * announced. reevaluateCommissioning releases a device's count and then commissions it again, or
 * leaves it decommissioned.
 */
package com.meldavik.vms.licensing.impl;

import com.meldavik.vms.licensing.api.CommissionAction;
import com.meldavik.vms.licensing.api.CommissionActivityCallback;
import com.meldavik.vms.licensing.api.DeviceCommissioner;
import com.meldavik.vms.licensing.api.Feature;
import com.meldavik.vms.licensing.api.FeatureCountConsumptionCalculator;
import com.meldavik.vms.licensing.api.FeatureFinder;
import com.meldavik.vms.licensing.api.LicenseCountExceededException;
import com.meldavik.vms.licensing.api.LicenseableVmsType;
import com.meldavik.vms.licensing.api.LicensingDao;
import com.meldavik.vms.licensing.api.LicensingDevice;
import com.meldavik.vms.licensing.api.LicensingEventHandler;
import com.meldavik.vms.licensing.api.NoEligibleFeatureFoundForDevicesException;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceCommissionerImpl implements DeviceCommissioner {
  private static final Logger log = LoggerFactory.getLogger(DeviceCommissionerImpl.class);
  private final LicensingDao licensingDao;
  private final LicensingEventHandler eventHandler;
  private final CommissionActivityCallback callback;
  private final FeatureFinder featureFinder;
  private final FeatureCountConsumptionCalculator featureCountConsumptionCalculator;
  private final LicenseableVmsType vmsType;

  @Inject
  public DeviceCommissionerImpl(LicensingDao licensingDao,
                                LicensingEventHandler eventHandler,
                                CommissionActivityCallback callback,
                                FeatureFinder featureFinder,
                                FeatureCountConsumptionCalculator featureCountConsumptionCalculator,
                                LicenseableVmsType vmsType) {
    this.licensingDao = licensingDao;
    this.eventHandler = eventHandler;
    this.callback = callback;
    this.featureFinder = featureFinder;
    this.featureCountConsumptionCalculator = featureCountConsumptionCalculator;
    this.vmsType = vmsType;
  }

  /**
   * Only devices that are currently commissioned are touched, so passing already-decommissioned
   * devices produces neither DAO calls nor events for them.
   */
  @Override
  public void decommission(String userUpn, Set<LicensingDevice> devices) {
    Set<LicensingDevice> prunedDevices = new HashSet<>();
    for (LicensingDevice device : devices) {
      if (device.isCommissioned()) {
        prunedDevices.add(device);
      }
    }
    for (LicensingDevice device : prunedDevices) {
      licensingDao.decommissionDevice(device);
    }
    postDecommission(userUpn, prunedDevices);
  }

  /**
   * The callback is called once with the whole set, even when the set is empty. Then one event is
   * sent per device, using the user-tagged form only when userUpn is non-null.
   */
  private void postDecommission(String userUpn, Set<LicensingDevice> prunedDevices) {
    callback.respondToDeviceCommissionChange(CommissionAction.decommission, prunedDevices);
    for (LicensingDevice device : prunedDevices) {
      if (userUpn == null) {
        eventHandler.deviceDecommissioned(device.getId());
      } else {
        eventHandler.deviceDecommissioned(userUpn, device.getId());
      }
    }
  }

  /**
   * Only devices reporting no tampering are considered; the rest are dropped silently, with no
   * event and no exception.
   */
  @Override
  public void commission(String userUpn, Set<LicensingDevice> devices) throws NoEligibleFeatureFoundForDevicesException {
    Set<LicensingDevice> prunedDevices = new HashSet<>();
    for (LicensingDevice device : devices) {
      if (device.isNoTampering()) {
        prunedDevices.add(device);
      }
    }
    Set<LicensingDevice> noEligibleFeatureDevices = new HashSet<>();
    Set<LicensingDevice> commissionedDevices = new HashSet<>();
    for (LicensingDevice device : prunedDevices) {
      if (device.getLicensingDeviceType().isPresent()) {
        Set<String> featureIds = featureFinder.findCandidateFeatureIdsWithCountSpaceFor(device, vmsType);
        if (featureIds.isEmpty()) {
          noEligibleFeatureDevices.add(device);
        } else {
          int consume = featureCountConsumptionCalculator.getFeatureCountDeviceShouldConsume(device);
          // The chosen feature is the first id the returned set's iterator yields. The finder has
          // already limited the set to candidates with enough free count.
          licensingDao.commissionDevice(device, featureIds.iterator().next(), consume);
          commissionedDevices.add(device);
        }
      } else {
        // A device without a licensing device type is commissioned with no feature and a count of
        // 0, which matches the calculator's 0 for untyped devices.
        licensingDao.commissionDevice(device, null, 0);
        commissionedDevices.add(device);
      }
    }
    // The callback and the events cover only the devices that were actually commissioned. They
    // fire before the exception below, so any partial commissioning stays in place and is
    // announced.
    callback.respondToDeviceCommissionChange(CommissionAction.commission, commissionedDevices);
    for (LicensingDevice device : commissionedDevices) {
      if (userUpn == null) {
        eventHandler.deviceCommissioned(device.getId());
      } else {
        eventHandler.deviceCommissioned(userUpn, device.getId());
      }
    }
    if (!noEligibleFeatureDevices.isEmpty()) {
      // The exception carries the typed devices that found no candidate feature with space, so the
      // caller can tell which devices were left uncommissioned.
      throw new NoEligibleFeatureFoundForDevicesException("Could not find eligible features for some devices", noEligibleFeatureDevices);
    }
  }

  /**
   * This wraps the set version with a null UPN, so the events are sent in their form without a
   * user.
   */
  @Override
  public void decommission(LicensingDevice device) {
    HashSet<LicensingDevice> devices = new HashSet<>();
    devices.add(device);
    decommission(null, devices);
  }

  /**
   * The device is decommissioned first so that its own count is released before the search for
   * space. For example, a device consuming 4 on a feature with a total of 4 would otherwise find
   * that feature full. Devices that are not commissioned are ignored.
   */
  @Override
  public void reevaluateCommissioning(LicensingDevice device) throws LicenseCountExceededException {
    if (device.isCommissioned()) {
      licensingDao.decommissionDevice(device);
      Set<String> featuresWithSpace = featureFinder.findCandidateFeatureIdsWithCountSpaceFor(device, vmsType);
      Set<Feature> allFeaturesForDevice = featureFinder.findCandidateFeaturesFor(device, vmsType);
      Set<LicensingDevice> devices = new HashSet<>();
      devices.add(device);
      // Here candidate features exist but none has room. The device stays decommissioned, the
      // callback and an event without a user are fired, and then the exception is thrown.
      if (notEnoughLicenseCountAmongEligibleFeatures(featuresWithSpace, allFeaturesForDevice)) {
        postDecommission(null, devices);
        throw new LicenseCountExceededException();
      } else {
        int count = featureCountConsumptionCalculator.getFeatureCountDeviceShouldConsume(device);
        licensingDao.commissionDevice(device, featuresWithSpace.iterator().next(), count);
      }
    }
  }

  /**
   * This returns true only when the device has candidate features and none of them has free count.
   */
  private boolean notEnoughLicenseCountAmongEligibleFeatures(Set<String> featuresWithSpace, Set<Feature> allFeaturesForDevice) {
    return featuresWithSpace.isEmpty() && !allFeaturesForDevice.isEmpty();
  }
}
