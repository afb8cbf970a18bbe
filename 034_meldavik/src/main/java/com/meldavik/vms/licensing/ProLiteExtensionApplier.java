package com.meldavik.vms.licensing;

import com.meldavik.vms.business.api.Licensing;
import com.meldavik.vms.util.DateTimeUtil;
import com.meldavik.vms.vxs.db.types.LicenseFeatureInfo;
import com.meldavik.vms.vxs.db.types.LicenseInfo;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies the pro lite extension: each feature of the lite licence runs one more year (366 days)
 * from its current expiry.
 */
class ProLiteExtensionApplier {
  private static final Logger log = LoggerFactory.getLogger(ProLiteExtensionApplier.class);

  static final int DEFAULT_PRO_LITE_EXPIRATION_DAYS = 366;

  private final LicensingDao licensingDao;

  ProLiteExtensionApplier(LicensingDao licensingDao) {
    this.licensingDao = licensingDao;
  }

  /**
   * Does nothing when no lite licence is installed. Tampered features, features without an expiry
   * and features already extended once are left alone.
   */
  void apply() {
    LicenseInfo liteLicense = licensingDao.getLicenseWithActivationId(Licensing.P2_LITE_LICENSE_ACTIVATION_ID).orElse(null);
    if (liteLicense == null) {
      return;
    }
    for (LicenseFeatureInfo feature : liteLicense.getFeatures()) {
      if (!licensingDao.featureIsNotTampered(feature)) {
        log.error("Can't update lite feature [{}] expiration because it has been tampered with", feature);
        continue;
      }
      Instant expiration = feature.getExpiration().map(DateTimeUtil::toJava8Instant).orElse(null);
      if (expiration == null) {
        continue;
      }
      Instant install = liteLicense.getInstallation() == null ? null : DateTimeUtil.toJava8Instant(liteLicense.getInstallation());
      // Safeguard against a feature being extended twice
      if (install != null && install.until(expiration, ChronoUnit.DAYS) > DEFAULT_PRO_LITE_EXPIRATION_DAYS + 5) {
        log.error("Can't update lite feature [{}], it has already been extended", feature);
        continue;
      }
      Instant newExpiration = expiration.plus(366, ChronoUnit.DAYS);
      log.info("Updating expiration of [{}] to [{}]", feature, newExpiration);
      licensingDao.updateExpiration(feature.getId(), newExpiration);
    }
  }
}
