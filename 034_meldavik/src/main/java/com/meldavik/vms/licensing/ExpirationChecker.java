package com.meldavik.vms.licensing;

import com.meldavik.vms.util.DateTimeUtil;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.LicenseFeatureDeviceInfo;
import com.meldavik.vms.vxs.db.types.LicenseFeatureInfo;
import com.meldavik.vms.vxs.db.types.LicenseInfo;

import java.time.Instant;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;

/**
 * Decides whether a feature has expired, and warns about features that will expire soon.
 */
class ExpirationChecker {
  /**
   * How far ahead an expiry is announced.
   */
  static final int EXPIRING_WARNING_DAYS = 30;

  private final LicensingDao licensingDao;
  private final LicensingEventHandler eventHandler;

  ExpirationChecker(LicensingDao licensingDao, LicensingEventHandler eventHandler) {
    this.licensingDao = licensingDao;
    this.eventHandler = eventHandler;
  }

  /**
   * A feature without an expiration never expires; one whose expiration is now or past has.
   */
  boolean isExpired(Feature feature) {
    return feature.getExpirationTime().map(expiration -> !expiration.isAfter(Instant.now())).orElse(false);
  }

  /**
   * Sends one event per visible, untrashed, unexpired and untampered feature that expires within
   * the warning period. A feature that a critical manager device draws from is announced as a
   * critical expiry, since the system stops being licensed with it.
   */
  void sendExpiringEventsForExpiringFeatures() {
    DateTime now = DateTime.now();
    DateTime horizon = now.plusDays(EXPIRING_WARNING_DAYS);
    Set<String> criticalDeviceIds = licensingDao.getCriticalManagerDevices().stream()
        .map(DeviceInfo::getId).collect(Collectors.toSet());

    for (LicenseInfo license : licensingDao.getLicenseInfos()) {
      for (LicenseFeatureInfo feature : license.getFeatures()) {
        DateTime expiration = feature.getExpiration().orElse(null);
        if (expiration == null || feature.isTrashed() || feature.isExpired() || feature.isHidden() == Boolean.TRUE
            || !expiration.isAfter(now) || expiration.isAfter(horizon) || !licensingDao.featureIsNotTampered(feature)) {
          continue;
        }
        boolean critical = feature.getDevices().stream()
            .map(LicenseFeatureDeviceInfo::getDevice)
            .anyMatch(device -> criticalDeviceIds.contains(device.getId()));
        Instant expiresAt = DateTimeUtil.toJava8Instant(expiration);
        if (critical) {
          eventHandler.criticalLicenseExpiring(feature.getName(), expiresAt);
        } else {
          eventHandler.licenseExpiring(feature.getName(), expiresAt);
        }
      }
    }
  }
}
