/*
 * Expires license features in two passes. First, active features flagged as tampered get their
 * expiration set to the epoch and are expired. Then the features the DAO reports as needing
 * expiration are expired. For each feature, expire raises a decommission event for every device
 * the DAO returns and a license-expired event unless the feature is hidden. It also tallies
 * counts, and after the loop it records at most one aggregate event each for SUP1 expirations,
 * SUP3 expirations and decommissioned device counts through Licensing.
 */
package com.meldavik.vms.licensing;

import com.meldavik.vms.business.api.FeatureName;
import com.meldavik.vms.business.api.Licensing;
import com.meldavik.vms.serenity.types.SupEventTypeEnum;
import com.meldavik.vms.util.log.AlwaysLogger;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.LicenseFeatureInfo;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FeatureExpirer {
  private final static Logger log = LoggerFactory.getLogger(FeatureExpirer.class);
  private final LicensingDao licensingDao;
  private LicensingEventHandler eventHandler;
  private Licensing licensing;

  FeatureExpirer(LicensingDao licensingDao, LicensingEventHandler eventHandler, Licensing licensing) {
    this.licensingDao = licensingDao;
    this.eventHandler = eventHandler;
    this.licensing = licensing;
  }

  void processExpiredAndTamperedFeatures() {
    List<LicenseFeatureInfo> tampered = licensingDao.getActiveTamperedFeatures();
    for (LicenseFeatureInfo tamperedFeature : tampered) {
      AlwaysLogger.log("Expiring tampered feature ID = {}, Act ID = {}, Name = {}", tamperedFeature.getId(),
          tamperedFeature.getParent().getActivationId(), tamperedFeature.getName());
      try {
        // A failed update is logged and the loop goes on; the feature is still passed to expire
        // below.
        licensingDao.updateExpiration(tamperedFeature.getId(), Instant.EPOCH);
      } catch (RuntimeException e) {
        log.error("Couldn't update the expiration for a tampered feature [{}]", tamperedFeature, e);
      }
    }
    expire(tampered);

    final List<LicenseFeatureInfo> expired = licensingDao.getFeaturesNeedingExpiration();
    expire(expired);
  }

  private void expire(List<LicenseFeatureInfo> expiredFeatures) {
    int sup1s = 0, sup3s = 0, decoms = 0;
    for (LicenseFeatureInfo expiredFeature : expiredFeatures) {
      // The DAO returns the devices it decommissioned for this feature, each with a count that is
      // summed below.
      final Map<DeviceInfo, Integer> decommissioned = licensingDao.expireFeature(expiredFeature);
      int count = 0;
      for (Map.Entry<DeviceInfo, Integer> entry : decommissioned.entrySet()) {
        DeviceInfo dev = entry.getKey();
        // Counts add up across devices; for example, entries of 2 and 3 give 5, which is then
        // added to decoms.
        count += entry.getValue();
        log.warn("Decommissioning device, Unable to find count to keep device commissioned: {}", dev);
        eventHandler.licenseExpiredDecommission(dev.getId());
      }

      if (!expiredFeature.isHidden()) {
        eventHandler.licenseExpired(expiredFeature.getId(), expiredFeature.getName());
      }

      // A feature counts toward at most one tally, with SUP1 names checked before SUP3 names.
      if (FeatureName.P2_1C_SUP1.is(expiredFeature.getName()) || FeatureName.E2_1C_SUP1.is(expiredFeature.getName())) {
        ++sup1s;
      }
      else if (FeatureName.P2_1C_SUP3.is(expiredFeature.getName()) || FeatureName.E2_1C_SUP3.is(expiredFeature.getName())) {
        ++sup3s;
      }

      if (count > 0) {
        decoms += count;
      }
    }

    // Zero tallies send no event, so an empty feature list records nothing.
    if (sup1s > 0) {
      licensing.recordSupEvent(sup1s, SupEventTypeEnum.EXPIRED_SUP1);
    }
    if (sup3s > 0) {
      licensing.recordSupEvent(sup3s, SupEventTypeEnum.EXPIRED_SUP3);
    }
    if (decoms > 0) {
      licensing.recordSupEvent(decoms, SupEventTypeEnum.DECOMMISSIONED);
    }
  }

}
