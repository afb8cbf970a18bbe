/*
 * Scopes a connector to one organization and at most one connection, built on the fake privilege
 * with no child permissions. The permit set gives broad reads plus full control of connections.
 * isPermittedBySubclass then narrows requests: an organization by id only when it is its own,
 * events only for the listed connection situations, and connections only its own or new ones under
 * its organization. Query restrictions pin organizations to the bound organization and connections
 * to the bound connection, or to a contradiction when none is bound.
 */
package com.meldavik.vms.permissions.internal;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.auth.api.PermitRequest;
import com.meldavik.vms.permissions.PermissionBase;
import com.meldavik.vms.permissions.PermissionTreeBuilder;
import com.meldavik.vms.permissions.Permit;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.util.expressions.LogicalContradiction;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.vxs.db.types.OrganizationInfo;
import com.meldavik.vms.vxs.db.types.VxConnectionInfo;

import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.meldavik.vms.serenity.CrudOperationEnum.CREATE;
import static com.meldavik.vms.serenity.CrudOperationEnum.READ;
import static com.meldavik.vms.serenity.types.InternalSituationTypeEnum.ADMIN_VX_CONNECTION_APPROVED;
import static com.meldavik.vms.serenity.types.InternalSituationTypeEnum.ADMIN_VX_CONNECTION_DISABLED;
import static com.meldavik.vms.serenity.types.InternalSituationTypeEnum.ADMIN_VX_CONNECTION_ENABLED;
import static com.meldavik.vms.serenity.types.InternalSituationTypeEnum.ADMIN_VX_CONNECTION_EXPIRED;
import static com.meldavik.vms.serenity.types.InternalSituationTypeEnum.ADMIN_VX_CONNECTION_REMOVED;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.CHISEL_TUNNEL;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.EVENT;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.NOTIFICATION_REQUEST;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.ORGANIZATION;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.ORGANIZATIONS;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.SYSTEM;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.USER;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.VX_CONNECTION;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.VX_CONNECTIONS;

public class ConnectorPermission extends PermissionBase {

    private static final Logger LOG = LoggerFactory.getLogger(ConnectorPermission.class);
    /**
     * Situation type strings compared against an EVENT request's parentId.
     */
    private static final Set<String> SITUATIONS_THAT_CAN_BE_READ = ImmutableSet.of(
            ADMIN_VX_CONNECTION_APPROVED.getType(),
            ADMIN_VX_CONNECTION_DISABLED.getType(),
            ADMIN_VX_CONNECTION_ENABLED.getType(),
            ADMIN_VX_CONNECTION_EXPIRED.getType(),
            ADMIN_VX_CONNECTION_REMOVED.getType()
    );

    /**
     * CREATE appears only for NOTIFICATION_REQUEST and, via createRead, for VX_CONNECTIONS;
     * VX_CONNECTION gets allOps.
     */
    private static ImmutableSet<Permit> permits = ImmutableSet.of(
            new Permit(EVENT, READ),

            new Permit(NOTIFICATION_REQUEST, CREATE),

            new Permit(ORGANIZATIONS, READ),

            new Permit(ORGANIZATION, READ),

            new Permit(SYSTEM, READ),

            new Permit(CHISEL_TUNNEL, READ),

            new Permit(USER, READ),

            new Permit(VX_CONNECTIONS, createRead),

            new Permit(VX_CONNECTION, allOps)
    );

    private final OrganizationInfo organization;
    /**
     * Empty when no connection is bound; then id-based VX_CONNECTION requests other than CREATE
     * are refused, and connection queries get a contradiction.
     */
    private final Optional<VxConnectionInfo> connection;

    public ConnectorPermission(final OrganizationInfo organization, final Optional<VxConnectionInfo> connection) {
        super(PermissionTreeBuilder.fakePrivilege, permits, ImmutableSet.of());
        this.organization = organization;
        this.connection = connection;
    }

    @Override
    protected boolean isPermittedBySubclass(final ResourceTypeEnum resourceType, final Optional<Object> resource, final Optional<String> id, final Optional<String> parentId, final CrudOperationEnum op, final PermitRequest permitRequest) {

        LOG.trace("Applying default connector permission");

        switch (resourceType) {
            case ORGANIZATION:
                // With an id, both conditions must hold: an id other than organization.getId() is
                // refused even for READ. Without an id only READ passes.
                if (id.isPresent()) {
                    return id.get().equals(organization.getId()) && op == CrudOperationEnum.READ;
                } else {
                    return op == CrudOperationEnum.READ;
                }

            case EVENT:
                if (op != CrudOperationEnum.READ) {
                    return false;
                } else {
                    // For events, parentId carries the situation type; an absent one is refused
                    // outright.
                    final String situation = parentId.orElse(null);
                    if (situation == null) {
                        return false;
                    } else {
                        return SITUATIONS_THAT_CAN_BE_READ.contains(situation);
                    }
                }

            case VX_CONNECTION:
                // CREATE with a parentId needs it to equal the organization id; CREATE without one
                // passes here.
                if (op == CrudOperationEnum.CREATE) {
                    if (parentId.isPresent()) {
                        return organization.getId().equals(parentId.orElse(null));
                    } else {
                        return true;
                    }
                } else {
                    // For other ops with an id, it must match the bound connection's id, and with
                    // no bound connection every such id is refused. Requests without an id pass.
                    if (id.isPresent()) {
                        if (connection.isPresent()) {
                            return id.get().equals(connection.get().getId());
                        } else {
                            return false;
                        }
                    } else {
                        return true;
                    }
                }

            case VX_CONNECTIONS:
                if (op == CrudOperationEnum.CREATE) {
                    // With an absent parentId, orElse(null) makes equals return false, so creating
                    // under VX_CONNECTIONS always needs the organization id. Other ops leave the
                    // switch and reach the final true.
                    return organization.getId().equals(parentId.orElse(null));
                } else {
                    // fall through
                }
        }
        // Types without a case here (SYSTEM, USER, CHISEL_TUNNEL, NOTIFICATION_REQUEST,
        // ORGANIZATIONS) are not narrowed further by this method.
        return true;
    }

    @Override
    public Optional<Operation<OrganizationInfo>> getOrganizationRestrictions() {
        // Always present, so every organization query is limited by the bound organization's
        // identity() operation.
        return Optional.of(organization.identity());
    }

    @Override
    public Optional<Operation<VxConnectionInfo>> getVxConnectionRestrictions() {
        // Optional.or makes this never empty. Without a bound connection, a LogicalContradiction
        // is returned instead of no restriction.
        return connection.map(VxConnectionInfo::identity).or(() -> Optional.of(new LogicalContradiction<>()));
    }

}
