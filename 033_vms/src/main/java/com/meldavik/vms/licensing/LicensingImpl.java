/*
 * Keeps device commissioning consistent with installed license features and exposes it to the rest
 * of the server: commissioning, decommissioning, license activation, per-device feature links and
 * analytic session counts. Startup wires a LicensingDao, a SupManager and a VmsLicensing backend,
 * then registers data-store hooks whose callbacks push reevaluate or decommission work onto a
 * single-thread executor. Periodic cluster leader tasks send expiring-feature events and run
 * expiration and tamper checks, while a signal thread shifts commissions to higher-priority
 * features when a feature's used count drops. Most public mutators are synchronized on this
 * instance and wrap their DAO calls in a read-write transaction that is committed only on the
 * success path. start must run before any other method, because the DAO, executor and backend it
 * creates are used everywhere else.
 */
package com.meldavik.vms.licensing;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.LicenseFeature;
import com.meldavik.vms.business.api.CommissionResponseEnum;
import com.meldavik.vms.business.api.DeviceReplacementHelper;
import com.meldavik.vms.business.api.FeatureName;
import com.meldavik.vms.business.api.Licensing;
import com.meldavik.vms.business.api.LicensingException;
import com.meldavik.vms.business.api.LicensingFailureCode;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.cluster.api.ClusterLeaderTask;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreUnavailableException;
import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.api.SelectOperation;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.SerenityEvent;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.licensing.flexera.FnoHostNotFoundException;
import com.meldavik.vms.licensing.flexera.FnoOperationFailedException;
import com.meldavik.vms.licensing.flexera.InvalidLicenseException;
import com.meldavik.vms.licensing.flexera.NativeLoader;
import com.meldavik.vms.licensing.flexera.UniqueSystemIdSupplier;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.DeviceReplacementRequest;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.LicenseSup;
import com.meldavik.vms.serenity.types.LicenseSupEvent;
import com.meldavik.vms.serenity.types.ResourceRef;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SupEventTypeEnum;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.server.api.UpgradeIndicator;
import com.meldavik.vms.util.MemoizingSupplier;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.SleepUtil;
import com.meldavik.vms.util.debug.SteppedTimeLogger;
import com.meldavik.vms.util.expressions.AndExpression;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.platform.SystemUtils;
import com.meldavik.vms.util.shell.Command;
import com.meldavik.vms.util.shell.CommandHandlerUtil;
import com.meldavik.vms.util.shell.OutputTable;
import com.meldavik.vms.util.shell.ShellPrintWriter;
import com.meldavik.vms.util.test.PristineCleaning;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.util.threading.SignalThread;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.LicenseFeatureInfo;
import com.meldavik.vms.vxs.db.types.LicenseInfo;
import com.meldavik.vms.vxs.db.types.LicenseSupEventInfo;
import com.meldavik.vms.vxs.db.types.PropertyInfo;
import com.meldavik.vms.vxs.db.types.SystemInfo;

import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The condition restricts activation to hosts where isWindows returns true, and start additionally
 * requires a VXPRO or VXCORE product type.
 */
@Component
@Condition(method = "isWindows")
public class LicensingImpl implements Licensing, LicensingEventHandler, DeviceReplacementHelper {

    /**
     * Constructor-injected collaborators are final; the DAO, executor, backend, tasks and shifter
     * are assigned during start and are null before it.
     */
    private static final Logger LOG = LoggerFactory.getLogger(LicensingImpl.class);
    private final DataStore dataStore;
    private final EventManager eventManager;
    private final DriverManager driverManager;
    private VmsLicensing vmsLicensing;
    private String localDeviceId;
    private final ProductInformation productInformation;
    /**
     * Built in setupServices from the local system id, the owner oracle, the VMS type and the
     * checksum helper; nearly every operation goes through it.
     */
    private LicensingDao dao;
    /**
     * Single-thread scheduled pool, so hook-triggered reevaluations and decommissions run one at a
     * time in submission order and never on the thread that fired the hook.
     */
    private ScheduledExecutorService updateExecutor;
    private final DeviceDbHook deviceDbHook = new DeviceDbHook();
    private final DataSourceDbHook dataSourceDbHook = new DataSourceDbHook();
    private final FeatureDbHook featureDbHook = new FeatureDbHook();
    private final OwningSystemTypeOracle ownerOracle;
    /**
     * Caches the outcome of ensureApplicationIsLicensed for 15 seconds, so repeated
     * isSystemLicensed calls do not open a write transaction each time; activation paths call
     * invalidate to force a fresh check.
     */
    private final MemoizingSupplier<Boolean> ensureSystemIsLicensed =
            new MemoizingSupplier<>(this::ensureApplicationIsLicensed, 15, TimeUnit.SECONDS);
    private ClusterLeaderTask expiringEventsLeaderTask;
    private final Cluster cluster;
    private final SupAnalyzer supAnalyzer;
    private final AnalyticSessionsEnabledIndicator analyticSessionsEnabledIndicator;
    /**
     * Derived from the product type in startInner: VXCORE maps to ENTERPRISE and every other
     * accepted type to PROFESSIONAL.
     */
    private LicenseableVmsType vmsType;
    private ClusterLeaderTask expirationAndTamperCheckTask;
    private FeatureExpirer expirer;
    private SupManager supManager;
    /**
     * Created at the end of startInner and signalled by FeatureDbHook and by itself while an
     * upgrade is in progress.
     */
    private SignalThread commissionShifter;
    private final UpgradeIndicator upgradeIndicator;
    private final FeatureChecksumVersionHelper featureChecksumMigration;

    public static boolean isWindows() {
        return SystemUtils.IS_WINDOWS;
    }

    /**
     * Reacts to device row updates. Aggregated devices are ignored, so only locally managed
     * devices change license usage.
     */
    private class DeviceDbHook implements DbHook<DeviceInfo> {
        @Override
        public void postUpdate(DeviceInfo original, DeviceInfo modified) {
            if (modified.isAggregated()) {
                return;
            }

            // A commissioned device that has just become deleted (false before, true now) gives
            // back its license count asynchronously; a device that was already deleted does not
            // trigger a second decommission.
            if (modified.isCommissioned() && (modified.isDeleted() && original.isDeleted() == false)) {
                updateExecutor.execute((RunnableWithCatch) () -> decommission(modified.getId()));
            }

            // An undeleted device is reevaluated so its commission is reconciled against the
            // available feature count.
            if ((modified.isDeleted() == false && original.isDeleted())) {
                updateExecutor.submit((RunnableWithCatch) () -> reevaluate(modified.getId()));
            }
        }
    }

    /**
     * Keeps a device's counted usage in step with its data sources, since adding or enabling
     * channels can change how much count a commissioned device needs.
     */
    private class DataSourceDbHook implements DbHook<DataSourceInfo> {
        @Override
        public void postInsert(DataSourceInfo entity) {

            if (entity.isAggregated()) {
                return;
            }

            // Only a commissioned parent needs reevaluation on insert; an uncommissioned device
            // holds no count that could change.
            if (entity.getParent().isCommissioned()) {
                updateExecutor.execute((RunnableWithCatch) () -> reevaluate(entity.getParent().getId()));
            }
        }

        @Override
        public void postUpdate(DataSourceInfo original, DataSourceInfo modified) {

            if (modified.isAggregated()) {
                return;
            }

            // Only a change to the ENABLED flag triggers reevaluation; edits to other data source
            // fields leave license usage untouched.
            if (modified.hasModifiedFields(DataSourceInfo.Field.ENABLED)) {
                updateExecutor.submit((RunnableWithCatch) () -> reevaluate(modified.getParent().getId()));
            }
        }
    }

    /**
     * Wakes the commission shifter when count is freed on a non-eval feature that commissions
     * devices directly, so devices may move onto that feature.
     */
    private class FeatureDbHook implements DbHook<LicenseFeatureInfo> {

        @Override
        public void postUpdate(LicenseFeatureInfo original, LicenseFeatureInfo modified) {
            boolean commissionsDevicesDirectly = FeatureName.fromString(original.getName())
                    .map(FeatureName::isDeviceCommissioningFeature)
                    .orElse(false);
            // Example: a non-eval commissioning feature whose used value drops from 5 to 4 signals
            // the shifter; a rise from 4 to 5, or any change on an eval feature, does not.
            if (FeatureName.isEval(original.getName()) == false
                    && commissionsDevicesDirectly
                    && modified.hasModifiedFields(LicenseFeatureInfo.Field.USED)
                    && modified.getUsed() < original.getUsed()) {
                commissionShifter.signal();
            }
        }
    }

    @Inject
    public LicensingImpl(DataStore dataStore, EventManager eventManager, DriverManager driverManager,
                         ProductInformation productInformation, OwningSystemTypeOracle ownerOracle, Cluster cluster,
                         SupAnalyzer supAnalyzer, AnalyticSessionsEnabledIndicator analyticSessionsEnabledIndicator,
                         UpgradeIndicator upgradeIndicator, FeatureChecksumVersionHelper featureChecksumMigration) {
        LOG.debug("Bound to {}", dataStore);
        this.dataStore = dataStore;
        this.eventManager = eventManager;
        this.driverManager = driverManager;
        this.productInformation = productInformation;
        this.ownerOracle = ownerOracle;
        this.cluster = cluster;
        this.supAnalyzer = supAnalyzer;
        this.analyticSessionsEnabledIndicator = analyticSessionsEnabledIndicator;
        this.upgradeIndicator = upgradeIndicator;
        this.featureChecksumMigration = featureChecksumMigration;
    }

    @Activate
    public void start() throws Throwable {
        Preconditions.checkState(productInformation.getProductType() == ProductInformation.ProductType.VXPRO
                || productInformation.getProductType() == ProductInformation.ProductType.VXCORE);

        // Set before the native check below, presumably so the licensing library does not load
        // itself automatically.
        System.setProperty("flexera.auto.load.disabled", "true");

        // When the native library failed to load, its recorded cause is rethrown; every failure is
        // logged and rethrown, so activation fails.
        try {
            if (NativeLoader.isLoaded()) {
                startInner();
            } else {
                throw NativeLoader.getCause();
            }
        } catch (Throwable t) {
            LOG.error("Failed to start licensing", t);
            throw t;
        }
    }

    @Command(
            description = "List the licenses installed in the system"
    )
    public void licenses(ShellPrintWriter printWriter) {
        // Lists each non-hidden feature of every installed license as one row; a feature with no
        // count is shown as 0.
        final OutputTable table = OutputTable.builder()
                .title("Licenses")
                .column("ID")
                .column("Activation ID")
                .column("Feature Name")
                .column("Count")
                .column("Expiration")
                .shellPrintWriter(printWriter)
                .build();

        // The read-only block holds for the whole traversal so the license and feature reads see
        // one consistent view.
        try (Resource r = dataStore.beginReadOnlyBlock()) {
            dao.getLicenseInfos().forEach(lic -> {

                lic.getFeatures().forEach(feature -> {

                    if (feature.isHidden()) {
                        return;
                    }

                    table.addRow(
                            feature.getId(),
                            lic.getActivationId(),
                            feature.getName(),
                            feature.getCount().orElse(0),
                            feature.getExpiration()
                    );
                });
            });
        }

        table.print();
    }

    /**
     * Test shortcut: with both offsets null the feature's expiration moves to one day in the past.
     */
    @VisibleForTesting
    public synchronized void expire(String featureId) {
        expire(featureId, null, null);
    }

    @Command(
            description = "Expire a feature",
            optionalParams = true
    )
    public synchronized void expire(String featureId, Integer minutesInTheFuture, Integer daysInThePast) {

        // Default handling: when both offsets are null the target is one day ago; when only one is
        // given the other becomes 0. Example: expire(id, 30, null) targets now plus 30 minutes,
        // and expire(id, null, 2) targets two days ago.
        if (minutesInTheFuture == null && daysInThePast == null) {
            minutesInTheFuture = 0;
            daysInThePast = 1;
        } else {
            minutesInTheFuture = minutesInTheFuture == null
                    ? 0
                    : minutesInTheFuture;
            daysInThePast = daysInThePast == null
                    ? 0
                    : daysInThePast;
        }

        DateTime newExpireTime = DateTime.now().plusMinutes(minutesInTheFuture).minusDays(daysInThePast);

        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            // Only moves the expiration earlier; a later target leaves the stored value alone. The
            // expirer then runs in the same transaction so the change takes effect immediately.
            dao.updateExpirationIfSooner(featureId, newExpireTime);
            expirer.processExpiredAndTamperedFeatures();
            tx.commit();
        }
        System.out.printf("Set expiration of feature %s to %s%n", featureId, newExpireTime);
    }

    /**
     * Startup sequence: resolve the local device and local system, choose the VMS type, build the
     * DAO and executor, run one-off data corrections, start the SUP manager, build the licensing
     * backend, register hooks, queue the initial self-commission, and schedule the periodic tasks.
     * The get calls throw if the local device or local system row is missing.
     */
    private void startInner() {
        DeviceInfo localDevice = dataStore.getById(DeviceInfo.class, productInformation.getDeviceId())
                .get();

        String systemId = dataStore.readOne(SystemInfo.class, SystemInfo.Field.LOCAL.isEqualTo(true)).get().getId();

        localDeviceId = localDevice.getId();
        if (productInformation.getProductType() == ProductInformation.ProductType.VXCORE) {
            vmsType = LicenseableVmsType.ENTERPRISE;
        } else {
            vmsType = LicenseableVmsType.PROFESSIONAL;
        }
        setupServices(systemId);
        CommandHandlerUtil.registerHandlers(this);

        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            // Demo installation, the optional used-count rebuild and the extra-core correction
            // share one transaction and commit together.
            new LicensingDemoInstaller(dao, vmsType).installDemoIfRelevant();

            // removeById reports whether the marker property existed; only then are all feature
            // used counts recomputed, and removing the marker in the same transaction means this
            // happens once.
            if (dataStore.removeById(PropertyInfo.class, "catastrophic-recovery-reeval")) {
                dao.updateFeatureUsedCounts();
            }
            // getTotalExtraLocalCores can be negative when fewer than three qualifying core
            // servers exist; the DAO receives that value as is.
            dao.correctExtraCoreCount(getTotalExtraLocalCores());
            tx.commit();
        }

        supManager = new SupManager(dataStore, cluster, dao, supAnalyzer, upgradeIndicator);
        supManager.start();

        if (vmsType == LicenseableVmsType.ENTERPRISE) {
            // For ENTERPRISE the unique id is the stored company_name property concatenated with
            // the system id; a missing company name makes checkNotNull throw when the supplier is
            // invoked.
            UniqueSystemIdSupplier idSupplier = () -> {
                String companyName = dataStore.readOne(PropertyInfo.class,
                                PropertyInfo.Field.NAME.isEqualTo("company_name"))
                        .map(PropertyInfo::getValue)
                        .orElse(null);
                Preconditions.checkNotNull(companyName, "Company name cannot be null for flexera");
                String sysIdForCore = companyName + systemId;
                return sysIdForCore;
            };
            vmsLicensing = DefaultLicensingFactory.build(dataStore, dao, idSupplier, vmsType, this, this);

        } else {
            // PROFESSIONAL uses the bare local system id as its unique id.
            UniqueSystemIdSupplier idSupplier = () -> systemId;

            vmsLicensing = DefaultLicensingFactory.build(dataStore, dao, idSupplier, vmsType, this, this);
        }

        expirer = new FeatureExpirer(dao, this, this);
        LOG.info("Licensing service started");

        // Hooks are registered only after the DAO, backend and expirer exist, because their
        // callbacks queue work that uses them.
        dataStore.registerDbHook(DeviceInfo.class, deviceDbHook);
        dataStore.registerDbHook(DataSourceInfo.class, dataSourceDbHook);
        dataStore.registerDbHook(LicenseFeatureInfo.class, featureDbHook);

        // Runs on the executor so start returns without waiting: reconcile the local device, try
        // to commission it if it is still uncommissioned, then decommission devices whose flag
        // disagrees with their feature links.
        updateExecutor.execute(() -> {
            reevaluate(localDeviceId);
            if (!isDeviceLicensed(localDeviceId)) {
                LOG.info("Attempted to auto-commission self, result: {}", commission(localDeviceId));
            } else {
                LOG.info("System is licensed!");
            }

            ensureCommissionFlagIsConsistent();
        });

        // The expiring-events task has timing values 2 and 1440 in minutes; the expiration and
        // tamper task has 20 and 3600 in seconds.
        expiringEventsLeaderTask = cluster.scheduleLeaderTask("expiring-events-leader-task",
                (RunnableWithCatch) vmsLicensing::sendExpiringEventsForExpiringFeatures, 2,
                (int) TimeUnit.DAYS.toMinutes(1), TimeUnit.MINUTES);
        expirationAndTamperCheckTask = cluster.scheduleLeaderTask("feature-expiring-and-tamper-check",
                (RunnableWithCatch) this::expireAndTamperCheck, 20,
                (int) TimeUnit.HOURS.toSeconds(1), TimeUnit.SECONDS);

        // The 10-second signal delay gives bursts of used-count drops time to accumulate before a
        // shift runs.
        commissionShifter = new SignalThread("commission-shifter", this::shiftToHigherPriorityFeaturesWherePossible)
                .withSignalDelay(10, TimeUnit.SECONDS);
        commissionShifter.startAsync();
    }

    /**
     * Split out so tests can construct the DAO and executor without going through the rest of
     * startInner.
     */
    @VisibleForTesting
    void setupServices(String systemId) {
        dao = new LicensingDao(dataStore, systemId, ownerOracle, vmsType, featureChecksumMigration);
        updateExecutor = Executors.newScheduledThreadPool(1);
    }

    /**
     * While an upgrade is in progress the shift is postponed: the thread sleeps 10 seconds and
     * signals itself again, so the request is retried rather than lost.
     */
    private void shiftToHigherPriorityFeaturesWherePossible() {
        if (upgradeIndicator.isInProgress()) {
            SleepUtil.sleepForSeconds(10);
            commissionShifter.signal();
            return;
        }

        LOG.info("Shifting to higher priority features where possible");

        // The cluster lock is tried with a 10-second wait and keeps other nodes from shifting at
        // the same time; lock and transaction are released in reverse order of acquisition.
        try (
                Resource lock = cluster.tryLock("commissionShifter", 10, TimeUnit.SECONDS);
                DbTransaction tx = dataStore.beginReadWriteTransaction()
        ) {
            dao.shiftToHigherPriorityFeaturesWherePossible();
            tx.commit();
        }
    }

    /**
     * Skipped while an upgrade is in progress or before the feature checksum migration has run,
     * since checksums may not be comparable until then.
     */
    private void expireAndTamperCheck() {
        if (upgradeIndicator.isInProgress() || featureChecksumMigration.hasMigrationRun() == false) {
            return;
        }
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            LOG.info("Running expiration and tamper check");
            List<DeviceInfo> devicesToDecommission = dao.getTamperedDevices();
            // Tampered devices are decommissioned first; the expirer then handles expired and
            // tampered features in the same transaction.
            for (DeviceInfo dev : devicesToDecommission) {
                LOG.info("Device appears tampered, decommissioning: [{}]", dev);
                dao.decommissionDevice(dev);
            }
            expirer.processExpiredAndTamperedFeatures();
            tx.commit();
        }
        // The SUP repair request comes after commit, so the repair sees the committed
        // decommissions.
        supManager.requestRepair();
    }

    /**
     * Tear-down roughly reverses start: stop queued work, unregister hooks so no more work is
     * queued, close the scheduled tasks, then stop the SUP manager and the shifter.
     */
    @Deactivate
    public void stop() {
        updateExecutor.shutdownNow();
        dataStore.unregisterDbHook(DeviceInfo.class, deviceDbHook);
        dataStore.unregisterDbHook(DataSourceInfo.class, dataSourceDbHook);
        dataStore.unregisterDbHook(LicenseFeatureInfo.class, featureDbHook);
        expiringEventsLeaderTask.close();
        expirationAndTamperCheckTask.close();
        supManager.stop();
        commissionShifter.stopAsync();
    }

    /**
     * Returns true when reconciliation succeeds. A negative change is recorded as a DECOMMISSIONED
     * event of its magnitude and any other value as COMMISSIONED; for example -2 records 2
     * decommissioned and 0 records a COMMISSIONED event of 0. A missing device throws
     * IllegalArgumentException out of the method.
     */
    private synchronized boolean reevaluate(String deviceId) {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DeviceInfo dev = dataStore.getById(DeviceInfo.class, deviceId).orElseThrow(IllegalArgumentException::new);
            try (
                    SteppedTimeLogger lg = new SteppedTimeLogger(LOG, 10,
                            "Re-evaluating commissioning of device %s", deviceId);
            ) {
                int change = dao.reconcileCount(dev);
                SupEventTypeEnum eventType = change < 0
                        ? SupEventTypeEnum.DECOMMISSIONED
                        : SupEventTypeEnum.COMMISSIONED;
                recordSupEvent(Math.abs(change), eventType);
                tx.commit();
                return true;
            } catch (LicenseCountExceededException e) {
                LOG.info("When re-evaluating device {}, not enough feature count, decommissioning", deviceId);
                dao.decommissionDevice(dev);
                tx.commit();
            } catch (RuntimeException e) {
                LOG.warn("Failed to re-evaluate device {}", deviceId, e);
            }
            return false;
        }
    }

    @PristineCleaning
    public synchronized void refresh() {
        reevaluate(localDeviceId);
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dao.updateFeatureUsedCounts();
            tx.commit();
        }
    }

    public boolean isSystemLicensed() {
        // VXPRO always reports licensed; only other product types go through the cached
        // commissioning check.
        if (productInformation.getProductType() == ProductInformation.ProductType.VXPRO) {
            return true;
        }

        return ensureSystemIsLicensed.get();
    }

    /**
     * Licensed means every critical manager device is commissioned, commissioning any that are
     * not. The transaction is committed only when something changed, and any failure yields false
     * with the transaction closed uncommitted.
     */
    private boolean ensureApplicationIsLicensed() {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            boolean updated = false;
            for (DeviceInfo dev : dao.getCriticalManagerDevices()) {
                if (!dev.isCommissioned()) {
                    dao.commissionDevice(dev);
                    updated = true;
                }
            }

            if (updated) {
                tx.commit();
            }
            return true;
        } catch (LicenseCountExceededException | NoEligibleFeatureException e) {
            LOG.debug("Failed to commission a critical manager device", e);
            return false;
        } catch (DataStoreUnavailableException ex) {
            LOG.warn("DataStore unavailable to assess system license");
            return false;
        } catch (RemoteLicenseRequiredException e) {
            LOG.error("Attempting to commission a critical manager device failed for an unexpected reason: remote "
                    + "license required", e);
            return false;
        } catch (RuntimeException ex) {
            LOG.error("Unhandled exception while assessing system license", ex);
            return false;
        }
    }

    private boolean isDeviceLicensed(String deviceId) {
        return dataStore.getById(DeviceInfo.class, deviceId)
                .map(DeviceInfo::isCommissioned).orElse(false);
    }

    /**
     * Returns the feature names the backend reports as succeeded (left) and failed (right).
     * Backend-specific exceptions are mapped to LicensingFailureCode values and the transaction is
     * closed without commit.
     */
    public synchronized Pair<Set<String>, Set<String>> autoActivate(String activationId, int count, URI uri) {
        Pair<Set<String>, Set<String>> result;
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            LOG.info("AutoActivating {} from {}", activationId, uri);
            result = vmsLicensing.onlineAutoActivation(uri, activationId, count);
            tx.commit();
        } catch (FnoHostNotFoundException e) {
            throw new LicensingException(LicensingFailureCode.FNO_NOT_FOUND, e);
        } catch (FnoOperationFailedException e) {
            throw new LicensingException(LicensingFailureCode.FNO_OPERATION_FAILED, e);
        } catch (InvalidLicenseException e) {
            throw new LicensingException(LicensingFailureCode.INVALID_LICENSE, e);
        } catch (ActivationConflictException e) {
            throw new LicensingException(LicensingFailureCode.ACTIVATION_CONFLICT, e);
        }

        // A cached false from the last 15 seconds would hide the newly added features, so the
        // cache is invalidated and recomputed right away.
        if (!isSystemLicensed()) {
            ensureSystemIsLicensed.invalidate();
            LOG.info("Attempting to auto-license system [{}]", ensureSystemIsLicensed.get());
        }

        LOG.info("AutoActivation of {} added features: success: {}, FAILED: {}",
                activationId, result.getLeft(), result.getRight());
        return result;
    }

    /**
     * Any failure while applying the response is reported as INVALID_LICENSE, whatever its actual
     * cause.
     */
    public synchronized Pair<Set<String>, Set<String>> addLicense(byte[] response) {
        Pair<Set<String>, Set<String>> result;
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            result = vmsLicensing.applyLicense(response);
            tx.commit();
        } catch (Exception e) {
            throw new LicensingException(LicensingFailureCode.INVALID_LICENSE, e);
        }

        // As in autoActivate, the cached licensing state is refreshed because the new license may
        // now cover the critical manager devices.
        if (!isSystemLicensed()) {
            ensureSystemIsLicensed.invalidate();
            LOG.info("Attempting to auto-license system [{}]", ensureSystemIsLicensed.get());
        }

        LOG.info("Added license with features, succeeded: {}, FAILED: {}", result.getLeft(), result.getRight());
        return result;
    }

    /**
     * Throws a LicensingException with the given code when the condition is false; the parameter
     * name does not limit which code is passed.
     */
    private void checkState( boolean b, LicensingFailureCode activationConflict, String message) {
        if (!b) {
            throw new LicensingException(activationConflict, message);
        }
    }

    /**
     * Commits in chunks of at most 555 references, each in its own transaction; for example 1200
     * references give chunks of 555, 555 and 90. Earlier chunks stay committed if a later one
     * throws, and results keep the input order because LinkedHashMap preserves insertion order.
     */
    public synchronized LinkedHashMap<ResourceRef, CommissionResponseEnum> commission(ImmutableList<ResourceRef> refs) {
        LinkedHashMap<ResourceRef, CommissionResponseEnum> results = new LinkedHashMap<>();

        List<List<ResourceRef>> partitions = Lists.partition(refs, 555);
        for (List<ResourceRef> partition : partitions) {
            try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                Pair<LinkedHashMap<ResourceRef, CommissionResponseEnum>, Integer> result = dao.commissionDevicesInBulk(partition);
                // A COMMISSIONED event is recorded only when the chunk consumed count.
                if (result.getRight() > 0) {
                    recordSupEvent(result.getRight(), SupEventTypeEnum.COMMISSIONED);
                }
                tx.commit();
                results.putAll(result.getLeft());
            }
        }

        return results;
    }

    @Override
    public void recordSupEvent(double value, SupEventTypeEnum type) {
        supManager.recordSupEvent(value, type);
    }

    /**
     * Only an OK outcome records a COMMISSIONED event and commits; every other outcome closes the
     * transaction uncommitted. Unexpected runtime failures become FAIL_UNKNOWN instead of
     * propagating.
     */
    public synchronized CommissionResponseEnum commission(String deviceId) {
        try {
            try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                Pair<CommissionResponseEnum, Integer> innerResult = commissionInternal(deviceId);
                if (innerResult.getLeft() == CommissionResponseEnum.OK) {
                    recordSupEvent(innerResult.getRight(), SupEventTypeEnum.COMMISSIONED);
                    tx.commit();
                }
                return innerResult.getLeft();
            }
        } catch (RuntimeException e) {
            LOG.error("Caught unexpected attempting to commissioning {}", deviceId, e);
            return CommissionResponseEnum.FAIL_UNKNOWN;
        }
    }

    /**
     * Maps each commissioning outcome to a response code and the count consumed; only the OK path
     * returns a non-zero count, taken from the DAO result.
     */
    private Pair<CommissionResponseEnum, Integer> commissionInternal(String deviceId) {
        try {
            DeviceInfo device = dataStore.getById(DeviceInfo.class, deviceId).orElse(null);

            if (device == null) {
                LOG.info("Attempted to commission a non-existent device [{}]", deviceId);
                return Pair.of(CommissionResponseEnum.FAIL_NO_SUCH_DEVICE, 0);
            }

            if (device.isCommissioned()) {
                LOG.info("Device [{}] already commissioned", deviceId);
                return Pair.of(CommissionResponseEnum.ALREADY_COMMISSIONED, 0);
            }
            Pair<Boolean, Integer> result = dao.commissionDevice(device);
            return Pair.of(CommissionResponseEnum.OK, result.getRight());
        } catch (NoEligibleFeatureException e) {
            LOG.warn("No feature to commission device [{}]", deviceId);
            return Pair.of(CommissionResponseEnum.FAIL_NO_LICENSE, 0);
        } catch (LicenseCountExceededException e) {
            LOG.warn("Not enough count on eligible features to commission device [{}]", deviceId);
            return Pair.of(CommissionResponseEnum.FAIL_COUNT, 0);
        } catch (RemoteLicenseRequiredException e) {
            LOG.warn("Device [{}] is not commissioned at the remote site", deviceId);
            return Pair.of(CommissionResponseEnum.REMOTE_LICENSE_REQUIRED, 0);
        } catch (RuntimeException e) {
            LOG.warn("Caught unexpected exception while commissioning [{}]", deviceId, e);
            return Pair.of(CommissionResponseEnum.FAIL_UNKNOWN, 0);
        }
    }

    /**
     * True only when the device was commissioned before the call; an uncommissioned, missing or
     * local device yields false.
     */
    public synchronized boolean decommission(String deviceId) {
        List<String> decommissioned = decommissionInternal(Collections.singletonList(deviceId));
        return decommissioned.isEmpty() == false;
    }

    public List<String> decommission(Collection<String> refs) {
        return decommissionInternal(refs);
    }

    /**
     * All ids share one transaction. The local device is always skipped, unknown ids are ignored,
     * and a failure on one id is logged without stopping the rest. Only devices that were
     * commissioned beforehand appear in the returned list.
     */
    private List<String> decommissionInternal(Collection<String> deviceIds) {
        List<String> decommissioned = new ArrayList<>();
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            int totalChange = 0;
            for (String deviceId : deviceIds) {
                try {
                    if (deviceId.equals(localDeviceId)) {
                        continue;
                    }
                    DeviceInfo dev = dataStore.getById(DeviceInfo.class, deviceId).orElse(null);
                    if (dev != null) {
                        boolean devWasCommissioned = dev.isCommissioned();
                        totalChange += dao.decommissionDevice(dev);
                        if (devWasCommissioned) {
                            decommissioned.add(dev.getId());
                        }
                    }
                } catch (RuntimeException e) {
                    LOG.warn("Exception caught attempting to decommission device [{}]", deviceId, e);
                }
            }
            // The summed change is recorded even when it is zero, as one event for the whole
            // batch.
            recordSupEvent(totalChange, SupEventTypeEnum.DECOMMISSIONED);
            tx.commit();
        }
        return decommissioned;
    }

    /**
     * For the literal id freebie, before a fixed cutoff date, the eval feature's expiration is
     * pushed to 90 days from now if that is later than its current value. Its checksum is
     * recomputed after the change so tamper checks accept it, and the eval feature id is returned.
     * Every other id creates a capability request through the backend and returns that request's
     * id.
     */
    public synchronized String createActivation(String activationId, int count) {
        if ("freebie".equals(activationId)) {
            DateTime anticipatedRcRelease = new DateTime(2025, 12, 15, 0, 0);
            if (anticipatedRcRelease.isAfterNow()) {
                try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                    LicenseFeatureInfo eval = dataStore.readOne(LicenseFeatureInfo.class,
                                    LicenseFeatureInfo.Field.NAME.isIn(FeatureName.getEvalFeatures()))
                            .orElse(null);
                    // A feature with no expiration is compared against now, so it always gets the
                    // 90-day expiration.
                    DateTime curExpiration = eval.getExpiration().orElse(DateTime.now());
                    DateTime newExpiration = DateTime.now().plusDays(90);
                    if (newExpiration.isAfter(curExpiration)) {
                        eval.setExpiration(newExpiration);
                        eval.setExpired(false);
                        eval.setChecksum(dao.checksum(eval));
                        tx.commit();
                    }
                    return eval.getId();
                } catch (Exception e) {
                    throw new LicensingException(LicensingFailureCode.UNKNOWN, e);
                }
            }
        }
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            String id = vmsLicensing.createCapabilityRequest(activationId, count).getId();
            tx.commit();
            return id;
        } catch (Exception e) {
            throw new LicensingException(LicensingFailureCode.UNKNOWN, e);
        }
    }

    /**
     * Throws NOT_FOUND both when the license row is missing and when it holds no capability
     * request.
     */
    public byte[] getCapabilityRequest(String activationId) {
        byte[] ret = dataStore.getById(LicenseInfo.class, activationId)
                .flatMap(LicenseInfo::getCapabilityRequest)
                .orElse(null);

        checkState(ret != null, LicensingFailureCode.NOT_FOUND, "No such capability request");
        return ret;
    }

    /**
     * Reads only the id column of commissioned devices rather than full rows; duplicates collapse
     * in the returned set.
     */
    public Set<String> getAllCommissionedDeviceIds() {
        SelectOperation<DeviceInfo, String> idSelect = new SelectOperation<>(DeviceInfo.Field.ID, String.class,
                SelectOperation.SelectOp.COLUMN);
        return new HashSet<>(dataStore.selectAll(idSelect, DeviceInfo.Field.COMMISSIONED.isEqualTo(true)));
    }

    /**
     * Expiry callbacks only publish INTERNAL_SERENITY events; they change no license data
     * themselves.
     */
    @Override
    public void licenseExpiredDecommission(String deviceId) {
        SerenityEvent event = SerenityEvent.builder().situation(InternalSituationTypeEnum.ADMIN_DEVICE_DECOMMISSIONED)
                .addProperties(EventPropertyKey.DEVICE_ID, deviceId).build();
        eventManager.addEvent(EventTopicEnum.INTERNAL_SERENITY, event);
    }

    @Override
    public void licenseExpired(String featureId, String featureName) {
        eventManager.addEvent(EventTopicEnum.INTERNAL_SERENITY, SerenityEvent.builder()
                .situation(InternalSituationTypeEnum.ADMIN_LICENSE_EXPIRED)
                .addProperties(EventPropertyKey.FEATURE_NAME, featureName)
                .build());
    }

    /**
     * Decides whether a disabled video channel may be enabled. Already-enabled and non-video
     * sources always pass, as do channels on uncommissioned devices, which consume no count.
     */
    public boolean allowEnableChannel(DataSourceInfo ds) {
        if (ds.isEnabled() || ds.getStreamType() != DataSourceTypeEnum.VIDEO) {
            return true;
        }

        DeviceInfo device = ds.getParent();
        if (!device.isCommissioned()) {
            return true;
        }

        // For devices counted once in total, enabling another video channel costs nothing when one
        // video channel is already enabled; otherwise one more count must be available.
        if (dao.requiresOnlyOneCount(device)) {
            boolean alreadyEnabled = device.getDataSources().stream()
                    .anyMatch(d -> d.getStreamType() == DataSourceTypeEnum.VIDEO && d.isEnabled());

            if (alreadyEnabled) {
                return true;
            }
        }

        return dao.canAddCount(device, 1);
    }

    @Override
    public void licenseExpiring(String featureName, Instant expiration) {
        SerenityEvent event = SerenityEvent.builder()
                .situation(InternalSituationTypeEnum.ADMIN_LICENSE_EXPIRING)
                .addProperties(EventPropertyKey.EXPIRATION, new DateTime(expiration.getEpochSecond() * 1000))
                .addProperties(EventPropertyKey.FEATURE_NAME, featureName)
                .build();
        eventManager.addEvent(EventTopicEnum.INTERNAL_SERENITY, event);
    }

    @Override
    public void criticalLicenseExpiring(String featureName, Instant expiration) {
        SerenityEvent event = SerenityEvent.builder()
                .situation(InternalSituationTypeEnum.ADMIN_CRITICAL_LICENSE_EXPIRING)
                .addProperties(EventPropertyKey.EXPIRATION, new DateTime(expiration.getEpochSecond() * 1000))
                .addProperties(EventPropertyKey.FEATURE_NAME, featureName)
                .build();
        eventManager.addEvent(EventTopicEnum.INTERNAL_SERENITY, event);
    }

    /**
     * Any active extension feature without a count means no limit, giving Integer.MAX_VALUE;
     * otherwise the limit is 3 plus the summed counts. Example: counts 2 and 4 give 9.
     */
    public int getClusterMaxSize() {
        try (Resource block = dataStore.beginReadOnlyPreferredBlock()) {
            Set<Feature> activeExtLicenses = dao.getActiveFeaturesForName(FeatureName.VX_CORE_SVR_EXT.toString());
            if (activeExtLicenses.stream().anyMatch(f -> f.getCount().isEmpty())) {
                return Integer.MAX_VALUE;
            }

            return 3 + activeExtLicenses.stream().mapToInt(f -> f.getCount().get()).sum();
        }
    }

    public boolean hasActiveTrafficXpertLicense() {
        return analyticSessionsEnabledIndicator.hasActiveLicense();
    }

    /**
     * Throws NO_LICENSE when the abstract analytics feature is missing. With no count, used is
     * simply incremented; with a count, creation needs count minus used to be positive, so count
     * 10 with used 10 throws LICENSE_COUNT_EXCEEDED and used 9 becomes 10.
     */
    public void evaluateCreationOfAnalyticSessionAndUpdateUsedCountIfNeeded() {
        Optional<LicenseFeatureInfo> abstractLicenseFeature = dataStore.readOne(LicenseFeatureInfo.class,
                LicenseFeatureInfo.Field.NAME.isEqualTo(FeatureName._TRAFX_V1_LIC_ABSTRACT.toString()));
        SerenityPreconditions.check(abstractLicenseFeature.isPresent(), SerenityCode.NO_LICENSE,
                "Cannot create session due to no license");
        LicenseFeatureInfo trafficXpertFeature = abstractLicenseFeature.get();
        Integer used = trafficXpertFeature.getUsed();
        if (trafficXpertFeature.getCount().isEmpty()) {
            trafficXpertFeature.setUsed(used = used + 1);
        } else {
            Integer count = trafficXpertFeature.getCount().get();
            SerenityPreconditions.check(count - used > 0, SerenityCode.LICENSE_COUNT_EXCEEDED,
                    "Cannot create session due to license channel count exceeded");
            trafficXpertFeature.setUsed(used = used + 1);
        }
    }

    /**
     * Decrements used on the abstract analytics feature; when that feature is missing nothing
     * happens and no error is raised.
     */
    public void evaluateDeletionOfAnalyticSessionAndUpdateUsedCountIfNeeded() {
        Optional<LicenseFeatureInfo> abstractLicenseFeature = dataStore.readOne(LicenseFeatureInfo.class,
                LicenseFeatureInfo.Field.NAME.isEqualTo(FeatureName._TRAFX_V1_LIC_ABSTRACT.toString()));
        if (abstractLicenseFeature.isPresent()) {
            LicenseFeatureInfo trafficXpertFeature = abstractLicenseFeature.get();
            Integer used = trafficXpertFeature.getUsed();
            trafficXpertFeature.setUsed(used = used - 1);
        }
    }

    /**
     * Counts CORE_SERVER devices that belong to a cluster and have no system reference, minus 3.
     * Example: 5 such devices give 2, and 2 give -1.
     */
    private int getTotalExtraLocalCores() {
        int cores = dataStore.select(DeviceInfo.Field.ID.count(),
                        new AndExpression(
                                DeviceInfo.Field.TYPE.isEqualTo(DeviceTypeEnum.CORE_SERVER),
                                DeviceInfo.Field.CLUSTER.exists(),
                                DeviceInfo.Field.SYSTEM.doesNotExist()))
                .orElse(0L)
                .intValue();

        return cores - 3;
    }

    /**
     * The DAO is called only when the count above is positive; otherwise OK is returned with no
     * change. Feature exceptions map to FAIL_NO_LICENSE and FAIL_COUNT.
     */
    public CommissionResponseEnum addedNode() {
        try {
            if (getTotalExtraLocalCores() > 0) {
                dao.addNode();
            }
            return CommissionResponseEnum.OK;
        } catch (NoEligibleFeatureException e) {
            LOG.warn("Caught exception:", e);
            return CommissionResponseEnum.FAIL_NO_LICENSE;
        } catch (LicenseCountExceededException e) {
            LOG.warn("Caught exception:", e);
            return CommissionResponseEnum.FAIL_COUNT;
        }
    }

    /**
     * Mirrors addedNode: only changes DAO state when more than three qualifying cores remain.
     */
    public void removedNode() {
        if (getTotalExtraLocalCores() > 0) {
            dao.removeNode();
        }
    }

    LicensingDao getDao() {
        return dao;
    }

    public LicenseSup getLicenseSup(Function<LicenseSupEventInfo, LicenseSupEvent> translator) {
        return supManager.getLicenseSup(translator);
    }

    public Map<String, Integer> getSupUsedCount() {
        return supManager.getSupUsedCount();
    }

    /**
     * Finds devices that still have feature links while their commissioned flag is false and runs
     * decommission on them so the links are released. They are absent from the returned list
     * because they were not commissioned.
     */
    private void ensureCommissionFlagIsConsistent() {
        List<String> deviceIds = dataStore.selectAll(
                new SelectOperation<>(DeviceInfo.Field.ID, String.class, SelectOperation.SelectOp.COLUMN),
                Query.and(DeviceInfo.Field.LICENSE_FEATURE_DEVICES.isNotEmpty(),
                        DeviceInfo.Field.COMMISSIONED.isEqualTo(false)));
        decommissionInternal(deviceIds);
    }

    /**
     * Moves the old camera's commission to its replacement and records one net SUP event. Delta
     * starts as the count released and is reduced by the count the replacement takes; for example
     * 2 released and 2 taken gives 0 and no event, 2 released and 0 taken records 2
     * decommissioned.
     */
    public void onCameraReplacement(DeviceInfo cameraBeingReplaced, DeviceInfo replacementCamera,
                                    DeviceReplacementRequest replacementRequest, Map<String, String> dataSourceIdMapping) {
        boolean wasCommissioned = cameraBeingReplaced.isCommissioned();
        int delta = dao.decommissionDevice(cameraBeingReplaced);

        try {
            // Only a previously commissioned camera passes its commission on, and only to a
            // replacement that is not already commissioned.
            if (wasCommissioned && !replacementCamera.isCommissioned()) {
                Pair<Boolean, Integer> commissionResult = dao.commissionDevice(replacementCamera);
                if (commissionResult.getLeft()) {
                    delta -= commissionResult.getRight();
                }
            }
        } catch (Exception e) {
            LOG.info("Failed to commission replacement camera", e);
        }

        if (delta > 0) {
            recordSupEvent(delta, SupEventTypeEnum.DECOMMISSIONED);
        } else if (delta < 0) {
            recordSupEvent(-delta, SupEventTypeEnum.COMMISSIONED);
        }
    }

    /**
     * Installs a device-license feature onto an online device's driver and claims one use of it.
     * Order: validate device and feature, skip when the driver already has it, claim in the
     * database, push the full feature set to the device, mark the device's licensable feature as
     * licensed, commit. Any thrown LicensingException leaves the transaction uncommitted.
     */
    public void linkDeviceToFeature(ResourceRef deviceRef, String featureId) throws LicensingException {
        String deviceId = deviceRef.getId();
        LOG.debug("Claim license from feature {} for device {}.", featureId, deviceId);

        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            if (deviceDoesNotExistOrIsOffline(deviceId)) {
                LOG.info("Cannot add feature {} to device {} since the device does not exist or is offline.",
                        featureId, deviceId);
                throw new LicensingException(LicensingFailureCode.NOT_FOUND,
                        "Device not found or is offline for " + deviceId);
            }

            final LicenseFeatureInfo feature = getLicenseFeature(featureId);
            final DeviceDriver deviceDriver = getDeviceDriver(deviceId);
            if (!deviceSupportsFeature(deviceDriver, feature)) {
                LOG.info("Cannot add feature {} to device {} since the device does not support this feature.",
                        feature.getName(), deviceId);
                throw new LicensingException(LicensingFailureCode.NOT_SUPPORTED,
                        "Device does not support feature " + feature.getName());
            }

            Set<LicenseFeature> licensedFeatures = deviceDriver.getLicensedFeatures();
            Optional<LicenseFeature> licensedFeature = getLicensedFeature(licensedFeatures, feature);
            // A device already holding a feature of that name returns without claiming, and the
            // transaction closes uncommitted.
            if (licensedFeature.isPresent()) {
                LOG.debug("Not applying feature {} to device {} since the device is already licensed "
                        + "for that feature.", feature.getName(), deviceId);
                return;
            }

            dao.claimDeviceLicenseFeature(feature);
            // Flushing sends the claim to the database before the device call, so a claim rejected
            // there fails before the device is changed.
            tx.flush();

            LicenseFeature licenseFeature = new LicenseFeature(feature.getName(),
                    feature.getParent().getActivationId(),
                    feature.getParent().getInstallation(),
                    feature.getVersion());
            // The driver receives the whole set with the new feature added, not just the single
            // feature.
            Set<LicenseFeature> newLicensedFeatures = new HashSet<>(licensedFeatures);
            newLicensedFeatures.add(licenseFeature);
            if (!deviceDriver.installFeatures(newLicensedFeatures)) {
                LOG.error("Unable to apply the license feature {} to device {}.", feature.getName(), deviceId);
                throw new LicensingException(LicensingFailureCode.DEVICE_OPERATION_FAILED,
                        "Unable to apply license to device " + deviceId);
            }

            updateDeviceLicensedFeatures(deviceId, feature.getName(), true);
            tx.commit();
        }
    }

    /**
     * Reverse of linkDeviceToFeature. An offline or missing device returns silently instead of
     * throwing, while a missing or expired feature throws NOT_FOUND.
     */
    public void unlinkDeviceFromFeature(ResourceRef deviceRef, String featureId) {
        String deviceId = deviceRef.getId();
        LOG.debug("Reclaim license for feature {} from device {}.", featureId, deviceId);

        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            if (deviceDoesNotExistOrIsOffline(deviceId)) {
                LOG.info("Cannot remove feature with ID {} from device {} since the device does not exist or"
                        + " is offline.", featureId, deviceId);
                return;
            }

            final LicenseFeatureInfo feature = getLicenseFeatureToReclaim(featureId, deviceId);
            if (feature == null) {
                LOG.warn("Cannot remove feature with ID {} from device {} since the feature does not"
                        + " exist.", featureId, deviceId);
                throw new LicensingException(LicensingFailureCode.NOT_FOUND,
                        "Valid feature not found");
            }

            final DeviceDriver deviceDriver = getDeviceDriver(deviceId);
            Set<LicenseFeature> licensedFeatures = deviceDriver.getLicensedFeatures();
            Optional<LicenseFeature> licensedFeature = getLicensedFeature(licensedFeatures, feature);
            if (licensedFeature.isEmpty()) {
                LOG.debug("Cannot remove feature {} from device {} since the device is not currently "
                        + "licensed for that feature.", feature.getName(), deviceId);
                // the feature doesn't exist on the device, just return Ok.
                return;
            }

            dao.reclaimDeviceLicenseFeature(feature);
            // As in linking, the reclaim reaches the database before the device is changed.
            tx.flush();

            if (!removeLicensedFeature(deviceDriver, licensedFeatures, licensedFeature.get())) {
                LOG.error("Unable to remove the license feature {} from device {}.", feature.getName(), deviceId);
                throw new LicensingException(LicensingFailureCode.DEVICE_OPERATION_FAILED,
                        "Unable to remove license from device " + deviceId);
            }

            updateDeviceLicensedFeatures(deviceId, feature.getName(), false);
            tx.commit();
        }
    }

    /**
     * Flags every licensable-feature entry whose name matches; a missing device is ignored.
     */
    private void updateDeviceLicensedFeatures(String deviceId, String featureName, boolean isLicensed) {
        final Optional<DeviceInfo> deviceInfo = dataStore.getById(DeviceInfo.class, deviceId);
        deviceInfo.ifPresent(device -> device.getLicensableFeatures().forEach(licFeatureInfo -> {
            if (licFeatureInfo.getLicensablefeature().equals(featureName)) {
                licFeatureInfo.setLicensed(isLicensed);
            }
        }));
    }

    /**
     * Removing the last feature calls removeAllFeatures rather than installing an empty set.
     */
    private boolean removeLicensedFeature(DeviceDriver deviceDriver, Set<LicenseFeature> licensedFeatures,
                                  LicenseFeature licensedFeature) {
        final Set<LicenseFeature> newLicensedFeatures = new HashSet<>(licensedFeatures);
        newLicensedFeatures.remove(licensedFeature);

        if (newLicensedFeatures.isEmpty()) {
            // no features remain, so clear all of them from the device
            return deviceDriver.removeAllFeatures();
        } else {
            return deviceDriver.installFeatures(newLicensedFeatures);
        }
    }

    /**
     * Support is matched by feature name against the driver's licensable feature names.
     */
    private boolean deviceSupportsFeature(DeviceDriver deviceDriver, LicenseFeatureInfo feature) {
        return deviceDriver.getLicensableFeatures().contains(feature.getName());
    }

    /**
     * Besides matching the id, the feature must be unexpired, untrashed and have a count greater
     * than 0; otherwise NOT_FOUND is thrown. It must then pass the tamper and device-feature
     * checks.
     */
    private LicenseFeatureInfo getLicenseFeature(String featureId) {
        final LicenseFeatureInfo feature = dataStore.readOne(LicenseFeatureInfo.class,
                        Query.and(LicenseFeatureInfo.Field.ID.isEqualTo(featureId),
                                LicenseFeatureInfo.Field.EXPIRED.isEqualTo(false),
                                LicenseFeatureInfo.Field.TRASHED.isEqualTo(false),
                                LicenseFeatureInfo.Field.COUNT.greaterThan(0)))
                .orElseThrow(() -> new LicensingException(LicensingFailureCode.NOT_FOUND,
                        "Valid feature not found"));
        validateDeviceFeature(feature);

        return feature;
    }

    /**
     * Unlike getLicenseFeature, no count is required and a miss returns null instead of throwing.
     */
    private LicenseFeatureInfo getLicenseFeatureToReclaim(String featureId, String deviceId) {
        Optional<LicenseFeatureInfo> featureInfo = dataStore.readOne(LicenseFeatureInfo.class,
                Query.and(LicenseFeatureInfo.Field.ID.isEqualTo(featureId),
                        LicenseFeatureInfo.Field.EXPIRED.isEqualTo(false),
                        LicenseFeatureInfo.Field.TRASHED.isEqualTo(false)));
        if (featureInfo.isEmpty()) {
            LOG.info("Cannot remove feature with ID {} from device {} since a valid feature does not"
                    + " exist.", featureId, deviceId);
            return null;
        }
        LicenseFeatureInfo feature =  featureInfo.get();
        validateDeviceFeature(feature);

        return feature;
    }

    /**
     * True when no row matches the id while being undeleted and in the ONLINE state, so a device
     * in any other state counts as offline.
     */
    private boolean deviceDoesNotExistOrIsOffline(String deviceId) {
        return dataStore.readAll(DeviceInfo.class,
                Query.and(DeviceInfo.Field.ID.isEqualTo(deviceId),
                        DeviceInfo.Field.DELETED.isEqualTo(false),
                        DeviceInfo.Field.STATE.isEqualTo(DeviceStateEnum.ONLINE)))
                .isEmpty();
    }

    /**
     * Preconditions.checkState throws IllegalStateException, not LicensingException, when the
     * feature fails its checksum check or is not a device-license feature.
     */
    private void validateDeviceFeature(LicenseFeatureInfo feature) {
        Preconditions.checkState(dao.featureIsNotTampered(feature));
        Optional<FeatureName> featureName = FeatureName.fromString(feature.getName());
        Preconditions.checkState(featureName.isPresent() && featureName.get().isDeviceLicenseFeature());
    }

    /**
     * Matches by name only, so the activation id, installation and version of the installed entry
     * are not compared; the first match is returned.
     */
    private Optional<LicenseFeature> getLicensedFeature(Set<LicenseFeature> licensedFeatures,
                                                        LicenseFeatureInfo licenseFeatureInfo) {
        return licensedFeatures.stream()
                .filter(licensedFeature -> licensedFeature.getName().equals(licenseFeatureInfo.getName()))
                .findFirst();
    }

    /**
     * A device without a driver yields NOT_FOUND.
     */
    private DeviceDriver getDeviceDriver(String deviceId) {
        return driverManager.getDriverFromDeviceId(deviceId)
                .orElseThrow(() -> new LicensingException(LicensingFailureCode.NOT_FOUND,
                        "Device driver not found for " + deviceId));
    }
}
