/*
 * Builds the default permission given to one user, bound to a UserInfo. It passes
 * PermissionTreeBuilder.fakePrivilege and an empty child set to PermissionBase. The subclass hook
 * then narrows the broad permit table: users act only on their own record and reach data objects,
 * tags, sessions and subscriptions only under their own id. Events are read or created only when
 * their situation type fits client prefixes.
 */
package com.meldavik.vms.permissions.internal;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.permissions.PermissionBase;
import com.meldavik.vms.permissions.PermissionTreeBuilder;
import com.meldavik.vms.permissions.Permit;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.vxs.db.types.EventInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserPermission extends PermissionBase {

    private static final Logger LOG = LoggerFactory.getLogger(UserPermission.class);

    /**
     * Entries with a trailing note get extra checks in isPermittedBySubclass. The other entries
     * pass the hook unless the resource object is an EventInfo.
     */
    private static ImmutableSet<Permit> permits = ImmutableSet.of(
            new Permit(ResourceTypeEnum.DATA_OBJECTS, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.DATA_OBJECT_PRIVATE, allOps), // additional constraint on strs
            new Permit(ResourceTypeEnum.DATA_OBJECT, allOps), // additional constraint on parent
            new Permit(ResourceTypeEnum.DATA_SESSION, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.DATA_SESSIONS, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.DEVICE_SEARCH_STATUS, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.EVENTS, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.EVENT, CrudOperationEnum.READ, CrudOperationEnum.CREATE), // additional constraint on type
            new Permit(ResourceTypeEnum.EVENT_SUBSCRIPTIONS, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.EVENT_SUBSCRIPTION, allOps), // additional constraint on parent
            new Permit(ResourceTypeEnum.EXPORT_PLAYER, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.EXPORT_PLAYERS, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.LICENSE, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.MEMBER, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.MEMBERS, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.NOTIFICATION_REQUEST, CrudOperationEnum.CREATE),
            new Permit(ResourceTypeEnum.PERMISSION_SCHEMA, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.PRIVILEGE, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.PRIVILEGES, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.RESOURCES, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.RESOURCE_RELS, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.SITUATION, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.SITUATIONS, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.SYSTEM, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.TAG, allOps), // additional constraint on record
            new Permit(ResourceTypeEnum.TAG_PRIVATE, allOps), // additional constraint on strs
            new Permit(ResourceTypeEnum.TAGS, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.USER, readUpdate)); // additional constraint on id


    /**
     * This is the user every self-only check compares ids against; it is set once in the
     * constructor.
     */
    private UserInfo user;

    public UserPermission(UserInfo user) {
        super(PermissionTreeBuilder.fakePrivilege, permits, ImmutableSet.of());
        this.user = user;
    }

    @Override
    protected boolean isPermittedBySubclass(ResourceTypeEnum resourceType,
                                            Optional<Object> resource,
                                            Optional<String> id,
                                            Optional<String> parentId,
                                            CrudOperationEnum op) {
        LOG.trace("Applying default user permission");
        switch (resourceType) {
            case USER:
                // Can only operate on yourself.
                if (id.isPresent()) {
                    // With an id, only the user's own record passes, and never for DELETE. For
                    // example, a READ on another user's id fails even though USER is in the
                    // permits.
                    return id.get().equals(user.getId()) && op != CrudOperationEnum.DELETE;
                }
                // Without an id, only read and update are allowed.
                return (op == CrudOperationEnum.READ || op == CrudOperationEnum.UPDATE);

            // The hook adds no limit for these two types, for any operation, parent or resource.
            case DATA_OBJECT_PRIVATE:
            case TAG_PRIVATE:
                // We only apply these if the strs are correct
                return true;

            case DATA_OBJECT:
            case TAG:
                // Without a parent only reads are allowed; with one,
                // the parent must be the user.
                if (parentId.isPresent()) {
                    // With a parent, any operation, DELETE included, passes when the parent id is
                    // the user's id. A TAG under the user's own id may be deleted; a TAG under
                    // another id may not.
                    return parentId.get().equals(user.getId());
                }
                // A parentless CREATE, UPDATE or DELETE on DATA_OBJECT or TAG is refused.
                return (op == CrudOperationEnum.READ);

            // Any operation other than READ fails first, even on the user's own sessions.
            case DATA_SESSION:
                // Can get sessions for yourself or as global.
                return op == CrudOperationEnum.READ && ((!parentId.isPresent()) || parentId.get().equals(user.getId()));

            case EVENT_SUBSCRIPTION:
                // With a parent, only subscriptions under the user; without one, only when no resource is given.
                return parentId.isPresent() ? parentId.get().equals(user.getId()) :
                       (!resource.isPresent());

            // Every other type falls through to the content check below.
            default:
                break;
        }

        // Check type-specific contents.
        if (resource.isPresent()) {
            Object thing = resource.get();
            // Events reach this check from EVENT and from any type the switch does not handle,
            // since only the object's class is tested.
            if (thing instanceof EventInfo) {
                EventInfo event = (EventInfo) resource.get();
                // The situation type must be non-null, because startsWith and equals are called on
                // it directly.
                String situation = event.getSituationType();
                switch (op) {
                    case READ:
                        // READ passes only for situation types that start with system/client, so a
                        // type starting with just client is not readable.
                        return situation.startsWith("system/client");
                    case CREATE:
                        // CREATE allows the single SYSTEM_CLIENT_PUSH_ACK type or any type
                        // starting with client. A readable system/client type is not creatable
                        // unless it equals that push-ack type.
                        return situation.equals(InternalSituationTypeEnum.SYSTEM_CLIENT_PUSH_ACK.getType()) ||
                               situation.startsWith("client");
                    // UPDATE and DELETE on an event object are refused.
                    default:
                        return false;
                }
            }
        }

        // With no object, or with an object that is not an event, the hook adds no limit.
        return true;
    }
}
