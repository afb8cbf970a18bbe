/*
 * Exposes storage targets as DataStorage resources: each recorder device becomes a storage of type
 * VXS and each camera with edge storage one of type EDGE. The list endpoints gather both kinds
 * from the datastore, run them through an UltraFilter instance built from the request URI and pass
 * the result to the paging factory, whose callback finalizeCollection wraps each page in a
 * DataStorages collection. The datastore, configuration and paging handler arrive as OSGi
 * references, and the paging factory exists only once bindPagingHandler has run. Static URI
 * builders let other handlers link here.
 */
package com.meldavik.vms.serenity.handler.config;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.handler.datasources.DataSourcesHandler;
import com.meldavik.vms.serenity.handler.datasources.EdgeStorageHandler;
import com.meldavik.vms.serenity.handler.devices.DevicesHandler;
import com.meldavik.vms.serenity.handler.paging.PagingHandler;
import com.meldavik.vms.serenity.handler.paging.SimplePagingSessionFactory;
import com.meldavik.vms.serenity.queryfilter.UltraFilter;
import com.meldavik.vms.serenity.queryfilter.enums.DataStorageQueryEnum;
import com.meldavik.vms.serenity.types.CollectionHeader;
import com.meldavik.vms.serenity.types.DataStorage;
import com.meldavik.vms.serenity.types.DataStorageTypeEnum;
import com.meldavik.vms.serenity.types.DataStorages;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityLinks;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.api.config.JudiConfiguration;
import com.meldavik.vms.vxs.api.config.OperatingMode;
import com.meldavik.vms.vxs.db.types.CameraDeviceInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.RecorderDeviceInfo;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@SystemLink(SerenityRelationEnum.MELDAVIK_REL_DATA_STORAGES)
@Path(DataStoragesHandler.PATH)
@Authorized(ResourceTypeEnum.DATA_STORAGE)
@Component(immediate = true)
public class DataStoragesHandler implements RestSingleton {
    static final String PATH = "/system/datastorages";

    private static final String DATASTORAGE_PATH = "/{data_storage_id}";
    private static final String DATASOURCE_PATH = "/ds/{data_source_id}";
    private static final String EDGESTORAGE_PATH = "/edge/{data_storage_id}";
    private static final String INCLUDE_EDGE = "include_edge";

    private DataStore datastore;
    /**
     * Built once per handler; each request takes its own Instance from it.
     */
    private UltraFilter<DataStorage, ?> filterFactory =
            UltraFilter.create(DataStorage.FieldEnum.class, DataStorageQueryEnum.class);
    private JudiConfiguration judiConfig;

    private SimplePagingSessionFactory<DataStorage> pagingFactory;

    /**
     * For r1 this yields /system/datastorages/r1; the edge and data source builders below give
     * /system/datastorages/edge/r1 and /system/datastorages/ds/r1.
     */
    public static URI createUriForSingleDataStorage(String dataStorageId) {
        return UriBuilder.fromUri(PATH)
                .path(DATASTORAGE_PATH)
                .build(dataStorageId);
    }

    public static URI createUriForSingleEdgeStorage(String dataStorageId) {
        return UriBuilder.fromUri(PATH)
                .path(EDGESTORAGE_PATH)
                .build(dataStorageId);
    }

    public static URI createUriForSingleDataSource(String dataSourceId) {
        return UriBuilder.fromUri(PATH)
                .path(DATASOURCE_PATH)
                .build(dataSourceId);
    }

    /**
     * Adds include_edge=true so the data source listing also returns the camera's edge storage,
     * for example /system/datastorages/ds/d1?include_edge=true.
     */
    public static URI createUriForDataSourceAllStorages(String dataSourceId) {
        return UriBuilder.fromUri(createUriForSingleDataSource(dataSourceId))
                .queryParam(INCLUDE_EDGE, Boolean.TRUE)
                .build();
    }

    @Reference
    public void setDatastore(DataStore datastore) {
        this.datastore = datastore;
    }

    @Reference
    public void bindJudiConfiguration(JudiConfiguration judiConfig) {
        this.judiConfig = judiConfig;
    }

    @Reference
    public void bindPagingHandler(PagingHandler pagingHandler) {
        // Every page the factory produces is wrapped by finalizeCollection; the filter's unique
        // field is set to ID here as well.
        this.pagingFactory = SimplePagingSessionFactory.<DataStorage>builder(this::finalizeCollection)
                .withSessionManager(pagingHandler)
                .build();
        filterFactory.setUniq(DataStorage.FieldEnum.ID);
    }

    private DataStorages finalizeCollection(List<DataStorage> dataStorages, CollectionHeader header) {
        return DataStorages.builder()
                .addDataStorages(dataStorages)
                .collectionHeader(header)
                .build();
    }

    @GET
    @Path(DATASTORAGE_PATH)
    @Produces("application/vnd.meldavik.resource+json")
    public DataStorage getDataStorage(@PathParam("data_storage_id") String id) throws DataStoreException {

        // The path ID is a recorder device ID; an unknown ID ends the request with NotFound.
        RecorderDeviceInfo recorder = Preconditions.checkIsPresent(
                datastore.getById(RecorderDeviceInfo.class, id), Preconditions.NotFound);
        return createDataStorage(recorder);
    }

    @GET
    @Path(EDGESTORAGE_PATH)
    @Produces("application/vnd.meldavik.resource+json")
    public DataStorage getEdgeDataStorage(@PathParam("data_storage_id") String id) throws DataStoreException {

        // Takes the camera ID, not the EdgeStorage@ form used as the resource ID: the edge storage
        // of camera c1 has ID EdgeStorage@c1 but is fetched at /system/datastorages/edge/c1.
        CameraDeviceInfo cameraDeviceInfo = Preconditions.checkIsPresent(
                datastore.getById(CameraDeviceInfo.class, id), Preconditions.NotFound);
        return createEdgeStorage(cameraDeviceInfo);
    }

    @GET
    @Produces("application/vnd.meldavik.resource+json")
    public SerenityResource getDataStorages(@Context UriInfo uri) throws DataStoreException {
        UltraFilter<DataStorage, ?>.Instance filter = filterFactory.newInstance(uri, Optional.empty());

        ImmutableList.Builder<DataStorage> builder = ImmutableList.<DataStorage>builder();

        // Only recorders that are not deleted and are local or monitored are listed.
        datastore.readAll(RecorderDeviceInfo.class, DeviceInfo.Field.DELETED.isEqualTo(false))
                .stream()
                .filter(info -> info.isLocal() || info.isMonitored())
                .map(this::createDataStorage)
                .forEach(builder::add);

        // Cameras must have edge storage and not be deleted; in VXS operating mode every such
        // camera is listed, in other modes only commissioned ones.
        datastore.readAll(CameraDeviceInfo.class,
                Query.and(CameraDeviceInfo.Field.HAS_EDGE_STORAGE.isEqualTo(true),
                        DeviceInfo.Field.DELETED.upcast().isEqualTo(false)))
                .stream()
                //filter edge storages not owned by this vxs
                .filter(info -> judiConfig.getOperatingMode() == OperatingMode.VXS || info.isCommissioned())
                .map(this::createEdgeStorage)
                .forEach(builder::add);

        // Filtering and sorting apply to the merged list of both kinds, and the count passed to
        // paging is read from the filter after the stream has been collected.
        List<DataStorage> filteredAndSorted = filter.process(builder.build().stream())
                .collect(Collectors.toList());

        return pagingFactory.getFirstPage(filter.getCount(), filteredAndSorted);
    }

    @GET
    @Path(DATASOURCE_PATH)
    @Produces("application/vnd.meldavik.resource+json")
    public SerenityResource getDataStoragesForDataSource(@Context UriInfo uri,
                                                         @PathParam("data_source_id") String dataSourceId,
                                                         @QueryParam(INCLUDE_EDGE) Boolean includeEdge) {

        UltraFilter<DataStorage, ?>.Instance filter = filterFactory.newInstance(uri, Optional.empty());

        // All reads for this request share one read-only block, closed when the method returns or
        // throws.
        try (Resource r = datastore.beginReadOnlyBlock()) {
            DataSourceInfo dataSource = Preconditions.checkIsPresent(
                    datastore.getById(DataSourceInfo.class, dataSourceId), Preconditions.NotFound);

            CameraDeviceInfo cameraDevice = dataSource.getParent();

            // Every recorder that the data source's parent camera is assigned to becomes a VXS
            // storage; a camera with no assignments yields no recorder entries.
            List<DeviceAssignmentInfo> deviceAssignments = datastore.readAll(DeviceAssignmentInfo.class,
                    DeviceAssignmentInfo.Field.CAMERA.isEqualTo(cameraDevice));

            ImmutableList.Builder<DataStorage> builder = ImmutableList.<DataStorage>builder();
            deviceAssignments.stream()
                    .map(DeviceAssignmentInfo::getRecorder)
                    .map(this::createDataStorage)
                    .forEach(builder::add);

            // A missing include_edge parameter arrives as null and counts as false; the edge entry
            // also needs the camera to be edge enabled.
            if (includeEdge == Boolean.TRUE && cameraDevice.isEdgeEnabled()) {
                builder.add(createEdgeStorage(cameraDevice));
            }

            List<DataStorage> filteredAndSorted = filter.process(builder.build().stream())
                    .collect(Collectors.toList());

            return pagingFactory.getFirstPage(filter.getCount(), filteredAndSorted);
        }
    }

    /**
     * Camera c1 gives EdgeStorage@c1, keeping edge IDs apart from the recorder IDs used for VXS
     * storages.
     */
    public static String edgeDataStorageId(String deviceId) {
        return String.format("EdgeStorage@%s", deviceId);
    }

    /**
     * Uses this system's ID and the camera's last modified time; links point to the edge storage
     * itself and to the camera device.
     */
    private DataStorage createEdgeStorage(CameraDeviceInfo camera) {
        return DataStorage.builder()
                .id(edgeDataStorageId(camera.getId()))
                .systemId(SystemIdProvider.getSystemId())
                .lastModified(camera.getLastModified())
                .type(DataStorageTypeEnum.EDGE)
                .addLinks(SerenityRelationEnum.SELF, createUriForSingleEdgeStorage(camera.getId()))
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_DEVICE,
                        DevicesHandler.createUriForSingleDevice(camera.getId()))
                .build();
    }

    /**
     * Unlike edge storages, the system ID comes from the recorder record, and the failover flag is
     * copied from it.
     */
    private DataStorage createDataStorage(RecorderDeviceInfo recorder) {
        return DataStorage.builder()
                .systemId(recorder.getSystemId())
                .id(recorder.getId())
                .type(DataStorageTypeEnum.VXS)
                .failover(recorder.isFailoverEnabled())
                .lastModified(recorder.getLastModified())
                .addLinks(this.buildLinks(recorder))
                .build();
    }

    /**
     * SELF, DATA_SOURCES, DEVICE and ASSIGNMENTS are always present. A local recorder without
     * failover also gets DRIVERS and ADD_CLIP, plus ASSIGN and UNASSIGN unless the mode is VXPRO,
     * so such a recorder in VXS mode has 8 links and a failover recorder has 4.
     */
    private ImmutableMap<SerenityRelationEnum, URI> buildLinks(RecorderDeviceInfo recorder) {
        String id = recorder.getId();

        ImmutableMap.Builder<SerenityRelationEnum, URI> builder = SerenityLinks.builder();
        builder.put(SerenityRelationEnum.SELF, createUriForSingleDataStorage(id))
                .put(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES,
                        DataSourcesHandler.createUriForDataSourcesByDataStorage(id))
                .put(SerenityRelationEnum.MELDAVIK_REL_DEVICE, DevicesHandler.createUriForSingleDevice(id));

        if (recorder.isLocal() && !recorder.isFailoverEnabled()) {
            builder.put(SerenityRelationEnum.MELDAVIK_REL_DRIVERS,
                    DriversHandler.createUriForDrivers())
                    .put(SerenityRelationEnum.MELDAVIK_REL_ADD_CLIP,
                            EdgeStorageHandler.createUriToAddClip(id));

            if (judiConfig.getOperatingMode() != OperatingMode.VXPRO) {
                builder.put(SerenityRelationEnum.MELDAVIK_REL_ASSIGN, AssignmentsHandler.createUriForAssign(id))
                        .put(SerenityRelationEnum.MELDAVIK_REL_UNASSIGN, AssignmentsHandler.createUriForUnAssign(id));
            }
        }
        // Exactly one of the two ASSIGNMENTS targets is added, failover assignments for failover
        // recorders and the storage's own assignments otherwise, so the map key is never put
        // twice.
        if (recorder.isFailoverEnabled()) {
            builder.put(SerenityRelationEnum.MELDAVIK_REL_ASSIGNMENTS,
                    AssignmentsHandler.createUriForFailoverAssignments(id));
        } else {
            builder.put(SerenityRelationEnum.MELDAVIK_REL_ASSIGNMENTS,
                    AssignmentsHandler.createUriForAssignmentsOfStorage(id));
        }

        return builder.build();
    }
}
