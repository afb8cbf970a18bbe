package com.meldavik.vms.assignment.api;

import com.google.common.base.MoreObjects;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;

/**
 * A data source this node records, together with the recorder (data storage) it is recorded for:
 * the local recorder, or a failed pool member while acting as failover monitor.
 */
public class ManagedDataSource {

    private final DataSourceInfo dataSource;
    private final DataStorageInfo dataStorage;

    public ManagedDataSource(DataSourceInfo dataSource, DataStorageInfo dataStorage) {
        this.dataSource = dataSource;
        this.dataStorage = dataStorage;
    }

    public DataSourceInfo getDataSource() {
        return dataSource;
    }

    public DataStorageInfo getDataStorage() {
        return dataStorage;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("dataSource", dataSource.getId())
                .add("dataStorage", dataStorage.getId())
                .toString();
    }
}
