package com.meldavik.vms.server.common.caches;

import com.google.inject.Inject;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.db.api.DataCacheById;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.SystemInfo;

import java.util.Optional;

/**
 * Maintain the latest version of DataSourceInfo in memory.
 */
@Component
public class DataSourceInfoCache extends DataCacheById<DataSourceInfo> {

    private final DataStore dataStore;

    @Inject
    public DataSourceInfoCache(DataStore dataStore, Cluster cluster) {
        // Entries are keyed by DataSourceInfo.Field.ID; the trailing 1000 is passed through to
        // DataCacheById unchanged.
        super(dataStore, cluster, "DataSourceInfoCache", DataSourceInfo.class, DataSourceInfo.Field.ID, 1000);
        this.dataStore = dataStore;
    }

    /**
     * The system of a member's data source is read while it is loaded, so the remote handlers can
     * use it after the look-up.
     */
    @Override
    public Optional<DataSourceInfo> get(String key) {
        try (Resource rx = dataStore.beginReadOnlyPreferredBlock()) {
            Optional<DataSourceInfo> dataSource = super.get(key);
            dataSource.flatMap(DataSourceInfo::getSystem).ifPresent(SystemInfo::getName);
            return dataSource;
        }
    }
}
