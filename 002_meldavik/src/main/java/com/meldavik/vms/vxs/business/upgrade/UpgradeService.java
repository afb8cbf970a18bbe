/*
 * Runs the startup task list once the data store and product information references are bound.
 * start builds five RunOnce tasks in a fixed order and passes them to ParallelUtil.doAsynchronous.
 * doTask runs each task, skipping a ONCE task whose completion property already exists. It writes
 * a timestamp property after every task that returns normally.
 */
package com.meldavik.vms.vxs.business.upgrade;

import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.log.AlwaysLogger;
import com.meldavik.vms.util.threading.ParallelUtil;
import com.meldavik.vms.vxpro.business.AddDefaultSchedule;
import com.meldavik.vms.vxpro.business.ConfigureToRecordBothStreams;
import com.meldavik.vms.vxs.db.types.PropertyInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.joda.time.DateTime;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component
public class UpgradeService {

    /**
     * Prefixed to each task's action name to form its completion property name, for example
     * RO_InstallerConfigConsumer.
     */
    private static final String PROPERTY_PREFIX = "RO_";

    private DataStore dataStore;
    private ProductInformation productInformation;

    @Reference
    protected void setDataStore(final DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Reference
    protected void setProductInformation(final ProductInformation productInformation) {
        this.productInformation = productInformation;
    }

    @Activate
    public void start() {
        final List<RunOnce> tasks = new ArrayList<>();
        tasks.add(new AddDevicePasswordKey());
        tasks.add(new AddDefaultSchedule());
        tasks.add(new ConfigureToRecordBothStreams());
        tasks.add(new InstallerConfigConsumer());
        tasks.add(new AddCannedRoles());

        // The whole list is handed over as a single job to ParallelUtil.doAsynchronous rather than
        // being run inside start.
        ParallelUtil.doAsynchronous(() -> doTasks(tasks));
    }

    private void doTasks(Collection<RunOnce> tasks) {
        Suppressor.start().doSuppressedForEach(tasks.stream(), this::doTask).finish();
    }

    private void doTask(final RunOnce task) throws Exception {
        final String propertyName = PROPERTY_PREFIX + task.getActionName();

        // Only ONCE tasks consult the record; ONCE_PER_STARTUP tasks run every time, though their
        // record is still written below.
        if(task.howOftenToRun() == RunOnce.HowOften.ONCE) {
            final Optional<PropertyInfo> existing = dataStore.readOne(PropertyInfo.class,
                    PropertyInfo.Field.NAME.isEqualTo(propertyName));
            if(existing.isPresent()) {
                return;
            }
        }

        AlwaysLogger.log("Performing one time task: {}", task.getActionName());
        // If runTask throws, the record below is not written, so a failed ONCE task is tried again
        // on the next startup.
        task.runTask(productInformation, dataStore);

        // keep track on if we have run this once already
        try (final DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            // Re-reads the property inside the transaction and either overwrites the existing
            // timestamp or inserts a new property, so repeat runs update the same property rather
            // than add another.
            final Optional<PropertyInfo> existing = dataStore.readOne(PropertyInfo.class,
                    PropertyInfo.Field.NAME.isEqualTo(propertyName));
            if (existing.isPresent()) {
                existing.get().setValue(DateTime.now().toString());
            }
            else {
                final PropertyInfo pi = PropertyInfo.builder().name(propertyName).value(DateTime.now().toString()).build();
                dataStore.insert(pi);
            }
            tx.commit();
        }
    }

}
