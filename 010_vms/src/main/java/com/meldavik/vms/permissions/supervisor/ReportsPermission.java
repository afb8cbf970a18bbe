/*
 * Grants create, read and delete on quick reports through a single permit. Update is not listed,
 * and no per-object filter is added.
 */
package com.meldavik.vms.permissions.supervisor;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.permissions.Permission;
import com.meldavik.vms.permissions.PermissionBase;
import com.meldavik.vms.permissions.Permit;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;

import java.util.Set;

import static com.meldavik.vms.serenity.CrudOperationEnum.CREATE;
import static com.meldavik.vms.serenity.CrudOperationEnum.DELETE;
import static com.meldavik.vms.serenity.CrudOperationEnum.READ;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.QUICK_REPORT;

/**
 * Quick reports allows the creation, reading, and deleting of reports
 */
public class ReportsPermission extends PermissionBase {
    /**
     * The three operations are given as separate arguments rather than a shared constant such as
     * allOps.
     */
    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
            new Permit(QUICK_REPORT, CREATE, READ, DELETE)
    );

    public ReportsPermission(PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
    }
}
