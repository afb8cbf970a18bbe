/*
 * Grants read on single events and on the event list. Single-event checks are narrowed to events
 * that record a source user name, so an event without one is refused.
 */
package com.meldavik.vms.permissions.supervisor;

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

import static com.meldavik.vms.serenity.CrudOperationEnum.READ;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.EVENT;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.EVENTS;

/**
 * Audit events permission allows for reading events that have a source user
 */
public class AuditEventsPermission extends PermissionBase {
    /**
     * Both entries are READ only, and no other operation is listed.
     */
    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
            new Permit(EVENT, READ),
            new Permit(EVENTS, READ)
    );

    public AuditEventsPermission(PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
    }

    @Override
    protected boolean isPermittedBySubclass(ResourceTypeEnum resourceType, Optional<Object> resource, Optional<String> resourceId, Optional<String> parentId, CrudOperationEnum op) {
        // The filter applies only when the resource object is an EventInfo. An EVENT check made by
        // id alone, with no object, is passed.
        if (resourceType == EVENT && resource.isPresent() && resource.get() instanceof EventInfo) {
            // must have source user set
            EventInfo obj = (EventInfo) resource.get();
            return obj.getSourceUserName().isPresent();
        }
        // Checks on the EVENTS list and on any other type are not filtered here.
        return true;
    }
}
