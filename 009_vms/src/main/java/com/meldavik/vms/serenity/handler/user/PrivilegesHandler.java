/*
 * Serves the REST resource for one role's privileges: listing, creating, reading, patching and
 * deleting privileges, linking or unlinking resources into a privilege's restriction tag, and
 * paging the restricted resources back. Collaborators arrive through the bind methods, and
 * activate builds the translator from the bound Authorization, so it must run after bindAuth and
 * before any request. Permissions form a parent/child tree, and several operations spread a change
 * across the related privileges held by the same role. Every write refuses internal roles and
 * calls invalidateCachedPermissions after its transaction, and create, patch and delete also
 * report an admin event.
 */
package com.meldavik.vms.serenity.handler.user;

import static com.meldavik.vms.serenity.CrudOperationEnum.CREATE;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_ADD_PRIVILEGE;
import static com.meldavik.vms.serenity.handler.common.Preconditions.BadRequest;
import static com.meldavik.vms.serenity.handler.common.Preconditions.NotFound;
import static com.meldavik.vms.serenity.handler.common.Preconditions.check;
import static com.meldavik.vms.serenity.handler.common.Preconditions.checkAuthorization;
import static com.meldavik.vms.serenity.handler.common.Preconditions.checkCondition;
import static com.meldavik.vms.serenity.handler.common.Preconditions.checkIsPresent;
import static com.meldavik.vms.serenity.handler.common.Preconditions.checkNotNull;
import static com.meldavik.vms.serenity.handler.common.Preconditions.checkValid;
import static com.meldavik.vms.serenity.handler.common.Preconditions.serenityErrorThrower;
import static com.meldavik.vms.serenity.translator.ResourcesTranslator.linkAll;
import static com.meldavik.vms.serenity.types.EventPropertyKey.MOD_CHANGES;
import static com.meldavik.vms.serenity.types.EventPropertyKey.MOD_ORIGINAL;
import static com.meldavik.vms.serenity.types.EventPropertyKey.PRIVILEGE_ID;
import static com.meldavik.vms.vxs.db.types.TagUtil.unlink;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.filters.PatchReader.Validate;
import com.meldavik.vms.serenity.handler.common.ReversePatchBuilder;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.handler.paging.PagingHandler;
import com.meldavik.vms.serenity.handler.paging.SimplePagingSession;
import com.meldavik.vms.serenity.translator.ResourcesTranslator;
import com.meldavik.vms.serenity.types.CollectionHeader;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.NewPrivilege;
import com.meldavik.vms.serenity.types.PermissionIDEnum;
import com.meldavik.vms.serenity.types.Privilege;
import com.meldavik.vms.serenity.types.Privilege.FieldEnum;
import com.meldavik.vms.serenity.types.Privileges;
import com.meldavik.vms.serenity.types.ResourceRef;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.Resources;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.serenity.types.SerenityResourceRefs;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;
import com.meldavik.vms.vxs.db.types.RoleInfo;
import com.meldavik.vms.vxs.db.types.TagInfo;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every method consumes and produces the resource media type declared here, except PATCH, which
 * overrides it with the patch media type.
 */
@Authorized(ResourceTypeEnum.PRIVILEGE)
@Path(PrivilegesHandler.PATH)
@Consumes("application/vnd.meldavik.resource+json")
@Produces("application/vnd.meldavik.resource+json")
@Component
public class PrivilegesHandler implements RestSingleton {

    /**
     * The {role_id} template is filled first by the URI creators below, and {id} from the
     * sub-paths is filled second.
     */
    public static final String PATH = "/system/privileges/{role_id}";
    private static final Logger LOG = LoggerFactory.getLogger(PrivilegesHandler.class);

    /**
     * Each sub-path is relative to PATH and carries the {id} template of one privilege.
     */
    private static final String SINGLE = "/{id}";
    private static final String LINK = SINGLE + "/link";
    private static final String UNLINK = SINGLE + "/unlink";
    private static final String RESOURCES = SINGLE + "/resources";
    private static final String NA_RESOURCES = SINGLE + "/na_resources";

    private Authorization auth;
    private DataStore datastore;
    /**
     * Not injected; it stays null until activate builds it.
     */
    private PrivilegeTranslator translator;
    private ResourcesTranslator resourcesTranslator;
    private EventReporting eventReporting;
    private PagingHandler pagingHandler;

    @Inject
    public void bindAuth(Authorization auth) {
        this.auth = auth;
    }

    @Inject
    public void bindDataStore(DataStore datastore) {
        this.datastore = datastore;
    }

    @Inject
    public void bindResourcesTranslator(ResourcesTranslator resourcesTranslator) {
        this.resourcesTranslator = resourcesTranslator;
    }

    @Inject
    public void bindEventReporting(EventReporting eventReporting) {
        this.eventReporting = eventReporting;
    }

    @Inject
    public void bindPagingHandler(PagingHandler pagingHandler) {
        this.pagingHandler = pagingHandler;
    }

    @Activate
    public void activate() {
        LOG.debug("Starting");
        // Relies on bindAuth having run first, because the translator is built from the current
        // auth field.
        translator = new PrivilegeTranslator(auth);
    }

    @GET
    public Privileges getPrivileges(@PathParam("role_id") String roleId) throws DataStoreException {
        Privileges.Builder builder = Privileges.builder();
        try (Resource r = datastore.beginReadOnlyBlock()) {
            RoleInfo role = checkIsPresent(datastore.getById(RoleInfo.class, roleId), NotFound);
            translator.translate(roleId, role.getPrivileges()).forEach(builder::addPrivileges);
            if (!role.isInternal() && auth.isPermissible(ResourceTypeEnum.PRIVILEGE, CREATE)) {
                builder.addLinks(MELDAVIK_REL_ADD_PRIVILEGE, createUriForPrivileges(roleId));
            }
        }
        return builder.build();
    }

    @POST
    public Response postPrivilege(@PathParam("role_id") String roleId, NewPrivilege privilege) throws DataStoreException {
        // A null body is rejected before any transaction is opened.
        checkNotNull(privilege, BadRequest, "Must provide a NewPrivilege");
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            RoleInfo role = checkIsPresent(datastore.getById(RoleInfo.class, roleId), NotFound);
            // Internal roles cannot gain privileges, and an attempt fails as an authorization
            // error.
            checkAuthorization(!role.isInternal());
            String id = UUID.randomUUID().toString();
            // Make sure we have a valid priority
            checkValid(privilege.getPriority().orElse(250) > 0, "priority");
            boolean excludeRestrictions = false;
            TagInfo restrictions = null;

            // A permission with a parent can only be granted when the role already holds the
            // parent permission, and the new privilege inherits the parent's excludingRestrictions
            // flag.
            Optional<PermissionIDEnum> parentPerm = privilege.getPermission().getParentPermissionIdEnum();
            if (parentPerm.isPresent()) {
                // If the role holds several privileges for the parent permission, the first one in
                // the role's list decides.
                Optional<PrivilegeInfo> parentPriv = role.getPrivileges().stream().filter(p -> p.getPermission() == parentPerm.get()).findFirst();
                checkCondition(parentPriv.isPresent(), serenityErrorThrower(SerenityCode.PERMISSION_CONFLICT), "Role does not have the prerequisite permission");
                excludeRestrictions = parentPriv.get().isExcludingRestrictions();
                //If the parent is excluding restrictions and has a restriction we need to match it
                if (excludeRestrictions && parentPriv.get().getRestrictions().isPresent()) {
                    String tagId = UUID.randomUUID().toString();
                    // The child gets its own internal tag, built from the parent's tag, with a
                    // fresh random UUID used as both id and name and tagId cleared, so it matches
                    // the parent's restrictions without reusing the parent's tag id.
                    restrictions = TagInfo.builder(parentPriv.get().getRestrictions().get()).id(tagId).name(tagId).internal(true).tagId(null).build();
                }
            }
            // Uses the same 250 default as the validation above, so the stored priority is always
            // the value that was checked.
            PrivilegeInfo newPrivilege = PrivilegeInfo.builder()
                    .role(role)
                    .id(id)
                    .permission(privilege.getPermission())
                    .priority(privilege.getPriority().orElse(250))
                    .excludingRestrictions(excludeRestrictions)
                    .build();

            datastore.insert(newPrivilege);
            // Restrictions and the role link are set after insert but before commit, so all three
            // are written in the same transaction.
            newPrivilege.setRestrictions(restrictions);
            role.addPrivileges(newPrivilege);
            tx.commit();
            // Invalidation follows the commit, so cached permissions are rebuilt from the
            // committed state.
            auth.invalidateCachedPermissions();

            eventReporting.report(InternalSituationTypeEnum.ADMIN_PRIVILEGE_ADDED, PRIVILEGE_ID, id);
            // Answers 201 with a Location built by createUriForSinglePrivilege and repeats the new
            // id in X-Resource-Id.
            return Response.created(createUriForSinglePrivilege(roleId, id)).header("X-Resource-Id", id).build();
        }
    }

    @GET
    @Path(SINGLE)
    public Privilege getPrivilege(@PathParam("role_id") String roleId, @PathParam("id") String id) throws DataStoreException {
        try (Resource r = datastore.beginReadOnlyBlock()) {
            // Looks the privilege up by id alone; roleId is only handed to the translator.
            PrivilegeInfo privilege = checkIsPresent(datastore.getById(PrivilegeInfo.class, id), NotFound);
            // A translator result that is empty also produces NotFound.
            return checkIsPresent(translator.translate(roleId, privilege), NotFound);
        }
    }

    @PATCH
    @Path(SINGLE)
    @Consumes("application/vnd.meldavik.patch+json")
    public void patchPrivilege(@PathParam("role_id") String roleId, @PathParam("id") String id, @Validate(FieldEnum.class) Privilege.Patch patch)
            throws DataStoreException {
        checkNotNull(patch, BadRequest, "Must provide a patch");
        // The event properties are collected inside the transaction and reported only after it
        // commits.
        Map<EventPropertyKey,Object> props =  new HashMap<>();
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            PrivilegeInfo privilege = checkIsPresent(datastore.getById(PrivilegeInfo.class, id), NotFound);
            checkAuthorization(!privilege.getRole().isInternal());
            ReversePatchBuilder<PrivilegeInfo, Privilege> rpb =
                    ReversePatchBuilder.create(FieldEnum.class, p -> translator.translate(roleId, p));
            // Must be built before any setter below runs, or MOD_ORIGINAL would record the new
            // values instead of the old ones.
            props.put(MOD_ORIGINAL, rpb.buildReversePatch(privilege, patch));
            props.put(MOD_CHANGES, patch.toMap());
            props.put(PRIVILEGE_ID, id);

            if (patch.isPrioritySet()) {
                // A priority field that is present but empty resets the priority to 250.
                privilege.setPriority(patch.getPriority().orElse(250));
            }
            if (patch.isRestrictedSet()) {
                // A present but empty value counts as false; setting true is refused with
                // INVALID_VALUE when the permission's restricted resource type is NONE.
                Boolean restricted = patch.isRestricted().orElse(false);
                // If trying to set a resource as restricted make sure it is possible
                checkCondition(!restricted || privilege.getPermission().getRestrictedResourceType() != ResourceTypeEnum.NONE,
                        serenityErrorThrower(SerenityCode.INVALID_VALUE), "This permission cannot be restricted");
                privilege.setRestricted(restricted);
            }
            if (patch.isExcludeRestrictedSet()) {
                Boolean exclude = patch.isExcludeRestricted().orElse(false);
                // If the value is different make the change
                if (exclude != privilege.isExcludingRestrictions()) {
                    privilege.setExcludingRestrictions(exclude);
                    // Update the other privileges that this change may have affected
                    Set<PermissionIDEnum> updateList = privilege.getPermission().getPermissionTreeMembers();
                    List<PrivilegeInfo> privileges = datastore.readAll(PrivilegeInfo.class,
                            Query.and(PrivilegeInfo.Field.ROLE.isEqualTo(privilege.getRole()),PrivilegeInfo.Field.PERMISSION.isIn(updateList)));
                    for(PrivilegeInfo priv : privileges) {
                        // Remove existing restrictions
                        priv.getRestrictions().ifPresent(datastore::remove);
                        priv.setRestrictions(null);
                        priv.setExcludingRestrictions(exclude);
                    }
                }
            }
            // Updated on every successful patch, even one that changes no field.
            privilege.setLastModified(DateTime.now());
            // The event and cache invalidation run only after commitAndClose returns, so a failed
            // commit reports nothing.
            tx.commitAndClose();
            eventReporting.report(InternalSituationTypeEnum.ADMIN_PRIVILEGE_MODIFIED, props);
            auth.invalidateCachedPermissions();
        }
    }

    @DELETE
    @Path(SINGLE)
    public Response deletePrivilege(@PathParam("role_id") String roleId, @PathParam("id") String id)
                                     throws DataStoreException {
        // Checks run in a read-only block, and removal happens afterwards outside it.
        try (Resource tx = datastore.beginReadOnlyBlock()) {
            PrivilegeInfo privilege = checkIsPresent(datastore.getById(PrivilegeInfo.class, id), NotFound);
            checkAuthorization(!privilege.getRole().isInternal());
            // Deleting a parent is refused with PERMISSION_CONFLICT while the role still holds any
            // child permission. For example, with parent P and child C both held, P can be deleted
            // only after C.
            List<PermissionIDEnum> children = privilege.getPermission().getAllChildren();
            check(privilege.getRole().getPrivileges().stream().noneMatch(p -> children.contains(p.getPermission())), SerenityCode.PERMISSION_CONFLICT);
        }
        // A false result gives a bare 404, with no event and no cache invalidation.
        if (datastore.removeById(PrivilegeInfo.class, id)) {
            eventReporting.report(InternalSituationTypeEnum.ADMIN_PRIVILEGE_REMOVED, PRIVILEGE_ID, id);
            auth.invalidateCachedPermissions();
            return Response.noContent().header("X-Resource-Id", id).build();
        }
        return Response.status(404).build();
    }

    @POST
    @Path(LINK)
    public void linkResource(@PathParam("role_id") String roleId, @PathParam("id") String id, SerenityResourceRefs refs)
            throws DataStoreException {
        // A null body is rejected before the transaction opens.
        checkNotNull(refs, BadRequest, "Must provide ResourceRefs");
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            PrivilegeInfo privilege = checkIsPresent(datastore.getById(PrivilegeInfo.class, id), NotFound);
            checkAuthorization(!privilege.getRole().isInternal());
            ResourceTypeEnum clazz = privilege.getPermission().getRestrictedResourceType();
            // A permission whose restricted resource type is NONE is reported as NotFound rather
            // than as a bad request.
            checkCondition(clazz != ResourceTypeEnum.NONE, NotFound, "Not restrictable");
            // Update all related privileges
            Set<PrivilegeInfo> privileges = new HashSet<>();
            privileges.add(privilege);
            // The direction of propagation depends on the flag: an excluding privilege pushes the
            // new links down to its held children, and a non-excluding one pushes them up to its
            // held parents.
            if (privilege.isExcludingRestrictions()) {
                // Privilege we are adding to is excluding restrictions need to update all of it's children
                ImmutableList<PermissionIDEnum> children = privilege.getPermission().getAllChildren();
                privilege.getRole().getPrivileges().stream().filter(p -> children.contains(p.getPermission()))
                        .forEach(privileges::add);
            } else {
                // Privilege we are adding to is not excluding restrictions so update any parent privileges
                ImmutableList<PermissionIDEnum> parents = privilege.getPermission().getAllParentPermissions();
                privilege.getRole().getPrivileges().stream()
                        .filter(p -> parents.contains(p.getPermission()))
                        .forEach(privileges::add);
            }
            for (PrivilegeInfo priv : privileges) {
                // The tag is created lazily on the first link, as an internal tag whose id and
                // name are the same random UUID.
                if (!priv.getRestrictions().isPresent()) {
                    String tagId = UUID.randomUUID().toString();
                    priv.setRestrictions(TagInfo.builder().id(tagId).name(tagId).internal(true).build());
                }
                // The same refs are linked into the restriction tag of each privilege collected
                // above.
                linkAll(refs.getRefs(), priv.getRestrictions().get(), auth, datastore);
                priv.setLastModified(DateTime.now());
            }
            tx.commit();
        }
        // Reached only when commit did not throw.
        auth.invalidateCachedPermissions();
    }

    @POST
    @Path(UNLINK)
    public void unlinkResource(@PathParam("role_id") String roleId, @PathParam("id") String id, SerenityResourceRefs refs)
            throws DataStoreException {
        checkNotNull(refs, BadRequest, "Must provide ResourceRefs");
        // Unlinking mirrors linkResource, but propagation runs in the opposite direction for each
        // flag value.
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            PrivilegeInfo privilege = checkIsPresent(datastore.getById(PrivilegeInfo.class, id), NotFound);
            checkAuthorization(!privilege.getRole().isInternal());
            ResourceTypeEnum clazz = privilege.getPermission().getRestrictedResourceType();
            checkCondition(clazz != ResourceTypeEnum.NONE, NotFound, "Not restrictable");

            // Update all related privileges
            Set<PrivilegeInfo> privileges = new HashSet<>();
            privileges.add(privilege);
            // An excluding privilege passes the removal up to its held parents, and a
            // non-excluding one passes it down to its held children.
            if (privilege.isExcludingRestrictions()) {
                // Privilege we are removing from is excluding restrictions  so update any parent privileges
                ImmutableList<PermissionIDEnum> parents = privilege.getPermission().getAllParentPermissions();
                privilege.getRole().getPrivileges().stream()
                        .filter(p -> parents.contains(p.getPermission()))
                        .forEach(privileges::add);
            } else {
                // Privilege we are removing from is not excluding restrictions so update all of it's children
                ImmutableList<PermissionIDEnum> children = privilege.getPermission().getAllChildren();
                privilege.getRole().getPrivileges().stream()
                        .filter(p -> children.contains(p.getPermission()))
                        .forEach(privileges::add);
            }
            // Actually remove the resources
            for (PrivilegeInfo priv : privileges) {
                // A privilege without a tag has nothing to unlink, so it is skipped and its
                // lastModified is left unchanged.
                if (!priv.getRestrictions().isPresent()) {
                    continue;
                }
                for (ResourceRef ref : refs.getRefs())
                    unlink(priv.getRestrictions().get(), ref);
                priv.setLastModified(DateTime.now());
            }
            // Tags emptied by unlinking are kept rather than removed.
            tx.commit();
        }
        auth.invalidateCachedPermissions();
    }

    @GET
    @Path(RESOURCES)
    public SerenityResource getResources(@Context UriInfo reqCtx, @PathParam("role_id") String roleId, @PathParam("id") String id, @QueryParam("count") Integer count) {
        // Stays empty when the privilege has no restriction tag, which yields an empty page rather
        // than an error.
        List<SerenityResource> resources = Collections.emptyList();

        try (Resource r = datastore.beginReadOnlyBlock()) {
            // A read, so internal roles are not refused here.
            PrivilegeInfo privilege = checkIsPresent(datastore.getById(PrivilegeInfo.class, id), NotFound);
            ResourceTypeEnum clazz = privilege.getPermission().getRestrictedResourceType();
            checkCondition(clazz != ResourceTypeEnum.NONE, NotFound, "Not restrictable");
            if (privilege.getRestrictions().isPresent()) {
                // Translation is collected into a list inside the read block, so paging later does
                // not need the datastore block to stay open.
                resources = resourcesTranslator.translate(reqCtx, privilege.getRestrictions().get()).collect(Collectors.toList());
            }
        }
        SimplePagingSession<SerenityResource> pagedResources =
                new SimplePagingSession<>(resources, this::finalizeResources);
        // Registering the session lets later pages be fetched through the paging handler after
        // this first page is returned.
        pagingHandler.addSession(pagedResources);
        // A missing count becomes Integer.MAX_VALUE, so the first page holds every resource.
        return pagedResources.getNextPage(Optional.ofNullable(count).orElse(Integer.MAX_VALUE));
    }

    /**
     * Called by the paging session to wrap each page's items together with its collection header.
     */
    private Resources finalizeResources(List<SerenityResource> resources, CollectionHeader header) {
        return Resources.builder().addResources(resources).collectionHeader(header).build();
    }

    //
    //  URI Creator Functions
    //
    public static URI createUriForPrivileges(String roleId) {
        // Fills only {role_id}; for example, "r1" gives /system/privileges/r1.
        return UriBuilder.fromPath(PATH).build(roleId);
    }
    public static URI createUriForSinglePrivilege(String roleId, String id) {
        // The id is appended as a literal segment, so build needs only the role id.
        return UriBuilder.fromPath(PATH).path(id).build(roleId);
    }
    public static URI createUriForLink(String roleId, String id) {
        // Appends the LINK template and fills {role_id} and then {id} in that order; for example,
        // ("r1", "p1") gives /system/privileges/r1/p1/link.
        return UriBuilder.fromPath(PATH).path(LINK).build(roleId, id);
    }
    public static URI createUriForUnlink(String roleId, String id) {
        // Same argument order as createUriForLink, with the unlink sub-path.
        return UriBuilder.fromPath(PATH).path(UNLINK).build(roleId, id);
    }
    public static URI createUriForResources(String roleId, String id) {
        // Same argument order, built on the RESOURCES sub-path that getResources serves.
        return UriBuilder.fromPath(PATH).path(RESOURCES).build(roleId, id);
    }
    public static URI createUriForNaResources(String roleId, String id) {
        // Same argument order, built on the NA_RESOURCES sub-path.
        return UriBuilder.fromPath(PATH).path(NA_RESOURCES).build(roleId, id);
    }
}
