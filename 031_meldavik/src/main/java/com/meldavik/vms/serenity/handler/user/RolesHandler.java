/*
 * Serves the REST API for roles: paged listing that leaves out the hidden internal names,
 * creation, fetch by id, name patching, deletion, listing the roles held by one user, and the
 * static permission schema. Every handler that turns stored RoleInfo records into Role resources
 * uses the translator, which is only built in activate, so activation must finish before any
 * request is served. Reads run inside read-only blocks, and create and patch run in read-write
 * transactions. Each successful change reports an admin event after the write.
 */
package com.meldavik.vms.serenity.handler.user;

import static com.meldavik.vms.serenity.validation.SerenityPreconditions.BadRequest;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.NotFound;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkAuthorization;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkCondition;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkIsPresent;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkLicense;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkNotNull;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.LicensingGuard;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreConstraintViolationException;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.ModPropertiesUtil;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.handler.paging.SerenityPagingHelper;
import com.meldavik.vms.serenity.queryfilter.enums.RoleQueryEnum;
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
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.validation.ErrorResponse;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.vxs.db.types.RoleInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.net.URI;
import java.util.HashMap;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Path(RolesHandler.PATH)
@SystemLink(value = SerenityRelationEnum.MELDAVIK_REL_ROLES,
        modes = {ProductInformation.ProductType.VXPRO, ProductInformation.ProductType.VXCORE,
                ProductInformation.ProductType.VXS})
@Authorized(ResourceTypeEnum.ROLE)
@Consumes("application/vnd.meldavik.resource+json")
@Produces("application/vnd.meldavik.resource+json")
public class RolesHandler implements RestSingleton {

    // Template shared by every URI builder below; {version} is filled from
    // RequestContext.getVersion(), so version v2 gives /system/v2/roles.
    public static final String PATH = "/system/{version}/roles";

    // @formatter:off
    // Internal roles that are hidden from role listings.
    static final Set<String> HIDDEN_ROLE_NAMES = ImmutableSet.of("internal_snmp","_analyticserver", "cloud_agent");
    // @formatter:on

    private static final Logger LOG = LoggerFactory.getLogger(RolesHandler.class);

    // Relative to PATH, and here {id} is a user id rather than a role id, giving
    // /system/{version}/roles/user_roles/{id}.
    private static final String USER_ROLES = "user_roles/{id}";


    private static final String PERMISSION_SCHEMA = "/permission_schema";
    // Absolute form of PATH plus PERMISSION_SCHEMA, used for response links; changing either of
    // those without this one would make the links point elsewhere.
    private static final String PERMISSION_SCHEMA_URI = "/system/{version}/roles/permission_schema";

    private Authorization auth;
    // Stays null until activate runs, because it is built from the injected Authorization there
    // rather than in the constructor.
    private RoleTranslator translator;
    private DataStore datastore;
    private EventReporting eventReporting;
    private SerenityPagingHelper.Factory<Role, RoleInfo> pagingFactory;

    @Inject
    public RolesHandler(
            final Authorization auth,
            final DataStore datastore,
            final EventReporting eventReporting,
            final SerenityPagingHelper pagingHelper) {
        this.auth = auth;
        this.datastore = datastore;
        this.eventReporting = eventReporting;

        // The single factory is reused per request; it pairs the RoleInfo store type and its ID
        // field with the Role field and query enums that each paged query is built from.
        this.pagingFactory = pagingHelper.newFactory(
                RoleInfo.class,
                RoleInfo.Field.ID,
                Role.FieldEnum.class,
                RoleQueryEnum.class);
    }

    @Activate
    public void activate() {
        LOG.debug("Starting");
        this.translator = new RoleTranslator(auth);
    }

    @GET
    public SerenityResource getRoles(@Context final UriInfo requestCtx) throws DataStoreException {
        final SerenityPagingHelper.Instance<Role, RoleInfo> pager = pagingFactory.newInstance(requestCtx, auth.getContextUser());
        // Hidden role names are removed in the query itself, so they never count toward the page
        // header either.
        pager.getQuery().addOperation(RoleInfo.Field.NAME.isNotIn(HIDDEN_ROLE_NAMES));

        final Roles.Builder builder = Roles.builder();

        // The add-role link is offered only to callers allowed to create roles; the permission
        // schema link is always added.
        if (auth.isPermissible(ResourceTypeEnum.ROLE, CrudOperationEnum.CREATE)) {
            builder.addLinks(Roles.Rel.ADD_ROLE, createUriForRoles());
        }
        builder.addLinks(Roles.Rel.PERMISSION_SCHEMA, UriBuilder.fromUri(PERMISSION_SCHEMA_URI).build(RequestContext.getVersion()));

        // The results are fetched and translated inside the read-only block. A role whose
        // translation comes back empty is silently left out of the page.
        try (Resource rx = datastore.beginReadOnlyBlock()) {
            pager.getResults().stream()
                    .map(translator::translate)
                    .forEach(roleOpt -> roleOpt.ifPresent(builder::addRoles));
            return builder.collectionHeader(pager.buildHeader()).build();
        }
    }

    @POST
    public Response postRole(NewRole role) throws DataStoreException {
        // A missing body fails with BadRequest before the authorization and license checks run.
        checkNotNull(role, BadRequest, "Must provide a NewRole");
        checkAuthorization(auth.isPermissible(ResourceTypeEnum.ROLE, CrudOperationEnum.CREATE));
        checkLicense(LicensingGuard.check(ProductInformation.ProductType.VXPRO,
                ProductInformation.ProductType.VXCORE, ProductInformation.ProductType.VXS));

        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            // The id is always generated on the server, and the role is always stored as
            // non-internal whatever the request holds.
            final String id = UUID.randomUUID().toString();
            final RoleInfo newRole = RoleInfo.builder()
                    .id(id)
                    .name(role.getName())
                    .internal(false) // you can't create internal roles from the api
                    .build();
            datastore.insert(newRole);
            // The event and the 201 response only follow a successful commit. Any constraint
            // violation from insert or commit, such as a duplicate name, is turned into a CONFLICT
            // error on the name field.
            tx.commitAndClose();

            final Map<EventPropertyKey, Object> props = ImmutableMap.of(
                    EventPropertyKey.ROLE_ID, id,
                    EventPropertyKey.ROLE_NAME, role.getName());
            eventReporting.report(InternalSituationTypeEnum.ADMIN_ROLE_ADDED, props);

            // The new id goes out twice: in the Location URI and in the X-Resource-Id header.
            return Response.created(createUriForSingleRole(id)).header("X-Resource-Id", id).build();
        } catch (DataStoreConstraintViolationException ex) {
            return ErrorResponse.buildErrorResponse(SerenityCode.CONFLICT, "name");
        }
    }

    @GET
    @Path("/{id}")
    public Role getRole(@PathParam("id") final String id) throws DataStoreException {
        try (Resource block = datastore.beginReadOnlyBlock()) {
            // A missing record and a record the translator yields nothing for both end in
            // NotFound.
            final RoleInfo role = checkIsPresent(datastore.getById(RoleInfo.class, id), NotFound);
            return checkIsPresent(translator.translate(role), NotFound);
        }
    }

    @PATCH
    @Path("/{id}")
    @Consumes("application/vnd.meldavik.patch+json")
    public void patchRole(
            @PathParam("id") final String id,
            @PatchReader.Validate(Role.FieldEnum.class) final Role.Patch patch) throws DataStoreException {
        checkNotNull(patch, BadRequest, "Must provide a patch");

        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {

            // The role is loaded before the permission check because that check takes the role
            // object as well as its id.
            final RoleInfo role = checkIsPresent(datastore.getById(RoleInfo.class, id), NotFound);
            checkAuthorization(auth.isPermissible(ResourceTypeEnum.ROLE, role, id, CrudOperationEnum.UPDATE));

            // Internal roles are refused before any change is made or any event property is built.
            checkCondition(!role.isInternal(), BadRequest, "Cannot modify an internal role");

            final Map<EventPropertyKey, Object> props = new HashMap<>();
            props.put(EventPropertyKey.ROLE_ID, id);
            props.put(EventPropertyKey.MOD_CHANGES, patch.toMap());
            final ModPropertiesUtil<RoleInfo, Role> modUtil = ModPropertiesUtil.create(Role.FieldEnum.class, translator::translate);
            // The reverse patch reads the role's current values, so it must be built before the
            // setters below. Built afterward, the event's original values would equal the new
            // ones.
            props.put(EventPropertyKey.MOD_ORIGINAL, modUtil.buildReversePatch(role, patch));

            // Only the name is taken from the patch. When it is absent the name stays as it is,
            // but the last-modified time is still set.
            if  (patch.getName().isPresent()) {
                role.setName(patch.getName().get());
            }
            // Read after the patch is applied, so the event carries the new name. For example,
            // renaming "ops" to "operators" reports "operators".
            props.put(EventPropertyKey.ROLE_NAME, role.getName());
            role.setLastModified(DateTime.now());

            // The modified event is only reported once the commit returns; a failing commit throws
            // before it.
            tx.commitAndClose();
            eventReporting.report(InternalSituationTypeEnum.ADMIN_ROLE_MODIFIED, props);
        }
    }

    @DELETE
    @Path("/{id}")
    public Response deleteRole(@PathParam("id") final String id) throws DataStoreException {

        // The lookup, checks and removal here run with no explicit transaction. A missing role
        // throws NotFound, while a removal that reports false returns a bare 404 without an event.
        final RoleInfo role = checkIsPresent(datastore.getById(RoleInfo.class, id), NotFound);
        checkAuthorization(auth.isPermissible(ResourceTypeEnum.ROLE, role, id, CrudOperationEnum.DELETE));
        checkCondition(!role.isInternal(), BadRequest, "Cannot delete an internal role");

        // On success the removal is reported and cached permissions are invalidated for all users,
        // since any of them may have held this role. The response is 204.
        if (datastore.removeById(RoleInfo.class, id)) {
            final Map<EventPropertyKey, Object> props = ImmutableMap.of(
                    EventPropertyKey.ROLE_ID, id,
                    EventPropertyKey.ROLE_NAME, role.getName());
            eventReporting.report(InternalSituationTypeEnum.ADMIN_ROLE_REMOVED, props);

            // Clear out cached permissions for all users
            auth.invalidateCachedPermissions();
            return Response.noContent().build();
        } else {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    @GET
    @Path(USER_ROLES)
    public SerenityResource getRolesForUser(@PathParam("id") final String id, @Context final UriInfo requestCtx) {
        final SerenityPagingHelper.Instance<Role, RoleInfo> pager = pagingFactory.newInstance(requestCtx, auth.getContextUser());

        try (Resource rx = datastore.beginReadOnlyBlock()) {
            // The user must exist, otherwise NotFound. The query is then narrowed to roles whose
            // USERS contain that user, still without the hidden names.
            final UserInfo user = checkIsPresent(datastore.getById(UserInfo.class, id), NotFound);
            pager.getQuery().addOperation(RoleInfo.Field.USERS.contains(user));
            pager.getQuery().addOperation(RoleInfo.Field.NAME.isNotIn(HIDDEN_ROLE_NAMES));

            final Roles.Builder builder = Roles.builder();

            if (auth.isPermissible(ResourceTypeEnum.ROLE, CrudOperationEnum.CREATE)) {
                builder.addLinks(Roles.Rel.ADD_ROLE, createUriForRoles());
            }
            builder.addLinks(Roles.Rel.PERMISSION_SCHEMA, UriBuilder.fromUri(PERMISSION_SCHEMA_URI).build(RequestContext.getVersion()));

            pager.getResults().stream()
                    .map(translator::translate)
                    .forEach(roleOpt -> roleOpt.ifPresent(builder::addRoles));
            return builder.collectionHeader(pager.buildHeader()).build();
        }
    }


    @GET
    @Path(PERMISSION_SCHEMA)
    public PermissionSchema getPermissionSchema() {
        // Returns the fixed schema constant with no datastore access or per-call permission check.
        return PermissionIDEnum.SCHEMA;
    }

    public static URI createUriForRoles() {
        return UriBuilder.fromPath(PATH).build(RequestContext.getVersion());
    }

    public static URI createUriForSingleRole(String id) {
        // The id is appended as one more segment, so with version v2 and id abc the result is
        // /system/v2/roles/abc.
        return UriBuilder.fromPath(PATH).path(id).build(RequestContext.getVersion());
    }

    public static URI createUriForRolesOfUser(String userId) {
        // build fills the templates in order, version first and user id second; version v2 with
        // user u1 gives /system/v2/roles/user_roles/u1.
        return UriBuilder.fromPath(PATH).path(USER_ROLES).build(RequestContext.getVersion(), userId);
    }
}
