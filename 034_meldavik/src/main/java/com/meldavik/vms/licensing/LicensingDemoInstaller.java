package com.meldavik.vms.licensing;

import com.meldavik.vms.business.api.FeatureName;
import com.meldavik.vms.business.api.Licensing;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Installs the demo licence of a new system: only while no licence at all is installed, and dated
 * from the first demo installation the guardian recorded, so reinstalling does not restart it.
 */
class LicensingDemoInstaller {
  private static final Logger LOG = LoggerFactory.getLogger(LicensingDemoInstaller.class);

  static final int DEFAULT_EVAL_EXPIRATION_DAYS = 60;

  private final LicensingDao licensingDao;
  private final LicenseableVmsType coreType;
  private final DemoLicenseInstallationGuardian demoInstallGuard;

  LicensingDemoInstaller(LicensingDao licensingDao, LicenseableVmsType coreType) {
    this.licensingDao = licensingDao;
    this.coreType = coreType;
    this.demoInstallGuard = new DemoLicenseInstallationGuardian(licensingDao);
  }

  void installDemoIfRelevant() {
    if (demoInstallGuard.demoLicenseShouldBeGenerated()) {
      installDemoLicense();
    }
  }

  /**
   * A professional system gets the evaluation feature (60 days) and the lite licence with four
   * channels (366 days); an enterprise system gets the enterprise evaluation feature (60 days).
   * The installation is recorded last, so a failed install may be tried again.
   */
  private void installDemoLicense() {
    Instant demoInstallTime = demoInstallGuard.getDemoInstallationTime().orElse(Instant.now());
    Instant evalExpiration = demoInstallTime.plus(DEFAULT_EVAL_EXPIRATION_DAYS, ChronoUnit.DAYS);

    if (coreType == LicenseableVmsType.PROFESSIONAL) {
      Set<Feature> evalFeatures = new HashSet<>();
      evalFeatures.add(new FeatureImpl(UUID.randomUUID().toString(), null, demoInstallTime, evalExpiration,
          FeatureName.P2_EVAL.toString(), 0, null, "2"));

      Set<Feature> liteFeatures = new HashSet<>();
      liteFeatures.add(new FeatureImpl(UUID.randomUUID().toString(), 4, demoInstallTime,
          demoInstallTime.plus(ProLiteExtensionApplier.DEFAULT_PRO_LITE_EXPIRATION_DAYS, ChronoUnit.DAYS),
          FeatureName.P2_1C_ADD.toString(), 0, null, "2"));

      licensingDao.installLicense(new LicenseImpl(UUID.randomUUID().toString(), FeatureName.P2_EVAL.toString(), false,
          null, null, evalFeatures, 0));
      licensingDao.installLicense(new LicenseImpl(UUID.randomUUID().toString(), Licensing.P2_LITE_LICENSE_ACTIVATION_ID,
          false, null, null, liteFeatures, 0));
    } else if (coreType == LicenseableVmsType.ENTERPRISE) {
      Set<Feature> evalFeatures = new HashSet<>();
      evalFeatures.add(new FeatureImpl(UUID.randomUUID().toString(), null, demoInstallTime, evalExpiration,
          FeatureName.E2_EVAL.toString(), 0, null, "2"));
      licensingDao.installLicense(new LicenseImpl(UUID.randomUUID().toString(), FeatureName.E2_EVAL.toString(), false,
          null, null, evalFeatures, 0));
    } else {
      LOG.warn("No default demo license applied to system of type [{}]", coreType);
      return;
    }
    demoInstallGuard.recordWhenDemoLicenseWasInstalled();
  }
}
