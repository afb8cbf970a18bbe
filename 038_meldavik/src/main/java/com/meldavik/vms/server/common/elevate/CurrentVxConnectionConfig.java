/*
 * Cluster-aware cache of the single VxConnectionConfigInfo row, built on SingletonDataCache, from
 * which the other elevate classes read the current status and remote connection ID. On activation,
 * start inserts a row with status DISCONNECTED if none exists, so later readers find a row.
 * getConfig returns the cached row or throws IllegalStateException when there is none.
 */
package com.meldavik.vms.server.common.elevate;

import com.google.inject.Inject;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.api.SingletonDataCache;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.types.ConnectionStatusEnum;
import com.meldavik.vms.vxs.db.types.VxConnectionConfigInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
class CurrentVxConnectionConfig extends SingletonDataCache<VxConnectionConfigInfo> {

    private static final Logger LOG = LoggerFactory.getLogger(CurrentVxConnectionConfig.class);

    private final DataStore dataStore;

    @Inject
    public CurrentVxConnectionConfig(DataStore dataStore, Cluster cluster) {
        super(dataStore, cluster, CurrentVxConnectionConfig.class.getSimpleName(), VxConnectionConfigInfo.class);
        this.dataStore = dataStore;
    }

    @Activate
    public void start() {
        // Ensure a configuration row exists
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            // The read and the conditional insert share one read-write transaction, so the
            // existence check and the insert are committed together.
            VxConnectionConfigInfo config = dataStore.readOne(VxConnectionConfigInfo.class).orElse(null);
            if (config == null) {
                config = VxConnectionConfigInfo.builder()
                    .status(ConnectionStatusEnum.DISCONNECTED)
                    .build();
                dataStore.insert(config);
                LOG.info("Created default VX connection configuration");
            }
            else {
                LOG.debug("VX connection configuration already exists");
            }
            tx.commit();
        }
    }

    public VxConnectionConfigInfo getConfig() {
        // Throws IllegalStateException when the cache holds no row, for example before start has
        // created one.
        return get().orElseThrow(IllegalStateException::new);
    }

}
