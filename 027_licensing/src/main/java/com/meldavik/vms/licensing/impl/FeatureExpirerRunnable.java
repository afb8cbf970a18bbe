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

/**
 * The FeatureExpirerRunnable does all the real heavy lifting. It loads all
 * licenses and collects every feature that is either tampered with (not
 * noTampering, or installation time in the future) or expired, then hands
 * the collected features to the transfer handler.
 * 
 * features = load all 
 * for each f in features:
 *   if (!f.no-tampering || f.installation time is in the future)
 *      mark as expired;
 *   else if (f.expires)
 *      mark as expired;
 * 
 */
public class FeatureExpirerRunnable implements Runnable {

	private static final Logger log = LoggerFactory.getLogger(FeatureExpirerRunnable.class);

	private static final String FEATURE_EXPIRER_LOG_PREFIX = "FEATURE EXPIRER :";

	private final LicensingDao licensingDao;
	private final FeatureDeviceTransferHandler featureDeviceTransferHandler;
	private final ExpirationChecker expirationChecker;

	public FeatureExpirerRunnable(LicensingDao licensingDao, FeatureDeviceTransferHandler featureDeviceTransferHandler, ExpirationChecker expirationChecker) {
		this.licensingDao = licensingDao;
		this.featureDeviceTransferHandler = featureDeviceTransferHandler;
		this.expirationChecker = expirationChecker;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		featureDeviceTransferHandler.transfer(getExpiredFeatures());
	}

	private Set<Feature> getExpiredFeatures() {
		// Instant is an absolute point on the UTC timeline, so local time-zone changes do not
		// affect comparisons. This value is used only for logging context; the tampering check
		// reads the clock again.
		final Instant nowTimestamp = Instant.now(); // this is UTC in case of a server time adjustment.
		final Set<Feature> expiredFeatureSet = new HashSet<>();

		log.info("{} Attempting to retreive all Licenses ...", FEATURE_EXPIRER_LOG_PREFIX);

		// Covers every license, including pending ones. A feature shared by several licenses is
		// collected once because the result is a Set.
		for (License license : licensingDao.getLicenses()) {

			final Set<Feature> licensedFeatures = license.getFeatures();
			log.info("{} Checking the following Features for expiration Licensed Features {}", FEATURE_EXPIRER_LOG_PREFIX, licensedFeatures);

			for (Feature licensedFeature : licensedFeatures) {

				// auto-expire on tampering.
				if (!licensedFeature.isNoTampering() || licensedFeature.getInstallationTime().isAfter(Instant.now())) {
					log.warn("{} Feature [{}, {}] has been TAMPERED with. Expiring.", FEATURE_EXPIRER_LOG_PREFIX, licensedFeature.getId(), licensedFeature.getFeatureName());
					expiredFeatureSet.add(licensedFeature);
				} else {

					// Only reached for untampered features; the date logic lives entirely in
					// ExpirationChecker.
					if (expirationChecker.isExpired(licensedFeature)) {
						log.info("{} Feature [{}, {}] has EXPIRED.", FEATURE_EXPIRER_LOG_PREFIX, licensedFeature.getId(), licensedFeature.getFeatureName());
						expiredFeatureSet.add(licensedFeature);
					}
				}
			}
		}

		if (expiredFeatureSet.isEmpty()) {
			log.info("{} No EXPIRED Features exist at this time.", FEATURE_EXPIRER_LOG_PREFIX);
		} else {
			log.warn("{} EXPIRED Features Found !!!", FEATURE_EXPIRER_LOG_PREFIX);
		}

		return expiredFeatureSet;
	}
}
