/*
 * Grants read-only access to single events and event lists, while hiding any event that carries a
 * source user name. The rule is applied in two places, per object in isPermittedBySubclass and as
 * a query filter in getEventRestrictions.
 */
package com.meldavik.vms.permissions.events;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.auth.api.PermitRequest;
import com.meldavik.vms.permissions.Permission;
import com.meldavik.vms.permissions.PermissionBase;
import com.meldavik.vms.permissions.Permit;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.vxs.db.types.EventInfo;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;

import java.util.Optional;
import java.util.Set;

public class ViewEventsPermission extends PermissionBase {

    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
            new Permit(ResourceTypeEnum.EVENT, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.EVENTS, CrudOperationEnum.READ)
            );

    public ViewEventsPermission(PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
    }

    @Override
    protected boolean isPermittedBySubclass(ResourceTypeEnum resourceType, Optional<Object> resource, Optional<String> resourceId, Optional<String> parentId, CrudOperationEnum op, PermitRequest permitRequest) {
        // Only EventInfo objects are checked; requests without an object, or with an object of
        // another class, pass. Example: an event whose source user name is present returns false,
        // and one where it is empty returns true.
        if (resource.isPresent() && resource.get() instanceof EventInfo) {
            EventInfo obj = (EventInfo) resource.get();
            return !obj.getSourceUserName().isPresent();
        }
        return true;
    }

    @Override
    public Optional<Operation<EventInfo>> getEventRestrictions() {
        // Returned every time, so event queries under this permission include only events with no
        // source user name.
        return Optional.of(EventInfo.Field.SOURCE_USER_NAME.doesNotExist());
    }
}
