/*
 * Grants all operations on PTZ presets only, with no list or controller access and no per-object
 * filter.
 */
package com.meldavik.vms.permissions.surveil;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.permissions.Permission;
import com.meldavik.vms.permissions.PermissionBase;
import com.meldavik.vms.permissions.Permit;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;

import java.util.Set;

import static com.meldavik.vms.serenity.types.ResourceTypeEnum.PTZ_PRESET;

/**
 * Ptz config allows for the creation, reading, updating, and deleting of ptz presets
 */
public class PtzConfigPermission extends PermissionBase {
    /**
     * This is a single permit, and the preset list PTZ_PRESETS is not included.
     */
    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
            new Permit(PTZ_PRESET, allOps)
    );

    public PtzConfigPermission(PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
    }
}
