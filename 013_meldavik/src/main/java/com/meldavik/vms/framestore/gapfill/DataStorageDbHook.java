/*
 * Reacts to updates of data storage records by reloading the gap-fill background task. It does so
 * only for local storages whose failover or gap-filler settings were among the modified fields.
 */
package com.meldavik.vms.framestore.gapfill;

import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DbHook for filling failover gaps on modification
 *
 */
public class DataStorageDbHook implements DbHook<DataStorageInfo> {

    private static final Logger LOG = LoggerFactory.getLogger(DataStorageDbHook.class);

    /**
     * This task is given at construction and is shared with its creator, and each update that
     * passes both checks calls reload on it.
     */
    private GapFillBackgroundTask backgroundTask;

    public DataStorageDbHook(GapFillBackgroundTask backgroundTask) {
        this.backgroundTask = backgroundTask;
    }

    @Override
    public void postUpdate(DataStorageInfo original, DataStorageInfo modified) {
        // Only local data storages are handled.
        if (!modified.isLocal()) {
            return;
        }

        // Reload only when a failover or gap-filler field was modified
        if (!modified.hasModifiedFields(new Enum[]{DataStorageInfo.Field.FAILOVER_ENABLED, DataStorageInfo.Field.GAP_FILLER,
        									DataStorageInfo.Field.GAP_FILLER_ATTEMPTS, DataStorageInfo.Field.GAP_FILLER_DOWNLOADS, DataStorageInfo.Field.GAP_FILLER_INTERVAL})) {
            return;
        }

        // Reload runs before logging, so the message is written only after reload returns without
        // throwing.
        backgroundTask.reload();
        LOG.info("Started/restarted background task to fill gaps after DataStorage [{}] was modified", modified);
    }
}
