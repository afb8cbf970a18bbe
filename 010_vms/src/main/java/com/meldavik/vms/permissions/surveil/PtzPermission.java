/*
 * Grants update and read on PTZ controllers, patterns and presets, plus read on the pattern and
 * preset lists, enforced by the permit set alone.
 */
package com.meldavik.vms.permissions.surveil;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.permissions.Permission;
import com.meldavik.vms.permissions.PermissionBase;
import com.meldavik.vms.permissions.Permit;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;

import java.util.Set;

import static com.meldavik.vms.serenity.CrudOperationEnum.READ;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.PTZ_CONTROLLER;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.PTZ_PATTERN;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.PTZ_PATTERNS;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.PTZ_PRESET;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.PTZ_PRESETS;

/**
 * Ptz allows for readUpdate of ptz controllers, patterns, and presets, along with reading of the pattern and
 * preset lists.
 */
public class PtzPermission extends PermissionBase {
    /**
     * These are the same five resource types as in ManagePtzPermission, but patterns and presets
     * get readUpdate where that class grants allOps.
     */
    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
            new Permit(PTZ_CONTROLLER, readUpdate),
            new Permit(PTZ_PATTERN, readUpdate),
            new Permit(PTZ_PRESET, readUpdate),
            new Permit(PTZ_PATTERNS, READ),
            new Permit(PTZ_PRESETS, READ)
    );

    /**
     * Passes the fixed permits, the privilege and the children to PermissionBase.
     */
    public PtzPermission(PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
    }
}
