/*
 * Grants read-only access to single events and to the event list. The subclass hook then hides any
 * event that records a user as its source.
 */
package com.meldavik.vms.permissions.events;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.permissions.Permission;
import com.meldavik.vms.permissions.PermissionBase;
import com.meldavik.vms.permissions.Permit;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.vxs.db.types.EventInfo;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;

import java.util.Optional;
import java.util.Set;

public class ViewEventsPermission extends PermissionBase {

    // Non-top level resource permissions
    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
            new Permit(ResourceTypeEnum.EVENT, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.EVENTS, CrudOperationEnum.READ));

    public ViewEventsPermission(PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
    }

    /**
     * User can only see non-user originated events.
     */
    @Override
    protected boolean isPermittedBySubclass(ResourceTypeEnum resourceType,
                                         Optional<Object> resource,
                                         Optional<String> resourceId,
                                         Optional<String> parentId,
                                         CrudOperationEnum op) {
        // Only EventInfo objects are inspected. A check by id alone, a check on EVENTS, or a check
        // with another object type returns true. For example, an event whose getSourceUserName is
        // empty passes and one that names a user fails.
        if (resource.isPresent() && resource.get() instanceof EventInfo) {
            EventInfo obj = (EventInfo) resource.get();
            return !obj.getSourceUserName().isPresent();
        }
        return true;
    }
}
