/*
 * Licenses a Windows video-management install of type VXPRO or VXCORE: it applies and activates
 * licenses, commissions and decommissions devices against feature counts, and publishes expiry
 * events. start checks the native library, then startInner builds the DAO, SupManager, the
 * licensing engine and the feature expirer, and registers datastore hooks and cluster leader
 * tasks. The hooks, the startup task and the leader tasks all call back into the synchronized
 * methods here, and each opens its own read-write transaction. Channel counts that change are
 * reported to SupManager as COMMISSIONED or DECOMMISSIONED SUP events. stop closes what startInner
 * opened.
 */
package com.meldavik.vms.licensing;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.meldavik.vms.business.api.CommissionResponseEnum;
import com.meldavik.vms.business.api.FeatureName;
import com.meldavik.vms.business.api.Licensing;
import com.meldavik.vms.business.api.LicensingFailureCode;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.cluster.api.ClusterLeaderTask;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreUnavailableException;
import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.api.SelectOperation;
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
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.LicenseSup;
import com.meldavik.vms.serenity.types.LicenseSupEvent;
import com.meldavik.vms.serenity.types.ResourceRef;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SupEventTypeEnum;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.util.MemoizingSupplier;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.debug.SteppedTimeLogger;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.log.AlwaysLogger;
import com.meldavik.vms.util.platform.SystemUtils;
import com.meldavik.vms.util.shell.Command;
import com.meldavik.vms.util.shell.CommandHandlerUtil;
import com.meldavik.vms.util.shell.OutputTable;
import com.meldavik.vms.util.shell.ShellPrintWriter;
import com.meldavik.vms.util.test.PristineCleaning;
import com.meldavik.vms.util.threading.RunnableWithCatch;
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
import java.util.Objects;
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
 * The Condition annotation names isWindows, the static check below that returns
 * SystemUtils.IS_WINDOWS.
 */
@Component
@Condition(method = "isWindows")
public class LicensingImpl implements Licensing, LicensingEventHandler {
    private static final Logger LOG = LoggerFactory.getLogger(LicensingImpl.class);
    private DataStore dataStore;
    private EventManager eventManager;
    private VmsLicensing vmsLicensing;
    /**
     * Set in startInner from the product's device id; decommissionInternal never decommissions it,
     * and the startup task commissions it if it is not already licensed.
     */
    private String localDeviceId;
    private ProductInformation productInformation;
    /**
     * Built in startInner, so it is null until start has run; licenses(), expire() and most other
     * methods need it.
     */
    private LicensingDao dao;
    /**
     * Single-thread pool created in startInner. The DB hooks hand their work to it, so reevaluate
     * and decommission run one at a time outside the hook callback.
     */
    private ScheduledExecutorService updateExecutor;
    /**
     * Kept as fields so stop unregisters the same instances that startInner registered.
     */
    private DeviceDbHook deviceDbHook = new DeviceDbHook();
    private DataSourceDbHook dataSourceDbHook = new DataSourceDbHook();
    private OwningSystemTypeOracle ownerOracle;
    /**
     * Wraps ensureApplicationIsLicensed with a 15-second period. isSystemLicensed reads it through
     * get(), and autoActivate and addLicense call invalidate() first so a new license is checked
     * right away.
     */
    private MemoizingSupplier<Boolean> ensureSystemIsLicensed =
            new MemoizingSupplier<>(this::ensureApplicationIsLicensed, 15, TimeUnit.SECONDS);
    /**
     * Leader task handles are kept only so stop can close them.
     */
    private ClusterLeaderTask expiringEventsLeaderTask;
    private Cluster cluster;
    private SupAnalyzer supAnalyzer;
    private AnalyticSessionsEnabledIndicator analyticSessionsEnabledIndicator;
    /**
     * ENTERPRISE when the product is VXCORE, otherwise PROFESSIONAL; it picks the system-id
     * supplier and is passed to the DAO.
     */
    private LicenseableVmsType vmsType;
    private ClusterLeaderTask expirationAndTamperCheckTask;
    private FeatureExpirer expirer;
    private SupManager supManager;

    public static boolean isWindows() {
        return SystemUtils.IS_WINDOWS;
    }

    /**
     * Queues a decommission when a commissioned, non-aggregated device goes from not deleted to
     * deleted. Example: original deleted=false, modified deleted=true, commissioned=true queues
     * decommission(id). A later update of the already deleted row queues nothing, because
     * original.isDeleted() is then true.
     */
    private class DeviceDbHook implements DbHook<DeviceInfo> {
        @Override
        public void postUpdate(DeviceInfo original, DeviceInfo modified) {
            if (modified.isAggregated()) {
                // Aggregated devices are not license counted.
                return;
            }
            if (modified.isCommissioned() && modified.isDeleted() && !original.isDeleted()) {
                // The work goes to updateExecutor instead of running inline; decommission is
                // synchronized and opens its own transaction.
                updateExecutor.execute((RunnableWithCatch) () -> decommission(modified.getId()));
            }
        }
    }

    /**
     * Re-checks a parent device's license count when a non-aggregated data source is inserted, or
     * when its ENABLED field changes, because either can alter the channel count of that device.
     */
    private class DataSourceDbHook implements DbHook<DataSourceInfo> {
        @Override
        public void postInsert(DataSourceInfo entity) {
            // If a data source is inserted we have to evaluate potential consequences
            if(entity.isAggregated()) {
                // can't ever count aggregated data sources
                return;
            }
            // An uncommissioned parent holds no license count, so there is nothing to reconcile.
            if(entity.getParent().isCommissioned()) {
                // Only an issue if the parent device is currently commissioned.
                updateExecutor.execute(
                        (RunnableWithCatch) () -> reevaluate(entity.getParent().getId()));
            }
        }

        @Override
        public void postUpdate(DataSourceInfo original, DataSourceInfo modified) {
            if (modified.isAggregated()) {
                // We don't do license count on aggregated channels
                return;
            }
            // Only changes to ENABLED trigger a re-evaluation; edits to other fields are ignored.
            // The Future returned by submit is discarded.
            if (modified.hasModifiedFields(DataSourceInfo.Field.ENABLED)) {
                // If a channel has been enabled/disabled, we have to re-commission the device
                updateExecutor.submit((RunnableWithCatch) () -> reevaluate(modified.getParent().getId()));
            }
        }
    }

    /**
     * Only stores dependencies; the DAO, SupManager, licensing engine, expirer and executor are
     * built later in startInner.
     */
    @Inject
    public LicensingImpl(DataStore dataStore,
                         EventManager eventManager,
                         ProductInformation productInformation,
                         OwningSystemTypeOracle ownerOracle,
                         Cluster cluster,
                         SupAnalyzer supAnalyzer,
                         AnalyticSessionsEnabledIndicator analyticSessionsEnabledIndicator) {
        LOG.debug("Bound to {}", dataStore);
        this.dataStore = dataStore;
        this.eventManager = eventManager;
        this.productInformation = productInformation;
        this.ownerOracle = ownerOracle;
        this.cluster = cluster;
        this.supAnalyzer = supAnalyzer;
        this.analyticSessionsEnabledIndicator = analyticSessionsEnabledIndicator;
    }

    /**
     * Fails with IllegalStateException for any product type other than VXPRO or VXCORE. If
     * NativeLoader reports the library is not loaded, the throwable it recorded is thrown. Every
     * throwable is logged and rethrown, so activation fails instead of leaving a half-started
     * service.
     */
    @Activate
    public void start() throws Throwable {
        Preconditions.checkState(productInformation.getProductType() == ProductInformation.ProductType.VXPRO ||
                productInformation.getProductType() == ProductInformation.ProductType.VXCORE);
        System.setProperty("flexera.auto.load.disabled", "true");
        try {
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
     * Prints one row per feature of each license. An absent count shows as 0 and an absent
     * expiration as null.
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
        // Rows are collected inside the read-only block; printing happens after it closes, so the
        // block is held only while reading.
        try (Resource ignored = dataStore.beginReadOnlyBlock()) {
            dao.getLicenses().forEach(lic -> lic.getFeatures().forEach(feature -> table.addRow(feature.getId(),
                    lic.getActivationId(),
                    feature.getFeatureName(),
                    feature.getCount().orElse(0),
                    feature.getExpirationTime().orElse(null))));
        }
        table.print();
    }

    /**
     * Test entry point using the defaults of the three-argument form, which set the expiration to
     * one day ago.
     */
    @VisibleForTesting
    public synchronized void expire(String featureId) {
        expire(featureId, null, null);
    }

    /**
     * When both offsets are null, the new time is one day in the past. When only one is given, the
     * other counts as 0. The expiration update and processExpiredFeatures run in one transaction,
     * so the expiry and its effects commit together. Output goes to System.out, not to a shell
     * writer.
     */
    @Command(description = "Expire a feature", optionalParams = true)
    public synchronized void expire(String featureId, Integer minutesInTheFuture, Integer daysInThePast) {
        if (minutesInTheFuture == null && daysInThePast == null) {
            minutesInTheFuture = 0;
            daysInThePast = 1; // by default expire one day in the past
        } else {
            minutesInTheFuture = minutesInTheFuture == null ? 0 : minutesInTheFuture;
            daysInThePast = daysInThePast == null ? 0 : daysInThePast;
        }
        // Examples: the defaults give now minus 1 day; minutes=10 with days=2 gives now plus 10
        // minutes minus 2 days; minutes=30 alone gives now plus 30 minutes.
        DateTime newExpireTime = DateTime.now().plusMinutes(minutesInTheFuture).minusDays(daysInThePast);
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dao.updateExpirationIfSooner(featureId, newExpireTime);
            expirer.processExpiredFeatures();
            tx.commit();
        }
        System.out.printf("Set expiration of feature %s to %s%n", featureId, newExpireTime);
    }

    /**
     * Order matters here. The DAO is built before SupManager and the licensing engine, which both
     * take it. The demo-install transaction runs before the expirer is built. updateExecutor is
     * created before the DB hooks are registered, because the hook callbacks call updateExecutor
     * and would fail on a null field if they fired earlier.
     */
    private void startInner() throws IncompatibleLicenseException {
        // Both Optional.get() calls throw NoSuchElementException if the local device or the local
        // system row is missing; start logs and rethrows that.
        DeviceInfo localDevice = dataStore.getById(DeviceInfo.class, productInformation.getDeviceId()).get();
        String systemId = dataStore.readOne(SystemInfo.class, SystemInfo.Field.LOCAL.isEqualTo(true)).get().getId();
        localDeviceId = localDevice.getId();
        if (productInformation.getProductType() == ProductInformation.ProductType.VXCORE) {
            vmsType = LicenseableVmsType.ENTERPRISE;
        } else {
            vmsType = LicenseableVmsType.PROFESSIONAL;
        }
        this.dao = new LicensingDao(dataStore, systemId, ownerOracle, vmsType);
        // Registers the Command methods, licenses and expire; both use dao, which is already set
        // by this point.
        CommandHandlerUtil.registerHandlers(this);
        this.supManager = new SupManager(dataStore, cluster, dao, supAnalyzer);
        supManager.start();
        if (vmsType == LicenseableVmsType.ENTERPRISE) {
            // Builds the enterprise system id from the company_name property followed by the
            // system id, read again on each get(). Example: company_name "north" and system id
            // "42" give "north42". A missing property makes checkNotNull throw a
            // NullPointerException with the given message.
            UniqueSystemIdSupplier idSupplier = new UniqueSystemIdSupplier() {
                @Override
                public String get() {
                    String companyName = dataStore
                            .readOne(PropertyInfo.class, PropertyInfo.Field.NAME.isEqualTo("company_name"))
                            .map(prop -> prop.getValue())
                            .orElse(null);

                    Preconditions.checkNotNull(companyName, "Company name cannot be null for flexera");
                    String sysIdForCore = companyName + systemId;
                    return sysIdForCore;
                }
            };
            this.vmsLicensing = DefaultLicensingFactory.build(dataStore, dao, idSupplier, vmsType, this, this);
        } else {
            // Professional installs use the local system id alone.
            UniqueSystemIdSupplier idSupplier = new UniqueSystemIdSupplier() {
                @Override
                public String get() {
                    return systemId;
                }
            };
            this.vmsLicensing = DefaultLicensingFactory.build(dataStore, dao, idSupplier, vmsType, this, this);
        }
        // The demo install and the optional count recomputation share one transaction.
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            new LicensingDemoInstaller(dao, vmsType).installDemoIfRelevant();
            // removeById returns true only when the property existed. Used counts are then
            // recomputed once, and the removal commits with them, so a later start does not repeat
            // the work.
            if (dataStore.removeById(PropertyInfo.class, "catastrophic-recovery-reeval")) {
                dao.updateFeatureUsedCounts();
            }
            tx.commit();
        }
        this.expirer = new FeatureExpirer(dao, this, this);

        LOG.info("Licensing service started");
        // One thread, so queued hook work and the startup task run in submission order.
        updateExecutor = Executors.newScheduledThreadPool(1);
        dataStore.registerDbHook(DeviceInfo.class, deviceDbHook);
        dataStore.registerDbHook(DataSourceInfo.class, dataSourceDbHook);
        // Reconciles the local device's channel count first, then commissions it if it is still
        // not commissioned, and logs the CommissionResponseEnum returned.
        updateExecutor.execute(() -> {
            reevaluate(localDeviceId);
            if (!isDeviceLicensed(localDeviceId)) {
                AlwaysLogger.log("Attempted to auto-commission self: {}", commission(localDeviceId));
            } else {
                AlwaysLogger.log("System is licensed!");
            }
        });
        // Cluster leader task running sendExpiringEventsForExpiringFeatures, scheduled with the
        // values 2 and 1440 in minutes (1440 minutes is one day).
        this.expiringEventsLeaderTask = cluster.scheduleLeaderTask("expiring-events-leader-task",
                (RunnableWithCatch) vmsLicensing::sendExpiringEventsForExpiringFeatures,
                2,
                (int) TimeUnit.DAYS.toMinutes(1),
                TimeUnit.MINUTES);
        // Cluster leader task running expireAndTamperCheck, scheduled with the value 1 in hours.
        this.expirationAndTamperCheckTask = cluster.scheduleLeaderTask("feature-expiring-and-tamper-check",
                (RunnableWithCatch)this::expireAndTamperCheck,
                1,
                TimeUnit.HOURS);

    }

    /**
     * Decommissions every device the DAO reports as tampered, then processes expired features, all
     * in one transaction. requestRepair is called only after that transaction has committed and
     * closed.
     */
    private void expireAndTamperCheck() {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            List<DeviceInfo> devicesToDecommission = dao.getTamperedDevices();
            for (DeviceInfo dev : devicesToDecommission) {
                LOG.info("Device appears tampered, decommissioning: [{}]", dev);
                dao.decommissionDevice(dev);
            }
            expirer.processExpiredFeatures();
            tx.commit();
        }
        supManager.requestRepair();
    }

    /**
     * Undoes startInner: shutdownNow stops the executor's queued and running work, then the hooks
     * are unregistered, the leader tasks closed and SupManager stopped.
     */
    @Deactivate
    public void stop() throws InterruptedException {
        updateExecutor.shutdownNow();
        dataStore.unregisterDbHook(DeviceInfo.class, deviceDbHook);
        dataStore.unregisterDbHook(DataSourceInfo.class, dataSourceDbHook);
        expiringEventsLeaderTask.close();
        expirationAndTamperCheckTask.close();
        supManager.stop();
    }

    /**
     * reconcileCount returns the signed change in counted channels. A negative change records
     * DECOMMISSIONED with its absolute value; zero or more records COMMISSIONED. Example: -3
     * records DECOMMISSIONED 3, and 0 records COMMISSIONED 0. Returns true only on that path. An
     * unknown deviceId throws IllegalArgumentException before the inner try, so it propagates to
     * the caller.
     */
    private synchronized boolean reevaluate(String deviceId) {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DeviceInfo dev = this.dataStore.getById(DeviceInfo.class, deviceId)
                    .orElseThrow(IllegalArgumentException::new);
            try (SteppedTimeLogger lg =
                         new SteppedTimeLogger(LOG, 10, "Re-evaluating commissioning of device %s", deviceId)) {
                // Assuming everything works, this should be a no-op (commissioning already allowed these channels)
                int change = dao.reconcileCount(dev);
                SupEventTypeEnum eventType = change < 0 ? SupEventTypeEnum.DECOMMISSIONED
                                                        : SupEventTypeEnum.COMMISSIONED;
                recordSupEvent(Math.abs(change), eventType);
                tx.commit();
                return true;
            } catch (LicenseCountExceededException countException) {
                AlwaysLogger.log("When re-evaluating device {}, not enough feature count, decommissioning", deviceId);
                // In this case, there have been more channels added to the system than there is room
                dao.decommissionDevice(dev);
                tx.commit();
            } catch (RuntimeException runtimeException) {
                LOG.warn("Failed to re-evaluate device {}", deviceId, runtimeException);
            }
            return false;
        }
    }

    /**
     * Runs in two transactions: reevaluate commits its own, then used counts are recomputed and
     * committed in a second one.
     */
    @PristineCleaning
    public synchronized void refresh() {
        reevaluate(localDeviceId);
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dao.updateFeatureUsedCounts();
            tx.commit();
        }
    }

    /**
     * VXPRO returns true without touching the memoized check; VXCORE uses the value cached from
     * ensureApplicationIsLicensed.
     */
    public boolean isSystemLicensed() {
        if (productInformation.getProductType() == ProductInformation.ProductType.VXPRO) {
            // VxPro is always considered licensed
            return true;
        }
        return ensureSystemIsLicensed.get();
    }

    /**
     * Commissions any critical manager device that is not yet commissioned. It commits only if at
     * least one was commissioned, and returns true both then and when none needed it. Any
     * exception returns false without a commit, and that false is what the memoizer hands back.
     */
    private boolean ensureApplicationIsLicensed() {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            boolean updated = false;
            for (DeviceInfo dev : dao.getCriticalManagerDevices()) {
                if (!dev.isCommissioned()) {
                    // We don't care what the result is here. Failure will put us in an unlicensed state.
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
        } catch (Exception ex) {
            LOG.error("Unhandled exception while assessing system license", ex);
            return false;
        }
    }

    /**
     * A missing device counts as not licensed.
     */
    private boolean isDeviceLicensed(String deviceId) {
        return dataStore.getById(DeviceInfo.class, deviceId).map(dev -> dev.isCommissioned()).orElse(false);
    }

    /**
     * Each known activation failure is mapped to a LicensingFailureCode; other runtime exceptions
     * propagate unchanged. After the commit, an unlicensed VXCORE system is checked again, so the
     * new features can commission the critical manager devices at once.
     */
    public synchronized Set<String> autoActivate(String activationId, int count, URI uri) {
        Set<String> featuresAdded;
        try {
            try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                AlwaysLogger.log("AutoActivating {} from {}", activationId, uri);
                featuresAdded = vmsLicensing.onlineAutoActivation(uri, activationId, count);
                tx.commit();
            }
        } catch (FnoHostNotFoundException e) {
            throw new com.meldavik.vms.business.api.LicensingException(LicensingFailureCode.FNO_NOT_FOUND, e);
        } catch (FnoOperationFailedException e) {
            throw new com.meldavik.vms.business.api.LicensingException(LicensingFailureCode.FNO_OPERATION_FAILED, e);
        } catch (IncompatibleLicenseException | InvalidLicenseException e) {
            throw new com.meldavik.vms.business.api.LicensingException(LicensingFailureCode.INVALID_LICENSE, e);
        } catch (ActivationConflictException e) {
            throw new com.meldavik.vms.business.api.LicensingException(LicensingFailureCode.ACTIVATION_CONFLICT, e);
        }
        // isSystemLicensed may return a cached false; invalidate then forces get() to run the
        // check again, and the log shows its fresh result.
        if (!isSystemLicensed()) {
            ensureSystemIsLicensed.invalidate();
            AlwaysLogger.log("Attempting to auto-license system [{}]", ensureSystemIsLicensed.get());
        }
        AlwaysLogger.log("AutoActivation of {} added features: {}", activationId, featuresAdded);
        return featuresAdded;
    }

    /**
     * Any failure applying the response, whatever its type, becomes INVALID_LICENSE. As in
     * autoActivate, an unlicensed system is then checked again.
     */
    public synchronized Set<String> addLicense(byte[] response) {
        Set<String> featuresAdded;
        try {
            try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                featuresAdded = vmsLicensing.applyLicense(response);
                tx.commit();
            }
        } catch (Exception e) {
            throw new com.meldavik.vms.business.api.LicensingException(LicensingFailureCode.INVALID_LICENSE, e);
        }
        if (!isSystemLicensed()) {
            ensureSystemIsLicensed.invalidate();
            AlwaysLogger.log("Attempting to auto-license system [{}]", ensureSystemIsLicensed.get());
        }
        AlwaysLogger.log("Added license with features {}", featuresAdded);
        return featuresAdded;
    }

    /**
     * Throws the business LicensingException with the given failure code and message when the
     * condition is false; getCapabilityRequest uses it with NOT_FOUND.
     */
    private void checkState(boolean b, LicensingFailureCode activationConflict, String message) {
        if (!b) {
            throw new com.meldavik.vms.business.api.LicensingException(activationConflict, message);
        }
    }

    /**
     * All refs are handled in one transaction, and the map keeps input order. A repeated ref keeps
     * its first position but takes the later response. Only OK results add to the channel total,
     * and a single COMMISSIONED event is recorded for it. The commit happens even when some refs
     * failed. Example: A OK with 4, B FAIL_COUNT, C OK with 2 records one event of 6.
     */
    public synchronized LinkedHashMap<ResourceRef, CommissionResponseEnum> commission(ImmutableList<ResourceRef> refs) {
        LinkedHashMap<ResourceRef, CommissionResponseEnum> results = new LinkedHashMap<>(refs.size());
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            int numChannelsCommissioned = 0;
            for (ResourceRef ref : refs) {
                Pair<CommissionResponseEnum,Integer> commissionResult = commissionInternal(ref.getResourceRefId());
                results.put(ref, commissionResult.getLeft());
                if (commissionResult.getLeft() == CommissionResponseEnum.OK) {
                    numChannelsCommissioned += commissionResult.getRight();
                }
            }
            if(numChannelsCommissioned > 0) {
                recordSupEvent(numChannelsCommissioned, SupEventTypeEnum.COMMISSIONED);
            }
            tx.commit();
        }
        return results;
    }

    /**
     * Delegates to SupManager, which startInner created; calling this before start fails on the
     * null field.
     */
    @Override
    public void recordSupEvent(double value, SupEventTypeEnum type) {
        supManager.recordSupEvent(value, type);
    }

    /**
     * Commits only on OK, together with the COMMISSIONED event for the channel count.
     * ALREADY_COMMISSIONED and every failure leave the transaction uncommitted. Any runtime
     * exception, including one from the event or the commit, returns FAIL_UNKNOWN.
     */
    public synchronized CommissionResponseEnum commission(String deviceId) {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            Pair<CommissionResponseEnum, Integer> innerResult = commissionInternal(deviceId);
            if(innerResult.getLeft() == CommissionResponseEnum.OK) {
                recordSupEvent(innerResult.getRight(), SupEventTypeEnum.COMMISSIONED);
                tx.commit();
            }
            return innerResult.getLeft();
        } catch (RuntimeException e) {
            LOG.error("Caught unexpected attempting to commissioning {}", deviceId, e);
            return CommissionResponseEnum.FAIL_UNKNOWN;
        }
    }

    // Commissions the device if it exists and is not yet commissioned; the right side of the result is the
    // channel count that was commissioned.
    private Pair<CommissionResponseEnum, Integer> commissionInternal(String deviceId) {
        // Each failure type is turned into a response code with a count of 0, so callers sum only
        // the counts of OK results.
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
            // Only the channel count on the right is used; the Boolean on the left is discarded.
            Pair<Boolean,Integer> result = dao.commissionDevice(device);
            return Pair.of(CommissionResponseEnum.OK, result.getRight());
        } catch (NoEligibleFeatureException e) {
            LOG.warn("No feature to commission device [{}]", deviceId);
            return Pair.of(CommissionResponseEnum.FAIL_NO_LICENSE, 0);
        } catch (LicenseCountExceededException e) {
            LOG.warn("Not enough count on eligible features to commission device [{}]", deviceId);
            return Pair.of(CommissionResponseEnum.FAIL_COUNT, 0);
        } catch (RuntimeException e) {
            LOG.warn("Caught unexpected exception while commissioning [{}]", deviceId, e);
            return Pair.of(CommissionResponseEnum.FAIL_UNKNOWN, 0);
        }
    }

    /**
     * Returns true only when this device was actually decommissioned. It is false for the local
     * device, a missing device, one not commissioned, or one whose decommission threw.
     */
    public synchronized boolean decommission(String deviceId) {
        List<String> decommissioned = decommissionInternal(Collections.singletonList(deviceId));
        return !decommissioned.isEmpty();
    }

    /**
     * Returns the ids that were actually decommissioned, in iteration order.
     */
    public List<String> decommission(Collection<String> refs) {
        return decommissionInternal(refs);
    }

    /**
     * A failure on one device is logged and skipped, and the rest still run in the same
     * transaction. The channel counts are summed into one DECOMMISSIONED event, which is recorded
     * even when the total is 0, then one commit. Example: local id, D1 commissioned with 5
     * channels, D2 missing gives [D1] and an event of 5.
     */
    private List<String> decommissionInternal(Collection<String> deviceIds) {
        List<String> decommissioned = new ArrayList<>();
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            int totalChange = 0;
            for(String deviceId : deviceIds) {
                try {
                    if (!Objects.equals(deviceId, localDeviceId)) {
                        // The local device always stays commissioned
                        DeviceInfo dev = dataStore.getById(DeviceInfo.class, deviceId).orElse(null);
                        if (dev != null && dev.isCommissioned()) {
                            totalChange += dao.decommissionDevice(dev);
                            decommissioned.add(dev.getId());
                        }
                    }
                } catch (RuntimeException e1) {
                    LOG.warn("Exception caught attempting to decommission device [{}]", deviceId, e1);
                }
            }
            recordSupEvent(totalChange, SupEventTypeEnum.DECOMMISSIONED);
            tx.commit();
        }
        return decommissioned;
    }

    /**
     * Returns the id of the created capability request; any failure, including the commit, becomes
     * LicensingFailureCode.UNKNOWN.
     */
    public synchronized String createActivation(String activationId, int count) {
        try {
            try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                String id = vmsLicensing.createCapabilityRequest(activationId, count).getId();
                tx.commit();
                return id;
            }
        } catch (Exception e) {
            throw new com.meldavik.vms.business.api.LicensingException(LicensingFailureCode.UNKNOWN, e);
        }
    }

    /**
     * Both an unknown activation id and a license without a capability request end as a NOT_FOUND
     * LicensingException.
     */
    public byte[] getCapabilityRequest(String activationId) {
        byte[] ret = dataStore.getById(LicenseInfo.class, activationId)
                .flatMap(LicenseInfo::getCapabilityRequest)
                .orElse(null);
        checkState(ret != null, LicensingFailureCode.NOT_FOUND, "No such capability request");
        return ret;
    }

    /**
     * Selects only the ID column of commissioned devices; the HashSet removes any duplicate ids.
     */
    public Set<String> getAllCommissionedDeviceIds() {
        SelectOperation<DeviceInfo, String> idSelect =
                new SelectOperation<>(DeviceInfo.Field.ID, String.class, SelectOperation.SelectOp.COLUMN);
        return new HashSet<>(dataStore.selectAll(idSelect, DeviceInfo.Field.COMMISSIONED.isEqualTo(true)));
    }

    /**
     * This and the other expiry callbacks below each publish one event on INTERNAL_SERENITY,
     * carrying the device id or feature name as properties.
     */
    @Override
    public void licenseExpiredDecommission(String deviceId) {
        SerenityEvent event = SerenityEvent.builder()
                .situation(InternalSituationTypeEnum.ADMIN_DEVICE_DECOMMISSIONED)
                .addProperties(EventPropertyKey.DEVICE_ID, deviceId)
                .build();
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
     * An uncommissioned device uses no license count, so enabling its channel is always allowed.
     * Otherwise the DAO decides whether one more count fits. An unknown device throws
     * IllegalArgumentException.
     */
    public boolean allowEnableChannel(String deviceId) {
        try (Resource rx = dataStore.beginReadOnlyPreferredBlock()) {
            DeviceInfo device = dataStore.getById(DeviceInfo.class, deviceId).orElseThrow(IllegalArgumentException::new);
            if (!device.isCommissioned()) {
                return true;
            }
            return dao.canAddCount(device, 1);
        }
    }

    /**
     * The Instant becomes a DateTime through whole epoch seconds times 1000, so any fraction of a
     * second is dropped. Example: 1.5 s after the epoch becomes 1000 ms.
     */
    @Override
    public void licenseExpiring(String featureName, Instant expiration) {
        SerenityEvent event = SerenityEvent.builder()
                .situation(InternalSituationTypeEnum.ADMIN_LICENSE_EXPIRING)
                .addProperties(EventPropertyKey.EXPIRATION,
                        new DateTime(expiration.getEpochSecond() * 1000))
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
     * Any active extension feature without a count makes the size Integer.MAX_VALUE. Otherwise the
     * size is 3 plus the extension counts. Example: counts 2 and 1 give 6, and no active
     * extensions give 3.
     */
    public int getClusterMaxSize() {
        try (Resource block = dataStore.beginReadOnlyPreferredBlock()) {
            Set<Feature> activeExtLicenses = this.dao.getActiveFeaturesForName(FeatureName.VX_CORE_SVR_EXT.toString());
            // if any of the licenses are uncounted, the cluster size is unlimited
            if (activeExtLicenses.stream().anyMatch(f -> !f.getCount().isPresent())) {
                return Integer.MAX_VALUE;
            }
            // 3 is the base for a system, plus the extra counts
            return 3 + activeExtLicenses.stream().mapToInt(f -> f.getCount().get()).sum();
        }
    }

    /**
     * Delegates to the injected indicator.
     */
    public boolean hasActiveTrafficXpertLicense() {
        return this.analyticSessionsEnabledIndicator.hasActiveLicense();
    }

    /**
     * Throws NO_LICENSE when the feature is absent. An uncounted feature always gets used raised
     * by one. A counted one needs count - used > 0. Example: count 5 with used 4 passes and used
     * becomes 5; with used 5 the check throws LICENSE_COUNT_EXCEEDED. The new value is set on the
     * entity that readOne returned.
     */
    public void evaluateCreationOfAnalyticSessionAndUpdateUsedCountIfNeeded() {
        Optional<LicenseFeatureInfo> abstractLicenseFeature = dataStore.readOne(LicenseFeatureInfo.class,
                LicenseFeatureInfo.Field.NAME.isEqualTo(FeatureName._TRAFX_V1_LIC_ABSTRACT.toString()));
        SerenityPreconditions.check(abstractLicenseFeature.isPresent(), SerenityCode.NO_LICENSE,
                "Cannot create session due to no license");
        LicenseFeatureInfo trafficXpertFeature = abstractLicenseFeature.get();
        Integer used = trafficXpertFeature.getUsed();
        if(trafficXpertFeature.getCount().isPresent() == false) {
            //unlimited license
            trafficXpertFeature.setUsed(used = used + 1);
        } else {
            Integer count = trafficXpertFeature.getCount().get();
            SerenityPreconditions.check((count - used) > 0, SerenityCode.LICENSE_COUNT_EXCEEDED,
                    "Cannot create session due to license channel count exceeded");
            trafficXpertFeature.setUsed(used = used + 1);
        }
    }

    /**
     * When the feature is absent this does nothing; otherwise used drops by one on the read
     * entity. Example: used 3 becomes 2.
     */
    public void evaluateDeletionOfAnalyticSessionAndUpdateUsedCountIfNeeded() {
        Optional<LicenseFeatureInfo> abstractLicenseFeature = dataStore.readOne(LicenseFeatureInfo.class,
                LicenseFeatureInfo.Field.NAME.isEqualTo(FeatureName._TRAFX_V1_LIC_ABSTRACT.toString()));
        if(abstractLicenseFeature.isPresent()) {
            LicenseFeatureInfo trafficXpertFeature = abstractLicenseFeature.get();
            Integer used = trafficXpertFeature.getUsed();
            trafficXpertFeature.setUsed(used = used - 1);
        }
    }

    /**
     * Delegates to SupManager, which startInner created, as does getSupUsedCount below.
     */
    public LicenseSup getLicenseSup(Function<LicenseSupEventInfo, LicenseSupEvent> translator) {
        return supManager.getLicenseSup(translator);
    }

    public Map<String,Integer> getSupUsedCount() {
        return supManager.getSupUsedCount();
    }
}
