/*
 * Manages license activation for the VMS. createCapabilityRequest stores a license for a new
 * activation id together with a Flexera request binary. applyLicense (offline) and
 * onlineAutoActivation (through an FNO host) then pass the Flexera response to
 * processFlexeraLicenses. That method filters features, derives support expirations, fulfills the
 * pending license through licensingDao, tries to move devices off eval features and records
 * support events through Licensing. Other methods report the system type and company name, and
 * commission critical manager devices before sending expiring-feature events inside one read-write
 * transaction.
 */
package com.meldavik.vms.licensing;

import com.google.common.annotations.VisibleForTesting;
import com.meldavik.vms.business.api.FeatureName;
import com.meldavik.vms.business.api.Licensing;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.licensing.flexera.FlexeraFeature;
import com.meldavik.vms.licensing.flexera.FlexeraLicense;
import com.meldavik.vms.licensing.flexera.FlexeraProcessor;
import com.meldavik.vms.licensing.flexera.FnoHostNotFoundException;
import com.meldavik.vms.licensing.flexera.FnoOperationFailedException;
import com.meldavik.vms.licensing.flexera.InvalidLicenseException;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Package-private service whose state is all held in its collaborators; the class keeps no license
 * data of its own.
 */
class VmsLicensing {

    private static final Logger log = LoggerFactory.getLogger(VmsLicensing.class);

    private final LicensingDao licensingDao;
    private final LicenseableVmsType coreType;
    private final FlexeraProcessor flexeraProcessor;
    private final ProLiteExtensionApplier liteExtensionApplier;
    private final ExpirationChecker expirationChecker;
    /**
     * Unlike the fields above, licensing and datastore are neither final nor null-checked; they
     * are used only for support events and for the transaction in
     * sendExpiringEventsForExpiringFeatures.
     */
    private Licensing licensing;
    private DataStore datastore;

    @Inject
    VmsLicensing(final LicensingDao licensingDao,
                 final LicenseableVmsType coreType,
                 final FlexeraProcessor flexeraProcessor,
                 final ProLiteExtensionApplier liteExtensionApplier,
                 final ExpirationChecker expirationChecker,
                 final Licensing licensing,
                 final DataStore datastore) {

        // Each required collaborator fails fast with a named NullPointerException, so a missing
        // binding shows up at construction rather than on first use.
        this.licensingDao = Objects.requireNonNull(licensingDao, "LicenseDao is required");
        this.coreType = Objects.requireNonNull(coreType, "LicenseableVmsType is required");
        this.liteExtensionApplier = Objects.requireNonNull(liteExtensionApplier, "ProLiteExtensionApplier is required");
        this.flexeraProcessor = Objects.requireNonNull(flexeraProcessor, "FlexeraProcessor is required");
        this.expirationChecker = Objects.requireNonNull(expirationChecker, "ExpirationChecker is required");
        this.licensing = licensing;
        this.datastore = datastore;
    }

    /**
     * Rejects an activation id already in the system, then installs a new license with a random
     * UUID id, the generated request and the requested count, and returns it as read back from the
     * DAO.
     */
    License createCapabilityRequest(final String activationId, final int numberOfLicensesToRequest)
        throws ActivationConflictException {
        // Any stored license with this activation id counts, fulfilled or not, so the same
        // activation can never be requested twice.
        if (licensingDao.getLicenseWithActivationId(activationId).isPresent()) {
            throw new ActivationConflictException("Activation already in system: " + activationId);
        }
        final byte[] activationRequest = flexeraProcessor.generateActivationRequest(activationId, numberOfLicensesToRequest);

        final License license = new LicenseImpl(
            UUID.randomUUID().toString(),
            activationId,
            true,
            activationRequest,
            null,
            null,
            numberOfLicensesToRequest);

        licensingDao.installLicense(license);

        // Returning the stored copy gives callers what the DAO persisted; get() throws if the
        // license cannot be read back.
        return getLicense(license.getId()).get();
    }

    /**
     * Offline path: the caller supplies the response file, and the result holds the names of the
     * features that were actually installed.
     */
    Set<String> applyLicense(final byte[] licenseFile) throws InvalidLicenseException, IncompatibleLicenseException {
        final Set<String> newFeatureNames = new HashSet<>();
        final List<FlexeraLicense> flexeraLicenses = flexeraProcessor.translateFlexeraResponse(licenseFile);

        newFeatureNames.addAll(processFlexeraLicenses(flexeraLicenses));

        return newFeatureNames;
    }

    /**
     * Installs the features from each response license into its pending license and returns all
     * installed feature names, or an empty set for an empty list.
     */
    @VisibleForTesting
    protected Set<String> processFlexeraLicenses(final List<FlexeraLicense> flexeraLicenses)
        throws InvalidLicenseException, IncompatibleLicenseException {

        // Strict checks apply only to a single-license response: a missing or already fulfilled
        // license, or any incompatible feature, throws before anything is stored. With several
        // licenses the same cases are logged and skipped per license or feature instead.
        if (flexeraLicenses.size() == 1) {
            FlexeraLicense flexeraLicense = flexeraLicenses.get(0);
            LicenseInfo license = licensingDao.getLicenseWithActivationId(flexeraLicense.getActivationId()).orElse(null);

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
            String activationId = flexeraLicense.getActivationId();
            LicenseInfo license = licensingDao.getLicenseWithActivationId(activationId).orElse(null);

            if (license == null) {
                log.warn("Response included unknown license activation {}", activationId);
                continue;
            }

            // Already fulfilled licenses are skipped, so replaying a response installs nothing
            // twice.
            if (license.isFulfilled()) {
                continue;
            }

            final Set<LicenseFeatureInfo> newFeaturesForThisLicense = new HashSet<>();
            // Evaluated once per license, before any of its features are stored.
            final boolean systemHasLiteExtension = systemHasLiteExtension();
            // Support events are collected here and recorded only after the license has been
            // fulfilled below.
            final List<Pair<Double, SupEventTypeEnum>> supEvents = new ArrayList<>();

            for (FlexeraFeature flexFeature : flexeraLicense.getFeatures()) {

                if (!featureCompatibleWithVmsType(flexFeature)) {
                    log.warn("Response included incompatible license feature {}", flexFeature.getName());
                    continue;
                }

                final String featureName = flexFeature.getName();

                if (featureName == null) {
                    log.warn("Feature {} does not match a known feature", flexFeature.getName());
                    continue;
                }
                // A lite extension already present on the system is not installed or applied
                // again.
                if (systemHasLiteExtension && FeatureName.P2_LITE_EXT.is(featureName)) {
                    log.warn("Response included demo extension which has already been applied");
                    continue;
                }

                // Expiration becomes a Joda DateTime, or null when the feature has none.
                DateTime expiration = flexFeature.getExpiration()
                    .map(DateTimeUtil::fromJava8)
                    .orElse(null);
                Integer count = flexFeature.getAllotment();

                // A name that is not a FeatureName is kept only if it is a VX SKU, and such
                // features skip the per-name rules below.
                FeatureName featureNameEnum = FeatureName.fromString(featureName).orElse(null);
                if (featureNameEnum == null) {
                    if (!FeatureName.isVxSku(featureName)) {
                        log.warn("Feature [{}] not recognized. Skipping.", featureName);
                        continue;
                    } //else is a VX sku
                } else {
                    if (featureNameEnum.requiresExpirationBeforeInstall() && expiration == null) {
                        log.warn("Feature [{}] requires an expiration. Skipping.", featureName);
                        continue;
                    }
                    // A null or zero count is treated as unlimited, which these features may not
                    // have.
                    if (featureNameEnum.requiresCount() && (count == null || count == 0)) {
                        log.warn("Count on feature [{}] not allowed to be infinite. Skipping.", featureName);
                        continue;
                    }
                    if (featureNameEnum.isOnlyInternallyGenerated()) {
                        log.warn("Cannot install feature [{}] which should only be internally generated. Skipping.", featureName);
                        continue;
                    }
                }

                // Support features ignore any expiration in the response: SUP1 expires 365 days
                // after the issue date and SUP3 expires 1095 days after it.
                if (featureNameEnum != null) {
                    if (featureNameEnum.isSup1()) {
                        expiration = DateTimeUtil.fromJava8(flexFeature.getIssued()).plusDays(365);
                    } else if (featureNameEnum.isSup3()) {
                        expiration = DateTimeUtil.fromJava8(flexFeature.getIssued()).plusDays(1095);
                    }
                }

                // Each feature gets a fresh UUID, links to the pending license and defaults to
                // version "1.0" when Flexera gives none.
                final LicenseFeatureInfo feature = LicenseFeatureInfo.builder()
                    .parent(license)
                    .id(UUID.randomUUID().toString())
                    .count(count)
                    .expiration(expiration)
                    .name(featureName)
                    .version(Optional.ofNullable(flexFeature.getVersion()).orElse("1.0"))
                    .build();

                newFeaturesForThisLicense.add(feature);
                allNewFeatureNames.add(featureName);

                // These side effects run while features are still being collected, before
                // fulfillPendingLicense stores anything.
                if (FeatureName.P2_LITE_EXT.is(featureName)) {
                    liteExtensionApplier.apply();
                } else if (FeatureName.E2_EVAL_EXT.is(featureName)) {
                    // The eval extension copies its own expiration onto the enterprise eval
                    // license; a missing expiration is passed as null and only logged there.
                    changeEnterpriseEvalExpiration((Instant) flexFeature.getExpiration().map(ChronoZonedDateTime::toInstant).orElse(null));
                }
                // The event value is the feature count, or Integer.MAX_VALUE when no count is set,
                // as a double.
                if (FeatureName.P2_1C_SUP1.is(featureName) || FeatureName.E2_1C_SUP1.is(featureName)) {
                    supEvents.add(Pair.of(feature.getCount().orElse(Integer.MAX_VALUE).doubleValue(),
                        SupEventTypeEnum.INSTALLED_SUP1));
                } else if (FeatureName.P2_1C_SUP3.is(featureName) || FeatureName.E2_1C_SUP3.is(featureName)) {
                    supEvents.add(Pair.of(feature.getCount().orElse(Integer.MAX_VALUE).doubleValue(),
                        SupEventTypeEnum.INSTALLED_SUP3));
                } else if (FeatureName.E2_SUP_EXT_1C1D.is(featureName) || FeatureName.P2_SUP_EXT_1C1D.is(featureName)) {
                    // Extension counts are divided by 365.0, so a count of 730 records an
                    // extension of 2.0.
                    supEvents.add(Pair.of(feature.getCount().orElse(Integer.MAX_VALUE).doubleValue() / 365.0,
                        SupEventTypeEnum.EXTENDED_SUP));
                }
            }

            if (newFeaturesForThisLicense.isEmpty()) {
                //we still want to mark the temporary license which had no features as fulfilled
                log.info("License {} has no valid features, marking as fulfilled anyways", license.getId());
            }

            // Fulfillment stores the raw response bytes with the accepted features, even when no
            // feature was accepted.
            licensingDao.fulfillPendingLicense(
                license,
                flexeraLicense.getLicenseResponse(),
                newFeaturesForThisLicense);
            // Runs after each fulfilled license, so devices can move onto capacity the license
            // just added.
            moveDevicesOffOfEvalFeaturesWherePossible();
            for (Pair<Double, SupEventTypeEnum> supEvent : supEvents) {
                licensing.recordSupEvent(supEvent.getLeft(), supEvent.getRight());
            }
        }

        return allNewFeatureNames;
    }

    /**
     * For every active eval feature, tries to move each device it counts onto a non-eval feature.
     * A device that does not fit is logged and left in place, and the loop carries on with the
     * rest.
     */
    private void moveDevicesOffOfEvalFeaturesWherePossible() {
        Set<Feature> evalFeatures = getEvalFeatures(coreType);

        for (Feature evalFeature : evalFeatures) {
            Set<DeviceInfo> evalCommissionedDevices = licensingDao.getDevices(evalFeature.getDeviceToCount().keySet());
            for (DeviceInfo device : evalCommissionedDevices) {
                try {
                    licensingDao.moveCountExcludeEvalBestEffort(device, evalFeature.getId());
                } catch (LicenseCountExceededException e) {
                    log.info("Couldn't move device [{}] off eval feature during apply-license event", device, e);
                }
            }
        }
    }

    /**
     * Enterprise systems use the E2 eval feature; every other VMS type uses the P2 one.
     */
    private Set<Feature> getEvalFeatures(LicenseableVmsType vmsType) {
        final String evalFeatureName;
        if (vmsType == LicenseableVmsType.ENTERPRISE) {
            evalFeatureName = FeatureName.E2_EVAL.toString();
        } else {
            evalFeatureName = FeatureName.P2_EVAL.toString();
        }
        final Set<Feature> evalFeatures = licensingDao.getActiveFeaturesForName(evalFeatureName);
        return evalFeatures;
    }

    /**
     * Finds the license whose activation id is the E2_EVAL name and does nothing if none exists.
     * Only features the DAO reports as untampered get the new expiration; the others are logged.
     */
    private void changeEnterpriseEvalExpiration(final Instant expiration) {
        LicenseInfo evalLicense = licensingDao.getLicenseWithActivationId(FeatureName.E2_EVAL.toString()).orElse(null);

        if (evalLicense != null) {
            for (LicenseFeatureInfo feature : evalLicense.getFeatures()) {

                if (licensingDao.featureIsNotTampered(feature)) {
                    if (expiration != null) {
                        log.info("Updating expiration of [{}] to [{}]", feature, expiration);
                        licensingDao.updateExpiration(feature.getId(), expiration);
                    } else {
                        log.error("The [{}] feature has no expiration. This is a violation of terms and conditions", FeatureName.E2_EVAL);
                    }
                } else {
                    log.error("Can't update feature [{}] expiration because it has been tampered with", feature);
                }
            }
        }
    }

    /**
     * True when any license returned by the DAO, pending or not, holds a P2 lite extension
     * feature.
     */
    private boolean systemHasLiteExtension() {
        boolean systemHasLiteExtension = licensingDao.getLicenses().stream()
            .anyMatch(li -> containsLiteExtension(li.getFeatures()));
        return systemHasLiteExtension;
    }

    /**
     * An E2 name fits only an enterprise system and a P2 name only a professional one, while a
     * name with neither prefix fits every type; for example, an E2 feature on a professional
     * system returns false.
     */
    private boolean featureCompatibleWithVmsType(final FlexeraFeature flexFeature) {
        final String featureName = flexFeature.getName();
        return (featureName.startsWith("E2") && coreType == LicenseableVmsType.ENTERPRISE
            || featureName.startsWith("P2") && coreType == LicenseableVmsType.PROFESSIONAL)
            || (!featureName.startsWith("E2") && !featureName.startsWith("P2"));
    }

    private boolean containsLiteExtension(final Set<Feature> featureSet) {
        for (final Feature feature : featureSet) {
            if (FeatureName.P2_LITE_EXT.is(feature.getFeatureName())) {
                return true;
            }
        }
        return false;
    }

    Optional<License> getLicense(final String licenseId) {
        return licensingDao.getLicense(licenseId);
    }

    Optional<String> getCompanyName() {
        return licensingDao.getCompanyName();
    }

    /**
     * The first non-pending license with a license binary and an untampered, unexpired feature
     * makes the system licensed. The result then depends on coreType, not on the feature. Any type
     * other than professional or enterprise throws, and with no such license the result is
     * unlicensed.
     */
    LicenseSystemType getSystemType() {
        for (License license : licensingDao.getLicenses()) {
            if (license.isPending()) {
                continue;
            }
            for (Feature feature : license.getFeatures()) {
                if (feature.isNoTampering()
                    && !expirationChecker.isExpired(feature)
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

    void setCompanyName(final String name) {
        licensingDao.setCompanyName(name);
    }

    /**
     * Online path: stores the capability request first, then sends its binary to the FNO host and
     * processes the reply. If the FNO call throws, the license stored by createCapabilityRequest
     * is left in place.
     */
    Set<String> onlineAutoActivation(final URI fnoHost, final String activationId,
                                     final int numberOfLicensesToRequest)
        throws FnoHostNotFoundException, FnoOperationFailedException, InvalidLicenseException,
        IncompatibleLicenseException, ActivationConflictException {

        final Set<String> newFeatureNames = new HashSet<>();

        final License license = createCapabilityRequest(activationId, numberOfLicensesToRequest);

        List<FlexeraLicense> flexeraLicenses =
            flexeraProcessor.autoActivateThroughFno(license.getRequestBinary().get(), fnoHost);
        log.debug("Flexera returned {}", flexeraLicenses);

        newFeatureNames.addAll(processFlexeraLicenses(flexeraLicenses));

        return newFeatureNames;
    }

    /**
     * Commissions each uncommissioned critical manager device and returns false at the first
     * failure, leaving devices commissioned before it as they are. It returns true when there are
     * no devices or all of them succeed.
     */
    boolean ensureApplicationIsLicensed() {
        for (DeviceInfo dev : licensingDao.getCriticalManagerDevices()) {
            if (!dev.isCommissioned()) {
                try {
                    licensingDao.commissionDevice(dev);
                } catch (Exception ex) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Commissioning and expiry events share one transaction, which commits even when licensing
     * fails. An exception skips the commit and try-with-resources closes the transaction.
     */
    void sendExpiringEventsForExpiringFeatures() {
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            if (ensureApplicationIsLicensed()) {
                expirationChecker.sendExpiringEventsForExpiringFeatures();
            }
            tx.commit();
        }
    }

}
