/*
 * Licensing service for Windows hosts running either of two product types. It tracks which devices
 * use counts on license features, commissioning and decommissioning them in database transactions
 * through a LicensingDao, and it reports each change as a SUP event through a SupManager. start
 * checks the product type and the native library, then startInner builds the dao and a one-thread
 * executor, installs the demo, builds the VmsLicensing and FeatureExpirer, registers database
 * hooks, queues the local device's own commissioning, schedules two cluster leader tasks and
 * starts the commission-shifter thread; stop tears these down. The hooks react to device deletion,
 * data source changes and drops in a feature's used count by queuing work on the executor or
 * signalling the shifter. The same class also installs device license features on camera drivers
 * and raises events for expiring and expired licenses.
 */
package com.meldavik.vms.licensing;

import static com.meldavik.vms.business.api.LicensingFailureCode.DEVICE_OPERATION_FAILED;
import static com.meldavik.vms.business.api.LicensingFailureCode.FNO_NOT_FOUND;
import static com.meldavik.vms.business.api.LicensingFailureCode.FNO_OPERATION_FAILED;
import static com.meldavik.vms.business.api.LicensingFailureCode.NOT_FOUND;
import static com.meldavik.vms.business.api.LicensingFailureCode.NOT_SUPPORTED;
import static com.meldavik.vms.db.api.SelectOperation.SelectOp.COLUMN;
import static com.meldavik.vms.util.expressions.Query.and;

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
import com.meldavik.vms.business.api.ProductInformation.ProductType;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.cluster.api.ClusterLeaderTask;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreUnavailableException;
import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.api.SelectOperation;
import com.meldavik.vms.domain.experts.DeviceModelExpert;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.SerenityEvent;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.licensing.flexera.processor.api.FnoHostNotFoundException;
import com.meldavik.vms.licensing.flexera.processor.api.FnoOperationFailedException;
import com.meldavik.vms.licensing.flexera.processor.api.InvalidLicenseException;
import com.meldavik.vms.wrapper.flexera.NativeLoader;
import com.meldavik.vms.licensing.flexera.processor.api.UniqueSystemIdSupplier;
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
import com.meldavik.vms.util.log.AlwaysLogger;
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

@Component
@Condition(method = "isWindows")
public class LicensingImpl implements Licensing, LicensingEventHandler, DeviceReplacementHelper {

    public static boolean isWindows() {
        return SystemUtils.IS_WINDOWS;
    }

    private static final Logger LOG = LoggerFactory.getLogger(LicensingImpl.class);

    private final DataStore dataStore;
    private final EventManager eventManager;
    private final DriverManager driverManager;

    /**
     * Built in startInner from the same dao and system id supplier; it stays null until start has
     * run, so activation and capability calls depend on start.
     */
    private VmsLicensing vmsLicensing;
    /**
     * Id of the device this server runs on; decommissionInternal skips it, so it is never
     * decommissioned through that path.
     */
    private String localDeviceId;
    private final ProductInformation productInformation;
    /**
     * Created in setupServices; almost every method reads or writes through it, so nothing here
     * works before startInner has called setupServices.
     */
    private LicensingDao dao;
    /**
     * Single-thread scheduled pool from setupServices; hook callbacks and the startup
     * self-commission task are queued here, so they run one after another off the thread that
     * fired the hook. stop shuts it down with shutdownNow.
     */
    private ScheduledExecutorService updateExecutor;

    /**
     * Each hook is kept in a field so that stop can unregister the very instance that startInner
     * registered.
     */
    private final DeviceDbHook deviceDbHook = new DeviceDbHook();
    private final DataSourceDbHook dataSourceDbHook = new DataSourceDbHook();
    private final FeatureDbHook featureDbHook = new FeatureDbHook();

    private final OwningSystemTypeOracle ownerOracle;

    /**
     * Wraps ensureApplicationIsLicensed with a 15-second memoization, so repeated isSystemLicensed
     * calls do not open a write transaction each time; addLicense and autoActivate call invalidate
     * to force a fresh run after new features arrive.
     */
    private final MemoizingSupplier<Boolean> ensureSystemIsLicensed = new MemoizingSupplier<>(this::ensureApplicationIsLicensed, 15, TimeUnit.SECONDS);

    /**
     * Handle returned by cluster.scheduleLeaderTask; stop closes it.
     */
    private ClusterLeaderTask expiringEventsLeaderTask;
    private final Cluster cluster;
    private final SupAnalyzer supAnalyzer;
    private final AnalyticSessionsEnabledIndicator analyticSessionsEnabledIndicator;
    /**
     * Set in startInner: VXCORE maps to ENTERPRISE and every other accepted product maps to
     * PROFESSIONAL; it also selects how the unique system id is built.
     */
    private LicenseableVmsType vmsType;
    private ClusterLeaderTask expirationAndTamperCheckTask;
    private FeatureExpirer expirer;
    private SupManager supManager;
    /**
     * Created at the end of startInner and signalled by FeatureDbHook when a feature frees up
     * count.
     */
    private SignalThread commissionShifter;
    private final UpgradeIndicator upgradeIndicator;
    private final FeatureChecksumVersionHelper featureChecksumMigration;

    /**
     * Releases licenses of a commissioned device when it is marked deleted.
     */
    private class DeviceDbHook implements DbHook<DeviceInfo> {

        @Override
        public void postUpdate(DeviceInfo original, DeviceInfo modified) {
            // Aggregated devices are ignored by this hook.
            if (modified.isAggregated()) {
                return;
            }

            // Requiring original.isDeleted() to be false means only the transition to deleted
            // triggers the work; later updates of an already deleted device do not decommission it
            // again.
            if (modified.isCommissioned() && modified.isDeleted() && !original.isDeleted()) {
                // The decommission runs later on the executor in its own transaction, not inside
                // the transaction that fired the hook.
                updateExecutor.execute((RunnableWithCatch) () -> {
                    decommission(modified.getId());
                });
            }
        }

    }

    /**
     * Re-evaluates a commissioned device's license count when its data sources change, since the
     * count a device needs can depend on them.
     */
    private class DataSourceDbHook implements DbHook<DataSourceInfo> {

        @Override
        public void postInsert(DataSourceInfo entity) {
            if (entity.isAggregated()) {
                return;
            }

            // A new data source under a commissioned device may change how much count the device
            // consumes, so reevaluate reconciles it; uncommissioned parents are left alone.
            if (entity.getParent().isCommissioned()) {
                updateExecutor.execute((RunnableWithCatch) () -> {
                    reevaluate(entity.getParent().getId());
                });
            }
        }

        @Override
        public void postUpdate(DataSourceInfo original, DataSourceInfo modified) {
            if (modified.isAggregated()) {
                return;
            }
            // Only a change to the ENABLED field triggers re-evaluation; other field edits of a
            // data source do not touch licensing.
            if (modified.hasModifiedFields(DataSourceInfo.Field.ENABLED)) {
                updateExecutor.submit((RunnableWithCatch) () -> {
                    reevaluate(modified.getParent().getId());
                });
            }
        }

    }

    /**
     * Watches used counts on features that commission devices directly, so freed capacity can be
     * put to use.
     */
    private class FeatureDbHook implements DbHook<LicenseFeatureInfo> {

        @Override
        public void postUpdate(LicenseFeatureInfo original, LicenseFeatureInfo modified) {
            // Unknown feature names resolve to an empty Optional and are treated as not
            // commissioning devices.
            boolean commissionsDevicesDirectly = FeatureName.fromString(original.getName())
                    .map(FeatureName::isDeviceCommissioningFeature).orElse(false);
            // Evaluation features are excluded, and the check runs only when the USED field itself
            // was modified.
            if (!FeatureName.isEval(original.getName()) && commissionsDevicesDirectly && modified.hasModifiedFields(LicenseFeatureInfo.Field.USED)) {
                // Only a drop triggers the shifter; for example used going from 10 to 8 signals
                // it, while 8 to 10 does not.
                if (modified.getUsed() < original.getUsed()) {
                    commissionShifter.signal();
                }
            }
        }
    }

    /**
     * Only stores collaborators; no database or driver work happens until start.
     */
    @Inject
    public LicensingImpl(DataStore dataStore, EventManager eventManager, DriverManager driverManager, ProductInformation productInformation,
            OwningSystemTypeOracle ownerOracle, Cluster cluster, SupAnalyzer supAnalyzer, AnalyticSessionsEnabledIndicator analyticSessionsEnabledIndicator, UpgradeIndicator upgradeIndicator,
            FeatureChecksumVersionHelper featureChecksumMigration) {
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
        // Fails with IllegalStateException for any product type other than VXPRO or VXCORE, so
        // activation stops before anything is built.
        Preconditions.checkState(productInformation.getProductType() == ProductType.VXPRO ||
                productInformation.getProductType() == ProductType.VXCORE);

        // Set before the native loader check so the property is in place whatever happens next.
        System.setProperty("flexera.auto.load.disabled", "true");
        try {
            // When the native library did not load, the loader's recorded cause is thrown, logged
            // below and rethrown, so activation fails instead of running without it.
            if (!NativeLoader.isLoaded()) {
                throw NativeLoader.getCause();
            }
            startInner();
        } catch (Throwable t) {
            LOG.error("Failed to start licensing", t);
            throw t;
        }
    }

    /**
     * Shell command that prints one row per visible feature of every installed license; hidden
     * features are skipped and a feature without a count is shown as 0.
     */
    @Command(description = "List the licenses installed in the system")
    public void licenses(ShellPrintWriter printWriter) {
        OutputTable table = OutputTable.builder()
                .title("Licenses")
                .column("ID")
                .column("Activation ID")
                .column("Feature Name")
                .column("Count")
                .column("Expiration")
                .shellPrintWriter(printWriter)
                .build();

        // The dao reads happen inside a read-only block, which is closed before the table is
        // printed.
        try (Resource r = dataStore.beginReadOnlyBlock()) {
            dao.getLicenseInfos().forEach(lic -> {
                lic.getFeatures().forEach(feature -> {
                    if (!feature.isHidden()) {
                        table.addRow(
                                feature.getId(),
                                lic.getActivationId(),
                                feature.getName(),
                                feature.getCount().orElse(0),
                                feature.getExpiration());
                    }
                });
            });
        }
        table.print();
    }

    @VisibleForTesting
    public synchronized void expire(String featureId) {
        expire(featureId, null, null);
    }

    @Command(description = "Expire a feature", optionalParams = true)
    public synchronized void expire(String featureId, Integer minutesInTheFuture, Integer daysInThePast) {
        // With both offsets absent the default is zero minutes ahead and one day back; if only one
        // is given the other becomes 0. For example expire(id, 30, null) gives now plus 30
        // minutes, and expire(id, null, 2) gives now minus 2 days.
        if (minutesInTheFuture == null && daysInThePast == null) {
            minutesInTheFuture = 0;
            daysInThePast = 1;
        } else {
            minutesInTheFuture = minutesInTheFuture == null ? 0 : minutesInTheFuture;
            daysInThePast = daysInThePast == null ? 0 : daysInThePast;
        }

        DateTime newExpireTime = DateTime.now().plusMinutes(minutesInTheFuture).minusDays(daysInThePast);

        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            // The expiration is only moved if the new time is sooner, and expired features are
            // processed in the same transaction so the devices affected are handled before the
            // commit.
            dao.updateExpirationIfSooner(featureId, newExpireTime);
            expirer.processExpiredAndTamperedFeatures();
            tx.commit();
        }
        System.out.printf("Set expiration of feature %s to %s%n", featureId, newExpireTime);
    }

    /**
     * Order matters: ids and vmsType are needed by setupServices, the dao by the demo installer
     * and SupManager, and supManager by every later path that records SUP events.
     */
    private void startInner() {
        // Both lookups call get on an Optional, so a missing local device or local system row
        // makes start fail with NoSuchElementException.
        DeviceInfo localDevice = dataStore.getById(DeviceInfo.class, productInformation.getDeviceId()).get();
        String systemId = dataStore.readOne(SystemInfo.class, SystemInfo.Field.LOCAL.isEqualTo(true)).get().getId();
        localDeviceId = localDevice.getId();

        if (productInformation.getProductType() == ProductType.VXCORE) {
            vmsType = LicenseableVmsType.ENTERPRISE;
        } else {
            vmsType = LicenseableVmsType.PROFESSIONAL;
        }

        setupServices(systemId);
        CommandHandlerUtil.registerHandlers(this);

        // removeById returns true only when the recovery property existed, so used counts are
        // recomputed once and the property is consumed in the same commit.
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            new LicensingDemoInstaller(dao, vmsType).installDemoIfRelevant();
            if (dataStore.removeById(PropertyInfo.class, "catastrophic-recovery-reeval")) {
                dao.updateFeatureUsedCounts();
            }
            // Passes the number of clustered local core servers beyond 3, which is negative when
            // there are fewer than 3.
            dao.correctExtraCoreCount(getTotalExtraLocalCores());
            tx.commit();
        }

        // SupManager is built and started before hooks are registered, because reevaluate,
        // commission and decommission all record SUP events through it.
        supManager = new SupManager(dataStore, cluster, dao, supAnalyzer, upgradeIndicator);
        supManager.start();

        if (vmsType == LicenseableVmsType.ENTERPRISE) {
            // For enterprise systems the id is the company_name property followed by the system
            // id; it is read each time get is called, and a missing property fails with
            // NullPointerException from checkNotNull.
            UniqueSystemIdSupplier idSupplier = new UniqueSystemIdSupplier() {
                @Override
                public String get() {
                    String companyName = dataStore.readOne(PropertyInfo.class, PropertyInfo.Field.NAME.isEqualTo("company_name")).map(prop -> prop.getValue()).orElse(null);
                    Preconditions.checkNotNull(companyName, "Company name cannot be null for flexera");
                    String sysIdForCore = companyName + systemId;
                    return sysIdForCore;
                }
            };
            vmsLicensing = DefaultLicensingFactory.build(dataStore, dao, idSupplier, vmsType, this, this);
        } else {
            // Professional systems use the plain system id.
            UniqueSystemIdSupplier idSupplier = new UniqueSystemIdSupplier() {
                @Override
                public String get() {
                    return systemId;
                }
            };
            vmsLicensing = DefaultLicensingFactory.build(dataStore, dao, idSupplier, vmsType, this, this);
        }
        // The expirer receives this object twice, as the licensing event handler and as the source
        // of SUP events.
        expirer = new FeatureExpirer(dao, this, this);

        LOG.info("Licensing service started");

        // Hooks are registered only after the dao, vmsLicensing, expirer and supManager exist,
        // since the callbacks reach them through reevaluate and decommission.
        dataStore.registerDbHook(DeviceInfo.class, deviceDbHook);
        dataStore.registerDbHook(DataSourceInfo.class, dataSourceDbHook);
        dataStore.registerDbHook(LicenseFeatureInfo.class, featureDbHook);

        // Startup licensing runs on the executor: reconcile the local device, commission it if it
        // is still not commissioned, then release links held by devices flagged as uncommissioned.
        updateExecutor.execute(() -> {
            reevaluate(localDeviceId);
            if (!isDeviceLicensed(localDeviceId)) {
                AlwaysLogger.log("Attempted to auto-commission self: {}", commission(localDeviceId));
            } else {
                AlwaysLogger.log("System is licensed!");
            }
            ensureCommissionFlagIsConsistent();
        });

        // Runs on the cluster leader with the values 2 and TimeUnit.DAYS.toMinutes(1) = 1440, both
        // in minutes, sending events for features that are about to expire.
        expiringEventsLeaderTask = cluster.scheduleLeaderTask("expiring-events-leader-task",
                (RunnableWithCatch) vmsLicensing::sendExpiringEventsForExpiringFeatures, 2, (int) TimeUnit.DAYS.toMinutes(1),
                TimeUnit.MINUTES);
        // Same pattern for the expiry and tamper check, with the values 20 and
        // TimeUnit.HOURS.toSeconds(1) = 3600 in seconds.
        expirationAndTamperCheckTask = cluster.scheduleLeaderTask("feature-expiring-and-tamper-check",
                (RunnableWithCatch) this::expireAndTamperCheck, 20, (int) TimeUnit.HOURS.toSeconds(1), TimeUnit.SECONDS);

        // The shifter thread runs shiftToHigherPriorityFeaturesWherePossible after a signal, with
        // a 10-second signal delay.
        commissionShifter = new SignalThread("commission-shifter", this::shiftToHigherPriorityFeaturesWherePossible).withSignalDelay(10, TimeUnit.SECONDS);
        commissionShifter.startAsync();
    }

    /**
     * Package-visible so tests can create the dao and executor without the rest of startInner.
     */
    @VisibleForTesting
    void setupServices(String systemId) {
        dao = new LicensingDao(dataStore, systemId, ownerOracle, vmsType, featureChecksumMigration);
        updateExecutor = Executors.newScheduledThreadPool(1);
    }

    /**
     * While an upgrade is in progress it sleeps 10 seconds and re-signals itself, so a requested
     * shift is retried later rather than dropped.
     */
    private void shiftToHigherPriorityFeaturesWherePossible() {
        if (upgradeIndicator.isInProgress()) {
            SleepUtil.sleepForSeconds(10);
            commissionShifter.signal();
            return;
        }
        LOG.info("Shifting to higher priority features where possible");
        // The cluster lock, tried for up to 10 seconds, keeps the shift to one node at a time, and
        // the dao work commits as one transaction.
        try (Resource lock = cluster.tryLock("commissionShifter", 10, TimeUnit.SECONDS);
                DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dao.shiftToHigherPriorityFeaturesWherePossible();
            tx.commit();
        }
    }

    /**
     * Unlike the shifter, this check is simply skipped during an upgrade; the next scheduled run
     * picks it up.
     */
    private void expireAndTamperCheck() {
        if (upgradeIndicator.isInProgress()) {
            return;
        }
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            LOG.info("Running expiration and tamper check");
            // Tampered devices are decommissioned first and expired or tampered features processed
            // next, all in one transaction; the SUP repair request follows only after the commit.
            List<DeviceInfo> devicesToDecommission = dao.getTamperedDevices();
            for (DeviceInfo dev : devicesToDecommission) {
                LOG.info("Device appears tampered, decommissioning: [{}]", dev);
                dao.decommissionDevice(dev);
            }

            expirer.processExpiredAndTamperedFeatures();
            tx.commit();
        }
        supManager.requestRepair();
    }

    /**
     * shutdownNow interrupts running executor work and drops queued tasks, then the same hook
     * instances are unregistered and the scheduled tasks, SupManager and shifter are stopped.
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
     * reconcileCount returns the signed change in count for the device; the absolute value is
     * recorded as DECOMMISSIONED when negative and otherwise as COMMISSIONED, so a change of -2
     * records 2 decommissioned and 0 records a zero-valued COMMISSIONED event.
     */
    private synchronized boolean reevaluate(String deviceId) {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            // A missing device throws IllegalArgumentException; it is not caught by the handlers
            // below because it is thrown before the inner try.
            DeviceInfo dev = dataStore.getById(DeviceInfo.class, deviceId).orElseThrow(IllegalArgumentException::new);
            try (SteppedTimeLogger lg = new SteppedTimeLogger(LOG, 10, "Re-evaluating commissioning of device %s", deviceId)) {
                int change = dao.reconcileCount(dev);
                final SupEventTypeEnum eventType;
                if (change < 0) {
                    eventType = SupEventTypeEnum.DECOMMISSIONED;
                } else {
                    eventType = SupEventTypeEnum.COMMISSIONED;
                }
                recordSupEvent(Math.abs(change), eventType);
                tx.commit();
                return true;
            } catch (LicenseCountExceededException e) {
                //decommission
                AlwaysLogger.log("When re-evaluating device {}, not enough feature count, decommissioning", deviceId);
                dao.decommissionDevice(dev);
                tx.commit();
                return false;
            } catch (RuntimeException e) {
                LOG.warn("Failed to re-evaluate device {}", deviceId, e);
                return false;
            }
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

    /**
     * Will attempt to add the critical managers to the system
     */
    public boolean isSystemLicensed() {
        if (productInformation.getProductType() == ProductType.VXPRO) {
            return true;
        }
        return ensureSystemIsLicensed.get();
    }

    /**
     * Commissions each critical manager device that is not yet commissioned and commits only if at
     * least one changed. A count, eligibility, datastore or any other exception leads to false
     * with nothing committed.
     */
    private boolean ensureApplicationIsLicensed() {
        try {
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
            }
        } catch (LicenseCountExceededException | NoEligibleFeatureException e) {
            LOG.debug("Failed to commission a critical manager device", e);
            return false;
        } catch (DataStoreUnavailableException ex) {
            LOG.warn("DataStore unavailable to assess system license");
            return false;
        } catch (Exception ex) {
            LOG.error("Unhandled exception while assessing system license", ex);
            return false;
        }
    }

    /**
     * A device that does not exist counts as not licensed.
     */
    private boolean isDeviceLicensed(String deviceId) {
        return dataStore.getById(DeviceInfo.class, deviceId).map(dev -> dev.isCommissioned()).orElse(false);
    }

    /**
     * Each activation failure type is mapped to its own LicensingFailureCode, so callers receive a
     * LicensingException rather than the processor's exception.
     */
    public synchronized Set<String> autoActivate(String activationId, int count, URI uri) {
        Set<String> featuresAdded;
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            AlwaysLogger.log("AutoActivating {} from {}", activationId, uri);
            featuresAdded = vmsLicensing.onlineAutoActivation(uri, activationId, count);
            tx.commit();
        } catch (FnoHostNotFoundException e) {
            throw new LicensingException(FNO_NOT_FOUND, e);
        } catch (FnoOperationFailedException e) {
            throw new LicensingException(FNO_OPERATION_FAILED, e);
        } catch (IncompatibleLicenseException | InvalidLicenseException e) {
            throw new LicensingException(LicensingFailureCode.INVALID_LICENSE, e);
        } catch (ActivationConflictException e) {
            throw new LicensingException(LicensingFailureCode.ACTIVATION_CONFLICT, e);
        }
        // isSystemLicensed may still hold a cached false, so after new features are committed the
        // cache is invalidated and the critical managers are tried again right away instead of
        // after the 15 seconds.
        if (!isSystemLicensed()) {
            ensureSystemIsLicensed.invalidate();
            AlwaysLogger.log("Attempting to auto-license system [{}]", ensureSystemIsLicensed.get());
        }
        AlwaysLogger.log("AutoActivation of {} added features: {}", activationId, featuresAdded);
        return featuresAdded;
    }

    /**
     * Any exception while applying the response, including a failed commit, is reported as
     * INVALID_LICENSE.
     */
    public synchronized Set<String> addLicense(byte[] response) {
        Set<String> featuresAdded;
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            featuresAdded = vmsLicensing.applyLicense(response);
            tx.commit();
        } catch (Exception e) {
            throw new LicensingException(LicensingFailureCode.INVALID_LICENSE, e);
        }
        if (!isSystemLicensed()) {
            ensureSystemIsLicensed.invalidate();
            AlwaysLogger.log("Attempting to auto-license system [{}]", ensureSystemIsLicensed.get());
        }
        AlwaysLogger.log("Added license with features {}", featuresAdded);
        return featuresAdded;
    }

    /**
     * Throws a LicensingException with the given code when the condition is false; any failure
     * code can be passed despite the parameter name.
     */
    private void checkState(boolean condition, LicensingFailureCode activationConflict, String message) {
        if (!condition) {
            throw new LicensingException(activationConflict, message);
        }
    }

    /**
     * Refs are split into chunks of at most 555, each in its own transaction; 1200 refs become
     * chunks of 555, 555 and 90. Results keep the input order, and if a later chunk throws,
     * earlier chunks stay committed.
     */
    public synchronized LinkedHashMap<ResourceRef, CommissionResponseEnum> commission(ImmutableList<ResourceRef> refs) {
        LinkedHashMap<ResourceRef, CommissionResponseEnum> results = new LinkedHashMap<>();

        List<List<ResourceRef>> partitions = Lists.partition(refs, 555);
        for (List<ResourceRef> partition : partitions) {
            try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                Pair<LinkedHashMap<ResourceRef, CommissionResponseEnum>, Integer> result = dao.commissionDevicesInBulk(partition);
                // A COMMISSIONED SUP event is recorded only when the chunk actually consumed
                // count.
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
     * Only an OK outcome records the SUP event and commits; every other outcome returns its status
     * with nothing committed, and an unexpected runtime failure becomes FAIL_UNKNOWN.
     */
    public synchronized CommissionResponseEnum commission(String deviceId) {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            Pair<CommissionResponseEnum, Integer> innerResult = commissionInternal(deviceId);
            if (innerResult.getLeft() == CommissionResponseEnum.OK) {
                recordSupEvent(innerResult.getRight(), SupEventTypeEnum.COMMISSIONED);
                tx.commit();
            }
            return innerResult.getLeft();
        } catch (RuntimeException e) {
            LOG.error("Caught unexpected attempting to commissioning {}", deviceId, e);
            return CommissionResponseEnum.FAIL_UNKNOWN;
        }
    }

    /**
     * Maps each outcome to a response code paired with the count change; only the OK case carries
     * the count from dao.commissionDevice, all failures carry 0.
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
     * Returns true only if the device existed and was commissioned before the call; the local
     * device always yields false.
     */
    public synchronized boolean decommission(String deviceId) {
        List<String> decommissioned = decommissionInternal(Collections.singletonList(deviceId));
        return !decommissioned.isEmpty();
    }

    /**
     * Same path as the single-id form, returning ids of the devices that had been commissioned.
     */
    public List<String> decommission(Collection<String> refs) {
        return decommissionInternal(refs);
    }

    /**
     * All ids share one transaction; a failure on one id is logged and the loop continues, unknown
     * ids are ignored, and the summed change is recorded as a single DECOMMISSIONED event, even
     * when it is 0.
     */
    private List<String> decommissionInternal(Collection<String> deviceIds) {
        List<String> decommissioned = new ArrayList<>();
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            int totalChange = 0;
            for (String deviceId : deviceIds) {
                try {
                    if (deviceId.equals(localDeviceId)) {
                        // The local device is never decommissioned here
                        continue;
                    }

                    DeviceInfo dev = dataStore.getById(DeviceInfo.class, deviceId).orElse(null);
                    if (dev != null) {
                        // Read before the dao call so the returned list reflects which devices
                        // were commissioned beforehand.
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

            recordSupEvent(totalChange, SupEventTypeEnum.DECOMMISSIONED);
            tx.commit();
        }

        return decommissioned;
    }

    /**
     * The literal activation id "freebie" takes a special path until a fixed cutoff: the
     * evaluation feature's expiration becomes now plus 90 days if that is later, and its id is
     * returned without creating a capability request. After the cutoff the id goes through the
     * normal path.
     */
    public synchronized String createActivation(String activationId, int count) {
        if ("freebie".equals(activationId)) {
            DateTime anticipatedRcRelease = new DateTime(2019, 11, 15, 0, 0);
            if (anticipatedRcRelease.isAfterNow()) {
                try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                    LicenseFeatureInfo eval = dataStore.readOne(LicenseFeatureInfo.class, LicenseFeatureInfo.Field.NAME.isIn(FeatureName.getEvalFeatures())).orElse(null);

                    // A feature without an expiration is treated as expiring now. For example,
                    // with 30 days left the new 90-day expiration is later and is saved; with 120
                    // days left nothing changes, but the same id is still returned.
                    DateTime curExpiration = eval.getExpiration().orElse(DateTime.now());
                    DateTime newExpiration = DateTime.now().plusDays(90);

                    if (newExpiration.isAfter(curExpiration)) {
                        eval.setExpiration(newExpiration);
                        eval.setExpired(false);
                        // The checksum is recomputed after changing expiration and the expired
                        // flag so the stored checksum matches the new field values.
                        eval.setChecksum(dao.checksum(eval));
                        tx.commit();
                    }
                    return eval.getId();
                } catch (Exception e) {
                    throw new LicensingException(LicensingFailureCode.UNKNOWN, e);
                }
            }
        }

        // Creates and stores a capability request for the activation id; any failure, including a
        // failed commit, becomes a LicensingException with UNKNOWN.
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            String id = vmsLicensing.createCapabilityRequest(activationId, count).getId();
            tx.commit();
            return id;
        } catch (Exception e) {
            throw new LicensingException(LicensingFailureCode.UNKNOWN, e);
        }
    }

    /**
     * Throws NOT_FOUND both when no license has this activation id and when the license holds no
     * capability request.
     */
    public byte[] getCapabilityRequest(String activationId) {
        byte[] ret = dataStore.getById(LicenseInfo.class, activationId).flatMap(LicenseInfo::getCapabilityRequest).orElse(null);
        checkState(ret != null, NOT_FOUND, "No such capability request");
        return ret;
    }

    /**
     * Reads only the ID column of commissioned devices and returns them as a set.
     */
    public Set<String> getAllCommissionedDeviceIds() {
        SelectOperation<DeviceInfo, String> idSelect = new SelectOperation<>(DeviceInfo.Field.ID, String.class, SelectOperation.SelectOp.COLUMN);
        return new HashSet<>(dataStore.selectAll(idSelect, DeviceInfo.Field.COMMISSIONED.isEqualTo(true)));
    }

    @Override
    public void licenseExpiredDecommission(String deviceId) {
        SerenityEvent event = SerenityEvent.builder()
                .situation(InternalSituationTypeEnum.ADMIN_DEVICE_DECOMMISSIONED)
                .addProperties(EventPropertyKey.DEVICE_ID, deviceId).build();
        eventManager.addEvent(EventTopicEnum.INTERNAL_SERENITY, event);
    }

    @Override
    public void licenseExpired(String featureId, String featureName) {
        eventManager.addEvent(EventTopicEnum.INTERNAL_SERENITY,
                SerenityEvent.builder()
                        .situation(InternalSituationTypeEnum.ADMIN_LICENSE_EXPIRED)
                        .addProperties(EventPropertyKey.FEATURE_NAME, featureName).build()
        );
    }

    /**
     * Only enabling a disabled video data source on a commissioned device needs a count check;
     * every other case is allowed. On Vivotek 4-in-1 models, enabling one more channel while
     * another video channel is already enabled is always allowed; otherwise the dao must be able
     * to add a count of 1.
     */
    public boolean allowEnableChannel(DataSourceInfo ds) {
        if (!ds.isEnabled() && ds.getStreamType() == DataSourceTypeEnum.VIDEO) {
            DeviceInfo device = ds.getParent();

            if (device.isCommissioned()) {
                if (DeviceModelExpert.isVivotek4in1(device.getModel())) {
                    boolean alreadyEnabled = device.getDataSources().stream()
                            .anyMatch(d -> d.getStreamType() == DataSourceTypeEnum.VIDEO && d.isEnabled());
                    if (alreadyEnabled) {
                        return true;
                    }
                }
                return dao.canAddCount(device, 1);
            }
        }

        return true;
    }

    @Override
    public void licenseExpiring(String featureName, Instant expiration) {
        SerenityEvent event = SerenityEvent.builder()
                .situation(InternalSituationTypeEnum.ADMIN_LICENSE_EXPIRING)
                .addProperties(EventPropertyKey.EXPIRATION, new DateTime(expiration.getEpochSecond() * 1000))
                .addProperties(EventPropertyKey.FEATURE_NAME, featureName).build();

        eventManager.addEvent(EventTopicEnum.INTERNAL_SERENITY, event);
    }

    @Override
    public void criticalLicenseExpiring(String featureName, Instant expiration) {
        SerenityEvent event = SerenityEvent.builder()
                .situation(InternalSituationTypeEnum.ADMIN_CRITICAL_LICENSE_EXPIRING)
                .addProperties(EventPropertyKey.EXPIRATION, new DateTime(expiration.getEpochSecond() * 1000))
                .addProperties(EventPropertyKey.FEATURE_NAME, featureName).build();

        eventManager.addEvent(EventTopicEnum.INTERNAL_SERENITY, event);
    }

    /**
     * Any active extension feature without a count means no limit. Otherwise the size is 3 plus
     * the summed counts: counts 2 and 1 give 6, and no extension features give 3.
     */
    public int getClusterMaxSize() {
        try (Resource block = dataStore.beginReadOnlyPreferredBlock()) {
            Set<Feature> activeExtLicenses = dao.getActiveFeaturesForName(FeatureName.VX_CORE_SVR_EXT.toString());
            if (activeExtLicenses.stream().anyMatch(f -> f.getCount().isEmpty())) {
                //unlimited
                return Integer.MAX_VALUE;
            }

            return 3 + activeExtLicenses.stream().mapToInt(f -> f.getCount().get()).sum();
        }
    }

    public boolean hasActiveTrafficXpertLicense() {
        return analyticSessionsEnabledIndicator.hasActiveLicense();
    }

    /**
     * Fails with NO_LICENSE when the abstract feature is absent. A feature without a count always
     * allows one more session; with a count, free capacity must remain, so count 4 and used 3
     * moves used to 4, while count 4 and used 4 fails with LICENSE_COUNT_EXCEEDED.
     */
    public void evaluateCreationOfAnalyticSessionAndUpdateUsedCountIfNeeded() {
        Optional<LicenseFeatureInfo> abstractLicenseFeature = dataStore.readOne(LicenseFeatureInfo.class, LicenseFeatureInfo.Field.NAME.isEqualTo(FeatureName._TRAFX_V1_LIC_ABSTRACT.toString()));
        SerenityPreconditions.check(abstractLicenseFeature.isPresent(), SerenityCode.NO_LICENSE, "Cannot create session due to no license");

        LicenseFeatureInfo trafficXpertFeature = abstractLicenseFeature.get();
        Integer used = trafficXpertFeature.getUsed();

        if (trafficXpertFeature.getCount().isEmpty()) {
            trafficXpertFeature.setUsed(++used);
        } else {
            Integer count = trafficXpertFeature.getCount().get();
            SerenityPreconditions.check(count - used > 0, SerenityCode.LICENSE_COUNT_EXCEEDED, "Cannot create session due to license channel count exceeded");
            trafficXpertFeature.setUsed(++used);
        }
    }

    /**
     * Decrements the used count when the abstract feature exists, and does nothing otherwise.
     */
    public void evaluateDeletionOfAnalyticSessionAndUpdateUsedCountIfNeeded() {
        Optional<LicenseFeatureInfo> abstractLicenseFeature = dataStore.readOne(LicenseFeatureInfo.class, LicenseFeatureInfo.Field.NAME.isEqualTo(FeatureName._TRAFX_V1_LIC_ABSTRACT.toString()));
        if (abstractLicenseFeature.isPresent()) {
            LicenseFeatureInfo trafficXpertFeature = abstractLicenseFeature.get();
            Integer used = trafficXpertFeature.getUsed();
            trafficXpertFeature.setUsed(--used);
        }
    }

    /**
     * Counts core servers that are in a cluster and carry no system reference, then subtracts 3; 5
     * such servers give 2 and 2 give -1.
     */
    private int getTotalExtraLocalCores() {
        int cores = dataStore.select(DeviceInfo.Field.ID.count(), Query.and(DeviceInfo.Field.TYPE.isEqualTo(DeviceTypeEnum.CORE_SERVER), DeviceInfo.Field.CLUSTER.exists(),
                DeviceInfo.Field.SYSTEM.doesNotExist())).orElse(0L).intValue();

        return cores - (3);
    }

    /**
     * The dao is asked to add a node only when the count is above 0, so at 3 or fewer servers the
     * result is always OK; missing or exhausted features map to their failure codes.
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
     * Mirrors addedNode: the dao removes a node only when the count is above 0.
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

    @Override
    public synchronized boolean isMajorUpgradeOk() {
        return supManager.isMajorUpgradeOk();
    }

    /**
     * Selects devices that are still linked to license features but whose commissioned flag is
     * false and runs them through decommissionInternal. They are not in the returned list because
     * they were not commissioned, and the local device is skipped there.
     */
    private void ensureCommissionFlagIsConsistent() {
        List<String> deviceIds = dataStore.selectAll(new SelectOperation<>(DeviceInfo.Field.ID, String.class, COLUMN),
                Query.and(
                        DeviceInfo.Field.LICENSE_FEATURE_DEVICES.isNotEmpty(),
                        DeviceInfo.Field.COMMISSIONED.isEqualTo(false)
                ));
        decommissionInternal(deviceIds);
    }

    /**
     * delta starts as the count released by the old camera and is reduced by whatever the
     * replacement consumes. Freeing 2 and taking 2 records nothing; freeing 2 and taking 3 gives
     * -1, recorded as 1 COMMISSIONED. The replacement is commissioned only if the old camera was
     * and the new one is not, and a failure there is logged, leaving only the release recorded.
     */
    public void onCameraReplacement(DeviceInfo cameraBeingReplaced, DeviceInfo replacementCamera,
            DeviceReplacementRequest replacementRequest, Map<String, String> dataSourceIdMapping) {
        boolean wasCommissioned = cameraBeingReplaced.isCommissioned();
        int delta = dao.decommissionDevice(cameraBeingReplaced);

        try {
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
     * Steps in order: the device must exist, not be deleted and be online; the feature must be
     * valid and supported by the driver. If the driver already reports it, the method returns
     * without committing. Otherwise the claim is written and flushed, the driver installs the full
     * set, and the device's licensable-feature flag is set before the commit.
     */
    public void linkDeviceToFeature(ResourceRef deviceRef, String featureId) throws LicensingException {
        String deviceId = deviceRef.getResourceRefId();
        LOG.debug("Claim license from feature {} for device {}.", featureId, deviceId);

        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            if (deviceDoesNotExistOrIsOffline(deviceId)) {
                LOG.info("Cannot add feature {} to device {} since the device does not exist or is offline.", featureId, deviceId);
                throw new LicensingException(NOT_FOUND, "Device not found or is offline for " + deviceId);
            }

            LicenseFeatureInfo feature = getLicenseFeature(featureId);
            DeviceDriver deviceDriver = getDeviceDriver(deviceId);

            if (!deviceSupportsFeature(deviceDriver, feature)) {
                LOG.info("Cannot add feature {} to device {} since the device does not support this feature.", feature.getName(), deviceId);
                throw new LicensingException(NOT_SUPPORTED, "Device does not support feature " + feature.getName());
            }

            Set<LicenseFeature> licensedFeatures = deviceDriver.getLicensedFeatures();
            Optional<LicenseFeature> licensedFeature = getLicensedFeature(licensedFeatures, feature);

            if (licensedFeature.isPresent()) {
                LOG.debug("Not applying feature {} to device {} since the device is already licensed for that feature.", feature.getName(), deviceId);
                return;
            }

            dao.claimDeviceLicenseFeature(feature);
            // Flushing writes the claim into the transaction before the device is changed, so a
            // failure writing the claim appears before the driver is called.
            tx.flush();

            // The driver receives the feature name with the parent license's activation id and
            // installation, plus the feature version.
            LicenseFeature licenseFeature = new LicenseFeature(feature.getName(), feature.getParent().getActivationId(),
                    feature.getParent().getInstallation(), feature.getVersion());
            // The driver receives the whole set, the existing features plus the new one, so a copy
            // is built instead of changing the set the driver returned.
            Set<LicenseFeature> newLicensedFeatures = new HashSet<>(licensedFeatures);
            newLicensedFeatures.add(licenseFeature);

            // A false result from the driver throws before commit, so the claim is not committed.
            if (!deviceDriver.installFeatures(newLicensedFeatures)) {
                LOG.error("Unable to apply the license feature {} to device {}.", feature.getName(), deviceId);
                throw new LicensingException(DEVICE_OPERATION_FAILED, "Unable to apply license to device " + deviceId);
            }

            updateDeviceLicensedFeatures(deviceId, feature.getName(), true);

            tx.commit();
        }
    }

    /**
     * Unlike linking, an offline or missing device returns quietly, as does a device the driver
     * does not report as licensed; only a missing or expired feature throws NOT_FOUND. The reclaim
     * is flushed before the driver call and committed only if the driver succeeds.
     */
    public void unlinkDeviceFromFeature(ResourceRef deviceRef, String featureId) {
        String deviceId = deviceRef.getResourceRefId();
        LOG.debug("Reclaim license for feature {} from device {}.", featureId, deviceId);

        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            if (deviceDoesNotExistOrIsOffline(deviceId)) {
                LOG.info("Cannot remove feature with ID {} from device {} since the device does not exist or is offline.",
                        featureId, deviceId);
                return;
            }

            LicenseFeatureInfo feature = getLicenseFeatureToReclaim(featureId, deviceId);

            if (feature == null) {
                LOG.warn("Cannot remove feature with ID {} from device {} since the feature does not exist.",
                        featureId, deviceId);
                throw new LicensingException(NOT_FOUND, "Valid feature not found");
            }

            DeviceDriver deviceDriver = getDeviceDriver(deviceId);
            Set<LicenseFeature> licensedFeatures = deviceDriver.getLicensedFeatures();
            Optional<LicenseFeature> licensedFeature = getLicensedFeature(licensedFeatures, feature);

            if (licensedFeature.isEmpty()) {
                LOG.debug("Cannot remove feature {} from device {} since the device is not currently licensed for that feature.",
                        feature.getName(), deviceId);
                return;
            }

            dao.reclaimDeviceLicenseFeature(feature);
            tx.flush();

            if (!removeLicensedFeature(deviceDriver, licensedFeatures, licensedFeature.get())) {
                LOG.error("Unable to remove the license feature {} from device {}.", feature.getName(), deviceId);
                throw new LicensingException(DEVICE_OPERATION_FAILED, "Unable to remove license from device " + deviceId);
            }

            updateDeviceLicensedFeatures(deviceId, feature.getName(), false);
            tx.commit();
        }
    }

    /**
     * Sets the licensed flag on each licensable feature entry of the device whose name matches; a
     * missing device or no match changes nothing.
     */
    private void updateDeviceLicensedFeatures(String deviceId, String featureName, boolean isLicensed) {
        Optional<DeviceInfo> deviceInfo = dataStore.getById(DeviceInfo.class, deviceId);
        deviceInfo.ifPresent(device -> device.getLicensableFeatures().forEach(licFeatureInfo -> {
            if (licFeatureInfo.getLicensablefeature().equals(featureName)) {
                licFeatureInfo.setLicensed(isLicensed);
            }
        }));
    }

    /**
     * Works on a copy of the driver's set; when the removed feature was the last one,
     * removeAllFeatures is used instead of installing an empty set.
     */
    private boolean removeLicensedFeature(DeviceDriver deviceDriver, Set<LicenseFeature> licensedFeatures, LicenseFeature licensedFeature) {
        Set<LicenseFeature> newLicensedFeatures = new HashSet<>(licensedFeatures);
        newLicensedFeatures.remove(licensedFeature);

        if (newLicensedFeatures.isEmpty()) {
            return deviceDriver.removeAllFeatures();
        } else {
            return deviceDriver.installFeatures(newLicensedFeatures);
        }
    }

    /**
     * Support means the driver's licensable feature names contain the feature's name.
     */
    private boolean deviceSupportsFeature(DeviceDriver deviceDriver, LicenseFeatureInfo feature) {
        return deviceDriver.getLicensableFeatures().contains(feature.getName());
    }

    /**
     * Requires a feature that is not expired, not trashed and has a count above 0, otherwise
     * NOT_FOUND; validateDeviceFeature then adds the tamper and feature-type checks.
     */
    private LicenseFeatureInfo getLicenseFeature(String featureId) {
        LicenseFeatureInfo feature = dataStore.readOne(LicenseFeatureInfo.class, and(LicenseFeatureInfo.Field.ID.isEqualTo(featureId),
                LicenseFeatureInfo.Field.EXPIRED.isEqualTo(false),
                LicenseFeatureInfo.Field.TRASHED.isEqualTo(false),
                LicenseFeatureInfo.Field.COUNT.greaterThan(0))
        ).orElseThrow(() -> new LicensingException(NOT_FOUND, "Valid feature not found"));

        validateDeviceFeature(feature);

        return feature;
    }

    /**
     * Same filter without the count condition, and it returns null instead of throwing so the
     * caller can log and raise its own NOT_FOUND.
     */
    private LicenseFeatureInfo getLicenseFeatureToReclaim(String featureId, String deviceId) {
        Optional<LicenseFeatureInfo> featureInfo = dataStore.readOne(LicenseFeatureInfo.class,
                and(LicenseFeatureInfo.Field.ID.isEqualTo(featureId),
                        LicenseFeatureInfo.Field.EXPIRED.isEqualTo(false),
                        LicenseFeatureInfo.Field.TRASHED.isEqualTo(false))
        );
        if (featureInfo.isEmpty()) {
            LOG.info("Cannot remove feature with ID {} from device {} since a valid feature does not exist.", featureId, deviceId);
            return null;
        }

        LicenseFeatureInfo feature = featureInfo.get();
        validateDeviceFeature(feature);
        return feature;
    }

    /**
     * True when no row matches all three conditions: the id exists, it is not deleted and its
     * state is ONLINE.
     */
    private boolean deviceDoesNotExistOrIsOffline(String deviceId) {
        return dataStore.readAll(DeviceInfo.class, and(
                DeviceInfo.Field.ID.isEqualTo(deviceId),
                DeviceInfo.Field.DELETED.isEqualTo(false),
                DeviceInfo.Field.STATE.isEqualTo(DeviceStateEnum.ONLINE))
        ).isEmpty();
    }

    /**
     * Both checks throw IllegalStateException rather than LicensingException: one when the feature
     * fails the dao tamper check, the other when its name is unknown or not a device license
     * feature.
     */
    private void validateDeviceFeature(LicenseFeatureInfo feature) {
        Preconditions.checkState(dao.featureIsNotTampered(feature));

        Optional<FeatureName> featureName = FeatureName.fromString(feature.getName());
        Preconditions.checkState(featureName.isPresent() && featureName.get().isDeviceLicenseFeature());
    }

    /**
     * Matches by name only and takes the first match, so version and activation id are not
     * compared.
     */
    private Optional<LicenseFeature> getLicensedFeature(Set<LicenseFeature> licensedFeatures, LicenseFeatureInfo licenseFeatureInfo) {
        return licensedFeatures.stream()
                .filter(licensedFeature -> licensedFeature.getName().equals(licenseFeatureInfo.getName()))
                .findFirst();
    }

    /**
     * A device with no driver in the driver manager becomes a LicensingException with NOT_FOUND.
     */
    private DeviceDriver getDeviceDriver(String deviceId) {
        return driverManager.getDriverFromDeviceId(deviceId).orElseThrow(() -> new LicensingException(NOT_FOUND, "Device driver not found for " + deviceId));
    }

}
