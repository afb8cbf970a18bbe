package com.meldavik.vms.permissions.usr;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.permissions.Permission;
import com.meldavik.vms.permissions.PermissionBase;
import com.meldavik.vms.permissions.Permit;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;

import java.util.Set;

import static com.meldavik.vms.serenity.CrudOperationEnum.READ;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.PERMISSION_SCHEMA;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.PRIVILEGE;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.PRIVILEGES;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.ROLE;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.ROLES;

/**
 * Manage roles allows creating, changing and deleting roles and the privileges they grant.
 */
public class ManageRolesPermission extends PermissionBase {

    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
            new Permit(ROLE, allOps),
            new Permit(ROLES, READ),
            new Permit(PRIVILEGE, allOps),
            new Permit(PRIVILEGES, READ),
            new Permit(PERMISSION_SCHEMA, READ)
    );

    public ManageRolesPermission(PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
    }
}
