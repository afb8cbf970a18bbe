/*
 * Runs the migration in a fixed order: devices, then volumes, then files using the volume map from
 * the previous step, then pruning and encoder renumbering. Pruning must follow file migration
 * because it counts the segments that step creates. A cached thread pool is placed on the shared
 * context for the run and shut down whatever the outcome. Any exception is logged and rethrown as
 * IllegalStateException.
 */
package com.meldavik.vms.ds.migration;

import com.meldavik.vms.vxs.db.types.VolumeInfo;

import java.util.Map;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DigitalSentryDataMigrator {

    private static final Logger LOG = LoggerFactory.getLogger(DigitalSentryDataMigrator.class);
    /**
     * This initial instance is always replaced by the constructor's argument.
     */
    private MigrationContext context = new MigrationContext();

    public DigitalSentryDataMigrator(MigrationContext context) {
        this.context = context;
    }

    public void run() {
        LOG.info("Begining migration");
        context.executor = Executors.newCachedThreadPool();

        try {
            DeviceDataMigrator deviceDataMigrator = new DeviceDataMigrator(context);
            deviceDataMigrator.migrate();
            Map<Long, VolumeInfo> volumesByDsStorageId = new VolumeDataMigrator(context).migrate();
            new FileDataMigrator(context, volumesByDsStorageId).migrate();
            deviceDataMigrator.removeDevicesWithNoRecordings();
            deviceDataMigrator.fixupEnc5516IfPresent();
        } catch (Exception ex) {
            LOG.warn("Problem", ex);
            throw new IllegalStateException("DigitalSENTRY migration did not complete", ex);
        } finally {
            LOG.info("Done!");
            // shutdownNow also interrupts any tasks still running on the pool, including after a
            // failure.
            context.executor.shutdownNow();
        }
    }
}
