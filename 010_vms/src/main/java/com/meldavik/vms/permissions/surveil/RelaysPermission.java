/*
 * Grants read on relay outputs and their list, and update and read on relay triggers, with no
 * per-object filter.
 */
package com.meldavik.vms.permissions.surveil;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.permissions.Permission;
import com.meldavik.vms.permissions.PermissionBase;
import com.meldavik.vms.permissions.Permit;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;

import java.util.Set;

import static com.meldavik.vms.serenity.CrudOperationEnum.READ;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.RELAY_OUTPUT;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.RELAY_OUTPUTS;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.RELAY_TRIGGER;

/**
 * All relay branch allows for reading of relays, readUpdate of relay trigger
 */
public class RelaysPermission extends PermissionBase {
    /**
     * RELAY_TRIGGER is the only entry that goes beyond READ. readUpdate is a constant inherited
     * from PermissionBase.
     */
    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
            new Permit(RELAY_OUTPUT, READ),
            new Permit(RELAY_OUTPUTS, READ),
            new Permit(RELAY_TRIGGER, readUpdate)
    );

    public RelaysPermission(PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
    }
}
