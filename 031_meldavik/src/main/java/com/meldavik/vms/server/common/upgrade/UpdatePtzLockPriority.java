/*
 * Copies each role's priority on its SURVEIL_VIDEO_PTZ privilege onto that role's
 * SURVEIL_VIDEO_PTZ_LOCK privilege, for VXPRO and VXCORE products only. Priorities are first
 * collected by role id inside a read-only block. They are then applied in a separate read-write
 * transaction, and lock privileges of roles without a PTZ privilege keep their priority.
 */
package com.meldavik.vms.server.common.upgrade;

import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.RunOnce;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.types.PermissionIDEnum;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class UpdatePtzLockPriority implements RunOnce {
    private static final Logger LOG = LoggerFactory.getLogger(UpdatePtzLockPriority.class);

    @Override
    public void runTask(ProductInformation productInformation, DataStore dataStore) throws Exception {
        // Other product types return normally without changes, so UpgradeService still records the
        // task as run.
        if (productInformation.getProductType() != ProductInformation.ProductType.VXPRO &&
                productInformation.getProductType() != ProductInformation.ProductType.VXCORE) {
            return;
        }
        LOG.info("Copying priority of /surveil/video/ptz privileges to /surveil/video/ptz/lock privileges");
        // Keyed by role id; if one role has several PTZ privileges, the one read last wins.
        Map<Long, Integer> roleIdToPtzLockPriority = new HashMap<>();
        try (Resource block = dataStore.beginReadOnlyBlock()) {
            dataStore.readAll(PrivilegeInfo.class, PrivilegeInfo.Field.PERMISSION.isEqualTo(PermissionIDEnum
                    .SURVEIL_VIDEO_PTZ))
                    .forEach(privilege -> {
                        roleIdToPtzLockPriority.put(privilege.getRole().getRoleId().get(), privilege.getPriority());
                    });
        }
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            for (PrivilegeInfo ptzLockPrivilege : dataStore.readAll(PrivilegeInfo.class, PrivilegeInfo.Field.PERMISSION
                    .isEqualTo(PermissionIDEnum.SURVEIL_VIDEO_PTZ_LOCK))) {
                // A null result means the lock privilege's role had no PTZ privilege.
                Integer ptzLockPriority = roleIdToPtzLockPriority.get(ptzLockPrivilege.getRole().getRoleId().get());
                if (ptzLockPriority != null) {
                    // Example: a role with PTZ priority 3 and lock priority 10 ends with lock
                    // priority 3 once the commit runs.
                    ptzLockPrivilege.setPriority(ptzLockPriority);
                }
            }
            tx.commit();
        }
        LOG.info("Done copying priority of /surveil/video/ptz privileges to /surveil/video/ptz/lock privileges");
    }

    @Override
    public String getActionName() {
        return "UpdatePtzLockPriority";
    }

    @Override
    public HowOften howOftenToRun() {
        // Once a run is recorded under its action name, UpgradeService skips this task on later
        // starts.
        return HowOften.ONCE;
    }

}
