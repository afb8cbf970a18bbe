package com.meldavik.vms.failover.api;

import com.meldavik.vms.serenity.types.NewDevice;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

/**
 * Interface for joining a recorder group and probing a new storage.
 */
public interface FailoverGroupConfig {

    void joinGroup(DataStorageInfo dataStorage, DeviceInfo dataSource);

    DataStorageInfo probeVxS(NewDevice newStorage);
}
