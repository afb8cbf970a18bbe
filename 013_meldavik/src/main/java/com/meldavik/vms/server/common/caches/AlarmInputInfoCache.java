package com.meldavik.vms.server.common.caches;

import com.google.inject.Inject;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.db.api.DataCacheById;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.vxs.db.types.AlarmInputInfo;

/**
 * Maintain the latest version of AlarmInputInfo in memory.
 */
@Component
public class AlarmInputInfoCache extends DataCacheById<AlarmInputInfo> {

    @Inject
    public AlarmInputInfoCache(DataStore dataStore, Cluster cluster) {
        super(dataStore, cluster, "AlarmInputInfoCache", AlarmInputInfo.class, AlarmInputInfo.Field.ID, 1000);
    }
}
