package com.meldavik.vms.recordermanager;

import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

/**
 * Tells the recorder manager of devices added, changed and removed in the database.
 */
public class RecorderManagerDeviceDbHook implements DbHook<DeviceInfo> {

    private final RecorderManagerImpl recorderManager;

    public RecorderManagerDeviceDbHook(RecorderManagerImpl recorderManager) {
        this.recorderManager = recorderManager;
    }

    @Override
    public void postInsert(DeviceInfo entity) {
        recorderManager.onDeviceAdded(entity);
    }

    @Override
    public void postUpdate(DeviceInfo original, DeviceInfo modified) {
        recorderManager.onDeviceModified(original, modified);
    }

    @Override
    public void postRemove(DeviceInfo entity) {
        recorderManager.onDeviceDeleted(entity);
    }
}
