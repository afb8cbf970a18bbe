/*
 * Grants a server-administration privilege. It allows all operations on config, server, time and
 * storage config and on database backups. It allows read and update on the system, single data
 * sources and the backup list, and read-only on the data-source list. It relies entirely on
 * PermissionBase for decisions.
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

public class ServersPermission extends PermissionBase {

    /**
     * DB_BACKUPS gets readUpdate here, while DATA_SOURCES is READ only. CONFIG_TIME also appears
     * in SetLocalePermission with the same allOps grant.
     */
    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
            new Permit(ResourceTypeEnum.SYSTEM, readUpdate),
            new Permit(ResourceTypeEnum.CONFIG, allOps),
            new Permit(ResourceTypeEnum.CONFIG_SERVER, allOps),
            new Permit(ResourceTypeEnum.CONFIG_TIME, allOps),
            new Permit(ResourceTypeEnum.CONFIG_VX_STORAGE, allOps),
            new Permit(ResourceTypeEnum.DATA_SOURCES, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.DATA_SOURCE, readUpdate),
            new Permit(ResourceTypeEnum.DB_BACKUP, allOps),
            new Permit(ResourceTypeEnum.DB_BACKUPS, readUpdate)
    );

    public ServersPermission(final PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
    }
}
