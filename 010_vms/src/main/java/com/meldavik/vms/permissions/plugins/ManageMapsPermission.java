package com.meldavik.vms.permissions.plugins;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.permissions.Permission;
import com.meldavik.vms.permissions.PermissionBase;
import com.meldavik.vms.permissions.Permit;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;

import java.util.Set;

import static com.meldavik.vms.serenity.CrudOperationEnum.READ;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.DRAWING;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.DRAWINGS;

/**
 * Manage maps allows creating, changing and deleting the maps (drawings) themselves.
 */
public class ManageMapsPermission extends PermissionBase {

    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
            new Permit(DRAWING, allOps),
            new Permit(DRAWINGS, READ)
    );

    public ManageMapsPermission(PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
    }
}
