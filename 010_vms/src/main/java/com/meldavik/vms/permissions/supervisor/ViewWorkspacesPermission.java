/*
 * Grants read-only access to data objects, their list, users and the user list. Every permit is
 * READ, and nothing is filtered per object.
 */
package com.meldavik.vms.permissions.supervisor;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.permissions.Permission;
import com.meldavik.vms.permissions.PermissionBase;
import com.meldavik.vms.permissions.Permit;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;

import java.util.Set;

import static com.meldavik.vms.serenity.CrudOperationEnum.READ;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.DATA_OBJECT;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.DATA_OBJECTS;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.USER;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.USERS;

/**
 * View workspaces allows for data object and user read permissions
 */
public class ViewWorkspacesPermission extends PermissionBase {
    /**
     * These are the same four resource types as in SystemWorkspacesPermission, but here
     * DATA_OBJECT is READ only.
     */
    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
            new Permit(DATA_OBJECT, READ),
            new Permit(DATA_OBJECTS, READ),
            new Permit(USER, READ),
            new Permit(USERS, READ)
    );

    /**
     * Passes the fixed permits, the privilege and the children to PermissionBase.
     */
    public ViewWorkspacesPermission(PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
    }
}
