/*
 * Gives an update privilege read access to CONFIG only, with no extra subclass check; the
 * privilege and the children go to PermissionBase unchanged.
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

public class UpdatePermission extends PermissionBase {

    /**
     * The set holds this single permit; no other resource type appears in it.
     */
    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
            new Permit(ResourceTypeEnum.CONFIG, CrudOperationEnum.READ));

    public UpdatePermission(PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
    }
}
