/*
 * Moves devices off expired features onto non-expired features that have room. For each device it
 * asks the finder for candidate features and tries them in iteration order until a DAO move
 * succeeds. A device with no candidate feature is decommissioned through the DeviceCommissioner. A
 * licenseExpired event is sent for each expired feature that had any devices loaded.
 */
package com.meldavik.vms.licensing.impl;

import com.meldavik.vms.licensing.api.DeviceCommissioner;
import com.meldavik.vms.licensing.api.Feature;
import com.meldavik.vms.licensing.api.FeatureCountConsumptionCalculator;
import com.meldavik.vms.licensing.api.FeatureDeviceTransferHandler;
import com.meldavik.vms.licensing.api.FeatureFinder;
import com.meldavik.vms.licensing.api.LicenseCountExceededException;
import com.meldavik.vms.licensing.api.LicenseableVmsType;
import com.meldavik.vms.licensing.api.LicensingDao;
import com.meldavik.vms.licensing.api.LicensingDevice;
import com.meldavik.vms.licensing.api.LicensingEventHandler;

import java.util.Iterator;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeatureDeviceTransferHandlerImpl implements FeatureDeviceTransferHandler {
  private static final Logger log = LoggerFactory.getLogger(FeatureDeviceTransferHandlerImpl.class);
  private static final String DEVICE_TRANSFER_LOG_PREFIX = "FEATURE DEVICE TRANSFER : ";

  private final LicensingDao licensingDao;
  private final FeatureFinder featureFinder;
  private final FeatureCountConsumptionCalculator featureCountConsumptionCalculator;
  private final DeviceCommissioner deviceCommissioner;
  private final LicenseableVmsType licenseableVmsType;
  private final LicensingEventHandler eventHandler;

  @Inject
  public FeatureDeviceTransferHandlerImpl(LicensingDao licensingDao, FeatureFinder featureFinder, FeatureCountConsumptionCalculator featureCountConsumptionCalculator, DeviceCommissioner deviceCommissioner, LicenseableVmsType licenseableVmsType, LicensingEventHandler eventHandler) {
    this.licensingDao = licensingDao;
    this.featureFinder = featureFinder;
    this.featureCountConsumptionCalculator = featureCountConsumptionCalculator;
    this.deviceCommissioner = deviceCommissioner;
    this.licenseableVmsType = licenseableVmsType;
    this.eventHandler = eventHandler;
  }

  @Override
  public void transfer(Set<Feature> expiredFeatures) {
    // An empty set only logs and returns, so no DAO calls or events happen.
    if (expiredFeatures.isEmpty()) {
      log.info("{} No EXPIRED Features found at this time.", DEVICE_TRANSFER_LOG_PREFIX);
      return;
    } else {
      for (Feature expiredFeature : expiredFeatures) {
        String expiredFeatureId = expiredFeature.getId();
        // The feature's devices are identified by the keys of its device-to-count map and then
        // loaded from the DAO as full device objects.
        Set<String> expiredFeatureDeviceIds = expiredFeature.getDeviceToCount().keySet();
        Set<LicensingDevice> expiredFeatureDevices = licensingDao.getDevices(expiredFeatureDeviceIds);

        log.info("{} Attempt to transfer Devices IDs {} from EXPIRED Feature ID [{}].", DEVICE_TRANSFER_LOG_PREFIX, expiredFeatureDeviceIds, expiredFeatureId);
        for (LicensingDevice expiredFeatureDevice : expiredFeatureDevices) {
          String expiredFeatureDeviceId = expiredFeatureDevice.getId();
          log.info("{} Search for NON-EXPIRED Feature candidates to transfer EXPIRED Feature Device ID [{}]", DEVICE_TRANSFER_LOG_PREFIX, expiredFeatureDeviceId);
          Set<String> featureIds = featureFinder.findCandidateFeatureIdsWithCountSpaceFor(expiredFeatureDevice, licenseableVmsType);
          if (!featureIds.isEmpty()) {
            log.info("{} Found NON-EXPIRED Feature candidates {} to transfer EXPIRED Feature Device ID [{}] from EXPIRED Feature ID [{}]", DEVICE_TRANSFER_LOG_PREFIX, featureIds, expiredFeatureDeviceId, expiredFeatureId);
            // The count is computed once per device and the same value is used for every move
            // attempt.
            int countToConsume = featureCountConsumptionCalculator.getFeatureCountDeviceShouldConsume(expiredFeatureDevice);
            Iterator<String> it = featureIds.iterator();
            boolean success = false;
            // stop at the first feature the device could be moved to
            while (it.hasNext() && !success) {
              String nonExpiredFeatureId = it.next();

              log.info("{} Transferring EXPIRED Feature Device ID [{}] to NON-EXPIRED Feature ID [{}]", DEVICE_TRANSFER_LOG_PREFIX, expiredFeatureDeviceId, nonExpiredFeatureId);
              try {
                // A LicenseCountExceededException from the move makes the loop try the next
                // candidate. Any other exception leaves the loop and ends transfer for all
                // features that remain.
                licensingDao.move(expiredFeatureId, nonExpiredFeatureId, expiredFeatureDevice.getId(), countToConsume);
                success = true;
              } catch (LicenseCountExceededException e) {
                // Some other admin or device has happened to use the remaining count for a selected feature. Just move on to the next feature.
                log.warn("A rare case occurred where there are is not enough count in feature [{}] for count [{}] for device [{}]", nonExpiredFeatureId, countToConsume, expiredFeatureDevice, e);
              }
            }
            // When every candidate fails, this branch only logs. It neither moves nor
            // decommissions the device.
            if (!success) {
              // shouldn't happen... if it does it's likely a programming error.
              log.error("Could not find a feature with enough count. This is likely a programming error.");
            }
          } else {
            log.warn("{} Did not find NON-EXPIRED Feature candidates.  Decommissioning Device ID [{}] associated with EXPIRED Feature ID [{}].", DEVICE_TRANSFER_LOG_PREFIX, expiredFeatureDeviceId, expiredFeatureId);
            // Decommissioning goes through the commissioner, so the commission callback and a
            // device event without a user are fired for this device.
            deviceCommissioner.decommission(expiredFeatureDevice);
          }
        }
        // The event depends on the devices the DAO returned, not on the ids, so a feature whose
        // ids load no devices produces no licenseExpired event.
        if (expiredFeatureDevices.size() > 0) {
          eventHandler.licenseExpired(expiredFeature.getId(), expiredFeature.getFeatureName().toString());
        }
      }
    }
  }
}
