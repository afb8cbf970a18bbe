/*
 * Grants read-only access to the diagnostic root and its sub-resources: assignments, backup power,
 * database, events, fan, disk, load, network, power, retention, storage and temperature. It also
 * covers single gaps and gap collections. The set is built once as a static immutable set and
 * handed to the PermissionBase constructor. No entry grants create, update or delete.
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

public class ViewHealthPermission extends PermissionBase {

    private static final ImmutableSet<Permit> permits =
            ImmutableSet.of(
                    new Permit(DIAGNOSTIC, READ),
                    new Permit(DIAGNOSTIC_ASSIGNMENTS, READ),
                    new Permit(DIAGNOSTIC_BACKUP_POWER, READ),
                    new Permit(DIAGNOSTIC_DB, READ),
                    new Permit(DIAGNOSTIC_EVENTS, READ),
                    new Permit(DIAGNOSTIC_FAN, READ),
                    new Permit(DIAGNOSTIC_HDD, READ),
                    new Permit(DIAGNOSTIC_LOAD, READ),
                    new Permit(DIAGNOSTIC_NETWORK, READ),
                    new Permit(DIAGNOSTIC_POWER, READ),
                    new Permit(DIAGNOSTIC_RETENTION, READ),
                    new Permit(DIAGNOSTIC_STORAGE, READ),
                    new Permit(DIAGNOSTIC_TEMP, READ),
                    new Permit(GAP, READ),
                    new Permit(GAPS, READ));

    /**
     * All instances share the one permits set, and the privilege and children given here are
     * forwarded to the base constructor with it.
     */
    public ViewHealthPermission(PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
    }

}
