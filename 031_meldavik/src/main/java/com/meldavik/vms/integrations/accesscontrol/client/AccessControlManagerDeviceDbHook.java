package com.meldavik.vms.integrations.accesscontrol.client;

import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

/**
 * Tells the access control manager of devices added to the data store (an undeleted device counts
 * as added), and of a data store restart, after which its task list is built again. Deleted
 * devices are dropped by the sync itself when it no longer finds them.
 */
class AccessControlManagerDeviceDbHook implements DbHook<DeviceInfo> {

    private final AccessControlManagerImpl manager;

    AccessControlManagerDeviceDbHook(AccessControlManagerImpl manager) {
        this.manager = manager;
    }

    @Override
    public void postInsert(DeviceInfo entity) {
        manager.onDeviceAdded(entity);
    }

    @Override
    public void postUpdate(DeviceInfo original, DeviceInfo modified) {
        if (modified.hasModifiedFields(DeviceInfo.Field.DELETED) && !modified.isDeleted()) {
            manager.onDeviceAdded(modified);
        }
    }

    @Override
    public void postDataStoreRestart() {
        manager.onDataLoss();
    }
}
