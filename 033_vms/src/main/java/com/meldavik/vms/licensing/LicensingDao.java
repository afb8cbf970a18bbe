/*
 * Records installed licenses, their counted features and the device associations that say how much
 * of each feature's count a device uses, all read and written through one DataStore.
 * Commissioning, reconciling, moving and decommissioning device count all follow the same pattern:
 * map the device to a LicensingDeviceType, work out the eligible active features in priority
 * order, plan how much to take from each, then apply the plan by changing associations and each
 * feature's used count. Every feature carries a checksum over its data, the system id and the
 * current checksum version, and a feature whose stored checksum differs from a fresh one is
 * treated as tampered and left out of every active-feature query. For that reason each change to a
 * feature is followed by recomputing its checksum, except where a feature that was already invalid
 * is meant to stay invalid. A separate path merges TrafficXpert license and renewal features into
 * one abstract feature by averaging their remaining time.
 */
package com.meldavik.vms.licensing;

import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.meldavik.vms.business.api.CommissionResponseEnum;
import com.meldavik.vms.business.api.FeatureName;
import com.meldavik.vms.business.api.LicensingFailureCode;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.ResourceRef;
import com.meldavik.vms.util.DateTimeUtil;
import com.meldavik.vms.util.expressions.LogicalTautology;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.licensing.LicensingUtil;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.LicenseFeatureDeviceInfo;
import com.meldavik.vms.vxs.db.types.LicenseFeatureInfo;
import com.meldavik.vms.vxs.db.types.LicenseInfo;
import com.meldavik.vms.vxs.db.types.LicenseSupEventInfo;
import com.meldavik.vms.vxs.db.types.PropertyInfo;
import com.meldavik.vms.vxs.db.types.SystemInfo;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.joda.time.base.BaseDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicensingDao {

    private static final Logger LOG = LoggerFactory.getLogger(LicensingDao.class);

    /**
     * Licensing types that count as local channels when the device is not aggregated;
     * commissionDevice, decommissionDevice and reconcile report a channel-count change only for
     * these.
     */
    private static final EnumSet<LicensingDeviceType> CHANNEL_DEVICE_TYPES = EnumSet.of(LicensingDeviceType.encoder,
        LicensingDeviceType.camera);
    /**
     * The DeviceInfo-level counterpart of the channel types, used in the store query that selects
     * hardware channel associations.
     */
    private static final ImmutableList<DeviceTypeEnum> CHANNEL_DEVICE_INFO_TYPES = ImmutableList
        .of(DeviceTypeEnum.CAMERA, DeviceTypeEnum.ENCODER);
    /**
     * Device types that draw from local features when the device has no owning system;
     * getTamperedDevices uses this list.
     */
    private static final ImmutableList<DeviceTypeEnum> LOCAL_FEATURE_CONSUMING_TYPES = ImmutableList
        .of(DeviceTypeEnum.CAMERA,
            DeviceTypeEnum.ENCODER,
            DeviceTypeEnum.RECORDER,
            DeviceTypeEnum.CORE_SERVER,
            DeviceTypeEnum.MG_SERVER);
    /**
     * Device types that draw from aggregated features when the device belongs to another system;
     * getTamperedDevices uses this list.
     */
    private static final ImmutableList<DeviceTypeEnum> AGGREGATED_FEATURE_CONSUMING_TYPES = ImmutableList
        .of(DeviceTypeEnum.CAMERA, DeviceTypeEnum.ENCODER);

    /**
     * Orders the result of getActiveFeaturesInOrder, and so decides which eligible feature each
     * consumption loop draws down first.
     */
    final Comparator<LicenseFeatureInfo> priorityComparator;
    private DataStore dataStore;
    /**
     * Mixed into both checksum methods, so a checksum computed under one system id does not match
     * under another.
     */
    private String systemId;
    private OwningSystemTypeOracle ownerOracle;
    private LicenseableVmsType vmsType;
    /**
     * Asked for the checksum version on every checksum call, so new checksums follow whatever
     * version it currently reports.
     */
    private FeatureChecksumVersionHelper featureChecksumMigration;

    public LicensingDao(DataStore dataStore, String systemId, OwningSystemTypeOracle ownerOracle,
        LicenseableVmsType vmsType,
        FeatureChecksumVersionHelper featureChecksumMigration) {
        LOG.debug("Bound to {}", dataStore);
        this.dataStore = dataStore;
        this.systemId = systemId;
        this.ownerOracle = ownerOracle;
        this.vmsType = vmsType;
        this.featureChecksumMigration = featureChecksumMigration;
        priorityComparator = new FeaturePriorityOrdering();
    }

    /**
     * True only when the parent license's activation id is exactly P2-LITE; the same literal
     * selects lite associations in shiftToHigherPriorityFeaturesWherePossible.
     */
    static boolean isFromLiteLicense(LicenseFeatureInfo feature) {
        return feature.getParent().getActivationId().equals("P2-LITE");
    }

    static boolean isEval(LicenseFeatureInfo feature) {
        return FeatureName.isEval(feature.getName());
    }

    /**
     * Builds a License for every stored LicenseInfo, whether it is fulfilled or not, through
     * translateLicense.
     */
    Set<License> getLicenses() {
        return dataStore.readAll(LicenseInfo.class)
            .stream()
            .map(this::translateLicense)
            .collect(Collectors.toSet());
    }

    List<LicenseInfo> getLicenseInfos() {
        return dataStore.readAll(LicenseInfo.class);
    }

    /**
     * Finds features that must now be marked expired: not trashed, not yet flagged expired, and
     * either past their expiration or an eval or eval-extension feature that has no expiration at
     * all. Features failing the checksum are dropped, so a tampered feature is never returned
     * here.
     */
    List<LicenseFeatureInfo> getFeaturesNeedingExpiration() {
        return dataStore.readAll(LicenseFeatureInfo.class,
            Query.and(LicenseFeatureInfo.Field.TRASHED.isEqualTo(false),
                LicenseFeatureInfo.Field.EXPIRED.isEqualTo(false),
                Query.or(
                    LicenseFeatureInfo.Field.EXPIRATION.lessThan(DateTime.now()),
                    Query.and(
                        LicenseFeatureInfo.Field.NAME.isIn(FeatureName.getEvalAndEvalExtensionFeatures()),
                        LicenseFeatureInfo.Field.EXPIRATION.doesNotExist()
                    )
                )
            )
        )
            .stream()
            .filter(this::featureIsNotTampered)
            .collect(Collectors.toList());
    }

    /**
     * The counterpart of the expiration query: non-expired features whose stored checksum does not
     * match, trashed ones included.
     */
    List<LicenseFeatureInfo> getActiveTamperedFeatures() {
        return dataStore.readAll(LicenseFeatureInfo.class,
            LicenseFeatureInfo.Field.EXPIRED.isEqualTo(false))
            .stream()
            .filter(f -> !featureIsNotTampered(f))
            .collect(Collectors.toList());
    }

    /**
     * Translates every feature of the license; a license with no features, or one still waiting
     * for fulfilment, yields an empty set and the pending flag.
     */
    private License translateLicense(LicenseInfo license) {
        Set<Feature> features = license.getFeatures()
            .stream()
            .flatMap(this::translateFeature)
            .collect(Collectors.toSet());
        // The pending flag passed to LicenseImpl is the negation of fulfilled.
        return new LicenseImpl(license.getId(), license.getActivationId(), !license.isFulfilled(),
            license.getCapabilityRequest().orElse(null), null, features, 1);
    }

    /**
     * Tampered features are still translated and returned, only flagged through isNoTampering and
     * logged, so callers must check the flag themselves.
     */
    private Stream<Feature> translateFeature(LicenseFeatureInfo feature) {
        LicensingFeatureImpl featureImpl = new LicensingFeatureImpl(feature, feature.getName(),
            featureIsNotTampered(feature), () -> getFeatureDeviceCountMap(
            feature));
        // The warning is logged on every translation of a tampered feature, not once per feature.
        if (!featureImpl.isNoTampering()) {
            LOG.warn("Feature {} has been tampered with", feature.getId());
        }
        return Stream.of(featureImpl);
    }

    /**
     * Maps device id to the count that device uses on this feature; Collectors.toMap throws if one
     * device had two associations with the feature, and get() throws if the feature is no longer
     * in the store.
     */
    private Map<String, Integer> getFeatureDeviceCountMap(LicenseFeatureInfo feature) {
        // re-read the feature from the data store before walking its devices
        return dataStore.readOne(LicenseFeatureInfo.class, feature.identity())
            .get().getDevices().stream()
            .collect(Collectors
                .toMap(lfd -> lfd.getDevice().getId(), LicenseFeatureDeviceInfo::getCountUsed));
    }

    /**
     * Writes the license first and then each of its features under it. The license counts as
     * fulfilled only when it arrives with at least one feature; an absent count or expiration is
     * stored as null, and an absent version becomes 1.0.
     */
    void installLicense(License newLicense) {
        LicenseInfo license = LicenseInfo.builder()
            .id(newLicense.getId())
            .activationId(newLicense.getActivationId())
            .capabilityRequest(newLicense.getRequestBinary().orElse(null))
            .fulfilled(!newLicense.getFeatures().isEmpty())
            .build();
        // The stored instance returned by insert becomes the parent of every feature, so the
        // features attach to the persisted license.
        license = dataStore.insert(license);
        for (Feature newFeature : newLicense.getFeatures()) {
            LicenseFeatureInfo feature = LicenseFeatureInfo.builder()
                .parent(license)
                .id(newFeature.getId())
                .count(newFeature.getCount().orElse(null))
                .expiration(
                    newFeature.getExpirationTime()
                        .map(DateTimeUtil::fromJava8).orElse(null))
                .name(newFeature.getFeatureName())
                .version(newFeature.getVersion().orElse("1.0"))
                .build();
            // The checksum is set before the insert so the feature enters the store already valid;
            // without it every active query would drop it as tampered.
            feature.setChecksum(checksum(feature));
            license.addFeatures(dataStore.insert(feature));
        }
    }

    /**
     * Reads the property named company_name; empty when it was never set.
     */
    Optional<String> getCompanyName() {
        return dataStore.readOne(PropertyInfo.class, PropertyInfo.Field.NAME.isEqualTo("company_name"))
            .map(PropertyInfo::getValue);
    }

    /**
     * Classifies a device for licensing. Aggregated devices map only for cameras and encoders,
     * split into enterprise or pro by whether their owner is a core server. Local devices split
     * hardware and software variants by the Meldavik hardware flag. An empty result means the
     * device needs no license and is commissioned for free.
     */
    private Optional<LicensingDeviceType> getLicensingDeviceType(DeviceInfo device) {
        if (device.isAggregated()) {
            // The owner oracle decides enterprise versus pro: only an owner of type CORE_SERVER
            // gives the enterprise variants.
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
            // Only a value equal to Boolean.TRUE selects the hardware variants below.
            boolean isHardware = device.isMeldavikHardware() == Boolean.TRUE;
            switch (device.getType()) {
                case CAMERA:
                    return Optional.of(LicensingDeviceType.camera);
                case ENCODER:
                    return Optional.of(LicensingDeviceType.encoder);
                case RECORDER:
                    // A recorder without data storage, or with a storage type other than DS, NSM
                    // or VXS, gets no licensing type and so needs no license.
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
     * Stores the value under the same company_name key that getCompanyName reads.
     */
    void setCompanyName(String companyName) {
        dataStore.insert(new PropertyInfo("company_name", companyName));
    }

    /**
     * Same filters as getActiveFeatureInfosForName, translated to Feature objects.
     */
    Set<Feature> getActiveFeaturesForName(String featureName) {
        return getActiveFeatureInfosForName(featureName)
            .flatMap(this::translateFeature)
            .collect(Collectors.toSet());
    }

    /**
     * Active means: matching name, not trashed, not flagged expired, no expiration or one still in
     * the future, and a matching checksum.
     */
    private Stream<LicenseFeatureInfo> getActiveFeatureInfosForName(String featureName) {
        return dataStore.readAll(
            LicenseFeatureInfo.class,
            Query.and(
                LicenseFeatureInfo.Field.NAME.isEqualTo(featureName),
                LicenseFeatureInfo.Field.TRASHED.isEqualTo(false),
                LicenseFeatureInfo.Field.EXPIRED.isEqualTo(Boolean.FALSE),
                Query.or(
                    LicenseFeatureInfo.Field.EXPIRATION.doesNotExist(),
                    LicenseFeatureInfo.Field.EXPIRATION.greaterThan(DateTime.now())
                )
            )
        ).stream()
            .filter(this::featureIsNotTampered);
    }


    /**
     * Same active-feature filter as getActiveFeatureInfosForName but over several names at once,
     * sorted by priorityComparator. Callers rely on the order, because they consume count from the
     * front of the list.
     */
    private ArrayList<LicenseFeatureInfo> getActiveFeaturesInOrder(Collection<String> featureName) {
        return dataStore.readAll(
            LicenseFeatureInfo.class,
            Query.and(
                LicenseFeatureInfo.Field.NAME.isIn(featureName),
                LicenseFeatureInfo.Field.TRASHED.isEqualTo(false),
                LicenseFeatureInfo.Field.EXPIRED.isEqualTo(Boolean.FALSE),
                Query.or(
                    LicenseFeatureInfo.Field.EXPIRATION.doesNotExist(),
                    LicenseFeatureInfo.Field.EXPIRATION.greaterThan(DateTime.now())
                )
            )
        ).stream()
            .filter(this::featureIsNotTampered)
            .sorted(priorityComparator)
            .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Active device-commissioning features that still have room, grouped by feature name; with
     * excludeEvalAndLite set, eval features and features from the P2-LITE license are dropped. A
     * name with no qualifying feature has no key in the map.
     */
    Map<String, Set<LicenseFeatureInfo>> getActiveDeviceCommissioningFeaturesWithRoom(
        boolean excludeEvalAndLite) {
        Map<String, Set<LicenseFeatureInfo>> result = dataStore.readAll(
            LicenseFeatureInfo.class,
            Query.and(
                LicenseFeatureInfo.Field.NAME.isIn(FeatureName.DEVICE_COMMISSIONING_FEATURE_NAMES),
                LicenseFeatureInfo.Field.TRASHED.isEqualTo(false),
                LicenseFeatureInfo.Field.EXPIRED.isEqualTo(Boolean.FALSE),
                Query.or(
                    LicenseFeatureInfo.Field.EXPIRATION.doesNotExist(),
                    LicenseFeatureInfo.Field.EXPIRATION.greaterThan(DateTime.now())
                )
            )
        ).stream()
            .filter(this::featureIsNotTampered)
            .filter(this::hasRoom)
            .filter(f -> !excludeEvalAndLite || !isLiteOrEval(f))
            .collect(Collectors.groupingBy(LicenseFeatureInfo::getName,
                Collectors.toSet()));
        return result;
    }

    private boolean isLiteOrEval(LicenseFeatureInfo f) {
        return isFromLiteLicense(f) || isEval(f);
    }

    /**
     * Compares a freshly computed checksum with the stored one; any change to checksummed data
     * without a following setChecksum makes this return false.
     */
    boolean featureIsNotTampered(LicenseFeatureInfo feature) {
        int checksum = checksum(feature);
        return (checksum == feature.getChecksum());
    }

    /**
     * Takes one unit of a counted feature. The feature must have a count; count 5 with used 5
     * throws LICENSE_COUNT_EXCEEDED, while count 5 with used 4 becomes used 5 with a new checksum.
     */
    void claimDeviceLicenseFeature(LicenseFeatureInfo feature)
        throws com.meldavik.vms.business.api.LicensingException {
        // getCount().get() throws NoSuchElementException when the feature has no count.
        if (feature.getCount().get() - feature.getUsed() <= 0) {
            throw new com.meldavik.vms.business.api.LicensingException(LicensingFailureCode.LICENSE_COUNT_EXCEEDED,
                "No available licenses");
        }
        feature.setUsed(feature.getUsed() + 1);
        feature.setChecksum(checksum(feature));
    }

    /**
     * Gives back one unit. When nothing is in use, the count grows by one instead; an absent count
     * is read as 0, so it becomes 1.
     */
    void reclaimDeviceLicenseFeature(LicenseFeatureInfo feature)
        throws com.meldavik.vms.business.api.LicensingException {
        // Example: used 0 and count 3 gives count 4 and used 0; used 2 gives used 1 and count
        // unchanged.
        if (feature.getUsed() <= 0) {
            LOG.debug(
                "Reclaim License: Increasing the license count for feature {} with ID {} since there currently are no licenses being used",
                feature.getName(), feature.getId());
            feature.setCount(feature.getCount().orElse(0) + 1);
        } else {
            feature.setUsed(feature.getUsed() - 1);
        }
        feature.setChecksum(checksum(feature));
    }

    /**
     * Marks a pending license fulfilled and stores each feature from the returned binary under it.
     * TrafficXpert license features also create or extend the abstract feature, and renewal
     * features extend its expiry.
     */
    void fulfillPendingLicense(LicenseInfo license, Set<LicenseFeatureInfo> featuresInBinary) {
        license.setFulfilled(true);

        for (LicenseFeatureInfo feature : featuresInBinary) {
            // Expiration and count are read before the insert and passed on to the TrafficXpert
            // helpers; an absent value becomes null.
            DateTime expiration = feature.getExpiration().orElse(null);
            Integer count = feature.getCount().orElse(null);

            // Each feature is checksummed before it is stored, as in installLicense.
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
     * Keeps one abstract TrafficXpert feature. The first license creates it with its own
     * expiration and count; later licenses merge into it through calcExpirationAndCount.
     */
    private void createAbstractFeatureForTrafficXpertLicensing(LicenseInfo license,
        DateTime licenseFeatureExpiration, Integer newFeatureCount) {

        Optional<LicenseFeatureInfo> abstractLicenseFeature = dataStore.readOne(
            LicenseFeatureInfo.class,
            LicenseFeatureInfo.Field.NAME.isEqualTo(FeatureName._TRAFX_V1_LIC_ABSTRACT.toString()));

        // No abstract feature yet: with both abstract arguments null, calcExpirationAndCount
        // returns the new feature's expiration and count unchanged.
        if (!abstractLicenseFeature.isPresent()) {
            String abstactLicenseFeatureName = FeatureName._TRAFX_V1_LIC_ABSTRACT.toString();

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
            // Merging assumes the stored abstract feature has both expiration and count; get()
            // throws if either is absent.
            LicenseFeatureInfo abstractFeature = abstractLicenseFeature.get();

            Pair<DateTime, Integer> expirationAndCountPair = calcExpirationAndCount(
                licenseFeatureExpiration, newFeatureCount,
                abstractFeature.getExpiration().get(), abstractFeature.getCount().get(), false);

            abstractFeature.setExpiration(expirationAndCountPair.getLeft());
            abstractFeature.setCount(expirationAndCountPair.getRight());
            abstractFeature.setChecksum(checksum(abstractFeature));
        }
    }

    /**
     * Returns the new values unchanged when there is no abstract feature to merge with (both
     * abstract arguments null); otherwise delegates the weighted merge using the current time.
     */
    private Pair<DateTime, Integer> calcExpirationAndCount(DateTime newLicenseFeatureExpiration,
        Integer newFeatureCount, DateTime abstractLicenseFeatureExpiration,
        Integer abstractFeatureCount, boolean renewal) {

        DateTime now = DateTime.now();

        if (abstractLicenseFeatureExpiration == null && abstractFeatureCount == null) {
            return Pair.of(newLicenseFeatureExpiration, newFeatureCount);
        }

        return calExpirationAndCount(newLicenseFeatureExpiration, newFeatureCount,
            abstractLicenseFeatureExpiration, abstractFeatureCount,
            now, renewal);
    }

    /**
     * Merges by count-weighted remaining time. Example: abstract with 10 days left at count 4 and
     * new with 30 days left at count 2 gives 4×10 + 2×30 = 100 count-days; spread over 6 counts
     * that is about 16.67 days from now, at count 6. When renewal is true the count stays 4 and
     * the expiry becomes 100 / 4 = 25 days from now.
     */
    private Pair<DateTime, Integer> calExpirationAndCount(DateTime newLicenseFeatureExpiration,
        Integer newLicenseCount, DateTime abstractLicenseFeatureExpiration, Integer abstractCount,
        DateTime now, boolean renewal) {

        // An expiration already in the past contributes 0 seconds rather than a negative amount.
        Seconds abstractLicenseSeconds = abstractLicenseFeatureExpiration
            .isAfter(now) ? Seconds.secondsBetween(now, abstractLicenseFeatureExpiration) : Seconds.seconds(0);
        Seconds newLicenseSeconds = newLicenseFeatureExpiration
            .isAfter(now) ? Seconds.secondsBetween(now, newLicenseFeatureExpiration) : Seconds.seconds(0);

        Seconds totalExpirationSeconds = abstractLicenseSeconds.multipliedBy(abstractCount)
            .plus(newLicenseSeconds.multipliedBy(newLicenseCount));

        Integer finalCount = abstractCount + newLicenseCount;

        // Seconds.dividedBy is integer division, so the averaged remaining time is truncated to
        // whole seconds.
        Seconds finalExpirationSeconds = totalExpirationSeconds.dividedBy(finalCount);

        // A renewal adds time but no count, so the pooled time is spread over the existing
        // abstract count alone.
        if (renewal) {
            finalCount = abstractCount;
            finalExpirationSeconds = totalExpirationSeconds.dividedBy(finalCount);
        }
        return Pair.of(now.plusSeconds(finalExpirationSeconds.getSeconds()), finalCount);

    }

    /**
     * Extends only the abstract feature's expiration, leaving its count untouched; without an
     * abstract feature the renewal changes nothing.
     */
    private void renewTraficXpertLicensing(Integer renewCount, DateTime renewExpiration) {
        Optional<LicenseFeatureInfo> abstractLicenseFeature = dataStore.readOne(
            LicenseFeatureInfo.class,
            LicenseFeatureInfo.Field.NAME.isEqualTo(FeatureName._TRAFX_V1_LIC_ABSTRACT.toString()));
        if (abstractLicenseFeature.isPresent()) {
            LicenseFeatureInfo abstractFeature = abstractLicenseFeature.get();
            DateTime abstractFeatureExpiration = abstractFeature.getExpiration().get();

            Pair<DateTime, Integer> expirationAndIntegerPair = calcExpirationAndCount(
                renewExpiration, renewCount,
                abstractFeatureExpiration, abstractFeature.getCount().get(), true);

            // The pair's count is ignored here, because in renewal mode it equals the current
            // abstract count.
            abstractFeature.setExpiration(expirationAndIntegerPair.getLeft());
            // abstractLicenseFeature.get() is the same object as abstractFeature, so the checksum
            // covers the new expiration.
            abstractFeature.setChecksum(checksum(abstractLicenseFeature.get()));
        }
    }

    /**
     * Looks the license up by id and translates it; empty when no license has that id.
     */
    Optional<License> getLicense(String licenseId) {
        return dataStore.getById(LicenseInfo.class, licenseId)
            .map(this::translateLicense);
    }

    /**
     * A null activation id returns empty without querying the store.
     */
    Optional<LicenseInfo> getLicenseWithActivationId(String activationId) {
        if (activationId == null) {
            return Optional.empty();
        }
        return dataStore.readOne(LicenseInfo.class,
            LicenseInfo.Field.ACTIVATION_ID.isEqualTo(activationId));
    }

    /**
     * Commission a discovered or new device
     *
     * @param device The device to commission
     * @return a pair of (true if device is commissioned else false) and (change in local channel
     * count if device is a channel else 0)
     */
    Pair<Boolean, Integer> commissionDevice(DeviceInfo device)
        throws LicenseCountExceededException, NoEligibleFeatureException, RemoteLicenseRequiredException {
        // Throws NullPointerException on a null device.
        Preconditions.checkNotNull(device);
        // A device with no licensing type is commissioned without consuming any feature; the
        // result is (true, 0) only if it was not already commissioned.
        LicensingDeviceType devType = getLicensingDeviceType(device).orElse(null);
        if (devType == null) {
            return Pair.of(commissionFreeDevice(device), 0);
        }
        // Devices that need a license both here and at their remote site are refused only when the
        // remote state is known and false; an unknown remote state lets commissioning go on.
        if (LicensingDeviceType.requiresLicenseLocallyAndRemotely(devType)) {
            // the device must already be commissioned at its remote site, if that is known
            if (device.isCommissionedRemotely().isPresent()) {
                Boolean isCommissRemotely = device.isCommissionedRemotely().get();
                if (!isCommissRemotely) {
                    throw new RemoteLicenseRequiredException(String
                        .format(
                            "Device %s must be commissioned at the remote site '%s' in order to be commissioned on this system",
                            device.getIp(),
                            device.getSystem().flatMap(SystemInfo::getName).orElse("UNKNOWN")));
                }
            }

        }

        boolean becameCommissioned = false;
        // Example: an encoder with three enabled video data sources must consume 3, a camera with
        // three consumes 1, and a recorder consumes 1.
        int countToConsume = getFeatureCountDeviceShouldConsume(devType,
            device); // The number of count this device should take

        // An already commissioned device falls through and returns (false, 0) without touching any
        // feature.
        if (device != null && !device.isCommissioned()) {
            // Remember the new used values for features, which will be persisted in the database only after we have ensured that we have enough available count
            Map<LicenseFeatureInfo, Integer> changeSet = new HashMap<>();

            // Eligible features come in priority order and include the eval feature, since
            // excludeEval is false.
            List<LicenseFeatureInfo> features = getFeatures(devType, false,
                device.isMeldavikHardware()); // The eligible features available for this device

            // No eligible feature at all is reported differently from eligible features that lack
            // count.
            if (features.isEmpty()) {
                throw new NoEligibleFeatureException("No eligible features found for device " + device);
            }

            int remainingCountToConsume = countToConsume; // The count still need to be consumed for this device

            // Greedy fill in priority order. Example: cost 3, first feature with 2 left and second
            // unlimited plans 2 on the first and 1 on the second.
            for (LicenseFeatureInfo feature : features) {
                int remainingOnFeature = getRemainingCount(
                    feature); // Count still available of this feature
                // A cost of 0 does not skip an empty feature: the first feature gets a planned 0
                // and the device becomes commissioned with a zero-count association.
                if (remainingOnFeature == 0 && remainingCountToConsume > 0) {
                    continue;
                }
                // When the cost is 0 this is 0, and the check below marks the device commissioned
                // on the first feature.
                int toConsumeOnThisFeature = Math.min(remainingCountToConsume, remainingOnFeature);
                remainingCountToConsume -= toConsumeOnThisFeature;

                changeSet.put(feature, toConsumeOnThisFeature);

                if (remainingCountToConsume == 0) {
                    becameCommissioned = true;
                    break;
                }
            }

            // Nothing is written unless the whole cost was covered, so a failed attempt leaves
            // every feature and association as it was.
            if (becameCommissioned) {
                // Any stale associations of the device are removed and their counts subtracted
                // first, so the new ones are not added on top of old usage.
                deleteAssociationsIfExist(device);

                device.setCommissioned(true);
                // Applies the plan: one new association per planned feature, the feature's used
                // count raised by the same amount, then a new checksum.
                for (Map.Entry<LicenseFeatureInfo, Integer> change : changeSet.entrySet()) {
                    LicenseFeatureInfo feature = change.getKey();
                    Integer toConsumeOnThisFeature = change.getValue();

                    LicenseFeatureDeviceInfo association = dataStore.insert(
                        LicenseFeatureDeviceInfo.builder()
                            .countUsed(toConsumeOnThisFeature)
                            .device(device)
                            .feature(feature)
                            .build());
                    feature.addDevices(association);
                    feature.setUsed(feature.getUsed() + toConsumeOnThisFeature);
                    feature.setChecksum(checksum(feature));
                }

                // Only local, non-aggregated cameras and encoders report their consumed count as a
                // change in local channels.
                if (CHANNEL_DEVICE_TYPES.contains(devType) && !device.isAggregated()) {
                    return Pair.of(becameCommissioned, countToConsume);
                }
            } else {
                // Planned count not covered by the eligible features ends in
                // LicenseCountExceededException.
                throw new LicenseCountExceededException("Could not commission " + device);
            }
        }
        return Pair.of(becameCommissioned, 0);
    }

    /**
     * Convenience overload that classifies the device first; used for sorting in expireFeature.
     */
    private int getFeatureCountDeviceShouldConsume(DeviceInfo device) {
        return this.getFeatureCountDeviceShouldConsume(
            getLicensingDeviceType(device).orElse(null), device);
    }

    /**
     * Cameras and encoders, aggregated or not, pay per enabled video data source, capped at 1
     * unless the device is an encoder. Every other licensed type pays 1, and a null type pays 0. A
     * camera with no enabled video source pays 0.
     */
    private int getFeatureCountDeviceShouldConsume(LicensingDeviceType type, DeviceInfo device) {
        if (type != null) {
            switch (type) {
                case encoder:
                case camera:
                case aggregated_pro_encoder:
                case aggregated_enterprise_encoder:
                case aggregated_pro_camera:
                case aggregated_enterprise_camera:
                    // Only data sources whose stream type is VIDEO and that are enabled are
                    // counted.
                    int used = (int) device.getDataSources().stream()
                        .filter(ds ->
                            ds.getStreamType() == DataSourceTypeEnum.VIDEO && ds.isEnabled())
                        .count();
                    // Example: a camera with 4 enabled video sources returns min(1, 4) = 1; with
                    // none it returns 0.
                    if (requiresOnlyOneCount(device)) {
                        return Math.min(1, used);
                    } else {
                        return used;
                    }
                default:
                    return 1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Only flips the commissioned flag; returns false for an already commissioned device so
     * callers can tell nothing changed.
     */
    private boolean commissionFreeDevice(DeviceInfo device) {
        if (device != null && !device.isCommissioned()) {
            device.setCommissioned(true);
            return true;
        }
        return false;
    }

    /**
     * Removes every association of the device and subtracts its count from the feature. A feature
     * that already failed its checksum is not re-checksummed, so it stays invalid.
     */
    private void deleteAssociationsIfExist(DeviceInfo device) {
        List<LicenseFeatureDeviceInfo> associations = dataStore.readAll(
            LicenseFeatureDeviceInfo.class,
            LicenseFeatureDeviceInfo.Field.DEVICE.isEqualTo(device));
        for (LicenseFeatureDeviceInfo assoc : associations) {
            LicenseFeatureInfo thisFeature = assoc.getFeature();
            // The checksum is checked before the used count changes, because afterwards it would
            // fail for every feature.
            boolean isValid = featureIsNotTampered(thisFeature);
            thisFeature.setUsed(thisFeature.getUsed() - assoc.getCountUsed());
            thisFeature.removeDevices(assoc);
            dataStore.remove(assoc);
            if (isValid) {
                thisFeature.setChecksum(checksum(thisFeature));
            }
        }
    }

    /**
     * Count absent or 0 means unlimited and gives Integer.MAX_VALUE. Otherwise the result is count
     * minus used, floored at 0: count 10 with used 7 gives 3, and count 10 with used 12 gives 0.
     */
    private int getRemainingCount(LicenseFeatureInfo feature) {
        final Integer count = feature.getCount().orElse(Integer.MAX_VALUE);
        if (count == 0 || count == Integer.MAX_VALUE) {
            // 0 representing There's no limit to the count
            return Integer.MAX_VALUE;
        }
        return Math.max(0, count - feature.getUsed());
    }

    /**
     * Releases every association of the device, marks it uncommissioned and returns the released
     * count, but only for local channel devices; others return 0. A device with no associations is
     * still marked uncommissioned.
     */
    int decommissionDevice(DeviceInfo dev) {
        Preconditions.checkNotNull(dev);
        int countToDecrement = 0;

        if (dev != null) {
            LicensingDeviceType devType = getLicensingDeviceType(dev).orElse(null);
            for (LicenseFeatureDeviceInfo lfd : dataStore.readAll(LicenseFeatureDeviceInfo.class,
                LicenseFeatureDeviceInfo.Field.DEVICE.isEqualTo(dev))) {

                LicenseFeatureInfo feature = lfd.getFeature();
                boolean isValid = featureIsNotTampered(feature);
                int previousUsed = feature.getUsed();
                // Used is floored at 0, so an association claiming more than the feature's used
                // count cannot drive it negative.
                feature.setUsed(Math.max(previousUsed - lfd.getCountUsed(), 0));
                LOG.info("Feature {} used count changing {} to {}", feature.getId(), previousUsed,
                    feature.getUsed());
                // The full association count is added to the returned value, even when the
                // flooring above released less from the feature.
                countToDecrement += lfd.getCountUsed();

                dataStore.remove(lfd);

                // Only features that were valid before the change get a new checksum; tampered
                // features stay detectably tampered.
                if (isValid) {
                    feature.setChecksum(checksum(feature));
                }
            }
            dev.setCommissioned(false);
            if (CHANNEL_DEVICE_TYPES.contains(devType) && !dev
                .isAggregated()) {
                return countToDecrement;
            }
        }
        return 0;
    }

    /**
     * Delegates to LicensingUtil with the current checksum version and this system's id; every
     * feature write in this class recomputes through here.
     */
    public int checksum(LicenseFeatureInfo feature) {
        return LicensingUtil.checksum(feature, featureChecksumMigration.getChecksumVersion(), systemId);
    }

    /**
     * CRC32 over the event's fields in a fixed order; absent expiration, total and balance are
     * hashed as 0. Reordering the puts changes every value and would invalidate stored event
     * checksums.
     */
    int checksum(LicenseSupEventInfo event) {
        HashFunction hashFunction = Hashing.crc32();
        Hasher hasher = hashFunction.newHasher();

        // The event must have a sup-event id; otherwise orElseThrow raises a RuntimeException.
        hasher.putLong(event.getExpiration().map(BaseDateTime::getMillis).orElse(0L))
            .putInt(event.getTotalCommissioned().orElse(0))
            .putLong(event.getTime().getMillis())
            .putDouble(event.getCurrentBalance().orElse(0.0))
            .putString(systemId, StandardCharsets.UTF_8)
            .putString(event.getType().toString(), StandardCharsets.UTF_8)
            .putDouble(event.getValue())
            .putLong(event.getLicenseSupEventId().orElseThrow(RuntimeException::new));

        return hasher.hash().asInt();
    }


    /**
     * Converts the Java time to Joda and updates the feature; an unknown feature id is ignored.
     */
    void updateExpiration(String featureId, Instant newExpireTime) {
        dataStore.getById(LicenseFeatureInfo.class, featureId)
            .ifPresent(feature -> {
                DateTime expireTime = DateTimeUtil.fromJava8(newExpireTime);

                updateExpiration(feature, expireTime);
            });
    }

    /**
     * Sets a new expiration and clears the expired flag when the new time is in the future. The
     * checksum is renewed only if the feature was valid beforehand, so tampering cannot be hidden
     * by an expiration update.
     */
    void updateExpiration(LicenseFeatureInfo feature, DateTime newExpireTime) {
        boolean checksumPass = featureIsNotTampered(feature);

        feature.setExpiration(newExpireTime);
        // Example: an expired feature moved to tomorrow becomes active again; moved to yesterday
        // it stays expired.
        if (feature.isExpired() && newExpireTime.isAfter(DateTime.now())) {
            feature.setExpired(false);
        }

        if (checksumPass) {
            feature.setChecksum(checksum(feature));
        }
    }

    /**
     * Only shortens an expiration. An unknown id is ignored; an id whose feature fails its
     * checksum, or whose current expiration is not strictly after the new one, throws
     * IllegalArgumentException.
     */
    void updateExpirationIfSooner(String featureId, DateTime newExpireTime) {
        dataStore.getById(LicenseFeatureInfo.class, featureId)
            .ifPresent(feature -> {
                // A feature with no expiration may always be given one, and an equal expiration is
                // rejected because isAfter is strict.
                Preconditions.checkArgument(!feature.getExpiration().isPresent() ||
                        feature.getExpiration().get().isAfter(newExpireTime),
                    "Cannot update expiration to be later than its current expiration date");
                Preconditions.checkArgument(featureIsNotTampered(feature), "Feature has been tampered with");
                LOG.info("Updating expiration of {} from {} to {}", featureId,
                    feature.getExpiration().orElse(null), newExpireTime);
                feature.setExpiration(newExpireTime);
                feature.setChecksum(checksum(feature));
            });
    }

    /**
     * Rebuilds used on every valid device-commissioning feature as the sum of its associations'
     * counts. Invalid features are logged and left untouched; other valid features keep their used
     * count.
     */
    void updateFeatureUsedCounts() {
        for (LicenseFeatureInfo licenseFeatureInfo : dataStore.readAll(LicenseFeatureInfo.class)) {
            // Names unknown to FeatureName are not adjusted.
            boolean shouldBeAdjusted = FeatureName.fromString(licenseFeatureInfo.getName())
                .map(FeatureName::isDeviceCommissioningFeature).orElse(false);
            if (featureIsNotTampered(licenseFeatureInfo)) {
                if (shouldBeAdjusted) {
                    // Sum the counts used by this feature's device associations
                    int used = licenseFeatureInfo
                        .getDevices()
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
     * Devices that have a cluster set, read straight from the store.
     */
    List<DeviceInfo> getCriticalManagerDevices() {
        Operation<DeviceInfo> query = DeviceInfo.Field.CLUSTER.exists();
        return dataStore.readAll(DeviceInfo.class, query).stream()
            .collect(Collectors.toList());
    }

    /**
     * Dry run of reconcile with extra count; true when the device's current need plus countToAdd
     * could be covered, and nothing is written.
     */
    boolean canAddCount(DeviceInfo device, int countToAdd) {
        try {
            reconcile(device, true, countToAdd);
            return true;
        } catch (LicenseCountExceededException e) {
            return false;
        }
    }

    /**
     * Brings the device's association counts in line with what it should now consume and returns
     * the local channel change; throws if more count is needed than is available.
     */
    int reconcileCount(DeviceInfo device)
        throws LicenseCountExceededException {
        return reconcile(device, false, 0);
    }

    /**
     * Compares what the device's associations hold with what it should consume plus
     * additionalCount, then claims the difference from eligible features or releases it from
     * existing associations. In test mode the plan is only checked. Devices with no licensing
     * type, or not commissioned, return 0 with no change.
     */
    private int reconcile(DeviceInfo device, boolean isTest, int additionalCount)
        throws LicenseCountExceededException {
        boolean success = false;
        int countDelta = 0; // The positive value that needs to be added to our current count
        LicensingDeviceType devType = getLicensingDeviceType(device).orElse(null);

        if (devType == null) {
            return 0;
        }

        // Only commissioned devices are reconciled; an uncommissioned one returns 0.
        if (device != null && device.isCommissioned()) {
            List<LicenseFeatureDeviceInfo> existingAssociations = dataStore.readAll(
                LicenseFeatureDeviceInfo.class,
                LicenseFeatureDeviceInfo.Field.DEVICE.isEqualTo(device)
            );
            int currentlyConsumingInDb = existingAssociations.stream()
                .mapToInt(LicenseFeatureDeviceInfo::getCountUsed).sum();

            // This is how much capacity should be added or released (if countDelta is negative)
            int newConsumptionCount =
                getFeatureCountDeviceShouldConsume(devType, device) + additionalCount;

            // Example: associations hold 2 and the device should now consume 5, so the delta is
            // +3; should consume 1 gives −1.
            countDelta = newConsumptionCount - currentlyConsumingInDb;

            // Growth is planned greedily over eligible features in priority order, just like
            // commissioning.
            if (countDelta > 0) {
                Map<LicenseFeatureInfo, Integer> changeInfo = new HashMap<>();
                List<LicenseFeatureInfo> features = getFeatures(devType, false,
                    device.isMeldavikHardware());

                if (features.isEmpty()) {
                    // No eligible feature to claim from
                    throw new LicenseCountExceededException(
                        "Not enough license count to reconcile the device.");
                }
                int remainingCountToConsume = countDelta;
                for (LicenseFeatureInfo feature : features) {
                    int remainingOnFeature = getRemainingCount(feature);
                    // A feature with nothing left is skipped; unlimited features report
                    // Integer.MAX_VALUE and so can take the whole delta.
                    if (remainingOnFeature == 0) {
                        // No count available on this feature, move to another
                        continue;
                    }
                    int toConsumeOnThisFeature = Math.min(remainingCountToConsume, remainingOnFeature);
                    remainingCountToConsume -= toConsumeOnThisFeature;

                    changeInfo.put(feature, toConsumeOnThisFeature);

                    if (remainingCountToConsume == 0) {
                        success = true;
                        break;
                    }
                }

                // An incomplete plan falls through with success false and throws below.
                if (success && !isTest) {
                    // Only apply the change if not a test
                    applyChange(device, changeInfo, true, Optional.empty());
                }
            } else if (countDelta < 0) {
                // Shrinking releases from the existing associations in the order the store
                // returned them, each giving up at most what it holds.
                Map<LicenseFeatureDeviceInfo, Integer> changeInfo = new HashMap<>();
                int remainingCountToRelease = -1 * countDelta;
                // Example: delta −3 with associations holding 2 and 4 releases 2 from the first
                // and 1 from the second.
                for (LicenseFeatureDeviceInfo association : existingAssociations) {
                    int toRelease = Math
                        .min(association.getCountUsed(), remainingCountToRelease);
                    remainingCountToRelease -= toRelease;
                    changeInfo.put(association, toRelease);
                    if (remainingCountToRelease == 0) {
                        success = true;
                        break;
                    }
                }
                if (success && !isTest) {
                    // Only apply the change if not a test
                    applyChange(changeInfo);
                }
            } else {
                success = true;
            }

            // The delta is reported only for local channel devices; aggregated devices and
            // non-channels return 0 even on success.
            if (success) {
                if (CHANNEL_DEVICE_TYPES.contains(devType) && !device.isAggregated()) {
                    return countDelta;
                }
            } else {
                throw new LicenseCountExceededException("Could not reconcile " + device);
            }
        }
        return 0;
    }

    /**
     * Adds each planned count to an association of the device with that feature and to the
     * feature's used. With preExistingAssociations, as in bulk commissioning, a known association
     * is first reset to 0 and its old count taken off its feature, so the new count replaces it
     * rather than adding to it. calcChecksum false leaves checksums untouched.
     */
    private void applyChange(DeviceInfo device, Map<LicenseFeatureInfo, Integer> changeInfo,
        boolean calcChecksum,
        Optional<Map<Pair<DeviceInfo, LicenseFeatureInfo>, LicenseFeatureDeviceInfo>> preExistingAssociations) {
        for (Map.Entry<LicenseFeatureInfo, Integer> change : changeInfo.entrySet()) {
            LicenseFeatureInfo feature = change.getKey();
            Integer toConsumeOnThisFeature = change.getValue();

            LicenseFeatureDeviceInfo association;
            if (preExistingAssociations.isPresent()) {
                // used during mass commission, when pre-existing association info is available
                association = preExistingAssociations.get()
                    .get(Pair.of(device, feature));
                if (association == null) {
                    association = newAssociation(device,
                        feature);
                } else {
                    // Example: an old association of 2 on a feature with used 5 and a new plan of
                    // 3 gives used 5 − 2 + 3 = 6 and an association of 3.
                    Integer usedOnAssociation = association.getCountUsed();

                    association.setCountUsed(
                        0);  // the new count is added below

                    association.getFeature().setUsed(
                        Math.max(0,
                            association.getFeature().getUsed() - usedOnAssociation));
                }
            } else {
                // Without the map the association is looked up in the store or created empty, and
                // the planned count is added to whatever it already holds.
                association = getOrInsert(device, feature);
            }

            association.setCountUsed(association.getCountUsed() + toConsumeOnThisFeature);

            feature.addDevices(association);
            feature.setUsed(feature.getUsed() + toConsumeOnThisFeature);

            if (calcChecksum) {
                feature.setChecksum(checksum(feature));
            }
        }
    }

    /**
     * Release plan: lowers each feature's used by the amount released and removes the association
     * when it is released in full, otherwise shrinks it; every touched feature gets a new
     * checksum.
     */
    private void applyChange(Map<LicenseFeatureDeviceInfo, Integer> changeInfo) {
        for (Map.Entry<LicenseFeatureDeviceInfo, Integer> change : changeInfo.entrySet()) {
            LicenseFeatureDeviceInfo association = change.getKey();
            int toRelease = change.getValue();

            LicenseFeatureInfo feature = association.getFeature();
            feature.setUsed(feature.getUsed() - toRelease);

            // An association planned with a release of 0 and holding 0 also matches here and is
            // removed.
            if (toRelease == association.getCountUsed()) {
                feature.removeDevices(association);
                dataStore.remove(association);
            } else {
                association.setCountUsed(association.getCountUsed() - toRelease);
            }

            feature.setChecksum(checksum(feature));
        }
    }

    /**
     * Returns the existing association of device and feature, or stores a new one with count 0.
     */
    private LicenseFeatureDeviceInfo getOrInsert(DeviceInfo device, LicenseFeatureInfo feature) {
        LicenseFeatureDeviceInfo association = getAssociation(device, feature).orElse(null);

        if (association == null) {
            association = newAssociation(device, feature);
        }

        return association;
    }

    /**
     * Stored with count 0; callers add the real count afterwards.
     */
    private LicenseFeatureDeviceInfo newAssociation(DeviceInfo device, LicenseFeatureInfo feature) {
        LicenseFeatureDeviceInfo association = dataStore.insert(
            LicenseFeatureDeviceInfo.builder()
                .countUsed(0)
                .device(device)
                .feature(feature)
                .build());

        return association;
    }

    /**
     * Moves a device's count off fromFeature onto other eligible features in priority order.
     * Without allowPartial, count that cannot all be placed throws and nothing changes. Devices
     * with no licensing type, not commissioned, or with no association on fromFeature are left
     * alone.
     */
    private void moveCount(DeviceInfo device, LicenseFeatureInfo fromFeature, boolean excludeEval,
        boolean allowPartial) throws LicenseCountExceededException {
        Preconditions.checkNotNull(device);
        Preconditions.checkNotNull(fromFeature);
        LicensingDeviceType devType = getLicensingDeviceType(device).orElse(null);

        if (devType == null) {
            return;
        }

        if (device != null && device.isCommissioned()) {
            LicenseFeatureDeviceInfo existingAssociation = getAssociation(
                device,
                fromFeature).orElse(null);

            if (existingAssociation == null) {
                return;
            }

            List<LicenseFeatureInfo> toFeatures = getFeatures(devType, excludeEval,
                device.isMeldavikHardware());
            // The source feature is removed from the targets so count never moves back onto it.
            toFeatures.remove(fromFeature);

            int remainingCountToMove = existingAssociation.getCountUsed();
            int originalCountToMove = remainingCountToMove;
            int movedCount = 0;

            Map<LicenseFeatureInfo, Integer> changeInfo = new HashMap<>();

            for (LicenseFeatureInfo feature : toFeatures) {
                int remaining = getRemainingCount(feature);
                // When the association holds 0, the first target feature gets a planned 0 and the
                // loop ends.
                if (remaining == 0 && remainingCountToMove > 0) {
                    // No count available on this feature, move to another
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

            // With allowPartial, whatever fitted is moved and the rest stays on the original
            // association.
            if (remainingCountToMove > 0 && !allowPartial) {
                // Not all of the count could be moved off the original feature
                throw new LicenseCountExceededException(
                    "Could not move count of device: " + device);
            }

            // A zero-count association is still moved, so it ends up re-created on the first
            // target and removed from the source.
            if (movedCount > 0 || originalCountToMove == 0) {
                applyChange(device, changeInfo, true, Optional.empty());

                // applyChange raises the target features, so the source feature is lowered here by
                // the moved amount.
                fromFeature.setUsed(fromFeature.getUsed() - movedCount);

                // A full move removes the old association; a partial one keeps it with the
                // leftover count.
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
     * The single association joining this device and feature, if any.
     */
    private Optional<LicenseFeatureDeviceInfo> getAssociation(DeviceInfo device,
        LicenseFeatureInfo fromFeature) {
        return dataStore.readOne(
            LicenseFeatureDeviceInfo.class,
            Query.and(
                LicenseFeatureDeviceInfo.Field.DEVICE.isEqualTo(device),
                LicenseFeatureDeviceInfo.Field.FEATURE.isEqualTo(fromFeature)
            )
        );
    }

    /**
     * Lists feature names a device type may consume, for the configured VMS type. Enterprise and
     * professional systems add their eval feature unless excludeEval is set, for any non-null
     * device type, even types with no case of their own. A null device type or any other VMS type
     * yields an empty set. Example: an enterprise Meldavik hardware camera with eval allowed gets
     * E2_EVAL, E2_1C_PEL_ADD and E2_1C_ADD.
     */
    Set<String> getEligibleFeatureNames(LicensingDeviceType deviceType, boolean excludeEval,
        boolean isMeldavikHardware) {
        Set<FeatureName> features = new HashSet<>();

        if (deviceType != null) {
            if (vmsType == LicenseableVmsType.ENTERPRISE) {
                if (!excludeEval) {
                    features.add(FeatureName.E2_EVAL);
                }
                switch (deviceType) {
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
                    case ds:
                        features.add(FeatureName.E2_DSS_1UP);
                        break;
                    case vxs_hw:
                    case vxs_sw:
                        features.add(FeatureName.E2_VXS_SW);
                        features.add(FeatureName.E2_VXS_SVR);
                        break;
                    case encoder:
                    case camera:
                        // Meldavik hardware channels may also draw from the hardware-only feature, in
                        // addition to the general channel feature.
                        if (isMeldavikHardware) {
                            features.add(FeatureName.E2_1C_PEL_ADD);
                        }
                        features.add(FeatureName.E2_1C_ADD);
                        break;
                    case aggregated_pro_camera:
                    case aggregated_pro_encoder:
                        features.add(FeatureName.E2_AGG_1P);
                        features.add(FeatureName.E2_AGG_1CP);
                        break;
                    case aggregated_enterprise_camera:
                    case aggregated_enterprise_encoder:
                        features.add(FeatureName.E2_AGG_1C);
                        features.add(FeatureName.E2_AGG_1CP);
                        break;
                    default:
                        break;
                }
            } else if (vmsType == LicenseableVmsType.PROFESSIONAL) {
                if (!excludeEval) {
                    features.add(FeatureName.P2_EVAL);
                }
                switch (deviceType) {
                    case camera:
                    case encoder:
                        features.add(FeatureName.P2_1C_ADD);
                        break;
                    default:
                        break;
                }
            }
        }

        // The set has no order here; getFeatures sorts the matching active features with
        // priorityComparator.
        LOG.info("Features for device type [{}], vms type [{}]: [{}]", deviceType, vmsType,
            features);

        return features.stream().map(FeatureName::toString)
            .collect(Collectors.toCollection(HashSet::new));
    }

    /**
     * Get the active eligible features for a device type, sorted by feature priority
     *
     * @param deviceType The licensing device type
     * @return The eligible active features in priority order
     */
    private List<LicenseFeatureInfo> getFeatures(LicensingDeviceType deviceType, boolean excludeEval,
        boolean isMeldavikHardware) {
        // Empty when the device type has no eligible names or none of them has an active, valid
        // feature.
        return getActiveFeaturesInOrder(getEligibleFeatureNames(deviceType, excludeEval, isMeldavikHardware));
    }

    /**
     * Marks the feature expired, setting its expiration to now when it had none, then tries to
     * move each associated device onto other features. Devices whose count cannot be moved in full
     * are decommissioned; the returned map holds each of them with its local channel decrement.
     */
    Map<DeviceInfo, Integer> expireFeature(LicenseFeatureInfo feature) {
        Map<DeviceInfo, Integer> decommissioned = new HashMap<>();
        feature.setExpired(true);
        if (!feature.getExpiration().isPresent()) {
            feature.setExpiration(DateTime.now());
        }

        // Devices are tried in descending order of cost, so bigger consumers get the first chance
        // at free count on other features.
        List<DeviceInfo> devices = feature.getDevices().stream()
            .map(LicenseFeatureDeviceInfo::getDevice)
            .sorted(
                new Comparator<DeviceInfo>() {
                    @Override
                    public int compare(DeviceInfo o1, DeviceInfo o2) {
                        return getFeatureCountDeviceShouldConsume(o2) -
                            getFeatureCountDeviceShouldConsume(o1);
                    }
                }
            )
            .collect(Collectors.toList());

        // excludeEval is false, so eval features are valid targets; allowPartial is false, so a
        // device either moves completely or not at all.
        for (DeviceInfo device : devices) {
            try {
                moveCount(device, feature, false, false);
            } catch (LicenseCountExceededException e) {
                // The value stored is decommissionDevice's result: the released count for local
                // channels, otherwise 0.
                decommissioned.put(device, decommissionDevice(device));
            }
        }

        return decommissioned;
    }

    /**
     * Counts stored license ids; an empty result counts as zero licenses.
     */
    boolean licensesExist() {
        long count = dataStore.select(LicenseInfo.Field.ID.count(),
            LicenseInfo.Field.ID.exists()).orElse(0L);
        return count > 0;
    }

    /**
     * Commissioned devices with no license-feature-device rows (an anti-join against an
     * always-true condition) that should have some: local devices of a locally licensed type
     * without a system, or cameras and encoders that belong to a system.
     */
    List<DeviceInfo> getTamperedDevices() {
        Query<DeviceInfo> query = Query.and(
            DeviceInfo.Field.COMMISSIONED.isEqualTo(true),
            DeviceInfo.Field.LICENSE_FEATURE_DEVICES.antiJoin(new LogicalTautology<>()),
            Query.or(
                Query.and(
                    DeviceInfo.Field.TYPE.isIn(LOCAL_FEATURE_CONSUMING_TYPES),
                    DeviceInfo.Field.SYSTEM.doesNotExist()
                ),
                Query.and(
                    DeviceInfo.Field.TYPE.isIn(AGGREGATED_FEATURE_CONSUMING_TYPES),
                    DeviceInfo.Field.SYSTEM.exists()
                )
            )
        );

        return dataStore
            .readAll(DeviceInfo.class, query);
    }

    /**
     * Uses one count of the highest-priority active VX_CORE_SVR_EXT feature that either has no
     * count or has count above used; throws NoEligibleFeatureException with no such feature, and
     * LicenseCountExceededException when all are full.
     */
    void addNode() throws NoEligibleFeatureException, LicenseCountExceededException {
        List<LicenseFeatureInfo> features = getActiveFeaturesInOrder(
            Collections.singletonList(FeatureName.VX_CORE_SVR_EXT.toString()));

        if (features.isEmpty()) {
            throw new NoEligibleFeatureException(
                "No " + FeatureName.VX_CORE_SVR_EXT + " feature to add node");
        } else {
            // A feature with a count present must have count minus used above zero here, so a
            // present count of 0 is never picked.
            LicenseFeatureInfo feature = features.stream()
                .filter(f -> !f.getCount().isPresent()
                    || ((f.getCount().orElse(0) - f.getUsed()) > 0))
                .findFirst()
                .orElseThrow(LicenseCountExceededException::new);

            feature.setUsed(feature.getUsed() + 1);
            feature.setChecksum(checksum(feature));

        }
    }

    /**
     * Sets the used counts of the active VX_CORE_SVR_EXT features so they total numExtraCores,
     * filling features in priority order. Nothing changes when the total already matches or the
     * combined count is too small. Example: counts 2 and 3 with numExtraCores 4 give used 2 and 2.
     */
    void correctExtraCoreCount(int numExtraCores) {
        List<LicenseFeatureInfo> features = getActiveFeaturesInOrder(
            Collections.singletonList(FeatureName.VX_CORE_SVR_EXT.toString()));

        int used = getUsed(features);
        if (used == numExtraCores) {
            return;
        }

        // Summed as long with absent counts read as Integer.MAX_VALUE, so several unlimited
        // features do not overflow.
        long capacity = getCapacity(features);
        if (capacity < numExtraCores) {
            return; // can't update the count, it's too high
        }

        // Each feature is reset before refilling, so getRemainingCount returns the full count;
        // features after the target is reached end up at 0.
        for (LicenseFeatureInfo feature : features) {
            feature.setUsed(0);
            if (numExtraCores > 0) {
                int toUse = Math.min(getRemainingCount(feature), numExtraCores);
                feature.setUsed(toUse);
                numExtraCores -= toUse;
            }
            feature.setChecksum(checksum(feature));
        }

    }

    /**
     * Absent counts add Integer.MAX_VALUE; a present count of 0 adds 0.
     */
    private long getCapacity(List<LicenseFeatureInfo> features) {
        long capacity = features.stream()
            .mapToLong(f -> f.getCount().orElse(Integer.MAX_VALUE))
            .sum();
        return capacity;
    }

    /**
     * Total used over the given features.
     */
    private int getUsed(List<LicenseFeatureInfo> features) {
        return features.stream()
            .mapToInt(LicenseFeatureInfo::getUsed)
            .sum();
    }

    /**
     * The non-hidden feature with this name, if the store finds one.
     */
    Optional<LicenseFeatureInfo> getVisibleSkuFeature(String featureName) {
        return dataStore.readOne(LicenseFeatureInfo.class,
            Query.and(
                LicenseFeatureInfo.Field.NAME.isEqualTo(featureName),
                LicenseFeatureInfo.Field.HIDDEN.isEqualTo(false)
            )
        );
    }

    /**
     * Frees one count from the first active VX_CORE_SVR_EXT feature in priority order that has any
     * in use; with none in use, nothing changes.
     */
    void removeNode() {
        List<LicenseFeatureInfo> features = getActiveFeaturesInOrder(
            Collections.singletonList(FeatureName.VX_CORE_SVR_EXT.toString()));

        LicenseFeatureInfo feature = features.stream()
            .filter(f -> f.getUsed() > 0)
            .findFirst().orElse(null);

        if (feature != null) {
            feature.setUsed(feature.getUsed() - 1);
            feature.setChecksum(checksum(feature));
        }
    }

    /**
     * Order matters: eval associations move first, then lite-licence channel associations, then
     * Meldavik hardware channels onto the hardware-only feature. All moves share one FeatureMass,
     * finished at the end.
     */
    void shiftToHigherPriorityFeaturesWherePossible() {
        // One FeatureMass serves all three phases and is finished only at the end, after all
        // shifts.
        FeatureMass featureMass = new FeatureMass(this, true);

        // Every association whose feature name is an eval or eval-extension feature, whatever
        // device it belongs to.
        List<LicenseFeatureDeviceInfo> evalAssociations = dataStore.readAll(
            LicenseFeatureDeviceInfo.class,
            LicenseFeatureDeviceInfo.Field.FEATURE.join(
                LicenseFeatureInfo.Field.NAME.isIn(FeatureName.getEvalAndEvalExtensionFeatures())
            )
        );

        LOG.info("Attempting to move [{}] associations off eval licenses",
            evalAssociations.size());
        shiftAssociations(featureMass, evalAssociations);

        // Associations on P2_1C_ADD features whose parent license has activation id P2-LITE.
        List<LicenseFeatureDeviceInfo> liteAssociations = dataStore.readAll(
            LicenseFeatureDeviceInfo.class,
            Query.and(
                LicenseFeatureDeviceInfo.Field.FEATURE.join(
                    LicenseFeatureInfo.Field.PARENT.join(
                        LicenseInfo.Field.ACTIVATION_ID.isEqualTo("P2-LITE")
                    )
                ),
                LicenseFeatureDeviceInfo.Field.FEATURE.join(
                    LicenseFeatureInfo.Field.NAME.isEqualTo(FeatureName.P2_1C_ADD.toString())
                )
            )
        );
        shiftAssociations(featureMass, liteAssociations);

        // Skipped entirely when no E2_1C_PEL_ADD feature is available.
        ImmutableList<LicenseFeatureInfo> meldavikHardwareFeatures = featureMass.get(
            FeatureName.E2_1C_PEL_ADD);
        if (!meldavikHardwareFeatures.isEmpty()) {
            // Commissioned local Meldavik hardware cameras and encoders whose association is not
            // yet on one of the hardware-only features.
            List<LicenseFeatureDeviceInfo> hwAssocs = dataStore.readAll(
                LicenseFeatureDeviceInfo.class,
                Query.and(
                    LicenseFeatureDeviceInfo.Field.DEVICE.join(
                        Query.and(
                            DeviceInfo.Field.COMMISSIONED.isEqualTo(true),
                            DeviceInfo.Field.SYSTEM.doesNotExist(),
                            DeviceInfo.Field.MELDAVIK_HARDWARE.isEqualTo(true),
                            DeviceInfo.Field.TYPE.isIn(CHANNEL_DEVICE_INFO_TYPES)
                        )
                    ),
                    LicenseFeatureDeviceInfo.Field.FEATURE
                        .isNotIn(meldavikHardwareFeatures)
                )
            );
            for (LicenseFeatureDeviceInfo assoc : hwAssocs) {
                shiftAssociation(assoc, meldavikHardwareFeatures);
            }
        }

        featureMass.finish();
    }

    /**
     * Shifts each association toward the features FeatureMass lists for its device's type and
     * hardware flag; an association whose device has no licensing type is removed and its count
     * given back.
     */
    private void shiftAssociations(FeatureMass featureMass,
        List<LicenseFeatureDeviceInfo> associations) {
        for (LicenseFeatureDeviceInfo assoc : associations) {
            LicensingDeviceType type = getLicensingDeviceType(assoc.getDevice()).orElse(null);
            if (type == null) {
                LOG.info(
                    "Ran into a case where a device has feature associations without having a licensing type: [{}]",
                    assoc);
                removeAssociation(assoc);
            } else {
                // The FeatureMass key pairs the licensing type with the device's Meldavik hardware
                // flag, so hardware and non-hardware devices of one type can get different lists.
                ImmutableList<LicenseFeatureInfo> features = featureMass.get(
                    Pair.of(type, assoc.getDevice().isMeldavikHardware()));
                LOG.debug("[{}] eligible features for association [{}]", features.size(), assoc);
                shiftAssociation(assoc, features);
            }
        }
    }

    /**
     * Offers the association's count to each listed feature in list order, moving as much as each
     * has room for.
     */
    private void shiftAssociation(LicenseFeatureDeviceInfo assoc,
        ImmutableList<LicenseFeatureInfo> features) {
        for (LicenseFeatureInfo targetFeature : features) {
            // The comparison uses the association's current feature, which shiftCount changes when
            // it re-points the whole association.
            if (targetFeature.equals(assoc.getFeature())) {
                continue;
            }

            shiftCount(assoc, targetFeature);
        }
    }

    /**
     * Count absent or 0 is unlimited and always has room; otherwise the count must exceed used, so
     * count 5 with used 5 has none.
     */
    private boolean hasRoom(LicenseFeatureInfo f) {
        return f.getCount().orElse(0) == 0
            || f.getCount().orElse(0) > f.getUsed();
    }

    /**
     * Gives the association's count back to its feature, floored at 0, before deleting the
     * association; a zero-count association is deleted without touching the feature.
     */
    private void removeAssociation(LicenseFeatureDeviceInfo assoc) {
        if (assoc.getCountUsed() > 0) {
            LicenseFeatureInfo assocFeature = assoc.getFeature();
            assocFeature.setUsed(
                Math.max(0, assocFeature.getUsed() - assoc.getCountUsed()));
            assocFeature.setChecksum(checksum(assocFeature));
        }
        dataStore.remove(assoc);
    }

    /**
     * Commissions many devices in one pass and returns a result for every ref in input order, plus
     * the total local channel count gained. Refs whose id matches no stored device stay
     * FAIL_NO_SUCH_DEVICE. Example: refs [a, b, a], where a is an uncommissioned licensed camera
     * and b is not stored, give a → OK, b → FAIL_NO_SUCH_DEVICE.
     */
    Pair<LinkedHashMap<ResourceRef, CommissionResponseEnum>, Integer> commissionDevicesInBulk(
        List<ResourceRef> refs) {
        LOG.info("Commissioning {} resourceRefs en masse", refs.size());
        // The array is indexed by position in refs, so duplicate refs each get their own slot.
        CommissionResponseEnum[] commissionResults = new CommissionResponseEnum[refs.size()];
        Arrays.fill(commissionResults, CommissionResponseEnum.FAIL_NO_SUCH_DEVICE);
        int localChannelsCommissioned = 0;
        AtomicInteger ind = new AtomicInteger();

        // A multimap, because the same device id may appear at several positions; all of them
        // receive that device's result.
        Multimap<String, Integer> refIdToIndex = ArrayListMultimap.create();
        refs.forEach(r -> refIdToIndex.put(r.getId(), ind.getAndIncrement()));

        // One store read for all referenced ids; each device found is handled once however many
        // refs name it.
        List<DeviceInfo> devices = dataStore.readAll(DeviceInfo.class,
            DeviceInfo.Field.ID.isIn(refIdToIndex.keySet()));

        // Existing associations are loaded once up front, so applyChange can replace them instead
        // of querying per feature.
        Map<Pair<DeviceInfo, LicenseFeatureInfo>, LicenseFeatureDeviceInfo> preExistingAssociations = getPreExistingAssociations(
            devices);
        // Shared by every device in the batch; finish is called once after the loop.
        FeatureMass featureMass = new FeatureMass(this, false);

        for (DeviceInfo device : devices) {
            // Already commissioned devices are reported as such and nothing changes.
            if (device.isCommissioned()) {
                Collection<Integer> indices = refIdToIndex.removeAll(device.getId());
                indices.forEach(
                    index -> commissionResults[index] = CommissionResponseEnum.ALREADY_COMMISSIONED);
            } else {
                // A device with no licensing type is commissioned for free and reported OK.
                LicensingDeviceType type = getLicensingDeviceType(device).orElse(null);
                if (type == null) {
                    device.setCommissioned(true);
                    Collection<Integer> indices = refIdToIndex.removeAll(device.getId());
                    indices.forEach(index -> commissionResults[index] = CommissionResponseEnum.OK);
                } else {
                    Pair<CommissionResponseEnum, Integer> oneResult = commission(device, type,
                        featureMass,
                        preExistingAssociations);
                    localChannelsCommissioned += oneResult.getRight();
                    Collection<Integer> indices = refIdToIndex.removeAll(device.getId());
                    indices.forEach(index -> commissionResults[index] = oneResult.getLeft());
                }
            }
        }

        // finish runs after every device has been handled and before results are assembled.
        featureMass.finish();
        // Rebuilt from the index array so the result order follows the input refs.
        LinkedHashMap<ResourceRef, CommissionResponseEnum> resourceResults = new LinkedHashMap<>();
        for (int i = 0; i < refs.size(); i++) {
            resourceResults.put(refs.get(i), commissionResults[i]);
        }
        return Pair.of(resourceResults, localChannelsCommissioned);
    }

    /**
     * Fetches all LicenseFeatureDeviceInfos that will be affected by a number of devices being
     * commissioned.
     *
     * @param devices the devices that will be commissioned
     * @return Map of Pair(device, feature) -> LicenseFeatureDeviceInfo
     */
    private Map<Pair<DeviceInfo, LicenseFeatureInfo>, LicenseFeatureDeviceInfo> getPreExistingAssociations(
        List<DeviceInfo> devices) {
        // Keyed by (device, feature), which is how applyChange looks up an association during bulk
        // commissioning.
        Map<Pair<DeviceInfo, LicenseFeatureInfo>, LicenseFeatureDeviceInfo> preExistingAssociations = new HashMap<>();
        dataStore
            .readAll(LicenseFeatureDeviceInfo.class,
                LicenseFeatureDeviceInfo.Field.DEVICE.isIn(devices))
            .stream()
            .forEach(lfd -> preExistingAssociations
                .put(Pair.of(lfd.getDevice(), lfd.getFeature()), lfd));
        return preExistingAssociations;
    }

    /**
     * Commissions one uncommissioned device against the shared FeatureMass and reports an outcome
     * code instead of throwing. The second value is the local channel gain, non-zero only on OK
     * for a local channel.
     */
    private Pair<CommissionResponseEnum, Integer> commission(DeviceInfo device,
        LicensingDeviceType type,
        FeatureMass featureMass,
        Map<Pair<DeviceInfo, LicenseFeatureInfo>, LicenseFeatureDeviceInfo> preExistingAssociations) {
        Preconditions.checkNotNull(device);
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(featureMass);
        // Throws IllegalArgumentException for an already commissioned device;
        // commissionDevicesInBulk only calls this for uncommissioned ones.
        Preconditions.checkArgument(!device.isCommissioned());

        if (LicensingDeviceType.requiresLicenseLocallyAndRemotely(type)) {
            // the device must already be commissioned at its remote site, if that is known
            if (device.isCommissionedRemotely().isPresent()) {
                Boolean isCommissRemotely = device.isCommissionedRemotely().get();
                if (!isCommissRemotely) {
                    return Pair.of(CommissionResponseEnum.REMOTE_LICENSE_REQUIRED, 0);
                }
            }
        }

        try {
            ImmutableList<LicenseFeatureInfo> eligibleFeatures = featureMass
                .get(Pair.of(type, device.isMeldavikHardware()));

            if (eligibleFeatures.isEmpty()) {
                return Pair.of(CommissionResponseEnum.FAIL_NO_LICENSE, 0);
            }

            // Same cost rule as commissionDevice: per enabled video source for channels, otherwise
            // 1.
            int deviceCost = getFeatureCountDeviceShouldConsume(type, device);

            // A zero-cost device is commissioned without creating any association.
            if (deviceCost == 0) {
                device.setCommissioned(true);
                return Pair.of(CommissionResponseEnum.OK, 0);
            }

            // Taken from the full cost before the loop below reduces deviceCost.
            int channelChange = isLocalChannel(device, type) ? deviceCost : 0;

            // Remember the new used values for features, which will be persisted in the database only after we have ensured that we have enough available count
            Map<LicenseFeatureInfo, Integer> changeInfo = new HashMap<>();

            // Greedy plan in list order; features with nothing left get no entry, and the loop
            // stops once the cost is covered.
            for (int i = 0; i < eligibleFeatures.size() && deviceCost > 0; i++) {
                LicenseFeatureInfo feature = eligibleFeatures.get(i);

                int remaining = getRemainingCount(feature);
                int toConsumeOnThisFeature = Math.min(remaining, deviceCost);

                if (toConsumeOnThisFeature > 0) {
                    changeInfo.put(feature, toConsumeOnThisFeature);
                    deviceCost -= toConsumeOnThisFeature;
                }
            }

            // Count not covered means nothing is written and the device stays uncommissioned.
            if (deviceCost > 0) {
                return Pair.of(CommissionResponseEnum.FAIL_COUNT, 0);
            }

            // Checksums are not recomputed here; calcChecksum is false.
            applyChange(device,
                changeInfo,
                false,
                Optional.of(preExistingAssociations));

            device.setCommissioned(true);
            return Pair.of(CommissionResponseEnum.OK, channelChange);
        } catch (RuntimeException e) {
            LOG.error("Exception during commission of single device, during mass commission", e);
            return Pair.of(CommissionResponseEnum.FAIL_UNKNOWN, 0);
        }
    }

    /**
     * True only for non-aggregated cameras and encoders.
     */
    private boolean isLocalChannel(DeviceInfo device, LicensingDeviceType type) {
        return !device.isAggregated() && CHANNEL_DEVICE_TYPES.contains(type);
    }

    /**
     * Moves as much of the association's count onto targetFeature as that feature has room for,
     * then updates both features' used counts and checksums. Returns the count left behind.
     * Example: association 3, target with 2 left: the target association gains 2 and 1 stays; with
     * 5 left all 3 move.
     */
    private int shiftCount(LicenseFeatureDeviceInfo fromAssoc, LicenseFeatureInfo targetFeature) {
        int shiftCount = getShiftPotential(fromAssoc, targetFeature);
        int originalUsed = fromAssoc.getCountUsed();
        LicenseFeatureInfo fromFeature = fromAssoc.getFeature();

        // No room on the target, or an empty association: nothing changes and the full original
        // count is returned.
        if (shiftCount <= 0) {
            return originalUsed;
        }

        // Partial move: the device keeps associations on both features.
        if (fromAssoc.getCountUsed() > shiftCount) {
            LicenseFeatureDeviceInfo targetAssoc = getOrInsert(fromAssoc.getDevice(), targetFeature);

            targetAssoc.setCountUsed(targetAssoc.getCountUsed() + shiftCount);

            fromAssoc.setCountUsed(fromAssoc.getCountUsed() - shiftCount);
        } else {
            // Full move: without a target association the existing one is re-pointed to the target
            // feature; otherwise the count is added to the target and this association is left at
            // 0.
            LicenseFeatureDeviceInfo targetAssoc = getAssociation(fromAssoc.getDevice(), targetFeature)
                .orElse(null);

            if (targetAssoc == null) {
                fromAssoc.setFeature(targetFeature);
            } else {
                targetAssoc.setCountUsed(targetAssoc.getCountUsed() + shiftCount);

                fromAssoc.setCountUsed(fromAssoc.getCountUsed() - shiftCount);
            }
        }

        // The source is floored at 0 so an inconsistent used count cannot go negative.
        fromFeature.setUsed(Math.max(0, fromFeature.getUsed() - shiftCount));
        targetFeature.setUsed(targetFeature.getUsed() + shiftCount);

        fromFeature.setChecksum(checksum(fromFeature));
        targetFeature.setChecksum(checksum(targetFeature));

        LOG.debug("Moved association [{}] from [{}] to [{}]", fromAssoc, fromFeature, targetFeature);

        return (originalUsed - shiftCount);
    }

    /**
     * The smaller of the association's count and the target's remaining count; unlimited targets
     * take the whole association.
     */
    private int getShiftPotential(LicenseFeatureDeviceInfo assoc, LicenseFeatureInfo targetFeature) {
        int remaining = getRemainingCount(targetFeature);
        return Math.min(assoc.getCountUsed(), remaining);
    }

    /**
     * Whether the device takes at most one count regardless of its number of video streams.
     * Only encoders take one count per enabled video stream.
     */
    public boolean requiresOnlyOneCount(DeviceInfo device) {
        if (device.getType() != DeviceTypeEnum.ENCODER) {
            return true;
        }
        return false;
    }
}
