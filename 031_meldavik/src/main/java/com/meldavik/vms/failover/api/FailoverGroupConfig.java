package com.meldavik.vms.failover.api;

import java.util.Optional;

import com.meldavik.vms.serenity.types.NewDevice;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

/**
 * Interface for joining a recorder group and probing a new storage.
 */
public interface FailoverGroupConfig {

    void joinGroup(DataStorageInfo dataStorage, DeviceInfo dataSource);

    DataStorageInfo probeVxS(NewDevice newStorage);

    /**
     * Sets the recording load (Mbps) this recorder takes over from failed group members; empty
     * means the default. A group configuration without such a limit has nothing to update.
     */
    default void updateMaxRecordingBitrate(Optional<Integer> maxRecordingMbps) {
    }
}
