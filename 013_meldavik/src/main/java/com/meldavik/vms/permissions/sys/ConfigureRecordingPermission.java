/*
 * Grants recording setup access. Single device assignments, manual recordings, schedules, schedule
 * triggers and time tables get allOps, and one data storage gets readUpdate. The storage, source,
 * device, driver, manual recording, schedule and time table collections, plus a single data
 * source, device and driver, get READ only. The grants are built once as a static immutable set
 * and passed, with the privilege and child permissions, to the PermissionBase constructor.
 */
package com.meldavik.vms.permissions.sys;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.permissions.Permission;
import com.meldavik.vms.permissions.PermissionBase;
import com.meldavik.vms.permissions.Permit;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;

import java.util.Set;

import static com.meldavik.vms.serenity.CrudOperationEnum.READ;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.*;

public class ConfigureRecordingPermission extends PermissionBase {

    /**
     * List of resources that are permitted by this role.
     */
    private static final ImmutableSet<Permit> permits =
        ImmutableSet.of(
                new Permit(DATA_STORAGE, readUpdate),
                new Permit(DATA_STORAGES, READ),
                new Permit(DATA_SOURCE, READ),
                new Permit(DATA_SOURCES, READ),
                new Permit(DEVICE, READ),
                new Permit(DEVICES, READ),
                new Permit(DEVICE_ASSIGNMENTS, READ),
                new Permit(DEVICE_ASSIGNMENT, allOps),
                new Permit(DRIVER, READ),
                new Permit(DRIVERS, READ),
                new Permit(MANUAL_RECORDING, allOps),
                new Permit(MANUAL_RECORDINGS, READ),
                new Permit(SCHEDULES, READ),
                new Permit(SCHEDULE, allOps),
                new Permit(SCHEDULE_TRIGGER, allOps),
                new Permit(TIME_TABLE, allOps),
                new Permit(TIME_TABLES, READ));

    /**
     * Every instance shares the same static permits set, so only the privilege and the children
     * differ between instances.
     */
    public ConfigureRecordingPermission(PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
    }

}
