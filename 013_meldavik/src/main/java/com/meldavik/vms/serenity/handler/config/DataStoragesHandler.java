/*
 * Serves data storages as REST resources under a versioned system path: reading one or a page of
 * them, patching one, listing those tied to a data source, and returning a retention report
 * filtered by permission. Each read turns a DataStorageInfo record into a DataStorage through
 * createDataStorage, which calls buildLinks to pick hypermedia links from the storage type,
 * aggregation, failover, product type and the managing device. The list endpoints build a paging
 * instance from the request URI and context user, add query operations, then read results inside a
 * read-only datastore block. The static URI builders fill the version from RequestContext, so they
 * need a current request.
 */
package com.meldavik.vms.serenity.handler.config;

import static com.meldavik.vms.serenity.validation.SerenityPreconditions.BadRequest;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.NotFound;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkAuthorization;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkIsPresent;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkNotNull;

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
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.inject.ConditionUtil;
import com.meldavik.vms.recordermanager.api.RecorderManager;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.handler.datasources.DataSourcesHandler;
import com.meldavik.vms.serenity.handler.datasources.EdgeStorageHandler;
import com.meldavik.vms.serenity.handler.devices.DevicesHandler;
import com.meldavik.vms.serenity.handler.paging.SerenityPagingHelper;
import com.meldavik.vms.serenity.queryfilter.enums.DataStorageQueryEnum;
import com.meldavik.vms.serenity.translator.DataStorageTranslator;
import com.meldavik.vms.serenity.translator.LinkFilterer;
import com.meldavik.vms.serenity.translator.TranslatorBase;
import com.meldavik.vms.serenity.types.DataStorage;
import com.meldavik.vms.serenity.types.DataStorageTypeEnum;
import com.meldavik.vms.serenity.types.DataStorages;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.Retention;
import com.meldavik.vms.serenity.types.Retentions;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.collections.CollectionUtils;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.DataSourceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registration is conditioned on ConditionUtil.hasAtLeastOneFeature with the "recorder" and
 * "cluster" arguments, and access is tied to the DATA_STORAGE resource type.
 */
@Component
@Path(DataStoragesHandler.PATH)
@Authorized(ResourceTypeEnum.DATA_STORAGE)
@SystemLink(SerenityRelationEnum.MELDAVIK_REL_DATA_STORAGES)
@Condition(target = ConditionUtil.class, method = "hasAtLeastOneFeature", args = { "recorder", "cluster" })
public class DataStoragesHandler implements RestSingleton {

    // The {version} template is filled from RequestContext.getVersion() by every URI builder
    // below, so it always comes first in the build arguments.
    static final String PATH = "/system/{version}/datastorages";
    private static final Logger LOG = LoggerFactory.getLogger(DataStoragesHandler.class);
    private static final String DATASTORAGE_PATH = "/{data_storage_id}";
    private static final String DATASOURCE_PATH = "/ds/{data_source_id}";
    // Unlike DATASOURCE_PATH, which queries storages through assignments, this path asks the
    // recorder manager which storages hold clips for the data source.
    private static final String DATASOURCE_ALL_PATH = "/ds_all/{data_source_id}";
    private static final String RETENTION_PATH = "/{data_storage_id}/retention";
    // Shared by the endpoint's query parameter and createUriForDataSourceAllStorages, so both stay
    // in step.
    private static final String INCLUDE_EDGE = "include_edge";

    private DataStore datastore;
    private ProductInformation productInfo;
    private RecorderManager recorderManager;
    // Created once in the constructor, keyed on the ID field; each request gets its own instance
    // from newInstance.
    private SerenityPagingHelper.Factory<DataStorage, DataStorageInfo> pagingFactory;
    private LinkFilterer linkFilterer;
    private Authorization auth;

    @Inject
    public DataStoragesHandler(DataStore datastore, Authorization auth, ProductInformation productInfo,
            RecorderManager recorderManager, SerenityPagingHelper pagingHelper) {
        this.datastore = datastore;
        this.auth = auth;
        this.productInfo = productInfo;
        this.recorderManager = recorderManager;
        // Built with the same Authorization as the handler; buildLinks asks it for a new link
        // builder for each record.
        linkFilterer = new LinkFilterer(ResourceTypeEnum.DATA_STORAGE, auth);
        this.pagingFactory = pagingHelper.newFactory(DataStorageInfo.class, DataStorageInfo.Field.ID,
                DataStorage.FieldEnum.class, DataStorageQueryEnum.class);
    }

    /**
     * The id of a device's edge storage, as the device change handler stores it: for device "cam1"
     * it is "Edge@cam1".
     */
    public static String edgeDataStorageId(String deviceId) {
        return "Edge@" + deviceId;
    }

    // Templates are filled in order, version then id: with version "v1" and id "ds7" the result is
    // /system/v1/datastorages/ds7.
    public static URI createUriForSingleDataStorage(String dataStorageId) {
        return UriBuilder.fromUri(PATH)
                         .path(DATASTORAGE_PATH)
                         .build(RequestContext.getVersion(), dataStorageId);
    }

    public static URI createUriForRetentionReport(String dataStorageId) {
        return UriBuilder.fromUri(PATH)
                         .path(RETENTION_PATH)
                         .build(RequestContext.getVersion(), dataStorageId);
    }

    public static URI createUriForSingleDataSource(String dataSourceId) {
        return UriBuilder.fromUri(PATH)
                .path(DATASOURCE_PATH)
                .build(RequestContext.getVersion(), dataSourceId);
    }

    public static URI createUriForSingleDataSourceAll(String dataSourceId) {
        return UriBuilder.fromUri(PATH)
                .path(DATASOURCE_ALL_PATH)
                .build(RequestContext.getVersion(), dataSourceId);
    }

    // Starts from the already-built ds_all URI, so no template is left for the version argument to
    // fill; with "v1" and "src1" this gives /system/v1/datastorages/ds_all/src1?include_edge=true.
    public static URI createUriForDataSourceAllStorages(String dataSourceId) {
        return UriBuilder.fromUri(createUriForSingleDataSourceAll(dataSourceId))
                .queryParam(INCLUDE_EDGE, Boolean.TRUE)
                .build(RequestContext.getVersion());
    }

    @Activate
    public void start() {
        LOG.debug("Starting DataStorages handler");
    }

    @GET
    @Path(DATASTORAGE_PATH)
    @Produces("application/vnd.meldavik.resource+json")
    public DataStorage getDataStorage(@PathParam("data_storage_id") String id) throws DataStoreException {
        // An absent record makes checkIsPresent fail with NotFound instead of returning null.
        DataStorageInfo recorder = checkIsPresent(datastore.getById(DataStorageInfo.class, id), NotFound);
        return createDataStorage(recorder);
    }

    @PATCH
    @Path(DATASTORAGE_PATH)
    @Consumes("application/vnd.meldavik.patch+json")
    public Response updateDataStorage(@PathParam("data_storage_id") String dataStorageId,
            @PatchReader.Validate(DataStorage.FieldEnum.class) DataStorage.Patch patch) {

        // A missing body fails as BadRequest before validate() is reached, so validate never runs
        // on null.
        checkNotNull(patch, BadRequest, "Must provide a patch");
        patch.validate();
        LOG.debug("Patching datastorage: {}", patch);

        // The lookup, the permission check and the patch all run inside one read-write
        // transaction; commitAndClose is reached only when all of them succeed, and an early
        // return or exception leaves the block without it.
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            DataStorageInfo existing = datastore.getById(DataStorageInfo.class, dataStorageId).orElse(null);
            if (existing == null) {
                // Here a missing storage is answered with a plain 404 response, where
                // getDataStorage throws NotFound through checkIsPresent.
                return Response.status(Response.Status.NOT_FOUND).build();
            }

            // Permission is checked against the fetched record, so it runs only after the
            // existence check.
            checkAuthorization(auth.isPermissible(ResourceTypeEnum.DATA_STORAGE, existing, dataStorageId,
                    CrudOperationEnum.UPDATE));

            // The patch is applied to the fetched record while the transaction is still open,
            // before the commit.
            DataStorageTranslator.patchDataStorage(patch, existing);

            tx.commitAndClose();
        }
        // Success returns 204 No Content with no body.
        return Response.noContent().build();

    }

    @GET
    @Produces("application/vnd.meldavik.resource+json")
    public SerenityResource getDataStorages(@Context UriInfo uri) throws DataStoreException {
        SerenityPagingHelper.Instance<DataStorage, DataStorageInfo> filter = pagingFactory.newInstance(uri, auth.getContextUser());
        // The semi-join keeps only storages with at least one device whose DELETED flag is false;
        // a storage with no devices at all is left out.
        filter.getQuery().addOperation(DataStorageInfo.Field.DEVICES.semiJoin(DeviceInfo.Field.DELETED.isEqualTo(false)));

        // getResults and buildHeader both read the datastore, so both run inside the read-only
        // block.
        try (Resource r = datastore.beginReadOnlyBlock()) {
            DataStorages.Builder builder = DataStorages.builder();
            filter.getResults().stream().map(this::createDataStorage).forEach(builder::addDataStorages);
            return builder.collectionHeader(filter.buildHeader()).build();
        }
    }

    @GET
    @Path(DATASOURCE_PATH)
    @Produces("application/vnd.meldavik.resource+json")
    public SerenityResource getDataStoragesForDataSource(@Context UriInfo uri,
                                                         @PathParam("data_source_id") String dataSourceId,
                                                         @QueryParam("include_edge") Boolean includeEdge) {

        // Paging, sorting and filtering options come from the request URI, scoped to the context
        // user.
        SerenityPagingHelper.Instance<DataStorage, DataStorageInfo> pager = pagingFactory.newInstance(uri, auth.getContextUser());

        Query<DataStorageInfo> query = pager.getQuery();
        // Same non-deleted-device filter as getDataStorages; the data source filter below is added
        // on top of it.
        query.addOperation(DataStorageInfo.Field.DEVICES.semiJoin(DeviceInfo.Field.DELETED.isEqualTo(false)));

        try (Resource r = datastore.beginReadOnlyBlock()) {
            // A missing data source fails with NotFound before any storage query runs.
            DataSourceInfo dataSource = checkIsPresent(datastore.getById(DataSourceInfo.class, dataSourceId), NotFound);
            DeviceInfo cameraDevice = dataSource.getParent();

            // The chain reads inward: storages whose assignments include a device assignment whose
            // data-source assignments point at this data source.
            Operation<DataSourceAssignmentInfo> thisDataSource = DataSourceAssignmentInfo.Field.DATA_SOURCE.isEqualTo(dataSource);
            Operation<DeviceAssignmentInfo> assignmentsForDataSource = DeviceAssignmentInfo.Field.DATA_SOURCE_ASSIGNMENTS.semiJoin(thisDataSource);

            Operation<DataStorageInfo> filter = DataStorageInfo.Field.ASSIGNMENTS.semiJoin(assignmentsForDataSource);
            // An absent include_edge parameter arrives as null and, like false, keeps only the
            // assignment-based filter.
            if (includeEdge == Boolean.TRUE) {
                // Also admits storages whose device set contains the data source's parent camera,
                // which is how its edge storage is reached.
                filter = Query.or(filter, DataStorageInfo.Field.DEVICES.contains(cameraDevice));
            }

            // Added to the same query as the deleted-device filter, so a result must pass both.
            query.addOperation(filter);

            DataStorages.Builder builder = DataStorages.builder();
            pager.getResults().stream().map(this::createDataStorage).forEach(builder::addDataStorages);
            return builder.collectionHeader(pager.buildHeader()).build();
        }
    }

    @GET
    @Path(DATASOURCE_ALL_PATH)
    @Produces("application/vnd.meldavik.resource+json")
    public SerenityResource getAllDataStoragesForDataSource(@Context UriInfo uri,
                                                         @PathParam("data_source_id") String dataSourceId,
                                                         @QueryParam(INCLUDE_EDGE) Boolean includeEdge) {
        // Ids are gathered from two places, the camera's own storage and the recorder manager,
        // then used as one ID filter.
        List<String> dataStorageIds = new ArrayList<>();
        DataSourceInfo dataSource;

        // This first block only reads the data source and its camera's storage id; it closes
        // before the recorder manager is asked.
        try (Resource r = datastore.beginReadOnlyBlock()) {
            dataSource = checkIsPresent(datastore.getById(DataSourceInfo.class, dataSourceId), NotFound);
            if (includeEdge == Boolean.TRUE) {
                DeviceInfo cameraDevice = dataSource.getParent();
                cameraDevice.getDataStorage().ifPresent(s -> dataStorageIds.add(s.getId()));
            }
        }

        // The same id may appear twice if the edge storage also holds clips; the isIn filter
        // matches membership, so a duplicate adds no extra row.
        dataStorageIds.addAll(recorderManager.getDataStoragesWithClips(dataSource));

        SerenityPagingHelper.Instance<DataStorage, DataStorageInfo> pager = pagingFactory.newInstance(uri, auth.getContextUser());
        // Only the id list narrows this query; no deleted-device filter is added here, unlike the
        // other two listings.
        pager.getQuery().addOperation(DataStorageInfo.Field.ID.isIn(dataStorageIds));

        try (Resource r = datastore.beginReadOnlyBlock()) {
            DataStorages.Builder builder = DataStorages.builder();
            pager.getResults().stream().map(this::createDataStorage).forEach(builder::addDataStorages);
            return builder.collectionHeader(pager.buildHeader()).build();
        }
    }

    @GET
    @Path(RETENTION_PATH)
    public Retentions getReport(@PathParam("data_storage_id") String dataStorageId,
            @QueryParam("data_source_id") String dataSourceId) {
        // A null storage id is answered as NotFound.
        checkNotNull(dataStorageId, NotFound, "No such DataStorage");
        // The caller needs READ on the RETENTIONS type before anything else is checked.
        checkAuthorization(auth.isPermissible(ResourceTypeEnum.RETENTIONS, CrudOperationEnum.READ));

        // When a specific data source is requested but the caller may not read its retention, an
        // empty report is returned and the recorder manager is not called.
        if (dataSourceId != null && !auth.isPermissible(ResourceTypeEnum.RETENTION, dataSourceId, CrudOperationEnum.READ)) {
            return Retentions.builder().build();
        }

        // The data source filter is passed as an Optional, empty when no data_source_id was given.
        Retentions report = recorderManager.getRetentionReport(dataStorageId, Optional.ofNullable(dataSourceId));

        // filter out data sources returned from recorder manager which we don't have permission to see
        Retentions.Builder filtered = Retentions.builder();
        // Each entry is kept only if the caller may READ the resource its reference names, by
        // reference type and id.
        for (Retention retention: report.getRetentions()) {
            if (auth.isPermissible(retention.getResourceRef().getResourceRefTypeEnum(),
                    retention.getResourceRef().getResourceRefId(), CrudOperationEnum.READ)) {
                filtered.addRetentions(retention);
            }
        }

        return filtered.build();
    }

    // An absent name becomes null in the resource; the links come from buildLinks.
    private DataStorage createDataStorage(DataStorageInfo dataStorage) {
        return DataStorage.builder()
                          .systemId(SystemIdProvider.getSystemId(dataStorage))
                          .id(dataStorage.getId())
                          .name(dataStorage.getName().orElse(null))
                          .type(dataStorage.getType())
                          .failover(dataStorage.isFailoverEnabled())
                          .lastModified(dataStorage.getLastModified())
                          .addLinks(buildLinks(dataStorage))
                          .build();
    }

    // Starts with a SELF link, adds a device link, then adds editing and assignment links only
    // where the type, aggregation, failover, product and commissioning checks allow.
    private Map<SerenityRelationEnum, URI> buildLinks(DataStorageInfo recorder) {
        String id = recorder.getId();

        TranslatorBase.LinkBuilder builder = linkFilterer.newBuilder(recorder, recorder.getId(), Optional.empty());
        builder.addOwnLink(SerenityRelationEnum.SELF, createUriForSingleDataStorage(id));

        Optional<DeviceInfo> recorderDevice;
        // With exactly one device, that device is the manager whatever its status; otherwise the
        // first with NSM_MANAGER status is used. For three devices where only the second has that
        // status, the second is chosen; with none, no device link is added.
        if (recorder.getDevices().size() == 1) {
            recorderDevice = CollectionUtils.firstFrom(recorder.getDevices());
        } else {
            recorderDevice = recorder.getDevices()
                                     .stream()
                                     .filter(dev -> dev.getStatus().contains(DeviceStatusEnum.NSM_MANAGER))
                                     .findFirst();
        }

        recorderDevice.ifPresent(manager -> builder.addOtherLink(ResourceTypeEnum.DEVICE, manager,
                                                                 manager.getId(), Optional.empty(),
                                                                 SerenityRelationEnum.MELDAVIK_REL_DEVICE,
                                                                 DevicesHandler.createUriForSingleDevice(manager.getId())));

        // An EDGE storage gets only its SELF link and, if found, its device link.
        if (recorder.getType() != DataStorageTypeEnum.EDGE) {
            // Don't allow editing EDGE type data storages in serenity.
            builder.addCollectionLink(ResourceTypeEnum.DATA_SOURCES, SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES,
                                      DataSourcesHandler.createUriForDataSourcesByDataStorage(id))
                   .addCollectionLink(ResourceTypeEnum.DEVICE_ASSIGNMENTS, SerenityRelationEnum.MELDAVIK_REL_ASSIGNMENTS,
                                      AssignmentsHandler.createUriForAssignmentsOfStorage(id));

            // Aggregated storages keep the data source and assignment collection links but get no
            // EDIT, clip, retention or assign links.
            if (!recorder.isAggregated()) {
                builder.addOwnLink(SerenityRelationEnum.EDIT, DataStoragesHandler.createUriForSingleDataStorage(id));
                // Only VXS-type storages get the add-clip and retention report links.
                if (recorder.getType() == DataStorageTypeEnum.VXS) {
                    builder.addOtherLink(ResourceTypeEnum.CLIP, SerenityRelationEnum.MELDAVIK_REL_ADD_CLIP,
                                         EdgeStorageHandler.createUriToAddClip(id))
                           .addChildLink(ResourceTypeEnum.RETENTIONS, SerenityRelationEnum.MELDAVIK_REL_RETENTIONS,
                                         createUriForRetentionReport(id));
                }

                // On a VXS product this is always true; otherwise it needs a manager device that
                // reports itself commissioned, so a storage without one is false.
                boolean isCommissioned = (productInfo.getProductType() == ProductInformation.ProductType.VXS) ||
                        (recorderDevice.isPresent() && recorderDevice.get().isCommissioned());
                // Assign and unassign are offered only when failover is off, the product is not
                // VXPRO and the storage counts as commissioned; a failover-enabled storage on a
                // VXS product gets neither.
                if (!recorder.isFailoverEnabled()
                        && productInfo.getProductType() != ProductInformation.ProductType.VXPRO && isCommissioned) {
                    builder.addChildLink(ResourceTypeEnum.DEVICE_ASSIGNMENT, SerenityRelationEnum.MELDAVIK_REL_ASSIGN,
                                         AssignmentsHandler.createUriForAssign(id))
                            .addChildLink(ResourceTypeEnum.DEVICE_ASSIGNMENT, SerenityRelationEnum.MELDAVIK_REL_UNASSIGN,
                                          AssignmentsHandler.createUriForUnAssign(id));

                }
            }
        }

        // The map holds whatever links the LinkFilterer's builder accepted from the calls above.
        return builder.build();
    }
}
