/*
 * Runs the injected RunOnce upgrade tasks on a background thread when the component is activated,
 * sorted by each task's execution order. Before running a ONCE or ON_LAST_SERVER_IN_CLUSTER task,
 * doTask skips it if a property named "RO_" plus the action name already exists. After a task
 * returns normally, recordActionRun stores or refreshes that property with the current time. Each
 * task runs through Suppressor.doSuppressedForEach, whose suppressed errors go to LOG::warn. Tests
 * can block on the background future through awaitStartupComplete.
 */
package com.meldavik.vms.server.common.upgrade;

import com.google.inject.Inject;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.RunOnce;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.api.SelectOperation;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.util.collections.Comparators;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.log.AlwaysLogger;
import com.meldavik.vms.util.test.TestInitialization;
import com.meldavik.vms.util.threading.ParallelUtil;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.PropertyInfo;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class UpgradeService {
    /**
     * Example: "RO_" + "UpdatePtzLockPriority" gives the property "RO_UpdatePtzLockPriority".
     */
    private static final String PROPERTY_PREFIX = "RO_";
    private static final Logger LOG = LoggerFactory.getLogger(UpgradeService.class);

    private DataStore dataStore;
    private ProductInformation productInformation;
    private List<RunOnce> tasks;

    /**
     * Set only by start, so awaitStartupComplete needs start to have run first.
     */
    private Future<?> startupTasks;

    @Inject
    public UpgradeService(DataStore dataStore, ProductInformation productInformation, Set<RunOnce> upgradeTasks) {
        this.dataStore = dataStore;
        this.productInformation = productInformation;
        tasks = upgradeTasks.stream()
                .sorted(Comparators.forField(RunOnce::getExecutionOrder))
                .collect(Collectors.toList());
    }

    @Activate
    public void start() {
        // start returns at once; the tasks keep running on the thread that ParallelUtil supplies.
        startupTasks = ParallelUtil.doAsynchronous(() -> this.doTasks(tasks));
    }

    /**
     * For testing, will wait until startup tasks complete before returning.
     *
     * @throws Exception on startup task failure
     */
    @TestInitialization
    public void awaitStartupComplete() throws Exception {
        LOG.debug("Awaiting startup complete");
        // Blocks until every task has been handled; a failure of the background run surfaces here
        // through Future.get.
        startupTasks.get();
        LOG.debug("Completed");
    }

    private void doTasks(Collection<RunOnce> tasks) {
        Suppressor.start().doSuppressedForEach(tasks.stream(), this::doTask)
                .suppress(LOG::warn);
    }

    private void doTask(RunOnce task) throws Exception {
        String propertyName = PROPERTY_PREFIX + task.getActionName();
        // Any other value, such as ONCE_PER_STARTUP, skips both checks and runs on every start.
        if (task.howOftenToRun() == RunOnce.HowOften.ONCE ||
                task.howOftenToRun() == RunOnce.HowOften.ON_LAST_SERVER_IN_CLUSTER) {
            Optional<PropertyInfo> existing = dataStore.readOne(PropertyInfo.class, PropertyInfo.Field.NAME.isEqualTo(propertyName));
            if (existing.isPresent()) {
                return;
            }
            // The recorded-run check comes first; an ON_LAST_SERVER_IN_CLUSTER task skipped here
            // stays unrecorded and is checked again on the next start.
            if (task.howOftenToRun() == RunOnce.HowOften.ON_LAST_SERVER_IN_CLUSTER && !isLastServerInCluster()) {
                return;
            }
        }
        AlwaysLogger.log("Performing one time task: {}", task.getActionName());
        task.runTask(productInformation, dataStore);
        // Reached only when runTask returns without throwing, so a failed task is not recorded and
        // runs again on the next start.
        recordActionRun(task, dataStore);
    }

    /**
     * Refreshes the timestamp when the property already exists, otherwise inserts a new property
     * built from the name, all in one committed transaction.
     */
    public static void recordActionRun(RunOnce task, DataStore dataStore) {
        String propertyName = PROPERTY_PREFIX + task.getActionName();
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            Optional<PropertyInfo> existing = dataStore.readOne(PropertyInfo.class, PropertyInfo.Field.NAME.isEqualTo(propertyName));
            if (existing.isPresent()) {
                existing.get().setValue(DateTime.now().toString());
            } else {
                PropertyInfo pi = PropertyInfo.builder()
                        .id(propertyName)
                        .value(DateTime.now().toString())
                        .build();

                dataStore.insert(pi);
            }
            tx.commit();
        }
    }

    /**
     * If this method cannot confirm that the current server is the only one, or last one in the cluster then
     * it will return false
     *
     * @return true if this is not a core server, or no other core server runs a different version
     */
    private boolean isLastServerInCluster() {
        // Servers that are not core servers always count as last.
        if (productInformation.getProductType() != ProductInformation.ProductType.VXCORE) {
            return true;
        }

        // Other cores are CORE_SERVER devices with a different id, not deleted, and with no SYSTEM
        // field.
        Query<DeviceInfo> otherCoresQuery = Query.and(
                DeviceInfo.Field.TYPE.isEqualTo(DeviceTypeEnum.CORE_SERVER),
                DeviceInfo.Field.ID.notEqualTo(productInformation.getDeviceId()),
                DeviceInfo.Field.DELETED.isEqualTo(false),
                DeviceInfo.Field.SYSTEM.doesNotExist()
        );
        Set<String> otherCoreVersions = new HashSet<>(dataStore.selectAll(
                new SelectOperation(DeviceInfo.Field.VERSION, String.class, SelectOperation.SelectOp.COLUMN),
                otherCoresQuery));
        // Example: no other core gives true; other versions {"5.0", "5.1"} give false; {"5.1"} on
        // a server at "5.1" gives true.
        if (otherCoreVersions.size() == 0) {
            return true;
        }
        if (otherCoreVersions.size() > 1) {
            return false;
        }
        // With exactly one other version, the result is true only when it equals this server's
        // version.
        return productInformation.getVersion().equals(otherCoreVersions.iterator().next());

    }
}
