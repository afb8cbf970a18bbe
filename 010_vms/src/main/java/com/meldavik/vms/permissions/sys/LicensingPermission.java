/*
 * Grants a licensing privilege. It allows all operations on features and licenses, and read access
 * to config and devices. It hands this permit set to PermissionBase without overriding anything.
 */
package com.meldavik.vms.permissions.sys;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.permissions.Permission;
import com.meldavik.vms.permissions.PermissionBase;
import com.meldavik.vms.permissions.Permit;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;

import java.util.Set;

public class LicensingPermission extends PermissionBase {

    /**
     * CONFIG and the device types are read-only here, so this privilege alone cannot change them.
     */
    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
            new Permit(ResourceTypeEnum.CONFIG, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.DEVICE, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.DEVICES, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.FEATURE, allOps),
            new Permit(ResourceTypeEnum.LICENSE, allOps)
    );

    public LicensingPermission(final PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
    }
}
