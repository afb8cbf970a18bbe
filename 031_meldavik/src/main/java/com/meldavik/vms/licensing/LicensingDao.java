/*
 * Stores licenses and their features in a DataStore and tracks how many units of each feature the
 * devices consume. Each feature carries a CRC32 checksum, tied to this DAO's system id, and reads
 * compare it with a fresh hash to filter out altered rows. Commissioning maps a device to a
 * LicensingDeviceType, collects active eligible features in name-precedence order, and spreads the
 * device's unit count across them as feature-device associations while raising each feature's used
 * count. Reconciling, moving, expiring and decommissioning later grow, shift or remove those
 * associations. TrafficXpert grants are merged into one abstract feature.
 */
package com.meldavik.vms.licensing;

import static com.meldavik.vms.business.api.FeatureName._TRAFX_V1_LIC_ABSTRACT;
import static com.meldavik.vms.util.expressions.Query.and;
import static com.meldavik.vms.util.expressions.Query.or;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.meldavik.vms.business.api.FeatureName;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.util.DateTimeUtil;
import com.meldavik.vms.util.expressions.LogicalTautology;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.log.AlwaysLogger;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.LicenseFeatureDeviceInfo;
import com.meldavik.vms.vxs.db.types.LicenseFeatureInfo;
import com.meldavik.vms.vxs.db.types.LicenseInfo;
import com.meldavik.vms.vxs.db.types.LicenseSupEventInfo;
import com.meldavik.vms.vxs.db.types.PropertyInfo;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.joda.time.base.BaseDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicensingDao  {

    private static final Logger LOG = LoggerFactory.getLogger(LicensingDao.class);

    /**
     * Non-aggregated channel types. commissionDevice, decommissionDevice and reconcile report a
     * channel count only for devices of these types that are not aggregated, and return 0 for
     * every other device.
     */
    private static final EnumSet<LicensingDeviceType> CHANNEL_DEVICE_TYPES =
            EnumSet.of(LicensingDeviceType.encoder, LicensingDeviceType.camera);

    /**
     * Device types that getTamperedDevices checks when the device has no owning system, meaning
     * local devices that should hold feature associations once commissioned.
     */
    private static final ImmutableList<DeviceTypeEnum> LOCAL_FEATURE_CONSUMING_TYPES =
            ImmutableList.of(DeviceTypeEnum.CAMERA, DeviceTypeEnum.ENCODER, DeviceTypeEnum.RECORDER,
                    DeviceTypeEnum.CORE_SERVER, DeviceTypeEnum.MG_SERVER);

    /**
     * Device types that getTamperedDevices checks when the device belongs to a system; these
     * correspond to the aggregated camera and encoder licensing types.
     */
    private static final ImmutableList<DeviceTypeEnum> AGGREGATED_FEATURE_CONSUMING_TYPES =
            ImmutableList.of(DeviceTypeEnum.CAMERA, DeviceTypeEnum.ENCODER);

    private DataStore dataStore;
    /**
     * Hashed into every feature and event checksum, so rows checksummed under one system id fail
     * featureIsNotTampered when the DAO is built with another.
     */
    private String systemId;
    /**
     * Consulted only for aggregated devices: an owner of CORE_SERVER yields the enterprise
     * aggregated types, and any other owner yields the pro ones.
     */
    private OwningSystemTypeOracle ownerOracle;
    /**
     * Selects which feature-name family getEligibleFeatureNames offers; values other than
     * ENTERPRISE and PROFESSIONAL yield no eligible features at all.
     */
    private LicenseableVmsType vmsType;
    /**
     * Fixes the order in which commissioning, reconciling and moving draw units from candidate
     * features.
     */
    private Comparator<LicenseFeatureInfo> priorityComparator;

    public LicensingDao(DataStore dataStore, String systemId, OwningSystemTypeOracle ownerOracle,
                        LicenseableVmsType vmsType) {
        LOG.debug("Bound to {}", dataStore);
        this.dataStore = dataStore;
        this.systemId = systemId;
        this.ownerOracle = ownerOracle;
        this.vmsType = vmsType;
        // Orders features by the precedence of their names.
        this.priorityComparator = new Comparator<LicenseFeatureInfo>() {
            private FeatureStringPrecedenceComparator featureComparator = new FeatureStringPrecedenceComparator();
            @Override
            public int compare(LicenseFeatureInfo o1, LicenseFeatureInfo o2) {

                return featureComparator.compare(o1.getName(), o2.getName());
            }

        };
    }

    /**
     * Translates every stored license, including features that fail the checksum. translateFeature
     * only logs and flags those features; it does not drop them.
     */
    Set<License> getLicenses() {
        return dataStore.readAll(LicenseInfo.class)
                .stream()
                .map(this::translateLicense)
                .collect(Collectors.toSet());
    }

    /**
     * Selects untrashed, not-yet-expired features whose expiration has passed, plus evaluation
     * features that never got an expiration, so an eval feature without a date qualifies at once.
     * Features failing the checksum are left out here and returned by getActiveTamperedFeatures
     * instead.
     */
    List<LicenseFeatureInfo> getFeaturesNeedingExpiration() {
        return dataStore.readAll(LicenseFeatureInfo.class,
                and(LicenseFeatureInfo.Field.TRASHED.isEqualTo(false),
                        LicenseFeatureInfo.Field.EXPIRED.isEqualTo(false),
                        or(LicenseFeatureInfo.Field.EXPIRATION.lessThan(DateTime.now()),
                                and(LicenseFeatureInfo.Field.NAME.isIn(FeatureName.getEvalFeatures()),
                                        LicenseFeatureInfo.Field.EXPIRATION.doesNotExist())))
                ).stream()
                .filter(this::featureIsNotTampered)
                .collect(Collectors.toList());
    }

    /**
     * Complement of the checksum filter above: every feature not flagged expired whose stored
     * checksum no longer matches, whether trashed or not.
     */
    List<LicenseFeatureInfo> getActiveTamperedFeatures() {
        return dataStore.readAll(LicenseFeatureInfo.class,
                LicenseFeatureInfo.Field.EXPIRED.isEqualTo(false))
                .stream()
                .filter(f -> !featureIsNotTampered(f))
                .collect(Collectors.toList());
    }

    /**
     * Pending is the negation of fulfilled, and a missing capability request becomes null.
     */
    private License translateLicense(LicenseInfo license) {
        Set<Feature> features = license.getFeatures().stream()
                .flatMap(this::translateFeature)
                .collect(Collectors.toSet());
        return new LicenseImpl(license.getId(), license.getActivationId(), !license.isFulfilled(),
                license.getCapabilityRequest().orElse(null), null, features, 1);
    }

    /**
     * Returns a one-element stream so the method can be used with flatMap. The device-count map is
     * supplied lazily, and the supplier rereads the feature from the store each time it is
     * invoked.
     */
    private Stream<Feature> translateFeature(LicenseFeatureInfo feature) {
        LicensingFeatureImpl featureImpl = new LicensingFeatureImpl(
                feature, feature.getName(), featureIsNotTampered(feature),
                () -> getFeatureDeviceCountMap(feature));
        if (!featureImpl.isNoTampering()) {
            LOG.warn("Feature {} has been tampered with", feature.getId());
        }
        return Stream.of(featureImpl);
    }

    /**
     * Rereads the feature by identity, so the map reflects the stored associations rather than the
     * instance passed in. get throws NoSuchElementException if the feature has been removed, and
     * toMap throws IllegalStateException if one device appears in two associations.
     */
    private Map<String, Integer> getFeatureDeviceCountMap(LicenseFeatureInfo feature) {
        return dataStore.readOne(LicenseFeatureInfo.class, feature.identity())
                .get()
                .getDevices()
                .stream()
                .collect(Collectors.toMap(lfd -> lfd.getDevice().getId(),
                        lfd -> lfd.getCountUsed()));
    }

    /**
     * A license is marked fulfilled only when it arrives with features; one without features is
     * stored as pending for fulfillPendingLicense. The license is inserted first so each feature
     * can point at the stored parent, whose id the checksum hashes.
     */
    void installLicense(License newLicense) {
        LicenseInfo license = LicenseInfo.builder()
                .id(newLicense.getId())
                .activationId(newLicense.getActivationId())
                .capabilityRequest(newLicense.getRequestBinary().orElse(null))
                .fulfilled(!newLicense.getFeatures().isEmpty())
                .build();
        license = dataStore.insert(license);
        for (Feature newFeature : newLicense.getFeatures()) {
            LicenseFeatureInfo feature = LicenseFeatureInfo.builder()
                    .parent(license)
                    .id(newFeature.getId())
                    .count(newFeature.getCount().orElse(null))
                    .expiration(newFeature.getExpirationTime().map(DateTimeUtil::fromJava8)
                            .orElse(null))
                    .name(newFeature.getFeatureName())
                    .version(newFeature.getVersion().orElse("1.0"))
                    .build();
            // The checksum is taken only after the builder has set id, parent, count, expiration,
            // name and version, because all of them are hashed. A missing version defaults to 1.0
            // and is hashed as such.
            feature.setChecksum(checksum(feature));
            license.addFeatures(dataStore.insert(feature));
        }
    }

    /**
     * Reads the property row named company_name, which setCompanyName writes.
     */
    Optional<String> getCompanyName() {
        return dataStore.readOne(PropertyInfo.class,
                PropertyInfo.Field.NAME.isEqualTo("company_name"))
                .map(PropertyInfo::getValue);
    }

    /**
     * Fetches the devices whose ids are in the set and touches their lazy references before
     * returning them.
     */
    Set<DeviceInfo> getDevices(Set<String> ids) {
        return dataStore.readAll(DeviceInfo.class, DeviceInfo.Field.ID.isIn(ids))
                .stream()
                .map(this::loadLazyLoads)
                .collect(Collectors.toSet());
    }

    /**
     * Calls the getters on the optional system and data storage only for their side effect. The
     * returned values are discarded, and the same device instance is returned.
     */
    private DeviceInfo loadLazyLoads(DeviceInfo dev) {
        dev.getSystem().ifPresent(s -> s.getId());
        dev.getDataStorage().ifPresent(d -> d.getType());
        return dev;
    }

    /**
     * Maps a device to the licensing category that decides which features it may consume. An empty
     * result means the device is free: commissionDevice then commissions it without any feature,
     * and reconcile and moveCount do nothing.
     */
    private Optional<LicensingDeviceType> getLicensingDeviceType(DeviceInfo device) {
        if (device.isAggregated()) {
            // Aggregated cameras and encoders owned by a core server count as enterprise devices;
            // any other owner makes them pro devices. Other aggregated types are free.
            boolean isFromCore = ownerOracle.getOwner(device) == DeviceTypeEnum.CORE_SERVER;
            switch (device.getType()) {
                case CAMERA:
                    if (isFromCore) {
                        return Optional.of(LicensingDeviceType.aggregated_enterprise_camera);
                    } else {
                        return Optional.of(LicensingDeviceType.aggregated_pro_camera);
                    }
                case ENCODER:
                    if (isFromCore) {
                        return Optional.of(LicensingDeviceType.aggregated_enterprise_encoder);
                    } else {
                        return Optional.of(LicensingDeviceType.aggregated_pro_encoder);
                    }
                default:
                    return Optional.empty();
            }
        } else {
            // A false or missing hardware flag selects the software variant for VXS recorders,
            // CORE_SERVER devices and MG_SERVER devices.
            boolean isHardware = device.isMeldavikHardware() == Boolean.TRUE;
            switch (device.getType()) {
                case CAMERA:
                    return Optional.of(LicensingDeviceType.camera);
                case ENCODER:
                    return Optional.of(LicensingDeviceType.encoder);
                case RECORDER:
                    // A recorder is categorised by its data-storage type. One with no data
                    // storage, or with a type not listed below, is free.
                    if (device.getDataStorage().isPresent()) {
                        switch (device.getDataStorage().get().getType()) {
                            case DS:
                                return Optional.of(LicensingDeviceType.ds);
                            case NSM:
                                return Optional.of(LicensingDeviceType.nsm);
                            case VXS:
                                if (isHardware) {
                                    return Optional.of(LicensingDeviceType.vxs_hw);
                                } else {
                                    return Optional.of(LicensingDeviceType.vxs_sw);
                                }
                            default:
                                return Optional.empty();
                        }
                    } else {
                        return Optional.empty();
                    }
                case CORE_SERVER:
                    if (isHardware) {
                        return Optional.of(LicensingDeviceType.enterprise_hw);
                    } else {
                        return Optional.of(LicensingDeviceType.enterprise_sw);
                    }
                case MG_SERVER:
                    if (isHardware) {
                        return Optional.of(LicensingDeviceType.mg_hw);
                    } else {
                        return Optional.of(LicensingDeviceType.mg_sw);
                    }
                default:
                    return Optional.empty();
            }
        }
    }

    /**
     * Inserts a company_name property row that getCompanyName reads back.
     */
    void setCompanyName(String companyName) {
        dataStore.insert(new PropertyInfo("company_name", companyName));
    }

    Set<Feature> getActiveFeaturesForName(String featureName) {
        return getActiveFeatureNames(featureName);
    }

    /**
     * Active means all of the following: exact name, not trashed, not flagged expired, expiration
     * absent or still in the future, and checksum intact. getActiveFeaturesByName applies the same
     * filter but returns raw rows instead of translated features.
     */
    private Set<Feature> getActiveFeatureNames(String featureName) {
        return dataStore.readAll(LicenseFeatureInfo.class,
                and(LicenseFeatureInfo.Field.NAME.isEqualTo(featureName),
                        LicenseFeatureInfo.Field.TRASHED.isEqualTo(false),
                        LicenseFeatureInfo.Field.EXPIRED.isEqualTo(false),
                        or(LicenseFeatureInfo.Field.EXPIRATION.doesNotExist(),
                                LicenseFeatureInfo.Field.EXPIRATION.greaterThan(DateTime.now()))
                )
        ).stream()
                .filter(this::featureIsNotTampered)
                .flatMap(this::translateFeature)
                .collect(Collectors.toSet());
    }

    /**
     * Returns candidate features for a set of names, sorted by priorityComparator. Commissioning,
     * reconciling and moving consume from this list front to back, so its order decides which
     * feature is drained first.
     */
    private List<LicenseFeatureInfo> getActiveFeaturesByName(
            Collection<String> featureName) {
        return dataStore.readAll(LicenseFeatureInfo.class,
                and(LicenseFeatureInfo.Field.NAME.isIn(featureName),
                        LicenseFeatureInfo.Field.TRASHED.isEqualTo(false),
                        LicenseFeatureInfo.Field.EXPIRED.isEqualTo(false),
                        or(LicenseFeatureInfo.Field.EXPIRATION.doesNotExist(),
                                LicenseFeatureInfo.Field.EXPIRATION.greaterThan(DateTime.now()))
                )
        ).stream()
                .filter(this::featureIsNotTampered)
                .sorted(priorityComparator)
                .collect(Collectors.toList());
    }

    /**
     * Recomputes the hash from the feature's current fields and compares it with the stored one.
     * Any change to a hashed field made without a checksum refresh makes this false.
     */
    boolean featureIsNotTampered(LicenseFeatureInfo feature) {
        int checksum = checksum(feature);
        return checksum == feature.getChecksum().intValue();
    }

    /**
     * Marks the pending license fulfilled, then checksums, inserts and attaches each feature from
     * the binary. TrafficXpert license features are also added into the shared abstract feature,
     * and TrafficXpert renewal features extend it. Expiration and count are read before the insert
     * and passed on as they are.
     */
    void fulfillPendingLicense(LicenseInfo license, byte[] licenseBinary,
                               Set<LicenseFeatureInfo> featuresInBinary) {
        license.setFulfilled(true);
        for (LicenseFeatureInfo feature : featuresInBinary) {
            DateTime expiration = feature.getExpiration().orElse(null);
            Integer count = feature.getCount().orElse(null);
            feature.setChecksum(checksum(feature));
            license.addFeatures(dataStore.insert(feature));
            if (FeatureName.TRAFX_V1_LIC.is(feature.getName())) {
                createAbstractFeatureForTrafficXpertLicensing(license, expiration, count);
            } else if (FeatureName.TRAFX_V1_RENEW.is(feature.getName())) {
                renewTraficXpertLicensing(count, expiration);
            }
        }
    }

    /**
     * Maintains a single abstract TrafficXpert feature that aggregates all TrafficXpert grants.
     */
    private void createAbstractFeatureForTrafficXpertLicensing(LicenseInfo license,
                                                               DateTime licenseFeatureExpiration,
                                                               Integer newFeatureCount) {
        Optional<LicenseFeatureInfo> abstractLicenseFeature = dataStore.readOne(LicenseFeatureInfo.class,
                LicenseFeatureInfo.Field.NAME.isEqualTo(_TRAFX_V1_LIC_ABSTRACT.toString()));

        // First grant: with no existing values, calcExpirationAndCount returns the new expiration
        // and count unchanged. The abstract feature therefore starts as a copy of the grant under
        // a random id.
        if (!abstractLicenseFeature.isPresent()) {
            String abstactLicenseFeatureName = _TRAFX_V1_LIC_ABSTRACT.toString();
            Pair<DateTime, Integer> expirationAndIntegerPair = calcExpirationAndCount(
                    licenseFeatureExpiration, newFeatureCount, null, null, false);
            LicenseFeatureInfo feature = LicenseFeatureInfo.builder()
                    .parent(license)
                    .id(UUID.randomUUID().toString())
                    .count(expirationAndIntegerPair.getRight())
                    .expiration(expirationAndIntegerPair.getLeft())
                    .name(abstactLicenseFeatureName)
                    .version("1.0")
                    .build();
            feature.setChecksum(checksum(feature));
            license.addFeatures(dataStore.insert(feature));
        } else {
            // Later grants merge into the existing feature, whose expiration and count must both
            // be present because get is called on them. The checksum is refreshed because both
            // merged fields are hashed.
            LicenseFeatureInfo abstractFeature = abstractLicenseFeature.get();
            Pair<DateTime, Integer> expirationAndCountPair = calcExpirationAndCount(
                    licenseFeatureExpiration, newFeatureCount, abstractFeature.getExpiration().get(),
                    abstractFeature.getCount().get(), false);
            abstractFeature.setExpiration(expirationAndCountPair.getLeft());
            abstractFeature.setCount(expirationAndCountPair.getRight());
            abstractFeature.setChecksum(checksum(abstractFeature));
        }
    }

    /**
     * Passes the new values through when there is no abstract feature yet, meaning both abstract
     * values are null. Otherwise it fixes one current time and defers to calExpirationAndCount.
     */
    private Pair<DateTime, Integer> calcExpirationAndCount(DateTime newLicenseFeatureExpiration,
                                                           Integer newFeatureCount,
                                                           DateTime abstractLicenseFeatureExpiration,
                                                           Integer abstractFeatureCount, boolean renewal) {
        DateTime now = DateTime.now();
        if (abstractLicenseFeatureExpiration == null && abstractFeatureCount == null) {
            return Pair.of(newLicenseFeatureExpiration, newFeatureCount);
        } else {
            return calExpirationAndCount(newLicenseFeatureExpiration, newFeatureCount,
                    abstractLicenseFeatureExpiration, abstractFeatureCount, now, renewal);
        }
    }

    /**
     * Averages remaining lifetime weighted by unit count. Each side's remaining seconds are
     * clamped at 0 once past, multiplied by its count, summed, and divided by the combined count.
     * Example: 10 units with 100 days left plus 5 units with 400 days gives (1000 + 2000) / 15 =
     * 200 days for 15 units. Seconds arithmetic throws ArithmeticException when a product leaves
     * int range or the divisor is zero, and the division truncates.
     */
    private Pair<DateTime, Integer> calExpirationAndCount(DateTime newLicenseFeatureExpiration,
                                                          Integer newLicenseCount,
                                                          DateTime abstractLicenseFeatureExpiration,
                                                          Integer abstractCount, DateTime now,
                                                          boolean renewal) {
        Seconds abstractLicenseSeconds =
                abstractLicenseFeatureExpiration.isAfter(now)
                        ? Seconds.secondsBetween(now, abstractLicenseFeatureExpiration)
                        : Seconds.seconds(0);

        Seconds newLicenseSeconds =
                newLicenseFeatureExpiration.isAfter(now)
                        ? Seconds.secondsBetween(now, newLicenseFeatureExpiration)
                        : Seconds.seconds(0);

        Seconds totalExpirationSeconds = abstractLicenseSeconds.multipliedBy(abstractCount)
                .plus(newLicenseSeconds.multipliedBy(newLicenseCount));
        Integer finalCount = abstractCount + newLicenseCount;
        Seconds finalExpirationSeconds = totalExpirationSeconds.dividedBy(finalCount);

        // A renewal adds time but not units: the count stays at the abstract count, and the
        // weighted total is spread over it. Example: 10 units with 100 days plus a 5-unit renewal
        // of 365 days gives (1000 + 1825) / 10 = 282.5 days, still for 10 units.
        if (renewal) {
            finalCount = abstractCount;
            finalExpirationSeconds = totalExpirationSeconds.dividedBy(finalCount);
        }
        return Pair.of(now.plusSeconds(finalExpirationSeconds.getSeconds()), finalCount);
    }

    /**
     * Does nothing when no abstract TrafficXpert feature exists yet. Only the expiration is
     * written back, since the count returned for a renewal equals the existing count.
     * abstractLicenseFeature.get() is the same instance as abstractFeature, so the checksum covers
     * the new expiration.
     */
    private void renewTraficXpertLicensing(Integer renewCount, DateTime renewExpiration) {
        Optional<LicenseFeatureInfo> abstractLicenseFeature =
                dataStore.readOne(LicenseFeatureInfo.class, LicenseFeatureInfo.Field.NAME
                        .isEqualTo(_TRAFX_V1_LIC_ABSTRACT.toString()));
        if (abstractLicenseFeature.isPresent()) {
            LicenseFeatureInfo abstractFeature = abstractLicenseFeature.get();
            DateTime abstractFeatureExpiration = abstractFeature.getExpiration().get();
            Pair<DateTime, Integer> expirationAndIntegerPair = calcExpirationAndCount(renewExpiration,
                    renewCount, abstractFeatureExpiration, abstractFeature.getCount().get(), true);
            abstractFeature.setExpiration(expirationAndIntegerPair.getLeft());
            abstractFeature.setChecksum(checksum(abstractLicenseFeature.get()));
        }
    }

    /**
     * Looks a license up by primary id and translates it; the result is empty when no license has
     * that id.
     */
    Optional<License> getLicense(String licenseId) {
        return dataStore.getById(LicenseInfo.class, licenseId)
                .map(this::translateLicense);
    }

    Optional<LicenseInfo> getLicenseWithActivationId(String activationId) {
        // A null activation id short-circuits to empty instead of being used in the query.
        if (activationId == null) {
            return Optional.empty();
        }
        return dataStore.readOne(LicenseInfo.class,
                LicenseInfo.Field.ACTIVATION_ID.isEqualTo(activationId));
    }

    /**
     * Returns whether this call commissioned the device and, for non-aggregated cameras and
     * encoders, the units consumed. Free devices are commissioned without features. An already
     * commissioned typed device gets (false, 0) with no change. Allocation is planned in memory
     * first, so both exceptions leave features and associations untouched.
     */
    Pair<Boolean, Integer> commissionDevice(DeviceInfo device) throws LicenseCountExceededException, NoEligibleFeatureException {
        Preconditions.checkNotNull(device);
        LicensingDeviceType devType = getLicensingDeviceType(device).orElse(null);
        if (devType == null) {
            return Pair.of(commissionFreeDevice(device), 0);
        }
        boolean becameCommissioned = false;

        int countToConsume = getFeatureCountDeviceShouldConsume(devType, device);
        if (device != null && !device.isCommissioned()) {
            Map<LicenseFeatureInfo, Integer> changeSet = new HashMap<>();
            List<LicenseFeatureInfo> features = getFeatures(devType, false);
            if (features.isEmpty()) {
                throw new NoEligibleFeatureException("No eligible features found for device " + device);
            }
            // Draws units front to back in priority order. Example: needing 3 units from features
            // with 2 and 5 left takes 2 from the first and 1 from the second. An unlimited
            // feature, reported as Integer.MAX_VALUE, covers the whole need at once.
            int remainingCountToConsume = countToConsume;
            for (LicenseFeatureInfo feature : features) {
                int remainingOnFeature = getRemainingCount(feature);
                // A full feature is skipped only while units are still needed. A camera with no
                // enabled video sources needs 0, so it is commissioned on the first feature with a
                // zero-count association.
                if (remainingOnFeature == 0 && remainingCountToConsume > 0) {
                    continue;
                }

                int toConsumeOnThisFeature = Math.min(remainingCountToConsume, remainingOnFeature);
                remainingCountToConsume -= toConsumeOnThisFeature;
                changeSet.put(feature, toConsumeOnThisFeature);
                if (remainingCountToConsume == 0) {
                    becameCommissioned = true;
                    break;
                }
            }
            // Running out of candidates before the need reaches 0 means the combined remaining
            // count is too small.
            if (!becameCommissioned) {
                throw new LicenseCountExceededException("Could not commission " + device);
            }

            // Any leftover associations for this device are removed first and their units returned
            // to their features, so the new associations are the only ones that count.
            deleteAssociationsIfExist(device);
            device.setCommissioned(true);
            for (Entry<LicenseFeatureInfo, Integer> change : changeSet.entrySet()) {
                LicenseFeatureInfo feature = change.getKey();
                Integer toConsumeOnThisFeature = change.getValue();

                LicenseFeatureDeviceInfo association = dataStore.insert(
                        LicenseFeatureDeviceInfo.builder()
                                .countUsed(toConsumeOnThisFeature)
                                .device(device)
                                .feature(feature)
                                .build());
                feature.addDevices(association);
                // used is not among the hashed fields; the checksum is recomputed from the
                // feature's current fields.
                feature.setUsed(feature.getUsed() + toConsumeOnThisFeature);
                feature.setChecksum(checksum(feature));
            }
            if (CHANNEL_DEVICE_TYPES.contains(devType) && !device.isAggregated()) {
                //For cameras and encoders the countToConsume may be different from 1. So we have to send
                //both the count and countToConsume.
                return Pair.of(becameCommissioned, countToConsume);
            }
        }
        return Pair.of(becameCommissioned, 0);
    }

    /**
     * Overload that resolves the licensing type first; the expireFeature sort uses it.
     */
    private int getFeatureCountDeviceShouldConsume(DeviceInfo device) {
        return getFeatureCountDeviceShouldConsume(getLicensingDeviceType(device).orElse(null),
                device);
    }

    /**
     * Cameras and encoders, local or aggregated, consume one unit per enabled video data source.
     * Every other typed device consumes 1, and a null type consumes 0. Example: a camera with
     * three video sources, one disabled, plus an audio source consumes 2.
     */
    private int getFeatureCountDeviceShouldConsume(LicensingDeviceType type, DeviceInfo device) {
        if (type != null) {
            switch (type) {
                case aggregated_enterprise_camera:
                case aggregated_enterprise_encoder:
                case aggregated_pro_camera:
                case aggregated_pro_encoder:
                case encoder:
                case camera:
                    return (int) device.getDataSources()
                            .stream()
                            .filter(ds -> ds.getStreamType() == DataSourceTypeEnum.VIDEO &&
                                          ds.isEnabled())
                            .count();
                default:
                    return 1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Returns true only when the device goes from uncommissioned to commissioned; a free device
     * that is already commissioned yields false.
     */
    private boolean commissionFreeDevice(DeviceInfo device) {
        if (device != null && !device.isCommissioned()) {
            device.setCommissioned(true);
            return true;
        }
        return false;
    }

    /**
     * Returns each association's units to its feature, then detaches and deletes the association.
     * Checksums are not recomputed here, and used is not a hashed field.
     */
    private void deleteAssociationsIfExist(DeviceInfo device) {
        List<LicenseFeatureDeviceInfo> associations = dataStore
                .readAll(LicenseFeatureDeviceInfo.class,
                        LicenseFeatureDeviceInfo.Field.DEVICE.isEqualTo(device));
        for (LicenseFeatureDeviceInfo assoc : associations) {
            LicenseFeatureInfo thisFeature = assoc.getFeature();
            thisFeature.setUsed(thisFeature.getUsed() - assoc.getCountUsed());
            thisFeature.removeDevices(assoc);
            dataStore.remove(assoc);
        }
    }

    /**
     * A missing or zero count means unlimited and is reported as Integer.MAX_VALUE. Example: a
     * count of 10 with 7 used leaves 3.
     */
    private int getRemainingCount(LicenseFeatureInfo feature) {
        Integer count = feature.getCount().orElse(Integer.MAX_VALUE);
        if (count == 0 || count == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        } else {
            return count - feature.getUsed();
        }
    }

    /**
     * Deletes every association of the device, lowering each feature's used count by that
     * association's units but never below 0. It clears the commissioned flag even when no
     * association existed. The released total is returned only for non-aggregated cameras and
     * encoders; other devices report 0.
     */
    int decommissionDevice(DeviceInfo dev) {
        Preconditions.checkNotNull(dev);
        int countToDecrement = 0;
        if (dev != null) {
            LicensingDeviceType devType = getLicensingDeviceType(dev).orElse(null);
            for (LicenseFeatureDeviceInfo lfd : dataStore.readAll(
                    LicenseFeatureDeviceInfo.class,
                    LicenseFeatureDeviceInfo.Field.DEVICE.isEqualTo(dev))) {
                LicenseFeatureInfo feature = lfd.getFeature();
                dataStore.remove(lfd);
                int previousUsed = feature.getUsed();
                feature.setUsed(Math.max(previousUsed - lfd.getCountUsed(), 0));
                LOG.info("Feature {} used count changing {} to {}",
                        feature.getId(), previousUsed, feature.getUsed());
                countToDecrement += lfd.getCountUsed();
            }
            dev.setCommissioned(false);
            if (CHANNEL_DEVICE_TYPES.contains(devType) && !dev.isAggregated()) {
                return countToDecrement;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * CRC32 over id, parent license id, system id, count, expiration millis, name and version.
     * used, trashed and expired are not included, so they can change without affecting
     * verification. A missing count hashes as 0 and a missing expiration as 0 millis, so absent
     * and explicit zero values give the same hash.
     */
    public int checksum(LicenseFeatureInfo feature) {
        HashFunction hashFunction = Hashing.crc32();
        Hasher hasher = hashFunction.newHasher();
        //the order of the fields matters here
        hasher = hasher.putString(feature.getId(), StandardCharsets.UTF_8)
                .putString(feature.getParent().getId(), StandardCharsets.UTF_8)
                .putString(systemId, StandardCharsets.UTF_8)
                .putInt(feature.getCount().orElse(0))
                .putLong(feature.getExpiration().map(BaseDateTime::getMillis).orElse(0L))
                .putString(feature.getName().toString(), StandardCharsets.UTF_8)
                .putString(feature.getVersion(), StandardCharsets.UTF_8);
        return hasher.hash().asInt();
    }

    /**
     * Event checksum over expiration, total commissioned, time, balance, system id, type, value
     * and event id. Missing optional numbers hash as 0, but a missing event id throws
     * RuntimeException, so the event needs its id set before checksumming.
     */
    int checksum(LicenseSupEventInfo event) {
        HashFunction hashFunction = Hashing.crc32();
        Hasher hasher = hashFunction.newHasher();
        //the order of the fields matters here
        hasher = hasher.putLong(event.getExpiration().map(BaseDateTime::getMillis).orElse(0L))
                .putInt(event.getTotalCommissioned().orElse(0))
                .putLong(event.getTime().getMillis())
                .putDouble(event.getCurrentBalance().orElse(0.0d))
                .putString(systemId, StandardCharsets.UTF_8)
                .putString(event.getType().toString(), StandardCharsets.UTF_8)
                .putDouble(event.getValue())
                .putLong(event.getLicenseSupEventId().orElseThrow(RuntimeException::new));
        return hasher.hash().asInt();
    }

    /**
     * Unknown ids are ignored; the java.time instant is converted to Joda time before delegating.
     */
    void updateExpiration(String featureId, Instant newExpireTime) {
        dataStore.getById(LicenseFeatureInfo.class, featureId)
                .ifPresent(feature -> {
                    DateTime expireTime = DateTimeUtil.fromJava8(newExpireTime);
                    updateExpiration(feature, expireTime);
                });
    }

    /**
     * Verification runs before the change. A feature that already failed keeps its old checksum
     * and so still fails afterwards, while a valid one is re-signed with the new date. The expired
     * flag is cleared only when the new time lies in the future.
     */
    void updateExpiration(LicenseFeatureInfo feature, DateTime newExpireTime) {
        boolean checksumPass = featureIsNotTampered(feature);
        feature.setExpiration(newExpireTime);
        if (feature.isExpired() && newExpireTime.isAfter(DateTime.now())) {
            feature.setExpired(false);
        }
        if (checksumPass) {
            feature.setChecksum(checksum(feature));
        }
    }

    /**
     * Can only shorten a feature's life. The feature must have no expiration or one strictly later
     * than the new time, and its checksum must verify; otherwise IllegalArgumentException is
     * thrown before anything changes. Unknown ids are ignored.
     */
    void updateExpirationIfSooner(String featureId, DateTime newExpireTime) {
        dataStore.getById(LicenseFeatureInfo.class, featureId)
                .ifPresent(feature -> {
                    Preconditions.checkArgument(!feature.getExpiration().isPresent()
                            || feature.getExpiration().get().isAfter(newExpireTime),
                            "Cannot update expiration to be later than its current expiration date");
                    Preconditions.checkArgument(featureIsNotTampered(feature),
                            "Feature has been tampered with");
                    AlwaysLogger.log("Updating expiration of {} from {} to {}",
                            featureId,
                            feature.getExpiration().orElse(null),
                            newExpireTime);
                    feature.setExpiration(newExpireTime);
                    feature.setChecksum(checksum(feature));
                });
    }

    /**
     * Rebuilds used from the sum of association counts for features whose name resolves to a
     * device-commissioning feature. Unrecognised names are skipped, and features failing the
     * checksum are only logged and left untouched.
     */
    void updateFeatureUsedCounts() {
        for (LicenseFeatureInfo licenseFeatureInfo : dataStore.readAll(LicenseFeatureInfo.class)) {
            boolean shouldBeAdjusted = FeatureName.fromString(licenseFeatureInfo.getName())
                    .map(n -> n.isDeviceCommissioningFeature()).orElse(false);
            if (featureIsNotTampered(licenseFeatureInfo)) {
                if (shouldBeAdjusted) {
                    int used = licenseFeatureInfo.getDevices()
                            .stream()
                            .mapToInt(LicenseFeatureDeviceInfo::getCountUsed)
                            .sum();
                    licenseFeatureInfo.setUsed(used);
                    licenseFeatureInfo.setChecksum(checksum(licenseFeatureInfo));
                }
            } else {
                LOG.warn("Feature {} is invalid", licenseFeatureInfo.getId());
            }
        }
    }

    /**
     * Returns every device that has a cluster reference.
     */
    List<DeviceInfo> getCriticalManagerDevices() {
        Operation<DeviceInfo> query = DeviceInfo.Field.CLUSTER.exists();

        return dataStore.readAll(DeviceInfo.class, query).stream()
                .collect(Collectors.toList());
    }

    /**
     * Maps a LicenseCountExceededException from reconcile, with countToAdd extra units requested,
     * to false; any other outcome returns true.
     */
    boolean canAddCount(DeviceInfo device, int countToAdd) {
        try {
            reconcile(device, true, countToAdd);
            return true;
        } catch (LicenseCountExceededException e) {
            return false;
        }
    }

    int reconcileCount(DeviceInfo device) throws LicenseCountExceededException{
        return reconcile(device, false, 0);
    }

    /**
     * Brings a commissioned device's recorded consumption to what it should consume now plus
     * additionalCount. Free or uncommissioned devices return 0. A positive delta is drawn from
     * features as in commissionDevice, a negative one is released from existing associations, and
     * zero succeeds without change. Example: a camera recorded at 2 units that now has 4 enabled
     * video sources yields a delta of 2.
     */
    private int reconcile(DeviceInfo device, boolean isTest,
                          int additionalCount) throws LicenseCountExceededException {
        boolean success = false;
        LicensingDeviceType devType = getLicensingDeviceType(device).orElse(null);
        if (devType == null) {
            return 0;
        }
        if (device != null && device.isCommissioned()) {
            List<LicenseFeatureDeviceInfo> existingAssociations =
                    dataStore.readAll(LicenseFeatureDeviceInfo.class,
                            LicenseFeatureDeviceInfo.Field.DEVICE.isEqualTo(device));
            int currentlyConsumingInDb =
                    existingAssociations.stream().mapToInt(a -> a.getCountUsed()).sum();
            int newConsumptionCount = getFeatureCountDeviceShouldConsume(devType, device) +
                                      additionalCount;
            int countDelta = newConsumptionCount - currentlyConsumingInDb;
            if (countDelta > 0) {
                // Map of Feature and the count delta applied to it:
                Map<LicenseFeatureInfo, Integer> changeInfo = new HashMap<>();
                List<LicenseFeatureInfo> features = getFeatures(devType, false);
                if (features.isEmpty()) {
                    throw new LicenseCountExceededException(
                            "Not enough license count to reconcile the device.");
                }
                int remainingCountToConsume = countDelta;
                for (LicenseFeatureInfo feature : features) {
                    int remainingOnFeature = getRemainingCount(feature);
                    // Unlike commissionDevice, a full feature is always skipped here, since
                    // countDelta is at least 1 in this branch.
                    if (remainingOnFeature == 0) {
                        continue;
                    }

                    int toConsumeOnThisFeature =
                            Math.min(remainingCountToConsume, remainingOnFeature);
                    remainingCountToConsume -= toConsumeOnThisFeature;
                    changeInfo.put(feature, toConsumeOnThisFeature);
                    if (remainingCountToConsume == 0) {
                        success = true;
                        break;
                    }
                }
                if (success) {
                    // Changes are applied only on success; a failed plan falls through to the
                    // exception below with nothing written.
                    applyChange(device, changeInfo);
                }
            } else if (countDelta < 0) {
                // Releases from associations in the order the store returned them. Example:
                // releasing 3 from associations holding 2 and 4 takes 2 from the first and 1 from
                // the second.
                Map<LicenseFeatureDeviceInfo, Integer> changeInfo = new HashMap<>();
                int remainingCountToRelease = -1 * countDelta;
                for (LicenseFeatureDeviceInfo association : existingAssociations) {
                    int toRelease = Math.min(association.getCountUsed(), remainingCountToRelease);
                    remainingCountToRelease -= toRelease;
                    changeInfo.put(association, toRelease);
                    if (remainingCountToRelease == 0) {
                        success = true;
                        break;
                    }
                }
                if (success) {
                    applyChange(changeInfo);
                }
            } else {
                success = true;
            }

            // Reached when the features could not cover the growth, or when the associations hold
            // fewer units than the shrink needs.
            if (!success) {
                throw new LicenseCountExceededException("Could not reconcile " + device);
            }
            // The signed delta is returned, so callers get a negative channel count when a device
            // shrinks.
            if (CHANNEL_DEVICE_TYPES.contains(devType) && !device.isAggregated()) {
                return countDelta;
            } else {
                return 0;
            }

        } else {
            return 0;
        }
    }

    /**
     * Adds each planned amount to the device's association with that feature, creating a
     * zero-count association when none exists. It adds the same amount to the feature's used
     * count.
     */
    private void applyChange(DeviceInfo device, Map<LicenseFeatureInfo, Integer> changeInfo) {
        for (Entry<LicenseFeatureInfo, Integer> change : changeInfo.entrySet()) {
            LicenseFeatureInfo feature = change.getKey();
            Integer toConsumeOnThisFeature = change.getValue();
            LicenseFeatureDeviceInfo association = getOrInsert(device, feature);
            association.setCountUsed(association.getCountUsed() + toConsumeOnThisFeature);
            feature.addDevices(association);
            feature.setUsed(feature.getUsed() + toConsumeOnThisFeature);
            feature.setChecksum(checksum(feature));
        }
    }

    /**
     * Subtracts each planned release from the feature's used count. An association released in
     * full is detached and deleted; otherwise its count is reduced.
     */
    private void applyChange(Map<LicenseFeatureDeviceInfo, Integer> changeInfo) {
        for (Entry<LicenseFeatureDeviceInfo, Integer> change : changeInfo.entrySet()) {
            LicenseFeatureDeviceInfo association = change.getKey();
            Integer toRelease = change.getValue();
            LicenseFeatureInfo feature = association.getFeature();
            feature.setUsed(feature.getUsed() - toRelease);
            if (toRelease.intValue() == association.getCountUsed()) {
                feature.removeDevices(association);
                dataStore.remove(association);
            } else {
                association.setCountUsed(association.getCountUsed() - toRelease);
            }
            feature.setChecksum(checksum(feature));
        }
    }

    /**
     * Returns the device-feature association, inserting one with countUsed 0 when none exists, so
     * callers can always add to its count.
     */
    private LicenseFeatureDeviceInfo getOrInsert(DeviceInfo device, LicenseFeatureInfo feature) {
        LicenseFeatureDeviceInfo association =
                dataStore.readOne(LicenseFeatureDeviceInfo.class,
                        and(LicenseFeatureDeviceInfo.Field.DEVICE.isEqualTo(device),
                                LicenseFeatureDeviceInfo.Field.FEATURE.isEqualTo(feature)))
                        .orElse(null);
        if (association == null) {
            association = dataStore.insert(
                    LicenseFeatureDeviceInfo.builder()
                            .countUsed(0)
                            .device(device)
                            .feature(feature)
                            .build());
        }
        return association;
    }

    /**
     * Resolves the source feature by id; an unknown id leaves it null, and moveCount rejects it
     * with NullPointerException. Evaluation features are excluded as targets, and whatever fits is
     * moved even if some units stay behind.
     */
    void moveCountExcludeEvalBestEffort(DeviceInfo device, String fromFeatureId) throws LicenseCountExceededException {
        LicenseFeatureInfo fromFeature =
                dataStore.getById(LicenseFeatureInfo.class, fromFeatureId).orElse(null);
        moveCount(device, fromFeature, true, true);
    }

    /**
     * Shifts the units a commissioned device holds on fromFeature to other eligible active
     * features. Free or uncommissioned devices, or devices with no association to fromFeature, are
     * left as they are. Without allowPartial, a shortfall throws before anything is applied.
     */
    private void moveCount(DeviceInfo device, LicenseFeatureInfo fromFeature,
                           boolean excludeEval, boolean allowPartial) throws LicenseCountExceededException {
        Preconditions.checkNotNull(device);
        Preconditions.checkNotNull(fromFeature);
        LicensingDeviceType devType = getLicensingDeviceType(device).orElse(null);
        if (devType == null) {
            return;
        }
        if (device != null && device.isCommissioned()) {
            LicenseFeatureDeviceInfo existingAssociation =
                    dataStore.readOne(LicenseFeatureDeviceInfo.class,
                            and(LicenseFeatureDeviceInfo.Field.DEVICE.isEqualTo(device),
                                    LicenseFeatureDeviceInfo.Field.FEATURE.isEqualTo(fromFeature)))
                            .orElse(null);
            if (existingAssociation == null) {
                return;
            }
            List<LicenseFeatureInfo> toFeatures = getFeatures(devType, excludeEval);
            // The source is removed from the candidates so units are never moved onto the feature
            // they came from.
            toFeatures.remove(fromFeature);
            int remainingCountToMove = existingAssociation.getCountUsed();
            int originalCountToMove = remainingCountToMove;
            int movedCount = 0;
            Map<LicenseFeatureInfo, Integer> changeInfo = new HashMap<>();
            for (LicenseFeatureInfo feature : toFeatures) {
                int remaining = getRemainingCount(feature);
                if (remaining == 0 && remainingCountToMove > 0) {
                    continue;
                }
                int toConsumeOnThisFeature = Math.min(remainingCountToMove, remaining);
                remainingCountToMove -= toConsumeOnThisFeature;
                movedCount += toConsumeOnThisFeature;
                changeInfo.put(feature, toConsumeOnThisFeature);
                if (remainingCountToMove == 0) {
                    break;
                }
            }

            if (remainingCountToMove > 0) {
                if (!allowPartial) {
                    throw new LicenseCountExceededException(
                            "Could not move count of device: " + device);
                }
            }
            // Applies the changes when some units moved, or when the association held 0 units.
            // Fully moved associations are deleted, and partly moved ones keep the remainder.
            // Example: 4 units with 3 free elsewhere and allowPartial moves 3, leaves 1 on the
            // association, and lowers fromFeature.used by 3.
            if (movedCount > 0 || originalCountToMove == 0) {
                applyChange(device, changeInfo);
                fromFeature.setUsed(fromFeature.getUsed() - movedCount);
                if (originalCountToMove == movedCount) {
                    dataStore.remove(existingAssociation);
                } else {
                    existingAssociation
                            .setCountUsed(existingAssociation.getCountUsed() - movedCount);
                }
                fromFeature.setChecksum(checksum(fromFeature));
            }
        }
    }

    /**
     * Lists the feature names a device type may consume under the configured VMS edition. Each
     * edition includes its evaluation feature unless excludeEval is set. A professional system
     * offers a paid feature only for cameras and encoders, so other device types there can draw
     * only on the evaluation feature. A null device type gives an empty set.
     */
    private Set<String> getEligibleFeatureNames(LicensingDeviceType deviceType, boolean excludeEval) {
        Set<FeatureName> features = new HashSet<>();
        if (deviceType != null) {
            if (vmsType == LicenseableVmsType.ENTERPRISE) {
                if (!excludeEval) {
                    features.add(FeatureName.E2_EVAL);
                }
                switch (deviceType) {
                    case aggregated_enterprise_camera:
                    case aggregated_enterprise_encoder:
                        features.add(FeatureName.E2_AGG_1C);
                        features.add(FeatureName.E2_AGG_1CP);
                        break;
                    case aggregated_pro_camera:
                    case aggregated_pro_encoder:
                        features.add(FeatureName.E2_AGG_1P);
                        features.add(FeatureName.E2_AGG_1CP);
                        break;
                    case encoder:
                    case camera:
                        features.add(FeatureName.E2_1C_ADD);
                        break;
                    case ds:
                        features.add(FeatureName.E2_DSS_1UP);
                        break;
                    case enterprise_hw:
                    case enterprise_sw:
                        features.add(FeatureName.E2_COR_SVR);
                        features.add(FeatureName.E2_COR_SW);
                        break;
                    case mg_hw:
                    case mg_sw:
                        features.add(FeatureName.E2_MGW_SVR);
                        features.add(FeatureName.E2_MGW_SW);
                        break;
                    case nsm:
                        features.add(FeatureName.E2_NSM_1UP);
                        features.add(FeatureName.E2_VSM_SVR);
                        break;
                    case vxs_hw:
                    case vxs_sw:
                        features.add(FeatureName.E2_VXS_SW);
                        features.add(FeatureName.E2_VXS_SVR);
                        break;
                }
            } else if (vmsType == LicenseableVmsType.PROFESSIONAL) {
                if (!excludeEval) {
                    features.add(FeatureName.P2_EVAL);
                }
                switch (deviceType) {
                    case encoder:
                    case camera:
                        features.add(FeatureName.P2_1C_ADD);
                        break;
                }
            }
        }

        LOG.info("Features for device type [{}], vms type [{}]: [{}]",
                deviceType, vmsType, features);

        return features.stream().map(f -> f.toString()).collect(Collectors.toCollection(HashSet<String>::new));

    }

    /**
     * Eligible names resolved to active, untampered features in priority order.
     */
    private List<LicenseFeatureInfo> getFeatures(
            LicensingDeviceType deviceType, boolean excludeEval) {
        return getActiveFeaturesByName(getEligibleFeatureNames(deviceType, excludeEval));
    }

    /**
     * Marks the feature expired and stamps the current time as its expiration if it had none. It
     * then tries to move each attached device's units to other eligible features, evaluation
     * features included and without partial moves. Devices are tried in descending consumption, so
     * larger consumers claim spare capacity first. A device that cannot move fully is
     * decommissioned, and the map records the channel count decommissionDevice returned for it.
     */
    Map<DeviceInfo, Integer> expireFeature(LicenseFeatureInfo feature) {
        Map<DeviceInfo, Integer> decommissioned = new HashMap<>();
        feature.setExpired(true);
        if (!feature.getExpiration().isPresent()) {
            feature.setExpiration(DateTime.now());
        }
        List<DeviceInfo> devices = feature.getDevices()
                .stream()
                .map(LicenseFeatureDeviceInfo::getDevice)
                .sorted(new Comparator<DeviceInfo>() {
                    @Override
                    public int compare(DeviceInfo o1, DeviceInfo o2) {
                        return (getFeatureCountDeviceShouldConsume(o2)) - getFeatureCountDeviceShouldConsume(o1);

                    }
                })
                .collect(Collectors.toList());
        for (DeviceInfo device : devices) {
            try {
                moveCount(device, feature, false, false);
            } catch (LicenseCountExceededException e) {
                decommissioned.put(device, decommissionDevice(device));
            }
        }
        return decommissioned;
    }

    /**
     * Counts license rows that have an id; an empty select result counts as 0.
     */
    boolean licensesExist() {
        long count = dataStore.select(LicenseInfo.Field.ID.count(),
                LicenseInfo.Field.ID.exists()).orElse(0L);
        return count > 0;
    }

    /**
     * Finds commissioned devices that hold no feature association at all: the anti-join against an
     * always-true condition keeps only devices with no linked row. Only feature-consuming types
     * are considered: local types for devices without a system, and cameras or encoders for
     * devices with one.
     */
    List<DeviceInfo> getTamperedDevices() {
        Query<DeviceInfo> query = and(
                DeviceInfo.Field.COMMISSIONED.isEqualTo(true),
                DeviceInfo.Field.LICENSE_FEATURE_DEVICES
                        .antiJoin(new LogicalTautology()),
                or(
                        and(
                                DeviceInfo.Field.TYPE.isIn(LOCAL_FEATURE_CONSUMING_TYPES),
                                DeviceInfo.Field.SYSTEM.doesNotExist()),
                        and(
                                DeviceInfo.Field.TYPE
                                        .isIn(AGGREGATED_FEATURE_CONSUMING_TYPES),
                                DeviceInfo.Field.SYSTEM.exists())));
        return dataStore.readAll(DeviceInfo.class, query);
    }
}
