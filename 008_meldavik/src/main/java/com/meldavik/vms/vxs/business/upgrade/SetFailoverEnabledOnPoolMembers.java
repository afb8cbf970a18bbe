/*
 * One-time upgrade task that copies the local recorder's failover setup to the other storages. If
 * the local storage has failover enabled and belongs to a pool, each non-local storage with no
 * failover monitors gets failover enabled and joins that same pool. All reads and writes share one
 * transaction.
 */
package com.meldavik.vms.vxs.business.upgrade;

import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.RunOnce;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.FailoverPoolInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class SetFailoverEnabledOnPoolMembers implements RunOnce {

    private static final Logger LOG = LoggerFactory.getLogger(SetFailoverEnabledOnPoolMembers.class);

    public void runTask(ProductInformation product, DataStore datastore) throws Exception {
        try (final DbTransaction tx = datastore.beginReadWriteTransaction()) {
            // Requires a local storage record; Optional.get throws NoSuchElementException when
            // there is none.
            final DataStorageInfo localRecorder = datastore
                    .readOne(DataStorageInfo.class, DataStorageInfo.Field.LOCAL.isEqualTo(true))
                    .get();
            // When the local storage has failover disabled or has no pool, nothing is changed and
            // the transaction is never committed.
            if (localRecorder.isFailoverEnabled() && localRecorder.getFailoverPool().isPresent()) {
                LOG.info("Ensuring failoverEnabled is set to TRUE on all pool members");
                datastore
                        .readAll(DataStorageInfo.class, DataStorageInfo.Field.LOCAL.isEqualTo(false))
                        .forEach(ds -> {
                            // Storages that already have failover monitors are left untouched.
                            if (ds.getFailoverMonitors().isEmpty()) {
                                LOG.info("Setting failoverEnabled to TRUE on pool member {}", ds.getDevices());
                                ds.setFailoverEnabled(true).setFailoverPool(localRecorder.getFailoverPool().get());
                            }
                        });
                tx.commit();
                LOG.info("Done ensuring failoverEnabled is set to TRUE on all pool members");
            }
        }
    }

    public String getActionName() {
        return "SetFailoverEnabledOnPoolMembers";
    }

    public HowOften howOftenToRun() {
        return HowOften.ONCE;
    }
}
