/*
 * Exposes stored data objects over REST: listing with filtering and paging, creating public or
 * caller-owned private objects, and reading, patching and deleting one object by id. Listings go
 * through an UltraFilter instance built from the request and the caller, then through the paging
 * factory. The factory loads DataObjectInfo rows, converts them with DataObjectsTranslator and
 * wraps each page with finalizeCollection. The translator and paging factory exist only after
 * start has run, so request methods depend on activation having happened first. Single-object
 * changes share checkObjectPermission, which picks an owner-scoped or a type-wide check depending
 * on whether the object has an owner.
 */
package com.meldavik.vms.serenity.handler.user;

import static com.meldavik.vms.serenity.handler.common.Preconditions.BadRequest;
import static com.meldavik.vms.serenity.handler.common.Preconditions.NotFound;
import static com.meldavik.vms.serenity.handler.common.Preconditions.ServiceUnavailable;

import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.handler.paging.AdvancedPagingSessionFactory;
import com.meldavik.vms.serenity.handler.paging.PagingHandler;
import com.meldavik.vms.serenity.queryfilter.UltraFilter;
import com.meldavik.vms.serenity.queryfilter.enums.DataObjectQueryEnum;
import com.meldavik.vms.serenity.types.CollectionHeader;
import com.meldavik.vms.serenity.types.DataObject;
import com.meldavik.vms.serenity.types.DataObjects;
import com.meldavik.vms.serenity.types.NewDataObject;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.DataObjectInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Authorized({ResourceTypeEnum.DATA_OBJECT, ResourceTypeEnum.DATA_OBJECT_PRIVATE})
@Path(DataObjectsHandler.PATH)
@SystemLink(value = SerenityRelationEnum.MELDAVIK_REL_DATA_OBJECTS, modes = ProductInformation.ProductType.VXPRO)
@Consumes("application/vnd.meldavik.resource+json")
@Produces("application/vnd.meldavik.resource+json")
@Component
public class DataObjectsHandler implements RestSingleton
{
    public static final String PATH = "/system/data_objects";
    private static final Logger LOG = LoggerFactory.getLogger(DataObjectsHandler.class);
    // Relative segments joined onto PATH by UriBuilder; SINGLE and USER_DATA carry templates that
    // build() fills.
    private static final String PRIVATE = "/private";
    private static final String SINGLE = "/object/{id}";
    private static final String USER_DATA = "/user/{user_id}";
    // Maximum number of characters accepted in a data object's payload
    private static final int MAX_SIZE = 1_000_000;

    private Authorization auth;
    private DataObjectsTranslator translator;
    private DataStore datastore;
    // Built at field initialization from the field and query enums; its unique field is set in
    // start, before any request uses it.
    private UltraFilter<DataObject, DataObjectInfo> filterFactory = UltraFilter.create(
            DataObject.FieldEnum.class,
            DataObjectQueryEnum.class
    );
    // Null until start runs; it turns a filter into the first page of translated objects.
    private AdvancedPagingSessionFactory<DataObject, DataObjectInfo> pagingFactory;
    private PagingHandler pagingHandler;

    private URI createLinkForObjects()
    {
        return URI.create(PATH);
    }

    // Gives /system/data_objects/private, the endpoint of addPrivateDataObject.
    private URI createLinkForPrivateObjects()
    {
        return UriBuilder
                .fromPath(PATH)
                .path(PRIVATE)
                .build();
    }

    // For id "abc" gives /system/data_objects/object/abc; the translator uses it for the self,
    // edit and delete links, and createDataObject uses it for the Location header.
    public static URI createLinkForSingleObject(String id)
    {
        return UriBuilder
                .fromPath(PATH)
                .path(SINGLE)
                .build(id);
    }

    // For id "u1" gives /system/data_objects/user/u1, which getUserDataObjects serves.
    public static URI createLinkForObjectsOfUser(String id)
    {
        return UriBuilder
                .fromPath(PATH)
                .path(USER_DATA)
                .build(id);
    }

    @Inject
    public void bindAuth(final Authorization authRef)
    {
        auth = authRef;
    }

    @Inject
    public void bindDataStore(final DataStore dataStore)
    {
        datastore = dataStore;
    }

    @Inject
    public void bindPagingHandler(final PagingHandler pagingHandler)
    {
        this.pagingHandler = pagingHandler;
    }

    // The translator and paging factory are built here rather than at construction because they
    // need auth, datastore and pagingHandler. Those are bound through the @Inject methods
    // before activation.
    @Activate
    public void start()
    {
        LOG.info("Starting data objects handler");
        translator = new DataObjectsTranslator(auth);
        // Rows are keyed on the ID field for paging and are converted by the translator, which
        // leaves out objects it rejects, so a page can hold fewer objects than rows read.
        pagingFactory = AdvancedPagingSessionFactory
                .builder(DataObjectInfo.Field.ID, translator::translate)
                .withDataStore(datastore, DataObjectInfo.class)
                .withSessionManager(pagingHandler)
                .withFinalizer(this::finalizeCollection)
                .build();
        // Marks ID as the unique field for filtering, matching the paging key above.
        filterFactory.setUniq
                (DataObject.FieldEnum.ID);
    }

    private DataObjects finalizeCollection(final List<DataObject> objects, final CollectionHeader header)
    {
        final DataObjects.Builder builder = DataObjects.builder().addDataObjects(objects).collectionHeader(header);
        // The private-add link is put on every listing, but the public one only for callers with
        // type-wide CREATE permission, the same check addDataObject enforces.
        builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_ADD_PRIVATE_DATA_OBJECT, createLinkForPrivateObjects());

        if (auth.isPermissible(ResourceTypeEnum.DATA_OBJECT, CrudOperationEnum.CREATE))
        {
            builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_ADD_PUBLIC_DATA_OBJECT, createLinkForObjects());
        }

        return builder.build();
    }

    @GET
    @Produces("application/vnd.meldavik.resource+json")
    public SerenityResource getDataObjects(@Context final UriInfo requestCtx) throws DataStoreException
    {
        // The filter reads its parameters from the request URI and is scoped with the context
        // user.
        final UltraFilter<DataObject, DataObjectInfo>.Instance filter = filterFactory.newInstance(
                requestCtx, auth.getContextUser());
        return pagingFactory.getFirstPage(filter);
    }

    @POST
    @Consumes("application/vnd.meldavik.resource+json")
    public Response addDataObject(final NewDataObject newDataObject) throws DataStoreException
    {
        // Public objects have no owner, so creating one needs the type-wide CREATE permission
        // rather than one tied to a user.
        Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.DATA_OBJECT,
                CrudOperationEnum.CREATE));
        return createDataObject(newDataObject, Optional.empty());
    }

    @POST
    @Path(PRIVATE)
    @Consumes("application/vnd.meldavik.resource+json")
    public Response addPrivateDataObject(final NewDataObject newDataObject) throws DataStoreException
    {
        // A request without a context user cannot own a private object and gets
        // ServiceUnavailable; the CREATE check is then scoped to the caller's own id.
        final UserInfo user = Preconditions.checkIsPresent(auth.getContextUser(), ServiceUnavailable);
        Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.DATA_OBJECT, user.getId(),
                CrudOperationEnum.CREATE));
        return createDataObject(newDataObject, Optional.of(user));
    }

    private Response createDataObject(final NewDataObject newDataObject, final Optional<UserInfo> owner)
            throws DataStoreException
    {
        // A null body is rejected as BadRequest before the size check reads it.
        Preconditions.checkNotNull(newDataObject, BadRequest, "Must provide a NewDataObject");

        // Compares String.length(), which counts UTF-16 units: 1,000,000 passes and 1,000,001 gets
        // 413 Request Entity Too Large, before any transaction opens.
        if (newDataObject.getData().length() > MAX_SIZE)
        {
            throw new WebApplicationException(Response.Status.REQUEST_ENTITY_TOO_LARGE);
        }

        try (DbTransaction tx = datastore.beginReadWriteTransaction())
        {
            // The id is a random UUID chosen here, not by the client, and is returned both in the
            // Location URI and in the X-Resource-Id header.
            final String id = UUID.randomUUID().toString();
            // An empty owner is stored as null, which is what makes the object public.
            datastore.insert(DataObjectInfo.builder()
                    .owner(owner.orElse(null))
                    .clientType(newDataObject.getClientType())
                    .data(newDataObject.getData())
                    .id(id)
                    .build());
            tx.commit();

            // Response.created yields 201 with Location set to the single-object link for the new
            // id.
            return Response.created(createLinkForSingleObject(id))
                    .header("X-Resource-Id", id)
                    .build();
        }
    }

    @GET
    @Path(SINGLE)
    @Produces("application/vnd.meldavik.resource+json")
    public DataObject getDataObject(@PathParam("id") final String id) throws DataStoreException
    {
        // A read-only block is enough since nothing is written, and try-with-resources closes it
        // on every exit.
        try (Resource res = datastore.beginReadOnlyBlock())
        {
            final DataObjectInfo objectInfo = Preconditions.checkIsPresent(
                    datastore.getById(DataObjectInfo.class, id), NotFound);
            // translate returns empty when the translator rejects the object, so a caller without
            // access gets the same NotFound as for a missing id.
            return Preconditions.checkIsPresent(translator.translate(objectInfo), NotFound);
        }
    }

    @PATCH
    @Path(SINGLE)
    @Consumes("application/vnd.meldavik.patch+json")
    public void updateDataObject(@PathParam("id") final String id,
                               @PatchReader.Validate(DataObject.FieldEnum.class)
                               final DataObject.Patch patch)
            throws DataStoreException
    {
        // The body has already been checked against the DataObject fields by PatchReader; a null
        // patch is rejected as BadRequest.
        Preconditions.checkNotNull(patch, BadRequest, "Must provide a patch");

        try (DbTransaction tx = datastore.beginReadWriteTransaction())
        {
            final DataObjectInfo updated = Preconditions.checkIsPresent(datastore.getById(DataObjectInfo.class, id),
                    NotFound);
            // Permission is checked on the stored object before any field changes, so its
            // ownership decides which rule applies.
            checkObjectPermission(updated, CrudOperationEnum.UPDATE);

            // Only data is patched and absent data leaves it as is, yet lastModified is still set
            // to now, so an empty patch just refreshes the timestamp.
            if (patch.getData().isPresent())
            {
                updated.setData(patch.getData().get());
            }

            updated.setLastModified(DateTime.now());
            tx.commit();
        }
    }

    @DELETE
    @Path(SINGLE)
    public Response deleteDataObject(@PathParam("id") final String id, final Map<String, Object> json)
            throws DataStoreException
    {
        try (DbTransaction tx = datastore.beginReadWriteTransaction())
        {
            final DataObjectInfo existing = Preconditions.checkIsPresent(
                    datastore.getById(DataObjectInfo.class, id), NotFound);
            checkObjectPermission(existing, CrudOperationEnum.DELETE);

            // If removeById returns false, nothing was removed even though the row was just read;
            // the transaction is then left uncommitted and 404 is returned.
            if (datastore.removeById(DataObjectInfo.class, id))
            {
                tx.commit();
                // 204 No Content, echoing the id in X-Resource-Id as creation does.
                return Response.noContent().header("X-Resource-Id", id).build();
            }
            else
            {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
        }
    }

    // Owned objects are checked against the owner's id, so owner u1 with DELETE asks
    // isPermissible(DATA_OBJECT, "u1", DELETE); unowned ones fall back to the type-wide permission
    // for the operation.
    private void checkObjectPermission(final DataObjectInfo objectInfo, final CrudOperationEnum operation)
    {
        final Optional<String> ownerId = objectInfo.getOwner().map(UserInfo::getId);
        Preconditions.checkAuthorization(ownerId.isPresent()
                ? auth.isPermissible(ResourceTypeEnum.DATA_OBJECT, ownerId.get(), operation)
                : auth.isPermissible(ResourceTypeEnum.DATA_OBJECT, operation));
    }

    // The user id is never looked up, so an unknown id yields only the unowned objects.
    @GET
    @Path(USER_DATA)
    @Produces("application/vnd.meldavik.resource+json")
    public SerenityResource getUserDataObjects(@PathParam("user_id") final String id,
                                               @Context final UriInfo requestCtx)
            throws DataStoreException
    {
        final UltraFilter<DataObject, DataObjectInfo>.Instance filter = filterFactory.newInstance(
                requestCtx, auth.getContextUser());
        // The query is taken from the filter and extended in place, so the owner condition narrows
        // whatever the request's own filters select before the first page is loaded.
        final Query<DataObjectInfo> q = filter.getQuery();
        // Objects owned by the given user, plus public objects without an owner
        q.addOperation(
                Query.or(
                        DataObjectInfo.Field.OWNER.join(UserInfo.Field.ID.isEqualTo(id)),
                        DataObjectInfo.Field.OWNER.doesNotExist()
                )
        );
        return pagingFactory.getFirstPage(filter);
    }
}
