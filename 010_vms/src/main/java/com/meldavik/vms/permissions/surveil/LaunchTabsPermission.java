/*
 * Grants reading of devices, creation of events, and update and read on monitors and monitor
 * cells. isPermittedBySubclass narrows event checks, so only creating an event whose situation
 * type equals the system client push type is allowed. Any other operation on an event object is
 * refused.
 */
package com.meldavik.vms.permissions.surveil;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.permissions.Permission;
import com.meldavik.vms.permissions.PermissionBase;
import com.meldavik.vms.permissions.Permit;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.vxs.db.types.EventInfo;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;

import java.util.Optional;
import java.util.Set;

import static com.meldavik.vms.serenity.CrudOperationEnum.CREATE;
import static com.meldavik.vms.serenity.CrudOperationEnum.READ;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.DEVICE;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.DEVICES;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.EVENT;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.MONITOR;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.MONITORS;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.MONITOR_CELL;

/**
 * Launch tabs allows reading of devices, creation of events, readUpdate of monitors and monitor cells, and reading
 * of the monitor list. Any events allowed must be of the system client push situation type.
 */
public class LaunchTabsPermission extends PermissionBase {
    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
            new Permit(DEVICE, READ),
            new Permit(DEVICES, READ),
            new Permit(EVENT, CREATE),
            new Permit(MONITOR, readUpdate),
            new Permit(MONITORS, READ),
            new Permit(MONITOR_CELL, readUpdate)
    );

    public LaunchTabsPermission(PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
    }

    @Override
    protected boolean isPermittedBySubclass(ResourceTypeEnum resourceType, Optional<Object> resource, Optional<String> resourceId, Optional<String> parentId, CrudOperationEnum op) {
        // The cast is unchecked, so the resource for EVENT is expected to be an EventInfo. An
        // EVENT check with no resource object skips this block and is allowed.
        if (resourceType == EVENT && resource.isPresent()) {
            // event can't be of normal type, must be push
            EventInfo event = (EventInfo) resource.get();
            String situation = event.getSituationType();
            if (op == CREATE) {
                // Only an exact match with the type string of SYSTEM_CLIENT_PUSH passes.
                return situation.equals(InternalSituationTypeEnum.SYSTEM_CLIENT_PUSH.getType());
            } else {
                // Any operation other than CREATE on an event object is refused here.
                return false;
            }
        }
        // Checks on devices, monitors and monitor cells are not filtered further.
        return true;
    }
}
