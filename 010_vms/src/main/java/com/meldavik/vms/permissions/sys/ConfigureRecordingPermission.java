/*
 * Grants a privilege to configure recording. It allows read and update on data storage, and all
 * operations on device assignments, manual recordings, schedules and schedule triggers. It also
 * gives read-only access to the storage, assignment, recording and schedule listings and to the
 * data sources, devices and drivers. It adds no checks of its own. The permit set, the privilege
 * and the child permissions all go to PermissionBase.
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

public class ConfigureRecordingPermission extends PermissionBase {

    /**
     * Most list types here are read-only, while their single-item types get wider operations. For
     * example, DEVICE_ASSIGNMENTS allows READ only, but DEVICE_ASSIGNMENT allows allOps.
     */
    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
            new Permit(ResourceTypeEnum.DATA_STORAGE, readUpdate),
            new Permit(ResourceTypeEnum.DATA_STORAGES, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.DATA_SOURCE, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.DATA_SOURCES, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.DEVICE, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.DEVICES, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.DEVICE_ASSIGNMENTS, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.DEVICE_ASSIGNMENT, allOps),
            new Permit(ResourceTypeEnum.DRIVER, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.DRIVERS, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.MANUAL_RECORDING, allOps),
            new Permit(ResourceTypeEnum.MANUAL_RECORDINGS, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.SCHEDULES, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.SCHEDULE, allOps),
            new Permit(ResourceTypeEnum.SCHEDULE_TRIGGER, allOps)
    );

    /**
     * Unlike VideoPermission, this constructor builds no device set from the privilege's
     * restrictions.
     */
    public ConfigureRecordingPermission(final PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
    }
}
