/*
 * Grants a locale privilege. It allows all operations on time config and read-only access to
 * config, and passes these two permits to PermissionBase.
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

public class SetLocalePermission extends PermissionBase {

    /**
     * Only CONFIG_TIME can be changed. Other config is only readable under this privilege.
     */
    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
            new Permit(ResourceTypeEnum.CONFIG, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.CONFIG_TIME, allOps)
    );

    public SetLocalePermission(final PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
    }
}
