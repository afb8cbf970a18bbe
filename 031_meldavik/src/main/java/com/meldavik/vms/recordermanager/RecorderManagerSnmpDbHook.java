package com.meldavik.vms.recordermanager;

import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.serenity.types.DataStorageTypeEnum;
import com.meldavik.vms.vxs.db.types.SnmpConfigInfo;

/**
 * Pushes a changed SNMP configuration to the VxS recorders: a change brings their next config
 * sync forward, and the config sync writes the SNMP settings to each VxS.
 */
public class RecorderManagerSnmpDbHook implements DbHook<SnmpConfigInfo> {

    private final RecorderManagerImpl recorderManager;

    public RecorderManagerSnmpDbHook(RecorderManagerImpl recorderManager) {
        this.recorderManager = recorderManager;
    }

    @Override
    public void postInsert(SnmpConfigInfo entity) {
        recorderManager.triggerConfigSync(DataStorageTypeEnum.VXS);
    }

    @Override
    public void postUpdate(SnmpConfigInfo original, SnmpConfigInfo modified) {
        recorderManager.triggerConfigSync(DataStorageTypeEnum.VXS);
    }
}
