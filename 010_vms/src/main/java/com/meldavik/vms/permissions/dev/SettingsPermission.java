/*
 * Declares the permits for a settings privilege covering configuration, data sources, database
 * backups, devices and logs. The DATA_SOURCES, DEVICES and LOGS collections are read-only while
 * their single items get wider sets. DB_BACKUPS is the exception and takes readUpdate.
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

public class SettingsPermission extends PermissionBase {

    /**
     * DEVICE gets allOps here with no device-type filter. Unlike DisplaysPermission, this
     * privilege is therefore not narrowed to UI and MONITOR devices.
     */
    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
            // top level
            new Permit(ResourceTypeEnum.CONFIG, allOps),
            new Permit(ResourceTypeEnum.CONFIG_VX_STORAGE, allOps),
            new Permit(ResourceTypeEnum.CONFIG_TIME, allOps),
            new Permit(ResourceTypeEnum.DATA_SOURCES, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.DATA_SOURCE, readUpdate),
            new Permit(ResourceTypeEnum.DATA_SOURCE_ENABLED, allOps),
            new Permit(ResourceTypeEnum.DB_BACKUPS, readUpdate),
            new Permit(ResourceTypeEnum.DB_BACKUP, allOps),
            new Permit(ResourceTypeEnum.DEVICES, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.DEVICE, allOps),
            new Permit(ResourceTypeEnum.LOGS, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.LOG, allOps));

    public SettingsPermission(PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
    }
}
