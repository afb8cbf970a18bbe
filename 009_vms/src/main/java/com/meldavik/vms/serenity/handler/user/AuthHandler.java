/*
 * Serves the REST resource for a user's role assignments. A GET returns a UserAuth with links, and
 * two POST actions add or remove one role named by a ResourceString id. Each request method first
 * loads the user and checks USER_AUTH permission against it. The write actions then load the role,
 * change the user's role set, commit, drop cached permissions and report an admin event, in that
 * order. The three collaborators are set through the @Inject bind methods and shared by all
 * requests to this singleton, and the static URI helpers build the same path templates the routing
 * uses.
 */
package com.meldavik.vms.serenity.handler.user;

import static com.meldavik.vms.serenity.handler.common.Preconditions.BadRequest;
import static com.meldavik.vms.serenity.handler.common.Preconditions.NotFound;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.ResourceString;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.UserAuth;
import com.meldavik.vms.vxs.db.types.RoleInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;
import com.meldavik.vms.vxs.db.types.UserUtil;

import java.net.URI;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path(AuthHandler.PATH)
@Authorized(ResourceTypeEnum.USER_AUTH)
@Consumes("application/vnd.meldavik.resource+json")
@Produces("application/vnd.meldavik.resource+json")
@Component
public class AuthHandler implements RestSingleton
{
    public static final String PATH = "/system/auth/{user_id}";
    private static final Logger LOG = LoggerFactory.getLogger(AuthHandler.class);
    private static final String REMOVE = "remove";
    /**
     * Set by bindAuth and used both for the per-request permission checks and for cache
     * invalidation after role changes.
     */
    private Authorization auth;
    private DataStore datastore;
    private EventReporting eventReporting;

    @Inject
    public void bindAuth(final Authorization authRef)
    {
        auth = authRef;
    }

    @Inject
    public void bindDataStoreSupplier(final DataStore ds)
    {
        datastore = ds;
    }

    @Inject
    public void bindEventReporting(final EventReporting eventReporting)
    {
        this.eventReporting = eventReporting;
    }

    @GET
    public UserAuth getAuthForUser(@PathParam("user_id") final String id)
    {
        // The user is read without a transaction, and a missing id goes through checkIsPresent
        // with NotFound before any permission is evaluated, since isPermissible takes the loaded
        // user.
        final UserInfo user = Preconditions.checkIsPresent(
                datastore.getById(UserInfo.class, id), NotFound);

        Preconditions.checkAuthorization(this.auth
                .isPermissible(ResourceTypeEnum.USER_AUTH, user, id, CrudOperationEnum.READ));

        final UserAuth.Builder builder = UserAuth.builder()
                .systemId(SystemIdProvider.getSystemId());

        // READ was required above, while UPDATE is only probed here, so a reader without it still
        // gets the resource but without the add and remove links.
        if (auth.isPermissible(ResourceTypeEnum.USER_AUTH, user, id, CrudOperationEnum.UPDATE))
        {
            builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_ADD_ROLE, createUriForAuthOfUser(id))
                   .addLinks(SerenityRelationEnum.MELDAVIK_REL_REMOVE_ROLE, createUriForRemoveAuthOfUser(id));
        }

        // SELF and the add-role link share one URI because adding a role is a POST to this same
        // resource.
        return builder.addLinks(SerenityRelationEnum.SELF, createUriForAuthOfUser(id))
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_ROLES, RolesHandler.createUriForRolesOfUser(id))
                .build();
    }

    @POST
    public void addRoleToUser(@PathParam("user_id") final String id, final ResourceString ref)
            throws DataStoreException
    {
        // A null body is rejected as BadRequest before a transaction is opened or anything is
        // read.
        Preconditions.checkNotNull(ref, BadRequest, "Must provide a Resource.String");

        // Lookups, the permission check and the role change all run inside this read-write
        // transaction, so a check that throws leaves it uncommitted.
        try (DbTransaction tx = datastore.beginReadWriteTransaction())
        {
            final UserInfo userInfo = Preconditions.checkIsPresent(
                    datastore.getById(UserInfo.class, id), NotFound);

            Preconditions.checkAuthorization(auth.isPermissible(
                    ResourceTypeEnum.USER_AUTH,
                    userInfo, id,
                    CrudOperationEnum.UPDATE));

            // The role id comes from the body's value, and an unknown role gives NotFound just as
            // an unknown user does, but only after authorization has passed.
            final RoleInfo roleInfo = Preconditions.checkIsPresent(
                    datastore.getById(RoleInfo.class, ref.getValue()),
                    NotFound);

            LOG.debug("Adding role {} to user {}", roleInfo.getName(), userInfo.getName());

            userInfo.addRoles(roleInfo);
            // Caches are invalidated and the event reported only after the commit. If the commit
            // throws, none of them run. This lets permissions reloaded afterwards see the new role
            // set. The notification cache of the event push reloads itself when a user's roles
            // change.
            tx.commitAndClose();
            auth.invalidateCachedPermissions();
            // The event names the user by the UPN from UserUtil.makeUpn and carries both the role
            // id and the role name.
            eventReporting.report(InternalSituationTypeEnum.ADMIN_USER_ROLE_ADDED, ImmutableMap.of(
                    EventPropertyKey.USER_NAME, UserUtil.makeUpn(userInfo),
                    EventPropertyKey.ROLE_ID, roleInfo.getId(),
                    EventPropertyKey.ROLE_NAME, roleInfo.getName()));
        }
    }

    @Path(REMOVE)
    @POST
    public void removeRoleFromUser(@PathParam("user_id") final String id, final ResourceString ref)
            throws DataStoreException
    {
        Preconditions.checkNotNull(ref, BadRequest, "Must provide a Resource.String");

        try (DbTransaction tx = datastore.beginReadWriteTransaction())
        {
            final UserInfo userInfo = Preconditions.checkIsPresent(
                    datastore.getById(UserInfo.class, id), NotFound);

            Preconditions.checkAuthorization(auth.isPermissible(
                    ResourceTypeEnum.USER_AUTH,
                    userInfo, id,
                    CrudOperationEnum.UPDATE));

            final RoleInfo roleInfo = Preconditions.checkIsPresent(
                    datastore.getById(RoleInfo.class, ref.getValue()),
                    NotFound);

            LOG.debug("Removing role {} from user {}", roleInfo.getName(), userInfo.getName());

            userInfo.removeRoles(roleInfo);
            tx.commitAndClose();
            auth.invalidateCachedPermissions();
            // Same event fields as the add path, under the ADMIN_USER_ROLE_REMOVED type.
            eventReporting.report(InternalSituationTypeEnum.ADMIN_USER_ROLE_REMOVED, ImmutableMap.of(
                    EventPropertyKey.USER_NAME, UserUtil.makeUpn(userInfo),
                    EventPropertyKey.ROLE_ID, roleInfo.getId(),
                    EventPropertyKey.ROLE_NAME, roleInfo.getName()));
        }
    }

    /**
     * Public so other handlers can link here; userId "42" gives /system/auth/42, with UriBuilder
     * encoding characters not allowed in a path segment.
     */
    public static URI createUriForAuthOfUser(final String userId)
    {
        return UriBuilder
                .fromPath(PATH)
                .build(userId);
    }

    /**
     * Appends REMOVE as a further segment, so userId "42" gives /system/auth/42/remove, the path
     * removeRoleFromUser listens on.
     */
    private static URI createUriForRemoveAuthOfUser(final String userId)
    {
        return UriBuilder
                .fromPath(PATH)
                .path(REMOVE)
                .build(userId);
    }
}
