package com.meldavik.vms.server.common.caches;

import com.google.inject.Inject;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.db.api.DataCacheById;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;

/**
 * Maintain the latest version of DataSourceInfo in memory.
 */
@Component
public class DataSourceInfoCache extends DataCacheById<DataSourceInfo> {

    @Inject
    public DataSourceInfoCache(DataStore dataStore, Cluster cluster) {
        // Entries are keyed by DataSourceInfo.Field.ID; the trailing 1000 is passed through to
        // DataCacheById unchanged.
        super(dataStore, cluster, "DataSourceInfoCache", DataSourceInfo.class, DataSourceInfo.Field.ID, 1000);
    }
}
