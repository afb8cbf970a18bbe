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
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.MARKER;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.MARKERS;

/**
 * View maps allows reading maps (drawings) and the markers placed on them. A restriction names the
 * drawings; markers are checked by the drawing they belong to.
 */
public class ViewMapsPermission extends PermissionBase {

    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
            new Permit(DRAWING, READ),
            new Permit(DRAWINGS, READ),
            new Permit(MARKER, READ),
            new Permit(MARKERS, READ)
    );

    public ViewMapsPermission(PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
    }
}
