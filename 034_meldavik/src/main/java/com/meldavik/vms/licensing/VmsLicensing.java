package com.meldavik.vms.licensing;

import com.google.common.annotations.VisibleForTesting;
import com.meldavik.vms.business.api.FeatureName;
import com.meldavik.vms.business.api.Licensing;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.licensing.api.LicenseSystemType;
import com.meldavik.vms.licensing.flexera.processor.api.FlexeraFeature;
import com.meldavik.vms.licensing.flexera.processor.api.FlexeraLicense;
import com.meldavik.vms.licensing.flexera.processor.api.FlexeraProcessor;
import com.meldavik.vms.licensing.flexera.processor.api.FnoHostNotFoundException;
import com.meldavik.vms.licensing.flexera.processor.api.FnoOperationFailedException;
import com.meldavik.vms.licensing.flexera.processor.api.InvalidLicenseException;
import com.meldavik.vms.serenity.types.SupEventTypeEnum;
import com.meldavik.vms.util.DateTimeUtil;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.LicenseFeatureInfo;
import com.meldavik.vms.vxs.db.types.LicenseInfo;

import java.net.URI;
import java.time.Instant;
import java.time.chrono.ChronoZonedDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.joda.time.Hours;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns Flexera activation requests and responses into stored licenses and features, and works out
 * the system type from what is installed.
 */
class VmsLicensing {

	private static final Logger log = LoggerFactory.getLogger(VmsLicensing.class);

	private final LicensingDao licensingDao;
	private final LicenseableVmsType coreType;
	private final FlexeraProcessor flexeraProcessor;
	private final ProLiteExtensionApplier liteExtensionApplier;
	private final ExpirationChecker expirationChecker;

	private Licensing licensing;
	private DataStore datastore;

	@Inject
	VmsLicensing(LicensingDao licensingDao, LicenseableVmsType coreType, FlexeraProcessor licensingProcessor,
			ProLiteExtensionApplier liteExtensionApplier, ExpirationChecker expirationChecker, Licensing licensing,
			DataStore datastore) {
		this.licensingDao = Objects.requireNonNull(licensingDao, "LicenseDao is required");
		this.coreType = Objects.requireNonNull(coreType, "LicenseableVmsType is required");
		this.liteExtensionApplier = Objects.requireNonNull(liteExtensionApplier, "ProLiteExtensionApplier is required");
		this.flexeraProcessor = Objects.requireNonNull(licensingProcessor, "FlexeraProcessor is required");
		this.expirationChecker = Objects.requireNonNull(expirationChecker, "ExpirationChecker is required");
		this.licensing = licensing;
		this.datastore = datastore;
	}

	/**
	 * Create a capability request for the given activation and store it as a
	 * pending license.
	 * 
	 * @param activationId
	 *            Entitlement id sent from FNO to order license(s)
	 * @param numberToRequest
	 *            number of licenses to request
	 * @return the newly stored pending license
	 * @throws ActivationConflictException
	 *             if a license with the same {@code activationId} already exists
	 */
	License createCapabilityRequest(String activationId, int numberToRequest) throws ActivationConflictException {
		// One pending or fulfilled license per activation id; a second request for the same id is
		// rejected before Flexera is called.
		if (licensingDao.getLicenseWithActivationId(activationId).isPresent()) {
			throw new ActivationConflictException("Activation already in system: " + activationId);
		}

		byte[] activationRequest = flexeraProcessor.generateActivationRequest(activationId, numberToRequest);

		// just a local record of request, not really a License per Flexera
		License license = new LicenseImpl(UUID.randomUUID().toString(), activationId, true, activationRequest, null,
				null, numberToRequest);

		licensingDao.installLicense(license);

		// Read back through the DAO so the caller gets the stored form rather than the local
		// object.
		return getLicense(license.getId()).get();
	}

	/**
	 * 
	 * @param licenseFile
	 *            binary license response
	 * @return newly added feature names
	 * @throws InvalidLicenseException
	 */
	Set<String> applyLicense(final byte[] licenseFile) throws InvalidLicenseException, IncompatibleLicenseException {
		// process the binary file into individual FlexeraLicense objects
		Set<String> newFeatureNames = new HashSet<>();

		List<FlexeraLicense> flexeraLicenses = flexeraProcessor.translateFlexeraResponse(licenseFile);

		newFeatureNames.addAll(processFlexeraLicenses(flexeraLicenses));

		return newFeatureNames;
	}

	/**
	 * A single license is checked strictly and fails as a whole; when there are several, bad
	 * licenses or features are logged and skipped one at a time.
	 */
	@VisibleForTesting
	protected Set<String> processFlexeraLicenses(final List<FlexeraLicense> flexeraLicenses)
			throws InvalidLicenseException, IncompatibleLicenseException {

		// a single incoming license must match a pending activation and every
		// feature must be compatible, otherwise an exception is thrown
		if (flexeraLicenses.size() == 1) {
			FlexeraLicense flexeraLicense = flexeraLicenses.get(0);
			LicenseInfo license = licensingDao.getLicenseWithActivationId(flexeraLicense.getActivationId())
					.orElse(null);

			if (license == null || license.isFulfilled()) {
				throw new InvalidLicenseException("A pending license doesn't exist for the given activation");
			}

			for (FlexeraFeature flexFeature : flexeraLicense.getFeatures()) {
				if (!featureCompatibleWithVmsType(flexFeature)) {
					throw new IncompatibleLicenseException("The license is incompatible with this VMS");
				}
			}
		}

		Set<String> allNewFeatureNames = new HashSet<>();

		for (FlexeraLicense flexeraLicense : flexeraLicenses) {

			// Fetch the pending license that we're fulfilling
			String activationId = flexeraLicense.getActivationId();
			LicenseInfo license = licensingDao.getLicenseWithActivationId(activationId).orElse(null);

			// detected a invalid activation
			if (license == null) {
				log.warn("Response included unknown license activation {}", activationId);
				continue;
			}

			// Don't allow re-applying of a license that is already fulfilled
			if (license.isFulfilled()) {
				continue;
			}

			Set<LicenseFeatureInfo> newFeaturesForThisLicense = new HashSet<>();

			// Read once per license, so a second lite extension in the same response is not caught
			// here.
			boolean systemHasLiteExtension = systemHasLiteExtension();
			List<Pair<Double, SupEventTypeEnum>> supEvents = new ArrayList<>();

			// The order of checks matters: vendor prefix, then known name or VX SKU, then
			// per-feature rules, then expiration overrides and stacking.
			for (FlexeraFeature flexFeature : flexeraLicense.getFeatures()) {

				if (!featureCompatibleWithVmsType(flexFeature)) {
					log.warn("Response included incompatible license feature {}", flexFeature.getName());
					continue;
				}

				String featureName = flexFeature.getName();

				// Null only after the compatibility check, which already calls startsWith on the
				// name, so a null name throws before this point.
				if (featureName == null) {
					log.warn("Feature {} does not match a known feature", flexFeature.getName());
					continue;
				}
				
				if (systemHasLiteExtension && FeatureName.P2_LITE_EXT.is(featureName)) {
					// attempting to apply the lite extension, but we already have one!
					log.warn("Response included demo extension which has already been applied");
					continue;
				}

				DateTime expiration = flexFeature.getExpiration().map(ChronoZonedDateTime::toInstant).map(DateTimeUtil::fromJava8).orElse(null);

				// recall that Flexera uses null as Infinity, so a null count is okay here.
				Integer count = flexFeature.getAllotment();

				FeatureName featureNameEnum = FeatureName.fromString(featureName).orElse(null);

				if (featureNameEnum == null) {
					// Names with no enum value are kept only when they are VX SKUs.
					if (!FeatureName.isVxSku(featureName)) {
						log.warn("Feature [{}] not recognized. Skipping.", featureName);
						continue;
					}
				} else {
					if (featureNameEnum.requiresExpirationBeforeInstall() && expiration == null) {
						// has to have an expiration to be installed
						log.warn("Feature [{}] requires an expiration. Skipping.", featureName);
						continue;
					}

					if (featureNameEnum.requiresCount() && (count == null || count == 0)) {
						// count must be present and non-zero
						log.warn("Count on feature [{}] not allowed to be infinite. Skipping.", featureName);
						continue;
					}

					if (featureNameEnum.isOnlyInternallyGenerated()) {
						log.warn("Cannot install feature [{}] which should only be internally generated. Skipping.",
								featureName);
						continue;
					}
				}

				// SUP1 and SUP3 expirations come from the issue date plus 365 or 1095 days,
				// replacing any expiration Flexera sent.
				if (featureNameEnum != null) {
					if (featureNameEnum.isSup1()) {
						expiration = DateTimeUtil.fromJava8(flexFeature.getIssued()).plusDays(365);
					} else if (featureNameEnum.isSup3()) {
						expiration = DateTimeUtil.fromJava8(flexFeature.getIssued()).plusDays(1095);
					}
				}

				// Runs after the SUP override, so a feature that is both SUP and SKU stacks the
				// overridden date.
				if (FeatureName.isVxSku(featureName)) {
					expiration = stackSkuAndGetExpiration(featureName, expiration,
							DateTimeUtil.fromJava8(flexFeature.getIssued()));
				}

				LicenseFeatureInfo feature = LicenseFeatureInfo.builder()
						.parent(license)
						.id(UUID.randomUUID().toString())
						.count(count)
						.expiration(expiration)
						.name(featureName)
						.version(Optional.ofNullable(flexFeature.getVersion()).orElse("1.0"))
						.build();

				newFeaturesForThisLicense.add(feature);
				allNewFeatureNames.add(featureName);

				if (FeatureName.P2_LITE_EXT.is(featureName)) {
					liteExtensionApplier.apply();
				} else if (FeatureName.E2_EVAL_EXT.is(featureName)) {
					changeEnterpriseEvalExpiration(
							flexFeature.getExpiration().map(ChronoZonedDateTime::toInstant).orElse(null));
				}

				if (FeatureName.P2_1C_SUP1.is(featureName) || FeatureName.E2_1C_SUP1.is(featureName)) {
					supEvents.add(Pair.of(
							(double) feature.getCount().orElse(Integer.MAX_VALUE), SupEventTypeEnum.INSTALLED_SUP1));
				} else if (FeatureName.P2_1C_SUP3.is(featureName) || FeatureName.E2_1C_SUP3.is(featureName)) {
					supEvents.add(Pair.of(
							(double) feature.getCount().orElse(Integer.MAX_VALUE), SupEventTypeEnum.INSTALLED_SUP3));
				} else if (FeatureName.E2_SUP_EXT_1C1D.is(featureName) || FeatureName.P2_SUP_EXT_1C1D.is(featureName)) {
					// day based extension, converted to years
					double count1C1D = (double) feature.getCount().orElse(Integer.MAX_VALUE) / 365;
					supEvents.add(Pair.of(count1C1D, SupEventTypeEnum.EXTENDED_SUP));
				}
			}

			if (newFeaturesForThisLicense.isEmpty()) {
				log.info("License {} has no valid features, marking as fulfilled anyways", license.getId());
			}
			// Fulfilling even with no features stops the same activation from being applied again.
			licensingDao.fulfillPendingLicense(license, newFeaturesForThisLicense);
			licensingDao.shiftToHigherPriorityFeaturesWherePossible();

			// SUP events are recorded once the license has been fulfilled
			for(Pair<Double, SupEventTypeEnum> supEvent : supEvents){
				licensing.recordSupEvent(supEvent.getLeft(), supEvent.getRight());
			}
		}
		return allNewFeatureNames;
	}

	private DateTime stackSkuAndGetExpiration(String featureName, DateTime incomingExpiration,
			DateTime incomingIssued) {
		// The existing visible SKU is hidden even when its expiration is not stacked onto the new
		// one.
		LicenseFeatureInfo existingSkuFeature = licensingDao.getVisibleSkuFeature(featureName).orElse(null);
		if (existingSkuFeature != null) {
			existingSkuFeature.setHidden(true);

			DateTime existingExpiration = existingSkuFeature.getExpiration().orElse(null);
			// Time left on an unexpired SKU carries over: an existing expiry 10 days ahead plus a
			// 30-day incoming term gives 40 days from now. A negative incoming term counts as 0.
			if (existingExpiration != null && incomingExpiration != null && existingExpiration.isAfterNow()) {
				int hours = Math.max(0, Hours.hoursBetween(incomingIssued, incomingExpiration).getHours());
				return existingExpiration.plusHours(hours);
			}

		}
		return incomingExpiration;
	}

	private void changeEnterpriseEvalExpiration(Instant java8Expiration) {
		LicenseInfo evalLicense = licensingDao.getLicenseWithActivationId(FeatureName.E2_EVAL.toString()).orElse(null);
		if (evalLicense != null) {
			for (LicenseFeatureInfo feature : evalLicense.getFeatures()) {
				// Only features that pass the tamper check are updated; a null expiration is
				// logged and leaves the feature unchanged.
				if (licensingDao.featureIsNotTampered(feature)) {
					if (java8Expiration != null) {
						log.info("Updating expiration of [{}] to [{}]", feature, java8Expiration);
						licensingDao.updateExpiration(feature.getId(), java8Expiration);
					} else {
						log.error("The [{}] feature has no expiration. This is a violation of terms and conditions",
								FeatureName.E2_EVAL);
					}
				} else {
					log.error("Can't update feature [{}] expiration because it has been tampered with", feature);
				}
			}
		}
	}

	private boolean systemHasLiteExtension() {
		boolean systemHasLiteExtension = licensingDao.getLicenses().stream()
				.anyMatch(li -> containsLiteExtension(li.getFeatures()));
		return systemHasLiteExtension;
	}

	private boolean featureCompatibleWithVmsType(FlexeraFeature flexFeature) {
		String featureName = flexFeature.getName();
		// E2 names need an enterprise core and P2 names a professional one; any other prefix fits
		// both.
		return (featureName.startsWith("E2") && coreType == LicenseableVmsType.ENTERPRISE)
				|| (featureName.startsWith("P2") && coreType == LicenseableVmsType.PROFESSIONAL)
				|| (!featureName.startsWith("E2") && !featureName.startsWith("P2"));
	}

	private boolean containsLiteExtension(Set<Feature> featureSet) {
		for (Feature feature : featureSet) {
			if (FeatureName.P2_LITE_EXT.is(feature.getFeatureName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Get a license by its id
	 * 
	 * @return the license, or empty
	 */
	Optional<License> getLicense(String licenseId) {
		return licensingDao.getLicense(licenseId);
	}

	/**
	 * @return Company Name set, or empty
	 */
	Optional<String> getCompanyName() {
		return licensingDao.getCompanyName();
	}

	/**
	 * Returns a system type if it exists, then based on core type it should only
	 * return a pro or an ent system.
	 * 
	 * @return a system that includes an active pro or an ent system based on core
	 *         type
	 */
	LicenseSystemType getSystemType() {
		// Any fulfilled license with one untampered, unexpired feature and a stored binary counts
		// as licensed; only the core type decides pro or ent.
		for (License license : licensingDao.getLicenses()) {
			if (license.isPending()) {
				continue;
			}
			for (Feature feature : license.getFeatures()) {
				if (feature.isNoTampering() && !expirationChecker.isExpired(feature)
						&& license.getLicenseBinary().isPresent()) {
					if (coreType == LicenseableVmsType.PROFESSIONAL) {
						return LicenseSystemType.pro;
					} else if (coreType == LicenseableVmsType.ENTERPRISE) {
						return LicenseSystemType.ent;
					} else {
						throw new RuntimeException("Unexpected vms type " + coreType);
					}
				}
			}
		}
		return LicenseSystemType.unlicensed;
	}

	/**
	 * Set the company name
	 * 
	 * @param companyName
	 *            company name to use
	 */
	void setCompanyName(String companyName) {
		licensingDao.setCompanyName(companyName);
	}

	Set<String> onlineAutoActivation(URI fnoHost, String activationId, int numberOfLicensesToRequest)
			throws FnoHostNotFoundException, FnoOperationFailedException, InvalidLicenseException,
			IncompatibleLicenseException, ActivationConflictException {

		Set<String> newFeatureNames = new HashSet<>();

		// Create the capability request
		License license = createCapabilityRequest(activationId, numberOfLicensesToRequest);

		// Exchange the request for a response
		List<FlexeraLicense> flexeraLicenses = flexeraProcessor
				.autoActivateThroughFno(license.getRequestBinary().get(), fnoHost);

		log.debug("Flexera returned {}", flexeraLicenses);

		// Process the signed flexera license
		newFeatureNames.addAll(processFlexeraLicenses(flexeraLicenses));

		return newFeatureNames;
	}

	/**
	 * Commissions every critical manager device that is not yet commissioned.
	 * 
	 * @return false if commissioning any of these devices failed
	 */
	boolean ensureApplicationIsLicensed() {
		for (DeviceInfo dev : licensingDao.getCriticalManagerDevices()) {
			if (!dev.isCommissioned()) {
				try {
					// Stops at the first failure, so devices later in the list stay
					// uncommissioned.
					licensingDao.commissionDevice(dev);
				} catch (Exception ex) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Sends expiring events for features that are about to expire, provided the
	 * application is licensed.
	 */
	void sendExpiringEventsForExpiringFeatures() {
		// The commissioning done by ensureApplicationIsLicensed and the expiring events share one
		// transaction, which is committed even when commissioning fails.
		try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
			if (ensureApplicationIsLicensed()) {
				expirationChecker.sendExpiringEventsForExpiringFeatures();
			}
			tx.commit();
		}
	}
}
