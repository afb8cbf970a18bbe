/*
 * Runs the VMS licensing lifecycle and its activation flow, and answers licensing queries from the
 * stored licenses. An activation first stores a pending license that carries the Flexera request
 * binary. The response comes either from an uploaded file or from an online FNO call, and both
 * paths go through processFlexeraLicenses. That method fulfills each matching pending license with
 * the features that pass the compatibility and extension checks, then raises events. System type,
 * application licensing and upgradeability are read from the DAO state, while commissioning and
 * expiry are passed on to the injected collaborators.
 */
package com.meldavik.vms.licensing.impl;

import com.google.common.annotations.VisibleForTesting;
import com.meldavik.vms.licensing.api.ActivationConflictException;
import com.meldavik.vms.licensing.api.DeviceCommissioner;
import com.meldavik.vms.licensing.api.ExpirationChecker;
import com.meldavik.vms.licensing.api.Feature;
import com.meldavik.vms.licensing.api.FeatureExpirer;
import com.meldavik.vms.licensing.api.FeatureName;
import com.meldavik.vms.licensing.api.IncompatibleLicenseException;
import com.meldavik.vms.licensing.api.License;
import com.meldavik.vms.licensing.api.LicenseCountExceededException;
import com.meldavik.vms.licensing.api.LicenseMeta;
import com.meldavik.vms.licensing.api.LicenseSystemType;
import com.meldavik.vms.licensing.api.LicenseableVmsType;
import com.meldavik.vms.licensing.api.LicensingDao;
import com.meldavik.vms.licensing.api.LicensingDemoInstaller;
import com.meldavik.vms.licensing.api.LicensingDevice;
import com.meldavik.vms.licensing.api.LicensingDeviceType;
import com.meldavik.vms.licensing.api.LicensingEventHandler;
import com.meldavik.vms.licensing.api.NoEligibleFeatureFoundForDevicesException;
import com.meldavik.vms.licensing.api.ProLiteExtensionApplier;
import com.meldavik.vms.licensing.api.SupExtensionApplier;
import com.meldavik.vms.licensing.api.TimeTracker;
import com.meldavik.vms.licensing.api.VmsLicensing;
import com.meldavik.vms.licensing.flexera.processor.api.FlexeraFeature;
import com.meldavik.vms.licensing.flexera.processor.api.FlexeraLicense;
import com.meldavik.vms.licensing.flexera.processor.api.FlexeraProcessor;
import com.meldavik.vms.licensing.flexera.processor.api.FnoHostNotFoundException;
import com.meldavik.vms.licensing.flexera.processor.api.FnoOperationFailedException;
import com.meldavik.vms.licensing.flexera.processor.api.InvalidLicenseException;

import java.net.URI;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VmsLicensingImpl implements VmsLicensing {

    private final static Logger log = LoggerFactory.getLogger(VmsLicensingImpl.class);

    private final LicensingDao licensingDao;
    private final LicensingDemoInstaller init;
    private final DeviceCommissioner deviceCommissioner;
    private final FeatureExpirer featureExpirer;
    /**
     * Sets which feature prefix is accepted: E2 for ENTERPRISE, P2 for PRO_HW or PRO_SW. It also
     * sets which system type is reported and whether isApplicationLicensed is supported.
     */
    private final LicenseableVmsType coreType;
    private final SupExtensionApplier supExtensionApplier;
    private final LicensingEventHandler eventHandler;
    private final FlexeraProcessor flexeraProcessor;
    private final TimeTracker timeTracker;
    private final ProLiteExtensionApplier liteExtensionApplier;
    private final ExpirationChecker expirationChecker;

    @Inject
    public VmsLicensingImpl(LicensingDao licensingDao, LicenseableVmsType coreType,
                            FeatureExpirer featureExpirer, DeviceCommissioner deviceCommissioner,
                            LicensingDemoInstaller licensingInitializer, SupExtensionApplier supExtensionApplier,
                            LicensingEventHandler eventHandler, FlexeraProcessor flexeraProcessor,
                            TimeTracker timeTracker, ProLiteExtensionApplier liteExtensionApplier, ExpirationChecker expirationChecker) {

        // Each collaborator must be non-null, and a missing one fails construction with a
        // NullPointerException carrying the given message.
        this.licensingDao = Objects.requireNonNull(licensingDao, "LicenseDao is required");
        this.featureExpirer = Objects.requireNonNull(featureExpirer, "FeatureExpirer is required");
        this.deviceCommissioner = Objects.requireNonNull(deviceCommissioner, "DeviceCommissioner is required");
        this.init = Objects.requireNonNull(licensingInitializer, "LicensingDemoInstaller is required");
        this.coreType = Objects.requireNonNull(coreType, "LicenseableVmsType is required");
        this.supExtensionApplier = Objects.requireNonNull(supExtensionApplier, "SupExtensionApplier is required");
        this.liteExtensionApplier = Objects.requireNonNull(liteExtensionApplier, "ProLiteExtensionApplier is required");
        this.eventHandler = Objects.requireNonNull(eventHandler, "LicensingEventHandler is required");
        this.flexeraProcessor = Objects.requireNonNull(flexeraProcessor, "FlexeraProcessor is required");
        this.timeTracker = Objects.requireNonNull(timeTracker, "TimeTracker is required");
        this.expirationChecker = Objects.requireNonNull(expirationChecker, "ExpirationChecker is required");
    }

    @Override
    public void start() {

        // The demo install runs before the expirer and the time tracker start. If it throws, the
        // exception is rethrown unchecked, start aborts, and neither scheduler is started.
        try {
            init.installDemoIfRelevant();
        } catch (IncompatibleLicenseException e) {
            throw new RuntimeException(e);
        }

        // Expired features are checked on a 1 hour schedule.
        featureExpirer.start(1, TimeUnit.HOURS);
        timeTracker.start();
    }

    @Override
    public void stop() {
        // Only the scheduled feature expiry is stopped here.
        featureExpirer.stop();
    }

    @Override
    public void commissionDevice(String userUpn, LicensingDevice licensingDevice) throws NoEligibleFeatureFoundForDevicesException {
        // Wraps the single device in a set so single and bulk commissioning share one commissioner
        // call.
        Set<LicensingDevice> devices = new HashSet<>();
        devices.add(licensingDevice);
        commissionDevices(userUpn, devices);
    }

    @Override
    public void decommissionDevice(String userUpn, LicensingDevice licensingDevice) {
        Set<LicensingDevice> devices = new HashSet<>();
        devices.add(licensingDevice);
        decommissionDevices(userUpn, devices);
    }

    @Override
    public License createCapabilityRequest(String activationId, int numberOfLicensesToRequest) throws ActivationConflictException {
        // Any stored license with this activation id, pending or fulfilled, blocks a second
        // request. A repeated activation therefore fails before Flexera is contacted.
        if (licensingDao.getLicenseWithActivationId(activationId).isPresent()) {
            throw new ActivationConflictException("Activation already in system: " + activationId);
        }

        byte[] activationRequest = flexeraProcessor.generateActivationRequest(activationId, numberOfLicensesToRequest);
        // The new license gets a random id and keeps the generated request binary. It becomes the
        // pending record that a later Flexera response for this activation id is matched against.
        License license = new LicenseImpl(UUID.randomUUID().toString(), activationId, true, activationRequest, null, null, numberOfLicensesToRequest);
        try {
            licensingDao.installLicense(license);
            // The license is re-read so the caller gets the stored form, and get() relies on
            // installLicense having stored it under this id.
            return getLicense(license.getId()).get();
        } catch(IncompatibleLicenseException e) {
            log.debug("Got exception creating a license during activation, but the license at this point must never be incompatible", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public Set<FeatureName> applyLicense(String userUpn, byte[] licenseFile) throws InvalidLicenseException, IncompatibleLicenseException {
        Set<FeatureName> newFeatureNames = new HashSet<>();
        // The uploaded file is translated into one FlexeraLicense per activation, and an
        // unreadable file surfaces as InvalidLicenseException.
        List<FlexeraLicense> flexeraLicenses = flexeraProcessor.translateFlexeraResponse(licenseFile);
        newFeatureNames.addAll(processFlexeraLicenses(userUpn, flexeraLicenses));
        return newFeatureNames;
    }

    @VisibleForTesting
    protected Set<FeatureName> processFlexeraLicenses(String userUpn, List<FlexeraLicense> flexeraLicenses) throws InvalidLicenseException, IncompatibleLicenseException {

        // Collectors.toMap throws IllegalStateException when two licenses in one response share an
        // activation id, so such a response stops here before anything is stored.
        Map<String, FlexeraLicense> activationIdToFlexeraLicense = flexeraLicenses.stream().collect(Collectors.toMap(FlexeraLicense::getActivationId, Function.identity()));

        // If we're only processing one license, we can reject it entirely if it's incompatible
        if (flexeraLicenses.size() == 1) {
            FlexeraLicense flexeraLicense = flexeraLicenses.get(0);
            License license = licensingDao.getLicenseWithActivationId(flexeraLicense.getActivationId()).orElse(null);
            if (license == null || !license.isPending()) {
                throw new InvalidLicenseException("A pending license doesn't exist for the given activation");
            }
            for (FlexeraFeature flexFeature : flexeraLicense.getFeatures()) {
                if (!featureCompatibleWithVmsType(flexFeature)) {
                    eventHandler.licenseFailure(userUpn, null, flexFeature.getName());
                    throw new IncompatibleLicenseException("The license is incompatible with this VMS");
                }
            }
        }

        // Fulfill each pending license, rejecting any invalid features along the way.
        Set<FeatureName> allNewFeatureNames = new HashSet<>();
        // Entries come from a hash-based map, so licenses in a batch are processed in no set
        // order.
        for (Map.Entry<String, FlexeraLicense> entry : activationIdToFlexeraLicense.entrySet()) {
            String activationId = entry.getKey();
            FlexeraLicense flexeraLicense = entry.getValue();
            License license = licensingDao.getLicenseWithActivationId(activationId).orElse(null);
            // A response without a pending license stores nothing. Each distinct feature name in
            // it gets one failure event with a null feature id.
            if (license == null || !license.isPending()) {
                Set<String> flexeraFeatureNames = flexeraLicense.getFeatures().stream().map(f -> f.getName()).collect(Collectors.toSet());
                for (String featureName : flexeraFeatureNames) {
                    eventHandler.licenseFailure(userUpn, null, featureName);
                }
                continue;
            }

            Set<Feature> newFeaturesForThisLicense = new HashSet<>();

            // Both checks read the DAO once per license, before its features are added. A second
            // license in the same batch already sees extensions fulfilled for an earlier one, but
            // two extension features inside one license are both accepted.
            boolean systemAlreadyHasEvalExtension = systemHasEvalExtension();
            boolean systemAlreadyHasLiteExtension = systemHasLiteExtension();
            for (FlexeraFeature flexFeature : flexeraLicense.getFeatures()) {

                if (!featureCompatibleWithVmsType(flexFeature)) {
                    eventHandler.licenseFailure(userUpn, null, flexFeature.getName());
                    continue; // we won't stop processing the entire license if one feature fails
                }

                // Names that FeatureName does not recognise are rejected with a failure event
                // rather than stored.
                FeatureName featureName = FeatureName.fromString(flexFeature.getName()).orElse(null);
                if (featureName == null) {
                    log.warn("Feature {} does not match a known feature", flexFeature.getName());
                    eventHandler.licenseFailure(userUpn, null, flexFeature.getName());
                    continue;
                }

                // An E2_EVAL_EXTENSION is refused once any stored license holds one. The same
                // holds for P2_LITE_EXT below.
                if (systemAlreadyHasEvalExtension && featureIsEvalExtension(featureName)) {
                    eventHandler.licenseFailure(userUpn, null, featureName.toString());
                    continue;
                }

                if (systemAlreadyHasLiteExtension && featureIsLiteExtension(featureName)) {
                    eventHandler.licenseFailure(userUpn, null, featureName.toString());
                    continue;
                }

                Instant expiration = getExpirationOrNull(flexFeature);

                // The allotment from Flexera becomes the feature count, and the start time is the
                // moment of processing.
                Feature feature =
                        new FeatureImpl(UUID.randomUUID().toString(), flexFeature.getAllotment(), Instant.now(), expiration, featureName, 0, null, flexFeature.getVersion());
                newFeaturesForThisLicense.add(feature);

                allNewFeatureNames.add(featureName);

                // The extension appliers run as each feature is accepted, before the license
                // itself is fulfilled in the DAO.
                if (isSupExtension(featureName)) {
                    supExtensionApplier.apply(feature);
                }

                if (featureIsLiteExtension(featureName)) {
                    liteExtensionApplier.apply();
                }
            }

            // A license whose features were all rejected is still fulfilled. This takes it out of
            // the pending state, so a later response for the same activation id fails the pending
            // check.
            if (newFeaturesForThisLicense.isEmpty()) {
                log.info("License {} has no valid features, marking as fulfilled anyways", license.getId());
            }
            licensingDao.fulfillPendingLicense(license.getId(), flexeraLicense.getLicenseResponse(), newFeaturesForThisLicense);

            // Added events are raised only after the DAO write, one per stored feature.
            for (Feature featureForEvent : newFeaturesForThisLicense) {
                eventHandler.licenseAdded(userUpn, featureForEvent.getId(), featureForEvent.getFeatureName().toString());
            }
        }
        return allNewFeatureNames;
    }

    private boolean featureIsLiteExtension(FeatureName featureName) {
        return featureName == FeatureName.P2_LITE_EXT;
    }

    private boolean systemHasLiteExtension() {
        // Scans every stored license, pending or tampered ones included, and returns true as soon
        // as any feature set holds a P2_LITE_EXT.
        boolean systemHasLiteExtension = !licensingDao
                .getLicenses()
                .stream()
                .map(li -> li.getFeatures())
                .filter(featureSet -> containsLiteExtension(featureSet))
                .collect(Collectors.toSet())
                .isEmpty();

        return systemHasLiteExtension;
    }

    private boolean isSupExtension(FeatureName featureName) {
        return featureName == FeatureName.P2_SUP_EXT_1C1D || featureName == FeatureName.E2_SUP_EXT_1C1D;
    }

    /**
     * A null result means the feature does not expire. SUP1 features expire 366 days after
     * processing and SUP3 features 1096 days after, whatever expiration Flexera sent. Other
     * features use the Flexera date if one is present. For example, a P2_1C_SUP1 processed at noon
     * gets an expiration 366 days later at noon.
     */
    private Instant getExpirationOrNull(FlexeraFeature flexFeature) {
        Instant expiration = null;
        if (isSup1Feature(flexFeature)) {
            expiration = Instant.now().plus(366, ChronoUnit.DAYS); // one year is taken as 366 days
        } else if (isSup3Feature(flexFeature)) {
            expiration = Instant.now().plus(1096, ChronoUnit.DAYS); // three years are taken as 1096 days
        } else if (flexFeature.getExpiration().isPresent()) {
            expiration = flexFeature.getExpiration().get().toInstant();
        }

        return expiration;
    }

    private boolean isSup3Feature(FlexeraFeature flexFeature) {
        // Compares the raw Flexera name strings, so the check does not depend on FeatureName
        // parsing having succeeded.
        return flexFeature.getName().equals(FeatureName.P2_1C_SUP3.toString()) || flexFeature.getName().equals(FeatureName.E2_1C_SUP3.toString());
    }

    private boolean isSup1Feature(FlexeraFeature flexFeature) {
        return flexFeature.getName().equals(FeatureName.P2_1C_SUP1.toString()) || flexFeature.getName().equals(FeatureName.E2_1C_SUP1.toString());
    }

    private boolean featureIsEvalExtension(FeatureName featureName) {
        return featureName == FeatureName.E2_EVAL_EXTENSION;
    }

    private boolean featureCompatibleWithVmsType(FlexeraFeature flexFeature) {
        // Only the name prefix matters. For example, "E2_..." passes only on ENTERPRISE, "P2_..."
        // passes on PRO_HW or PRO_SW, and any other prefix fails on every core type.
        return (flexFeature.getName().startsWith("E2") && coreType == LicenseableVmsType.ENTERPRISE) ||
                (flexFeature.getName().startsWith("P2") && (coreType == LicenseableVmsType.PRO_HW || coreType == LicenseableVmsType.PRO_SW));
    }

    private boolean systemHasEvalExtension() {
        // Mirrors systemHasLiteExtension but looks for E2_EVAL_EXTENSION across all stored
        // licenses.
        boolean systemHasDemoExtension = !licensingDao
                .getLicenses()
                .stream()
                .map(li -> li.getFeatures())
                .filter(featureSet -> containsDemoExtension(featureSet))
                .collect(Collectors.toSet())
                .isEmpty();

        return systemHasDemoExtension;
    }

    private boolean containsDemoExtension(Set<Feature> featureSet) {
        for (Feature feature : featureSet) {
            if (feature.getFeatureName() == FeatureName.E2_EVAL_EXTENSION) {
                return true;
            }
        }
        return false;
    }

    private boolean containsLiteExtension(Set<Feature> featureSet) {
        for (Feature feature : featureSet) {
            if (feature.getFeatureName() == FeatureName.P2_LITE_EXT) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Optional<License> getLicense(String licenseId) {
        return licensingDao.getLicense(licenseId);
    }

    @Override
    public Optional<String> getCompanyName() {
        return licensingDao.getCompanyName();
    }

    /**
     * @return the VMS system type; any active, untampered feature of a fulfilled license marks the system as licensed.
     */
    @Override
    public LicenseSystemType getSystemType() {
        // The first qualifying feature ends the scan, and from then on the result depends only on
        // coreType. An unknown core type therefore throws only when such a feature exists, and
        // otherwise the system is reported unlicensed.
        for (License license : licensingDao.getLicenses()) {
            if (license.isNoTampering() && !license.isPending()) {
                for (Feature feature : license.getFeatures()) {
                    if (feature.isNoTampering() && !expirationChecker.isExpired(feature) && license.getLicenseBinary().isPresent()) {
                        if (coreType == LicenseableVmsType.PRO_HW || coreType == LicenseableVmsType.PRO_SW) {
                            return LicenseSystemType.pro;
                        } else if (coreType == LicenseableVmsType.ENTERPRISE) {
                            return LicenseSystemType.ent;
                        } else {
                            throw new RuntimeException("Unexpected vms type " + coreType);
                        }
                    }
                }
            }
        }

        return LicenseSystemType.unlicensed;
    }

    @Override
    public void setCompanyName(String name) {
        licensingDao.setCompanyName(name);
    }

    @Override
    public Set<FeatureName> onlineAutoActivation(String userUpn, URI fnoHost, String activationId, int numberOfLicensesToRequest)
            throws FnoHostNotFoundException, FnoOperationFailedException, InvalidLicenseException, IncompatibleLicenseException, ActivationConflictException {

        Set<FeatureName> newFeatureNames = new HashSet<>();
        // The pending license is stored before FNO is contacted. If the online call fails, that
        // record stays, and a retry with the same activation id gets ActivationConflictException.
        License licensing = createCapabilityRequest(activationId, numberOfLicensesToRequest);
        // The request binary stored by createCapabilityRequest is sent to the given FNO host, and
        // the licenses it returns go through the same processing as an uploaded file.
        List<FlexeraLicense> flexeraLicenses = flexeraProcessor.autoActivateThroughFno(licensing.getRequestBinary().get(), fnoHost);
        log.debug("Flexera returned {}", flexeraLicenses);
        newFeatureNames.addAll(processFlexeraLicenses(userUpn, flexeraLicenses));
        return newFeatureNames;
    }

    @Override
    public void commissionDevices(String userUpn, Set<LicensingDevice> licensingDevices) throws NoEligibleFeatureFoundForDevicesException {
        deviceCommissioner.commission(userUpn, licensingDevices);
    }

    @Override
    public void decommissionDevices(String userUpn, Set<LicensingDevice> licensingDevices) {
        deviceCommissioner.decommission(userUpn, licensingDevices);
    }

    @Override
    public void decommissionDevices(Set<LicensingDevice> licensingDevices) {
        // Passes a null user to the user-aware overload.
        decommissionDevices(null, licensingDevices);
    }

    @Override
    public boolean isApplicationLicensed() {

        // Only the two pro core types are handled, and any other type throws
        // UnsupportedOperationException.
        if (coreType != LicenseableVmsType.PRO_HW && coreType != LicenseableVmsType.PRO_SW) {
            throw new UnsupportedOperationException("Non pro systems must override this method to account for multiple nodes");
        }

        // Active evaluation features count alongside the server feature on PRO_HW or the software
        // feature on PRO_SW.
        Set<Feature> eval = licensingDao.getActiveFeaturesForName(FeatureName.P2_EVAL);
        Set<Feature> pro;
        if (coreType == LicenseableVmsType.PRO_HW) {
            pro = licensingDao.getActiveFeaturesForName(FeatureName.P2_PRO_SVR);
        } else {
            pro = licensingDao.getActiveFeaturesForName(FeatureName.P2_PRO_SW);
        }

        Set<Feature> all = new HashSet<>(eval);
        all.addAll(pro);

        // The first device whose type matches the core type decides the result, and later devices
        // are not checked. For example, on PRO_HW the first pro_hw device that is commissioned but
        // tampered makes this false even if another pro_hw device is untampered.
        for (Feature feature : all) {
            Set<String> deviceIds = feature.getDeviceToCount().keySet();
            Set<LicensingDevice> devices = licensingDao.getDevices(deviceIds);
            for (LicensingDevice device : devices) {
                if (device.getLicensingDeviceType().orElse(null) == LicensingDeviceType.pro_hw) {
                    if (coreType == LicenseableVmsType.PRO_HW) {
                        return device.isCommissioned() && device.isNoTampering();
                    }
                } else if (device.getLicensingDeviceType().orElse(null) == LicensingDeviceType.pro_sw) {
                    if (coreType == LicenseableVmsType.PRO_SW) {
                        return device.isCommissioned() && device.isNoTampering();
                    }
                }
            }
        }

        return false;
    }

    @Override
    public void reevaluateCommissioning(LicensingDevice device) throws LicenseCountExceededException {
        deviceCommissioner.reevaluateCommissioning(device);
    }

    @Override
    public boolean isApplicationMajorVersionUpgradeable() {
        // Sums the counts of active, untampered SUP features on fulfilled, untampered licenses and
        // compares the sum with the channel high-water mark. For example, counts 4 and 8 give 12,
        // which passes a mark of 10.
        int activeSupCount = 0;
        for (License license : licensingDao.getLicenses()) {
            if (license.isNoTampering() && !license.isPending()) {
                for (Feature feature : license.getFeatures()) {
                    if (isSupFeature(feature) && feature.isNoTampering() && !expirationChecker.isExpired(feature)) {
                        // A missing count is read as 0, so it is treated like an explicit 0, which
                        // means unlimited.
                        int count = feature.getCount().orElse(0);
                        if (count == 0) {
                            // a count of 0 means an unlimited sup
                            activeSupCount = Integer.MAX_VALUE;
                            LicenseMeta meta = licensingDao.getLicenseMeta();
                            return activeSupCount >= meta.getChannelHighWaterMark();
                        }
                        activeSupCount += count;
                    }
                }
            }
        }

        LicenseMeta meta = licensingDao.getLicenseMeta();
        return activeSupCount >= meta.getChannelHighWaterMark();
    }

    private boolean isSupFeature(Feature feature) {
        FeatureName featureName = feature.getFeatureName();
        // Both enterprise and pro SUP names count, whatever the core type.
        return FeatureName.getEntSupFeatureNames().contains(featureName) || FeatureName.getProSupFeatureNames().contains(featureName);
    }

    @Override
    public void processExpiredFeatures() {
        // Runs the same expiry pass that start schedules hourly, on demand.
        featureExpirer.processExpiredFeatures();
    }
}
