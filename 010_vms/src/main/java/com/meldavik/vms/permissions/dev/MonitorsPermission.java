/*
 * Declares the permits for a monitor privilege. The monitor and monitor-wall lists are read-only,
 * single monitors, positions and walls get the base-class allOps set, and cells get readUpdate. No
 * check is overridden, so this class adds nothing beyond the permit table and the privilege handed
 * to PermissionBase.
 */
package com.meldavik.vms.permissions.dev;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.permissions.Permission;
import com.meldavik.vms.permissions.PermissionBase;
import com.meldavik.vms.permissions.Permit;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;

import java.util.Set;

public class MonitorsPermission extends PermissionBase {

    // Non-top level resource permissions
    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
            new Permit(ResourceTypeEnum.MONITORS, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.MONITOR, allOps),
            new Permit(ResourceTypeEnum.MONITOR_CELL, readUpdate),
            new Permit(ResourceTypeEnum.MONITOR_POSITION, allOps),
            new Permit(ResourceTypeEnum.MONITOR_WALLS, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.MONITOR_WALL, allOps));

    public MonitorsPermission(PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
    }
}
