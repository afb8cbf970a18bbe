/*
 * Default rights of a signed-in user, built on the fake privilege with no child permissions. The
 * permit set is mostly reads, plus full control of tags and data objects and create on events and
 * notification requests. isPermittedBySubclass refuses permissive situation requests, then limits
 * user records to the user's own record, owned data objects and tags to this user, event reads and
 * creates to certain situations, and device objects to reads of monitor and UI devices. The query
 * restrictions mirror this: devices filtered by type, events by situation, data objects to those
 * owned by this user or with no owner. Resource restrictions for USER skip the base class
 * entirely.
 */
package com.meldavik.vms.permissions.internal;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.auth.api.PermitRequest;
import com.meldavik.vms.auth.api.ResourceRestrictions;
import com.meldavik.vms.permissions.PermissionBase;
import com.meldavik.vms.permissions.PermissionTreeBuilder;
import com.meldavik.vms.permissions.Permit;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.DataObjectInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.EventInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.meldavik.vms.serenity.CrudOperationEnum.CREATE;
import static com.meldavik.vms.serenity.CrudOperationEnum.READ;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.*;

public class UserPermission extends PermissionBase {

    private static final Logger LOG = LoggerFactory.getLogger(UserPermission.class);
    /**
     * Used both by the per-object DEVICE check and by the device query filter.
     */
    private static final Set<DeviceTypeEnum> DEVICE_TYPES_THAT_CAN_BE_READ = EnumSet.of(
            DeviceTypeEnum.MONITOR,
            DeviceTypeEnum.UI
    );
    /**
     * Situation types this user may read; the event query restriction uses the same set.
     */
    private static final Set<String> SITUATIONS_THAT_CAN_BE_READ = ImmutableSet.of(
            InternalSituationTypeEnum.SYSTEM_CLIENT_PUSH.getType(),
            InternalSituationTypeEnum.SYSTEM_CLIENT_PUSH_ACK.getType(),
            InternalSituationTypeEnum.ADMIN_MONITOR_ADDED.getType(),
            InternalSituationTypeEnum.ADMIN_MONITOR_MODIFIED.getType(),
            InternalSituationTypeEnum.ADMIN_MONITOR_REMOVED.getType(),
            InternalSituationTypeEnum.ADMIN_MONITOR_CELL_MODIFIED.getType(),
            InternalSituationTypeEnum.ADMIN_MONITORWALL_ADDED.getType(),
            InternalSituationTypeEnum.ADMIN_MONITORWALL_MODIFIED.getType(),
            InternalSituationTypeEnum.ADMIN_MONITORWALL_REMOVED.getType(),
            InternalSituationTypeEnum.SYSTEM_MONITORWALLSELECTIONS_MODIFIED.getType()
    );

    /**
     * EVENT gets READ and CREATE, USER gets readUpdate; the finer limits come from
     * isPermittedBySubclass.
     */
    private static ImmutableSet<Permit> permits = ImmutableSet.of(
            new Permit(DATA_OBJECTS, READ),
            new Permit(DATA_OBJECT_PRIVATE, allOps),
            new Permit(DATA_OBJECT, allOps),

            new Permit(DATA_SESSION, READ),

            new Permit(DATA_SESSIONS, READ),

            new Permit(DEVICE, READ),
            new Permit(DEVICES, READ),

            new Permit(EVENTS, READ),
            new Permit(EVENT, READ, CREATE),

            new Permit(FEATURE, READ),

            new Permit(LICENSE, READ),
            new Permit(LICENSE_SUP, READ),

            new Permit(MEMBER, READ),
            new Permit(MEMBERS, READ),

            new Permit(MONITOR, READ),
            new Permit(MONITORS, READ),
            new Permit(MONITOR_CELL, READ),

            new Permit(NOTIFICATION_REQUEST, CREATE),

            new Permit(PERMISSION_SCHEMA, READ),

            new Permit(PRIVILEGE, READ),
            new Permit(PRIVILEGES, READ),

            new Permit(RESOURCES, READ),
            new Permit(RESOURCE_RELS, READ),

            new Permit(SITUATION, READ),
            new Permit(SITUATIONS, READ),

            new Permit(SYSTEM, READ),

            new Permit(TAG, allOps),
            new Permit(TAG_PRIVATE, allOps),
            new Permit(TAGS, READ),

            new Permit(USER, readUpdate)
    );

    /**
     * Its id is compared against request ids and parent ids, and the whole object is the OWNER
     * match for data objects.
     */
    private UserInfo user;

    public UserPermission(final UserInfo user) {
        super(PermissionTreeBuilder.fakePrivilege, permits, ImmutableSet.of());
        this.user = user;
    }

    @Override
    protected boolean isPermittedBySubclass(final ResourceTypeEnum resourceType, final Optional<Object> resource, final Optional<String> id, final Optional<String> parentId, final CrudOperationEnum op, final PermitRequest permitRequest) {

        // Checked before the switch, so a permissive situation request is refused for every
        // resource type.
        if (permitRequest.isPermissiveSituationRequest()) {
            return false;
        }

        LOG.trace("Applying default user permission");

        // Null when no object is given, and instanceof is false for null, so the DEVICE case then
        // breaks out to true.
        final Object thing = resource.orElse(null);

        switch (resourceType) {

            case USER:
                // With an id, only the user's own record passes, and never for DELETE; another
                // user's id is refused even for READ. Without an id, READ and UPDATE pass.
                if (id.isPresent()) {
                    return id.get().equals(user.getId()) && op != CrudOperationEnum.DELETE;
                } else {
                    return op == CrudOperationEnum.READ ||
                           op == CrudOperationEnum.UPDATE;
                }

            case DATA_OBJECT_PRIVATE:
            case TAG_PRIVATE:
                // Private data objects and tags pass here for any op.
                return true;

            case DATA_OBJECT:
            case TAG:
                // parentId is compared with the user's id, so a given parent must be this user for
                // any op. Without a parent only READ passes.
                if (parentId.isPresent()) {
                    return parentId.get().equals(user.getId());
                } else {
                    return op == CrudOperationEnum.READ;
                }

            case DATA_SESSION:
                // READ only, and a given parentId must equal the user's id.
                return op == CrudOperationEnum.READ && (
                        !parentId.isPresent() || parentId.get().equals(user.getId())
                );

            case EVENT:
                final String situation = parentId.orElse(null);
                // With a situation: READ needs it in SITUATIONS_THAT_CAN_BE_READ. CREATE needs the
                // push-ack type or a string starting with "client", so "clientPing" passes. Other
                // ops are refused. With no situation the case breaks to true.
                if (situation != null) {
                    switch (op) {
                        case READ:
                            return SITUATIONS_THAT_CAN_BE_READ.contains(situation);
                        case CREATE:
                            return situation.equals(InternalSituationTypeEnum.SYSTEM_CLIENT_PUSH_ACK.getType()) || situation.startsWith("client");
                        default:
                            return false;
                    }
                }
                break;

            case DEVICE:
                // A DeviceInfo passes only for READ and only for MONITOR or UI types. Any other
                // object, or none, falls through to true.
                if (thing instanceof DeviceInfo) {
                    return op == READ && DEVICE_TYPES_THAT_CAN_BE_READ.contains(((DeviceInfo) thing).getType());
                }
                break;
        }
        return true;
    }

    @Override
    public void getResourceRestrictions(final ResourceTypeEnum type, final ResourceRestrictions resourceRestrictions) {
        if (type != ResourceTypeEnum.USER) {
            super.getResourceRestrictions(type, resourceRestrictions);
        }
    }

    @Override
    public Optional<Operation<DeviceInfo>> getDeviceRestrictions() {
        // Always present, so device queries return only MONITOR and UI devices.
        return Optional.of(DeviceInfo.Field.TYPE.isIn(DEVICE_TYPES_THAT_CAN_BE_READ));
    }

    @Override
    public Optional<Operation<EventInfo>> getEventRestrictions() {
        return Optional.of(EventInfo.Field.SITUATION_TYPE.isIn(SITUATIONS_THAT_CAN_BE_READ));
    }

    @Override
    public Optional<Operation<DataObjectInfo>> getDataObjectRestrictions() {
        // Matches data objects owned by this user, plus those with no OWNER value at all.
        return Optional.of(
                Query.or(
                        DataObjectInfo.Field.OWNER.isEqualTo(user),
                        DataObjectInfo.Field.OWNER.doesNotExist()
                )
        );
    }
}
