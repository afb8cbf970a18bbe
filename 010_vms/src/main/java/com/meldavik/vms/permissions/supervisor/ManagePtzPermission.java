/*
 * Grants PTZ management through the permit set alone: update and read on controllers, all
 * operations on patterns and presets, and read on the two lists. The class has no
 * isPermittedBySubclass override, so it adds no per-object filtering.
 */
package com.meldavik.vms.permissions.supervisor;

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
 * Manage Ptz allows for readUpdate of ptz controllers, all operations on ptz patterns and presets,
 * and reading of their lists.
 */
public class ManagePtzPermission extends PermissionBase {
    /**
     * Patterns and presets get allOps here, where PtzPermission grants them only readUpdate.
     */
    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
            new Permit(PTZ_CONTROLLER, readUpdate),
            new Permit(PTZ_PATTERN, allOps),
            new Permit(PTZ_PRESET, allOps),
            new Permit(PTZ_PATTERNS, READ),
            new Permit(PTZ_PRESETS, READ)
    );

    /**
     * Hands this class's fixed permits, with the given privilege and children, to PermissionBase.
     */
    public ManagePtzPermission(PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
    }
}
