/*
 * Grants input/output access: read on devices and the device list; every operation on single
 * access points, alarm inputs and relay outputs; read on their lists; and read and update on relay
 * triggers. No checks or restriction methods are overridden, so the permit set is all this class
 * adds to PermissionBase.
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

    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
            new Permit(ResourceTypeEnum.DEVICE, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.DEVICES, CrudOperationEnum.READ),

            new Permit(ResourceTypeEnum.ACCESS_POINT, allOps),
            new Permit(ResourceTypeEnum.ACCESS_POINTS, CrudOperationEnum.READ),

            new Permit(ResourceTypeEnum.ALARM_INPUT, allOps),
            new Permit(ResourceTypeEnum.ALARM_INPUTS, CrudOperationEnum.READ),

            new Permit(ResourceTypeEnum.RELAY_OUTPUT, allOps),
            new Permit(ResourceTypeEnum.RELAY_OUTPUTS, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.RELAY_TRIGGER, readUpdate)
    );

    /**
     * The permit set is static and shared, so every instance grants the same operations; only the
     * privilege and children differ.
     */
    public IOPermission(PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
    }
}
