package com.meldavik.vms.server.common.caches;

import com.google.inject.Inject;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.db.api.DataCacheById;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

/**
 * Maintain the latest version of DeviceInfo in memory.
 */
@Component
public class DeviceInfoCache extends DataCacheById<DeviceInfo> {

    @Inject
    public DeviceInfoCache(DataStore dataStore, Cluster cluster) {
        super(dataStore, cluster, "DeviceInfoCache", DeviceInfo.class, DeviceInfo.Field.ID, 1000);
    }
}
