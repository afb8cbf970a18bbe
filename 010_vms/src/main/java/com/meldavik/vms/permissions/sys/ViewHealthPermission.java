/*
 * Grants a privilege to view system health. It allows READ and nothing else on thirteen diagnostic
 * resource types, covering assignments, power, backup power, database, events, fan, disks, load,
 * network, retention, storage and temperature. No method is overridden, so the privilege, permits
 * and child permissions go to PermissionBase as they are.
 */
package com.meldavik.vms.permissions.sys;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.permissions.Permission;
import com.meldavik.vms.permissions.PermissionBase;
import com.meldavik.vms.permissions.Permit;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;

import java.util.Set;

/**
 * only requires access to read health
 */
public class ViewHealthPermission extends PermissionBase {

    /**
     * Each permit here is READ-only. To give a new diagnostic type read access under this
     * privilege, add a permit for it to this set.
     */
    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
            new Permit(ResourceTypeEnum.DIAGNOSTIC, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.DIAGNOSTIC_ASSIGNMENTS, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.DIAGNOSTIC_BACKUP_POWER, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.DIAGNOSTIC_DB, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.DIAGNOSTIC_EVENTS, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.DIAGNOSTIC_FAN, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.DIAGNOSTIC_HDD, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.DIAGNOSTIC_LOAD, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.DIAGNOSTIC_NETWORK, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.DIAGNOSTIC_POWER, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.DIAGNOSTIC_RETENTION, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.DIAGNOSTIC_STORAGE, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.DIAGNOSTIC_TEMP, CrudOperationEnum.READ)
    );

    /**
     * Children are forwarded to the base unchanged, and this class adds nothing of its own to
     * them.
     */
    public ViewHealthPermission(final PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
    }
}
