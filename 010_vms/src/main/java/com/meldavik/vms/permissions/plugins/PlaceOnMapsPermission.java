package com.meldavik.vms.permissions.plugins;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.permissions.Permission;
import com.meldavik.vms.permissions.PermissionBase;
import com.meldavik.vms.permissions.Permit;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;

import java.util.Set;

import static com.meldavik.vms.serenity.CrudOperationEnum.READ;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.MARKER;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.MARKERS;

/**
 * Place on maps allows creating, moving and removing the markers on maps.
 */
public class PlaceOnMapsPermission extends PermissionBase {

    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
            new Permit(MARKER, allOps),
            new Permit(MARKERS, READ)
    );

    public PlaceOnMapsPermission(PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
    }
}
