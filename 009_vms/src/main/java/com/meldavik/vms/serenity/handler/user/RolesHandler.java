/*
 * Serves the /system/roles JAX-RS resource: listing, reading, creating, renaming and deleting
 * roles, listing the roles of one user, and returning the permission schema. It is an OSGi
 * component. activate reads the Authorization, data store and paging handler that the bind methods
 * store, so binding must come first. activate then builds the RoleTranslator and the paging
 * factory that both list endpoints use. Hidden role names are excluded in every list query and
 * again by the translator, so a single read of a hidden role answers not found. Each write reports
 * an admin event after its data store change. Deletion also clears the cached permissions.
 */
package com.meldavik.vms.serenity.handler.user;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.LicensingGuard;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreContraintVolationException;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.ErrorResponse;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.handler.common.ReversePatchBuilder;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.handler.paging.AdvancedPagingSessionFactory;
import com.meldavik.vms.serenity.handler.paging.PagingHandler;
import com.meldavik.vms.serenity.queryfilter.UltraFilter;
import com.meldavik.vms.serenity.queryfilter.enums.RoleQueryEnum;
import com.meldavik.vms.serenity.types.CollectionHeader;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.NewRole;
import com.meldavik.vms.serenity.types.PermissionIDEnum;
import com.meldavik.vms.serenity.types.PermissionSchema;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.Role;
import com.meldavik.vms.serenity.types.Roles;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.vxs.db.types.RoleInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.joda.time.DateTime;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path(RolesHandler.PATH)
@SystemLink(value = SerenityRelationEnum.MELDAVIK_REL_ROLES, modes = ProductInformation.ProductType.VXPRO)
@Authorized(ResourceTypeEnum.ROLE)
@Consumes("application/vnd.meldavik.resource+json")
@Produces("application/vnd.meldavik.resource+json")
@Component(immediate = true)
public class RolesHandler implements RestSingleton {

    public static final String PATH = "/system/roles";
    /**
     * Package-private so RoleTranslator can check names against the same set. Roles with these
     * names never appear in any response from this handler.
     */
    static final Set<String> HIDDEN_ROLE_NAMES = ImmutableSet.of("internal_snmp");

    private static final Logger LOG = LoggerFactory.getLogger(RolesHandler.class);

    /**
     * Relative template: createUriForRolesOfUser fills {id} with a user id, and getRolesForUser
     * reads it back as its "id" path parameter.
     */
    private static final String USER_ROLES = "user_roles/{id}";
    private static final String PERMISSION_SCHEMA = "/permission_schema";
    /**
     * For example, this resolves to /system/roles/permission_schema, the same path
     * getPermissionSchema is mounted on.
     */
    private static final URI PERMISSION_SCHEMA_URI = URI.create(PATH + PERMISSION_SCHEMA);

    /**
     * Built once for the component. Each request takes its own instance via newInstance, so
     * per-request query operations do not leak between requests.
     */
    private UltraFilter<Role, RoleInfo> filterFactory = UltraFilter.create(Role.FieldEnum.class, RoleQueryEnum.class);

    private Authorization auth;
    private RoleTranslator translator;
    private DataStore datastore;
    private EventReporting eventReporting;
    private PagingHandler pagingHandler;
    private AdvancedPagingSessionFactory<Role, RoleInfo> pagingFactory;

    @Reference
    public void bindAuth(Authorization auth) {
        this.auth = auth;
    }

    @Reference
    public void bindDataStore(DataStore datastore) {
        this.datastore = datastore;
    }

    @Reference
    public void bindEventReporting(EventReporting eventReporting) {
        this.eventReporting = eventReporting;
    }

    @Reference
    public void bindPagingHandler(PagingHandler pagingHandler) {
        this.pagingHandler = pagingHandler;
    }

    /**
     * Used as the paging finalizer, so it runs for every page returned. The add-role link depends
     * on the caller's create permission, while the permission-schema link is always present.
     */
    private Roles finalizeCollection(List<Role> roles, CollectionHeader header) {
        Roles.Builder builder = Roles.builder()
            .addRoles(roles)
            .collectionHeader(header);

        if (auth.isPermissible(ResourceTypeEnum.ROLE, CrudOperationEnum.CREATE)) {
            builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_ADD_ROLE, createUriForRoles());
        }
        builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_PERMISSION_SCHEMA, PERMISSION_SCHEMA_URI);

        return builder.build();
    }

    @Activate
    public void activate() {
        LOG.debug("Starting");
        translator = new RoleTranslator(auth);
        // Built with the role-id field and the translator, so records the translator rejects are
        // left out of the page contents.
        pagingFactory = AdvancedPagingSessionFactory.builder(RoleInfo.Field.ROLE_ID, translator::translate)
                .withSessionManager(pagingHandler)
                .withDataStore(datastore, RoleInfo.class)
                .withFinalizer(this::finalizeCollection)
                .build();
    }

    /**
     * Returns the first page of roles matching the request's query, excluding hidden roles.
     *
     * @param requestCtx
     * @return the first page of roles
     * @throws DataStoreException
     */
    @GET
    public SerenityResource getRoles(@Context UriInfo requestCtx) throws DataStoreException {
        // The filter starts from the request's query parameters and the caller's context user.
        final UltraFilter<Role, RoleInfo>.Instance filter = filterFactory.newInstance(requestCtx, auth.getContextUser());
        // Hidden roles are removed in the query itself, in addition to the translator's check.
        filter.getQuery().addOperation(RoleInfo.Field.NAME.isNotIn(HIDDEN_ROLE_NAMES));
        return pagingFactory.getFirstPage(filter);
    }

    @POST
    public Response postRole(NewRole role) throws DataStoreException {
        // Checks run in this order: body present, then create permission, then licence, all before
        // any database work.
        Preconditions.checkNotNull(role, Preconditions.BadRequest, "Must provide a NewRole");
        Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.ROLE, CrudOperationEnum.CREATE));
        Preconditions.checkLicense(LicensingGuard.check(ProductInformation.ProductType.VXPRO));

        try(final DbTransaction tx = datastore.beginReadWriteTransaction()) {
            // The id is always generated here, and new roles are never internal, so they get edit
            // and delete links.
            final String id = UUID.randomUUID().toString();
            RoleInfo newRole = RoleInfo.builder()
                    .id(id)
                    .name(role.getName())
                    .internal(false)
                    .build();

            datastore.insert(newRole);
            // The event is reported only after the commit succeeds. A constraint violation thrown
            // by the insert or the commit becomes a CONFLICT response naming the "name" field, and
            // no event is sent.
            tx.commitAndClose();
            Map<EventPropertyKey, Object> props = ImmutableMap.of(
                            EventPropertyKey.ROLE_ID, id,
                            EventPropertyKey.ROLE_NAME, role.getName());
            eventReporting.report(InternalSituationTypeEnum.ADMIN_ROLE_ADDED, props);
            // Answers 201 with Location /system/roles/{id} and the same id in X-Resource-Id.
            return Response.created(createUriForSingleRole(id)).header("X-Resource-Id", id).build();
        } catch(DataStoreContraintVolationException ex) {
            return ErrorResponse.buildErrorResponse(SerenityCode.CONFLICT, "name");
        }
    }

    @GET
    @Path("/{id}")
    public Role getRole(@PathParam("id") String id) throws DataStoreException {
        // Gives not found both when no record exists and when the translator rejects the record,
        // for example a hidden name.
        try (Resource block = datastore.beginReadOnlyBlock()) {
            final RoleInfo role = Preconditions.checkIsPresent(datastore.getById(RoleInfo.class, id),
                    Preconditions.NotFound);
            return Preconditions.checkIsPresent(translator.translate(role), Preconditions.NotFound);
        }
    }

    @PATCH
    @Path("/{id}")
    @Consumes("application/vnd.meldavik.patch+json")
    public void patchRole(@PathParam("id") String id, @PatchReader.Validate(Role.FieldEnum.class) Role.Patch patch) throws DataStoreException {
        Preconditions.checkNotNull(patch, Preconditions.BadRequest, "Must provide a patch");
        // The role is loaded before the permission check because the check is made against that
        // record. A missing id therefore gives not found before any authorization failure.
        try (DbTransaction tx = datastore.beginReadWriteTransaction()){
            final RoleInfo role = Preconditions.checkIsPresent(datastore.getById(RoleInfo.class, id),
                    Preconditions.NotFound);
            Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.ROLE, role, id, CrudOperationEnum.UPDATE));

            Map<EventPropertyKey, Object> props = new HashMap<>();
            props.put(EventPropertyKey.ROLE_ID, id);
            props.put(EventPropertyKey.ROLE_NAME, role.getName());
            props.put(EventPropertyKey.MOD_CHANGES, patch.toMap());
            // The reverse patch is built before any change is applied, so MOD_ORIGINAL holds the
            // values from before this patch.
            ReversePatchBuilder<RoleInfo, Role> rpb = ReversePatchBuilder.create(Role.FieldEnum.class, translator::translate);
            props.put(EventPropertyKey.MOD_ORIGINAL, rpb.buildReversePatch(role, patch));

            // Only the name can be changed. lastModified is updated even when the patch carries no
            // name, and both changes are made on the loaded record before the commit.
            patch.getName().ifPresent(role::setName);
            role.setLastModified(DateTime.now());
            tx.commitAndClose();

            // This is reached only if the commit did not throw, and the event includes both the
            // applied changes and the original values.
            eventReporting.report(InternalSituationTypeEnum.ADMIN_ROLE_MODIFIED, props);
        }
    }

    @DELETE
    @Path("/{id}")
    public Response deleteRole(@PathParam("id") String id) throws DataStoreException  {
        // No transaction is opened here. The role is read first so its internal flag and name are
        // known, and deleting an internal role is refused as an authorization failure.
        final RoleInfo role = Preconditions.checkIsPresent(datastore.getById(RoleInfo.class, id),
                Preconditions.NotFound);
        Preconditions.checkAuthorization(!role.isInternal());
        // If removeById reports that nothing was removed, the answer is 404, no event is sent and
        // the caches are left alone.
        if (datastore.removeById(RoleInfo.class, id)) {
            Map<EventPropertyKey, Object> props = ImmutableMap.of(
                    EventPropertyKey.ROLE_ID, id,
                    EventPropertyKey.ROLE_NAME, role.getName());

            eventReporting.report(InternalSituationTypeEnum.ADMIN_ROLE_REMOVED, props);
            // Cached permissions are cleared only after a successful delete, following the event
            // report.
            auth.invalidateCachedPermissions();

            return Response.noContent().build();
        }
        return Response
            .status(Response.Status.NOT_FOUND)
            .build();
    }

    @GET
    @Path(USER_ROLES)
    public SerenityResource getRolesForUser(@PathParam("id") String id, @Context UriInfo requestCtx) {
        // The filter is built from the request before the user is checked. A missing user gives
        // not found.
        final UltraFilter<Role, RoleInfo>.Instance filter = filterFactory.newInstance(requestCtx, auth.getContextUser());

        // check that the user is valid
        UserInfo user = Preconditions.checkIsPresent(datastore.getById(UserInfo.class, id), Preconditions.NotFound);
        // Two query conditions apply together: the role must contain this user, and its name must
        // not be hidden.
        filter.getQuery().addOperation(RoleInfo.Field.USERS.contains(user));
        filter.getQuery().addOperation(RoleInfo.Field.NAME.isNotIn(HIDDEN_ROLE_NAMES));

        return pagingFactory.getFirstPage(filter);
    }

    @GET
    @Path(PERMISSION_SCHEMA)
    public PermissionSchema getPermissionSchema() {
        // Returns a fixed schema and takes no datastore or authorization input.
        return PermissionIDEnum.SCHEMA;
    }

    /**
     * Creates the URI used for retrieving all the roles.
     *
     * This URI will be of the form "/system/roles"
     *
     * @return uri for all the roles
     */

    public static URI createUriForRoles() {
        // Produces exactly /system/roles, the target of the add-role link in finalizeCollection.
        return UriBuilder
            .fromPath(PATH)
            .build();
    }

    /**
     * Creates the URI used for retrieving a single Role
     *
     * This URI will be of the form: /system/roles/{id}
     *
     * @param id The id of the role.
     * @return The URI to use for retrieving the Role.
     */

    public static URI createUriForSingleRole(String id) {
        // For example, id "abc" gives /system/roles/abc. The id is appended as a path segment.
        return UriBuilder
            .fromPath(PATH)
            .path(id)
            .build();
    }
    /**
     * Create a URI for retrieving the first page of Roles associated with a given User.
     * This URI will be of the form: /system/roles/user_roles/{user-id}.
     *
     * @param userId The id of the User.
     * @return The URI to use for retrieving the first page of Roles.
     */

    public static URI createUriForRolesOfUser(String userId) {
        // For example, user id "u1" gives /system/roles/user_roles/u1 by filling {id} in
        // USER_ROLES.
        return UriBuilder
            .fromPath(RolesHandler.PATH)
            .path(USER_ROLES)
            .build(userId);
    }
}
