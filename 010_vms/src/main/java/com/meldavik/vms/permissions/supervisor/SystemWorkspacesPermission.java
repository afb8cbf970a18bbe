/*
 * Grants all operations on single data objects, and read on the data-object list, on users and on
 * the user list, enforced by the permit set alone.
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
 * System workspaces allows for all data object operations, along with user read.
 */
public class SystemWorkspacesPermission extends PermissionBase {
    /**
     * This set differs from ViewWorkspacesPermission only in DATA_OBJECT, which gets allOps
     * instead of READ.
     */
    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
            new Permit(DATA_OBJECT, allOps),
            new Permit(DATA_OBJECTS, READ),
            new Permit(USER, READ),
            new Permit(USERS, READ)
    );

    /**
     * The privilege and child permissions go unchanged to PermissionBase, together with this
     * class's fixed permits.
     */
    public SystemWorkspacesPermission(PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
    }
}
