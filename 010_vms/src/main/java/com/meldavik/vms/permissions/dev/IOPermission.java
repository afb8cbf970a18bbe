/*
 * Declares the permits for a privilege over alarm inputs and relay outputs. Single inputs and
 * outputs get the base-class allOps set, their lists and devices are read-only, and relay triggers
 * get readUpdate. No extra check is added beyond these permits.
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

public class IOPermission extends PermissionBase {

    // Non-top level resource permissions
    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
            new Permit(ResourceTypeEnum.DEVICE, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.DEVICES, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.ALARM_INPUT, allOps),
            new Permit(ResourceTypeEnum.ALARM_INPUTS, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.RELAY_OUTPUT, allOps),
            new Permit(ResourceTypeEnum.RELAY_OUTPUTS, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.RELAY_TRIGGER, readUpdate)
    );

    /**
     * The privilege and the children go to PermissionBase unchanged.
     */
    public IOPermission(PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
    }
}
