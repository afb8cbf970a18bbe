/*
 * Maps licence, feature and device records in the data store to the licensing API types, and keeps
 * per-device usage counts and tamper checksums consistent as devices are commissioned,
 * decommissioned or moved between features. Each stored feature carries a CRC32 checksum over its
 * terms and the system id, which is recomputed on every write and compared on read to drop
 * tampered features. Alongside the store, the instance holds a commissioned-channel count and
 * high-water mark, a tick counter and the first-run time; the last three are persisted as
 * hex-encoded properties. Most writes run inside a read-write transaction; the in-memory channel
 * count is adjusted only after that block closes.
 */
package com.meldavik.vms.vxpro.licensing;

import com.google.common.base.Preconditions;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.licensing.api.Feature;
import com.meldavik.vms.licensing.api.FeatureName;
import com.meldavik.vms.licensing.api.License;
import com.meldavik.vms.licensing.api.LicenseMeta;
import com.meldavik.vms.licensing.api.LicensingDao;
import com.meldavik.vms.licensing.api.LicensingDevice;
import com.meldavik.vms.licensing.api.LicensingDeviceType;
import com.meldavik.vms.licensing.impl.FeatureImpl;
import com.meldavik.vms.licensing.impl.LicenseImpl;
import com.meldavik.vms.licensing.impl.LicenseMetaImpl;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.util.DateTimeUtil;
import com.meldavik.vms.util.OptionalUtil;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.log.AlwaysLogger;
import com.meldavik.vms.util.serialization.EnumUtil;
import com.meldavik.vms.vxs.db.types.CameraDeviceInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.LicenseFeatureDeviceInfo;
import com.meldavik.vms.vxs.db.types.LicenseFeatureInfo;
import com.meldavik.vms.vxs.db.types.LicenseInfo;
import com.meldavik.vms.vxs.db.types.PropertyInfo;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.joda.time.DateTime;
import org.joda.time.base.BaseDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicensingDaoImpl implements LicensingDao {

    /**
     * Only devices of these types change the commissioned-channel count when commissioned or
     * decommissioned.
     */
    private static final EnumSet<LicensingDeviceType> CHANNEL_DEVICE_TYPES = EnumSet.of(LicensingDeviceType.encoder, LicensingDeviceType.camera);
    /**
     * Names of the properties that persist the high-water mark, the tick counter and the first-run
     * time, each stored as a hexadecimal long.
     */
    private static final String HWM_PROP_NAME = "cchwm";
    private static final String TICK_PROP_NAME = "runtime_counter";
    private static final String INSTALL_PROP_NAME = "first_run_time";
    private static final Logger LOG = LoggerFactory.getLogger(LicensingDaoImpl.class);
    private DataStore dataStore;
    private String systemId;
    private EnumUtil<FeatureName> featureNameMapper = new EnumUtil<>(FeatureName.values());
    /**
     * Live count of commissioned video channels; it starts from the store and then changes only
     * through updateCommissionCount.
     */
    private AtomicInteger commissionedCount = new AtomicInteger();
    /**
     * Highest value the commissioned count has reached; it only rises and is written to the store
     * each time it does.
     */
    private AtomicInteger commissionedChannelHighWaterMark = new AtomicInteger();
    /**
     * Running tick total; it is loaded once in the constructor and written back after each tick
     * call.
     */
    private long ticks;
    private Instant installationTime;

    public LicensingDaoImpl(DataStore dataStore, String systemId) {
        LOG.debug("Bound to {}", dataStore);
        this.dataStore = dataStore;
        this.systemId = systemId;
        // Counts the video data sources whose parent device is commissioned; an empty select
        // result counts as zero.
        int count = dataStore.select(DataSourceInfo.Field.ID.count(), Query.and(
                DataSourceInfo.Field.STREAM_TYPE.isEqualTo(DataSourceTypeEnum.VIDEO),
                DataSourceInfo.Field.PARENT.join(DeviceInfo.Field.COMMISSIONED.isEqualTo(true))
        )).orElse(0L).intValue();
        // The current channel count seeds the high-water mark only on first run; afterwards the
        // stored value wins, even when it is below the current count.
        long cchwm = getOrInitIntProperty(HWM_PROP_NAME, count);
        ticks = getOrInitIntProperty(TICK_PROP_NAME, 0L);
        // On first run the current wall-clock time is stored, so later starts keep reporting that
        // original installation instant.
        long install = getOrInitIntProperty(INSTALL_PROP_NAME, System.currentTimeMillis());
        installationTime = Instant.ofEpochMilli(install);
        commissionedChannelHighWaterMark.set((int) cchwm);
        commissionedCount.set(count);
    }

    /**
     * Reads a named property as a hexadecimal long, inserting the default when it is absent. For
     * example, a default of 255 is stored as "ff" and parsed back to 255.
     */
    private long getOrInitIntProperty(String name, long defaultValue) {
        PropertyInfo prop = dataStore.readOne(PropertyInfo.class, PropertyInfo.Field.NAME.isEqualTo(name)).orElse(null);
        if (prop == null) {
            dataStore.insert(new PropertyInfo(name, Long.toHexString(defaultValue)));
            return defaultValue;
        } else {
            // A stored value that is not valid hex makes parseLong throw, which aborts
            // construction.
            return Long.parseLong(prop.getValue(), 16);
        }
    }

    /**
     * Rewrites an existing property in place; it writes nothing when no row has that name, so
     * getOrInitIntProperty must have created it first.
     */
    private void updateIntProp(String name, long value) {
        dataStore.update(PropertyInfo.class, PropertyInfo.Field.NAME.isEqualTo(name), PropertyInfo.Field.VALUE.set(Long.toHexString(value)));
    }

    /**
     * Synchronized, so that the add and the high-water-mark compare-and-store run as one step
     * across threads.
     */
    private synchronized void updateCommissionCount(int delta) {
        int count = commissionedCount.addAndGet(delta);
        // Example: with a count of 10 and a mark of 10, a delta of +2 gives 12, which raises and
        // persists the mark; a later delta of -3 gives 9 and leaves the mark at 12.
        if (count > commissionedChannelHighWaterMark.get()) {
            commissionedChannelHighWaterMark.set(count);
            updateIntProp(HWM_PROP_NAME, count);
        }
    }

    @Override
    public Set<License> getLicenses() {
        // The read-only block is held across the whole translation, because translateLicense walks
        // each licence's features and their device links.
        try (Resource block = dataStore.beginReadOnlyBlock()) {
            return dataStore.readAll(LicenseInfo.class).stream().map(this::translateLicense).collect(Collectors.toSet());
        }
    }

    /**
     * Features whose names cannot be mapped, or that are tampered with, are handled in
     * translateFeature; the set can therefore be empty for a fulfilled licence.
     */
    private License translateLicense(LicenseInfo license) {
        Set<Feature> features = license.getFeatures().stream().flatMap(this::translateFeature).collect(Collectors.toSet());
        return new LicenseImpl(license.getId(), license.getActivationId(), !license.isFulfilled(), license.getCapabilityRequest().orElse(null), null, features, 1);
    }

    private Stream<Feature> translateFeature(LicenseFeatureInfo feature) {
        // Maps device id to its consumed count; Collectors.toMap throws if two links name the same
        // device.
        Map<String, Integer> deviceIdToCountMap = feature.getDevices().stream().collect(Collectors.toMap(lfd -> lfd.getDevice().getId(), lfd -> lfd.getCountUsed()));
        Optional<FeatureName> featureName = translateFeatureName(feature.getName());
        // Stored names that match no FeatureName are silently dropped from the result rather than
        // failing the whole licence.
        if (!featureName.isPresent()) {
            return Stream.empty();
        }
        FeatureImpl featureImpl = new FeatureImpl(feature.getId(), feature.getCount().orElse(null), DateTimeUtil.toJava8Instant(feature.getParent().getInstallation()), feature.getExpiration().map(DateTimeUtil::toJava8Instant).orElse(null), featureName.get(), feature.getUsed(), deviceIdToCountMap, feature.getVersion());
        // A tampered feature is still returned, but it is flagged and logged; filtering it out is
        // left to the callers.
        featureImpl.setNoTampering(featureIsNotTampered(feature));
        if (!featureImpl.isNoTampering()) {
            LOG.warn("Feature {} has been tampered with", feature.getId());
        }
        return Stream.of(featureImpl);
    }

    /**
     * Persists a new licence and its features in one transaction. A licence with no features is
     * stored as unfulfilled, pending fulfillPendingLicense.
     */
    @Override
    public void installLicense(License newLicense) {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            LicenseInfo license = LicenseInfo.builder()
                    .id(newLicense.getId())
                    .activationId(newLicense.getActivationId())
                    .capabilityRequest(newLicense.getRequestBinary().orElse(null))
                    .fulfilled(!newLicense.getFeatures().isEmpty())
                    .build();
            // The inserted record is used as the features' parent, because the checksum reads the
            // parent's id.
            license = dataStore.insert(license);
            for (Feature newFeature : newLicense.getFeatures()) {
                LicenseFeatureInfo feature = LicenseFeatureInfo.builder()
                        .parent(license)
                        .id(newFeature.getId())
                        .count(newFeature.getCount().orElse(null))
                        .expiration(newFeature.getExpirationTime().map(DateTimeUtil::fromJava8).orElse(null))
                        .name(translateFeatureName(newFeature.getFeatureName()))
                        .version(newFeature.getVersion().orElse("1.0"))
                        .build();
                // The checksum must be set after every term is built in, since any later change to
                // those terms makes featureIsNotTampered fail.
                feature.setChecksum(checksum(feature));
                license.addFeatures(dataStore.insert(feature));
            }
            tx.commit();
        }
    }

    /**
     * Stores features under the enum's toString form, which the private overload below also
     * accepts when reading.
     */
    static String translateFeatureName(FeatureName newFeature) {
        return newFeature.toString();
    }

    /**
     * Tries the enum mapper's toEnum first, then fromName, so either stored form of a name
     * resolves.
     */
    private Optional<FeatureName> translateFeatureName(String feature) {
        return OptionalUtil.or(featureNameMapper.toEnum(feature), featureNameMapper.fromName(feature));
    }

    @Override
    public Optional<String> getCompanyName() {
        // Reads the property without a read-only block; an absent row yields an empty Optional.
        return dataStore.readOne(PropertyInfo.class, PropertyInfo.Field.NAME.isEqualTo("company_name")).map(PropertyInfo::getValue);
    }

    @Override
    public Set<LicensingDevice> getDevices(Set<String> deviceIds) {
        try (Resource block = dataStore.beginReadOnlyBlock()) {
            return dataStore.readAll(DeviceInfo.class, DeviceInfo.Field.ID.isIn(deviceIds)).stream()
                    .map(this::mapToLicensingDevice)
                    .collect(Collectors.toSet());
        }
    }

    /**
     * Only camera devices get a count of their enabled video sources; any other device type
     * reports zero.
     */
    private LicensingDeviceImpl mapToLicensingDevice(DeviceInfo dev) {
        int videoCount = 0;
        if (dev instanceof CameraDeviceInfo) {
            videoCount = dataStore.select(DataSourceInfo.Field.ID.count(), Query.and(
                    DataSourceInfo.Field.STREAM_TYPE.isEqualTo(DataSourceTypeEnum.VIDEO),
                    DataSourceInfo.Field.ENABLED.isEqualTo(true),
                    DataSourceInfo.Field.PARENT.isEqualTo(dev)
            )).orElse(0L).intValue();
        }
        return new LicensingDeviceImpl(dev, videoCount);
    }

    @Override
    public void setCompanyName(String companyName) {
        // Each call inserts a fresh property row rather than updating an existing one.
        dataStore.insert(new PropertyInfo("company_name", companyName));
    }

    /**
     * Returns features of the given name that are not trashed or expired, have no expiration or
     * one still in the future, still have uses left and pass the checksum.
     */
    @Override
    public Set<Feature> getActiveFeaturesForName(FeatureName featureName) {
        try (Resource block = dataStore.beginReadOnlyBlock()) {
            return dataStore.readAll(LicenseFeatureInfo.class, Query.and(
                    LicenseFeatureInfo.Field.NAME.isEqualTo(translateFeatureName(featureName)),
                    LicenseFeatureInfo.Field.TRASHED.isEqualTo(false),
                    LicenseFeatureInfo.Field.EXPIRED.isEqualTo(false),
                    Query.or(
                            LicenseFeatureInfo.Field.EXPIRATION.doesNotExist(),
                            LicenseFeatureInfo.Field.EXPIRATION.greaterThan(DateTime.now())
                    )))
                    .stream()
                    .filter(this::doesFeatureHaveRemainingUses)
                    .filter(this::featureIsNotTampered)
                    .flatMap(this::translateFeature)
                    .collect(Collectors.toSet());
        }
    }

    /**
     * A missing count reads as zero, which means unlimited. Example: count 5 with used 4 passes;
     * used 5 fails; no count always passes.
     */
    private boolean doesFeatureHaveRemainingUses(LicenseFeatureInfo feature) {
        int count = feature.getCount().orElse(0);
        return count == 0 || count > feature.getUsed();
    }

    private boolean featureIsNotTampered(LicenseFeatureInfo feature) {
        // Recomputes the checksum from the current field values and compares it with the stored
        // one, so any edit to the hashed terms that bypasses this class is detected.
        int checksum = checksum(feature);
        return checksum == feature.getChecksum();
    }

    /**
     * Same selection as getActiveFeaturesForName, but features that already have a link to the
     * given device are excluded through the anti-join.
     */
    @Override
    public Set<Feature> getActiveFeaturesNotCommissioningGivenDevice(FeatureName featureName, String deviceId) {
        try (Resource block = dataStore.beginReadOnlyBlock()) {
            return dataStore.readAll(LicenseFeatureInfo.class,
                    Query.and(
                            LicenseFeatureInfo.Field.NAME.isEqualTo(translateFeatureName(featureName)),
                            LicenseFeatureInfo.Field.TRASHED.isEqualTo(false),
                            LicenseFeatureInfo.Field.EXPIRED.isEqualTo(false),
                            Query.or(
                                    LicenseFeatureInfo.Field.EXPIRATION.doesNotExist(),
                                    LicenseFeatureInfo.Field.EXPIRATION.greaterThan(DateTime.now())
                            ),
                            LicenseFeatureInfo.Field.DEVICES.antiJoin(DeviceInfo.Field.ID.isEqualTo(deviceId))
                    )
            ).stream()
            .filter(this::doesFeatureHaveRemainingUses)
            .filter(this::featureIsNotTampered)
            .flatMap(this::translateFeature)
            .collect(Collectors.toSet());
        }
    }

    /**
     * Marks an existing licence fulfilled and adds the features decoded from its binary in the
     * same transaction; an unknown id throws before anything is changed.
     */
    @Override
    public void fulfillPendingLicense(String licenseId, byte[] licenseBinary, Set<Feature> featuresInBinary) {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            LicenseInfo license = dataStore.getById(LicenseInfo.class, licenseId).orElse(null);
            Preconditions.checkNotNull(license, "No such license");
            license.setFulfilled(true);
            for (Feature newFeature : featuresInBinary) {
                LicenseFeatureInfo feature = LicenseFeatureInfo.builder()
                        .parent(license)
                        .id(newFeature.getId())
                        .count(newFeature.getCount().orElse(null))
                        .expiration(newFeature.getExpirationTime().map(DateTimeUtil::fromJava8).orElse(null))
                        .name(translateFeatureName(newFeature.getFeatureName()))
                        .version(newFeature.getVersion().orElse("1.0"))
                        .build();
                feature.setChecksum(checksum(feature));
                license.addFeatures(dataStore.insert(feature));
            }
            tx.commit();
        }
    }

    @Override
    public Optional<License> getLicense(String licenseId) {
        try (Resource block = dataStore.beginReadOnlyBlock()) {
            return dataStore.getById(LicenseInfo.class, licenseId).map(this::translateLicense);
        }
    }

    @Override
    public Optional<License> getLicenseWithActivationId(String activationId) {
        if (activationId == null) {
            return Optional.empty();
        }
        try (Resource block = dataStore.beginReadOnlyBlock()) {
            return dataStore.readOne(LicenseInfo.class, LicenseInfo.Field.ACTIVATION_ID.isEqualTo(activationId)).map(this::translateLicense);
        }
    }

    /**
     * Links the device to the feature and adds countToIncrement to the feature's used total; a
     * device that is missing or already commissioned is left unchanged.
     */
    @Override
    public boolean commissionDevice(LicensingDevice licDev, String licFeature, int countToIncrement) {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DeviceInfo dev = dataStore.getById(DeviceInfo.class, licDev.getId()).orElse(null);
            // The transaction is committed only on this path; a null or unknown feature id still
            // marks the device commissioned, but without a usage link.
            if (dev != null && !dev.isCommissioned()) {
                if (licFeature != null) {
                    LicenseFeatureInfo feature = dataStore.getById(LicenseFeatureInfo.class, licFeature).orElse(null);
                    if (feature != null) {
                        LicenseFeatureDeviceInfo lfd = dataStore.insert(LicenseFeatureDeviceInfo.builder()
                                .countUsed(countToIncrement)
                                .device(dev)
                                .feature(feature)
                                .build());
                        feature.addDevices(lfd);
                        feature.setUsed(feature.getUsed() + countToIncrement);
                    }
                }
                dev.setCommissioned(true).setLastModified(DateTime.now());
                tx.commit();
            }
        }
        // The channel count is adjusted from the caller's device type even when the device was not
        // found or was already commissioned.
        LicensingDeviceType type = licDev.getLicensingDeviceType().orElse(null);
        if (type != null && CHANNEL_DEVICE_TYPES.contains(type)) {
            updateCommissionCount(countToIncrement);
        }
        return false;
    }

    /**
     * Removes every feature link of the device, returns each link's count to its feature and marks
     * the device uncommissioned.
     */
    @Override
    public void decommissionDevice(LicensingDevice licDev) {
        int countToDecrement = 0;
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DeviceInfo dev = dataStore.getById(DeviceInfo.class, licDev.getId()).orElse(null);
            if (dev != null) {
                for (LicenseFeatureDeviceInfo lfd : dataStore.readAll(LicenseFeatureDeviceInfo.class, LicenseFeatureDeviceInfo.Field.DEVICE.isEqualTo(dev))) {
                    LicenseFeatureInfo feature = lfd.getFeature();
                    feature.removeDevices(lfd);
                    dataStore.remove(lfd);
                    int previousUsed = feature.getUsed();
                    // Used is clamped at zero, so a link count larger than the feature's total
                    // cannot drive it negative.
                    feature.setUsed(Math.max(previousUsed - lfd.getCountUsed(), 0));
                    LOG.info("Feature {} used count changing {} to {}", feature.getId(), previousUsed, feature.getUsed());
                    // The full link count is summed even when the clamp hid part of it, so the
                    // channel count drops by everything that was recorded on the links.
                    countToDecrement += lfd.getCountUsed();
                }
                dev.setCommissioned(false).setLastModified(DateTime.now());
                tx.commit();
            }
        }
        LicensingDeviceType type = licDev.getLicensingDeviceType().orElse(null);
        if (type != null && CHANNEL_DEVICE_TYPES.contains(type)) {
            updateCommissionCount(-countToDecrement);
        }
    }

    // CRC32 over the feature's terms, bound to this system id, used to detect tampering
    private int checksum(LicenseFeatureInfo feature) {
        HashFunction hashFunction = Hashing.crc32();
        Hasher hasher = hashFunction.newHasher();
        // The order and the encodings of these fields are fixed by stored checksums; changing
        // either makes every existing feature read as tampered. A missing count or expiration
        // hashes as zero.
        hasher.putString(feature.getId(), StandardCharsets.UTF_8)
                .putString(feature.getParent().getId(), StandardCharsets.UTF_8)
                .putString(systemId, StandardCharsets.UTF_8)
                .putInt(feature.getCount().orElse(0))
                .putLong(feature.getExpiration().map(BaseDateTime::getMillis).orElse(0L))
                .putString(feature.getName().toString(), StandardCharsets.UTF_8)
                .putString(feature.getVersion(), StandardCharsets.UTF_8);
        return hasher.hash().asInt();
    }

    /**
     * Replaces the expiration of a feature that already has one; an unknown feature id does
     * nothing.
     */
    @Override
    public void updateExpiration(String featureId, Instant newExpireTime) {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dataStore.getById(LicenseFeatureInfo.class, featureId).ifPresent(feature -> {
                Preconditions.checkArgument(feature.getExpiration().isPresent(), "Cannot update expiration on a feature that does not expire");
                // The check runs before the edit: a feature that was valid gets a fresh checksum,
                // while a tampered one keeps its old checksum and stays flagged.
                boolean checksumPass = featureIsNotTampered(feature);
                feature.setExpiration(DateTimeUtil.fromJava8(newExpireTime));
                if (checksumPass) {
                    feature.setChecksum(checksum(feature));
                }
                tx.commit();
            });
        }
    }

    /**
     * Moves one device's link from one feature to another, replacing its consumed count; all
     * checks and both edits share a single transaction.
     */
    @Override
    public void move(String oldFeatureId, String newFeatureId, String deviceId, int consumptionCount) {
        Preconditions.checkArgument(!oldFeatureId.equals(newFeatureId), "Move source and target cannot be the same");
        Preconditions.checkArgument(deviceId != null, "Must specify a device");
        Preconditions.checkArgument(consumptionCount >= 0, "Count cannot be negative");
        // The channel delta is the new consumption minus the old link's count. For example, old 2
        // and new 3 gives +1; old 4 and new 1 gives -3.
        int countDelta = consumptionCount;
        LicenseFeatureDeviceInfo lfd;
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DeviceInfo dev = dataStore.getById(DeviceInfo.class, deviceId).orElse(null);
            Preconditions.checkState(dev != null, "No such device");
            LicenseFeatureInfo feature = dataStore.getById(LicenseFeatureInfo.class, oldFeatureId).orElse(null);
            Preconditions.checkState(feature != null, "No such feature to move from");
            lfd = dataStore.readOne(LicenseFeatureDeviceInfo.class, Query.and(
                    LicenseFeatureDeviceInfo.Field.DEVICE.isEqualTo(dev),
                    LicenseFeatureDeviceInfo.Field.FEATURE.isEqualTo(feature)
            )).orElse(null);
            Preconditions.checkState(lfd != null, "Device not assigned to specified feature");
            feature.removeDevices(lfd);
            dataStore.remove(lfd);
            feature.setUsed(Math.max(feature.getUsed() - lfd.getCountUsed(), 0));
            countDelta -= lfd.getCountUsed();
            // A missing target feature fails here, after the old link has been removed but before
            // commit.
            feature = dataStore.getById(LicenseFeatureInfo.class, newFeatureId).orElse(null);
            Preconditions.checkState(feature != null, "No such feature to move to");
            lfd = dataStore.insert(LicenseFeatureDeviceInfo.builder()
                    .countUsed(consumptionCount)
                    .device(dev)
                    .feature(feature)
                    .build());
            feature.addDevices(lfd);
            feature.setUsed(feature.getUsed() + consumptionCount);
            tx.commit();
        }
        // This runs for every device moved, whatever its type, unlike commission and decommission.
        updateCommissionCount(countDelta);
    }

    /**
     * Reports the persisted high-water mark, the first-run time and the tick total; the tick total
     * is narrowed to int.
     */
    @Override
    public LicenseMeta getLicenseMeta() {
        return new LicenseMetaImpl(commissionedChannelHighWaterMark.get(), true, installationTime, (int) ticks);
    }

    /**
     * The increment is added in memory and the new total is written at once, so the stored value
     * stays in step with the field.
     */
    @Override
    public void tick(int increment) {
        ticks += increment;
        updateIntProp(TICK_PROP_NAME, ticks);
    }

    /**
     * Resolves a data source to its parent device and maps it as getDevices does; an unknown id
     * yields empty.
     */
    public Optional<LicensingDevice> getDeviceForDataSource(String datasourceId) {
        return dataStore.getById(DataSourceInfo.class, datasourceId).map(DataSourceInfo::getParent).map(this::mapToLicensingDevice);
    }

    public Optional<LicensingDevice> getDevice(String id) {
        return dataStore.getById(DeviceInfo.class, id).map(this::mapToLicensingDevice);
    }

    /**
     * Only shortens an expiration: the new time must be earlier than the current one, and the
     * feature must already pass its checksum.
     */
    void updateExpirationIfSooner(String featureId, DateTime newExpireTime) {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dataStore.getById(LicenseFeatureInfo.class, featureId).ifPresent(feature -> {
                Preconditions.checkArgument(feature.getExpiration().isPresent(), "Cannot update expiration on a feature that does not expire");
                Preconditions.checkArgument(feature.getExpiration().get().isAfter(newExpireTime), "Cannot update expiration to be later than its current expiration date");
                Preconditions.checkArgument(featureIsNotTampered(feature), "Feature has been tampered with");
                AlwaysLogger.log("Updating expiration of {} from {} to {}", featureId, feature.getExpiration().get(), newExpireTime);
                feature.setExpiration(newExpireTime);
                // The checksum is always refreshed here, since the earlier precondition already
                // rejected tampered features.
                feature.setChecksum(checksum(feature));
                tx.commit();
            });
        }
    }

    /**
     * Recomputes each feature's used total from the counts on its device links, correcting drift
     * from the clamped subtractions elsewhere.
     */
    public void updateFeatureUsedCounts() {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            for (LicenseFeatureInfo licenseFeatureInfo : dataStore.readAll(LicenseFeatureInfo.class)) {
                if (featureIsNotTampered(licenseFeatureInfo)) {
                    // Tampered features are skipped, so their used totals keep whatever value was
                    // stored.
                    int used = licenseFeatureInfo.getDevices().stream().mapToInt(LicenseFeatureDeviceInfo::getCountUsed).sum();
                    licenseFeatureInfo.setUsed(used);
                }else {
                    LOG.warn("Feature {} is invalid", licenseFeatureInfo.getId());
                }
            }
            tx.commit();
        }
    }
}
