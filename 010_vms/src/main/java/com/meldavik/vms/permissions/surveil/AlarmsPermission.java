/*
 * Grants read on single alarm inputs and on the alarm input list, with no further per-object
 * check.
 */
package com.meldavik.vms.permissions.surveil;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.permissions.Permission;
import com.meldavik.vms.permissions.PermissionBase;
import com.meldavik.vms.permissions.Permit;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;

import java.util.Set;

import static com.meldavik.vms.serenity.CrudOperationEnum.READ;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.ALARM_INPUT;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.ALARM_INPUTS;

/**
 * Alarms allows reading of alarm inputs
 */
public class AlarmsPermission extends PermissionBase {
    /**
     * Both entries carry READ alone, so this set grants no other operation on alarm inputs.
     */
    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
            new Permit(ALARM_INPUT, READ),
            new Permit(ALARM_INPUTS, READ)
    );

    public AlarmsPermission(PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
    }
}
