package com.meldavik.vms.permissions.events;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.permissions.Permission;
import com.meldavik.vms.permissions.PermissionBase;
import com.meldavik.vms.permissions.Permit;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;

import java.util.Set;

import static com.meldavik.vms.serenity.CrudOperationEnum.READ;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.EVENT;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.EVENTS;

/**
 * Handle events allows reading events and updating them (acknowledging); events are not created or
 * deleted through it.
 */
public class HandleEventsPermission extends PermissionBase {

    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
            new Permit(EVENT, readUpdate),
            new Permit(EVENTS, READ)
    );

    public HandleEventsPermission(PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
    }
}
