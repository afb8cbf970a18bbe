/*
 * Defines a permission with a single permit, USER_AUTH with allOps, and passes that set, the
 * privilege and the child permissions to PermissionBase. It adds no further checks of its own.
 */
package com.meldavik.vms.permissions.usr;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.permissions.Permission;
import com.meldavik.vms.permissions.PermissionBase;
import com.meldavik.vms.permissions.Permit;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;

import java.util.Set;

public class AssignRolesPermission extends PermissionBase {

    /**
     * Static, so every instance shares this one immutable set.
     */
    private final static ImmutableSet<Permit> permits = ImmutableSet.of(new Permit(ResourceTypeEnum.USER_AUTH, allOps));

    public AssignRolesPermission(PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
    }
}
