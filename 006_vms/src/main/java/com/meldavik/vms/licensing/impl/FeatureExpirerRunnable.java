/*
 * Collects every feature, across all licenses from the dao, that is either tampered with or
 * expired, and hands the resulting set to the FeatureDeviceTransferHandler in a single call. The
 * work is meant to be invoked through run(), which catches runtime exceptions from both the scan
 * and the transfer and logs them, so a failure in one pass does not propagate out of run().
 */
package com.meldavik.vms.licensing.impl;

import com.meldavik.vms.licensing.api.ExpirationChecker;
import com.meldavik.vms.licensing.api.Feature;
import com.meldavik.vms.licensing.api.FeatureDeviceTransferHandler;
import com.meldavik.vms.licensing.api.License;
import com.meldavik.vms.licensing.api.LicensingDao;

import java.time.Instant;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeatureExpirerRunnable implements Runnable {

	private static final Logger log = LoggerFactory.getLogger(FeatureExpirerRunnable.class);
	private static final String FEATURE_EXPIRER_LOG_PREFIX = "FEATURE EXPIRER :";

	private final LicensingDao licensingDao;
	private final FeatureDeviceTransferHandler featureDeviceTransferHandler;
	private final ExpirationChecker expirationChecker;

	public FeatureExpirerRunnable(LicensingDao licensingDao, FeatureDeviceTransferHandler featureDeviceTransferHandler,
			ExpirationChecker expirationChecker) {
		this.licensingDao = licensingDao;
		this.featureDeviceTransferHandler = featureDeviceTransferHandler;
		this.expirationChecker = expirationChecker;
	}

	@Override
	public void run() {
		try {
			// Collection finishes before any transfer starts, so the handler sees the complete set
			// for this pass.
			Set<Feature> expiredFeatures = getExpiredFeatures();
			featureDeviceTransferHandler.transfer(expiredFeatures);
		} catch (RuntimeException ex) {
			log.error("Failed to process feature expiration:", ex);
		}
	}

	private Set<Feature> getExpiredFeatures() {
		Instant now = Instant.now();
		Set<Feature> expiredFeatureSet = new HashSet<>();
		log.info("{} Attempting to retreive all Licenses ...", FEATURE_EXPIRER_LOG_PREFIX);
		for (License license : licensingDao.getLicenses()) {
			Set<Feature> licensedFeatures = license.getFeatures();
			log.info("{} Checking the following Features for expiration Licensed Features {}", FEATURE_EXPIRER_LOG_PREFIX, licensedFeatures);
			for (Feature licensedFeature : licensedFeatures) {
				// A feature counts as tampered when its no-tampering flag is false or its
				// installation time lies in the future. Such a feature is expired regardless of
				// its expiration time, and the expiration check is skipped.
				if (!licensedFeature.isNoTampering()
						|| licensedFeature.getInstallationTime().isAfter(Instant.now())) {
					log.warn("{} Feature [{}, {}] has been TAMPERED with. Expiring.", FEATURE_EXPIRER_LOG_PREFIX, licensedFeature.getId(),
							licensedFeature.getFeatureName());
					expiredFeatureSet.add(licensedFeature);
					continue;
				}
				// Otherwise the decision is left to the ExpirationChecker, which compares the
				// expiration time with the current time.
				if (expirationChecker.isExpired(licensedFeature)) {
					log.info("{} Feature [{}, {}] has EXPIRED.", FEATURE_EXPIRER_LOG_PREFIX, licensedFeature.getId(), licensedFeature.getFeatureName());
					expiredFeatureSet.add(licensedFeature);
				}
			}
		}
		if ( expiredFeatureSet.isEmpty() ) {
			log.info("{} No EXPIRED Features exist at this time.", FEATURE_EXPIRER_LOG_PREFIX);
		}
		else {
			log.warn("{} EXPIRED Features Found !!!", FEATURE_EXPIRER_LOG_PREFIX);
		}
		
		return expiredFeatureSet;
	}

}
