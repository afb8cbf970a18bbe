/*
 * Serves the REST resource for device assignments, which bind cameras to recording data storages:
 * listing, fetching one, assigning, unassigning and patching. Reads build a per-request
 * UltraFilter instance, turn stored or controller-held records into DeviceAssignment objects
 * through the translator, then hand the filtered list and count to pagingFactory, which wraps each
 * page with finalizeCollection. Writes change the datastore inside a transaction, or delegate to
 * AssignmentController, then call invalidateAssignmentCache and report one event per change
 * afterwards. Collaborators arrive through the OSGi @Reference setters, and start() must have run
 * before a request that reads localRecorderCache.
 */
package com.meldavik.vms.serenity.handler.config;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.meldavik.camera.driver.api.DriverDescription;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;
import com.meldavik.stargate.media.rtsp.server.MethodNotAllowedException;
import com.meldavik.vms.assignment.api.AssignmentController;
import com.meldavik.vms.assignment.api.AssignmentResponse;
import com.meldavik.vms.assignment.api.AssignmentResponseCode;
import com.meldavik.vms.assignment.api.ManagedDataSource;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.MultiStatusResponseBuilder;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.handler.paging.PagingHandler;
import com.meldavik.vms.serenity.handler.paging.SimplePagingSessionFactory;
import com.meldavik.vms.serenity.queryfilter.UltraFilter;
import com.meldavik.vms.serenity.queryfilter.enums.DeviceAssignmentQueryEnum;
import com.meldavik.vms.serenity.translator.DeviceAssignmentTranslator;
import com.meldavik.vms.serenity.types.CollectionHeader;
import com.meldavik.vms.serenity.types.DeviceAssignment;
import com.meldavik.vms.serenity.types.DeviceAssignments;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.NewDeviceAssignment;
import com.meldavik.vms.serenity.types.NewDeviceAssignments;
import com.meldavik.vms.serenity.types.ResourceRef;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityError;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.serenity.types.SerenityResourceRefs;
import com.meldavik.vms.util.MemoizingSupplier;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.CameraDeviceInfo;
import com.meldavik.vms.vxs.db.types.CredentialInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.RecorderDeviceInfo;
import com.meldavik.vms.vxs.db.types.VolumeGroupInfo;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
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
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path(AssignmentsHandler.PATH)
@Authorized(ResourceTypeEnum.DEVICE_ASSIGNMENTS)
@SystemLink(SerenityRelationEnum.MELDAVIK_REL_ASSIGNMENTS)
@Produces("application/vnd.meldavik.resource+json")
@Component(immediate = true)
public class AssignmentsHandler implements RestSingleton {

    /**
     * Base path of the resource. The other path constants are relative templates appended to it,
     * and their placeholders are filled in order by UriBuilder.build.
     */
    static final String PATH = "/system/assignments";
    private static final String DATASTORAGE_PATH = "/{data_storage_id}";
    private static final String ASSIGN_PATH = "/{data_storage_id}/assign";
    private static final String FAILOVER_ASSIGNMENTS_PATH = "/failover_assignments/{data_storage_id}";
    private static final String UNASSIGN_PATH = "/{data_storage_id}/unassign";
    private static final String SINGLE_ASSIGNMENT_PATH = "/{data_storage_id}/{device_id}";
    private static final Logger LOG = LoggerFactory.getLogger(AssignmentsHandler.class);

    /**
     * Static, so every instance and request shares this factory; each request gets its own filter
     * state through newInstance.
     */
    private static final UltraFilter<DeviceAssignment, DeviceAssignmentInfo> filterFactory = UltraFilter.create(DeviceAssignment.FieldEnum.class, DeviceAssignmentQueryEnum.class);

    /**
     * Selects by query parameter rather than by path, matching the data_storage_id parameter of
     * getDeviceAssignments; for "r1" the result is "/system/assignments?data_storage_id=r1".
     */
    public static URI createUriForAssignmentsOfStorage(String dataStorageId) {
        return UriBuilder
                .fromUri(PATH)
                .queryParam("data_storage_id", dataStorageId)
                .build();
    }

    /**
     * The id fills the {data_storage_id} placeholder; for "r1" the result is
     * "/system/assignments/failover_assignments/r1".
     */
    public static URI createUriForFailoverAssignments(String dataStorageId) {
        return UriBuilder
                .fromUri(PATH)
                .path(FAILOVER_ASSIGNMENTS_PATH)
                .build(dataStorageId);
    }

    /**
     * Matches the device_id query parameter of getDeviceAssignments; for "c7" the result is
     * "/system/assignments?device_id=c7".
     */
    public static URI createUriForAssignmentsOfDevice(String deviceId) {
        return UriBuilder
                .fromUri(PATH)
                .queryParam("device_id", deviceId)
                .build();
    }

    /**
     * For "r1" the result is "/system/assignments/r1/assign", the endpoint served by
     * assignDevices.
     */
    public static URI createUriForAssign(String dataStorageId) {
        return UriBuilder
                .fromUri(PATH)
                .path(ASSIGN_PATH)
                .build(dataStorageId);
    }

    /**
     * For "r1" the result is "/system/assignments/r1/unassign", the endpoint served by
     * unassignReferences.
     */
    public static URI createUriForUnAssign(String dataStorageId) {
        return UriBuilder
                .fromUri(PATH)
                .path(UNASSIGN_PATH)
                .build(dataStorageId);
    }

    /**
     * Arguments fill the placeholders in order, data storage first; ("r1", "c7") gives
     * "/system/assignments/r1/c7", served by getAssignment and updateAssignment.
     */
    public static URI createUriForSingleAssignment(String dataStorageId, String deviceId) {
        return UriBuilder
                .fromUri(PATH)
                .path(SINGLE_ASSIGNMENT_PATH)
                .build(dataStorageId, deviceId);
    }

    private DriverManager driverManager;
    private AssignmentController assignmentController;
    private DeviceAssignmentTranslator translator;
    private DataStore datastore;
    /**
     * Holds the local recorder for three seconds so the failover check in getDeviceAssignments
     * does not query the store on every request; it stays null until start() runs.
     */
    private MemoizingSupplier<RecorderDeviceInfo> localRecorderCache;
    private EventReporting eventReporting;
    /**
     * Built in bindPagingHandler; it turns a filtered list and its total count into the first page
     * of a DeviceAssignments collection.
     */
    private SimplePagingSessionFactory<DeviceAssignment> pagingFactory;

    @Reference
    public void setDatastore(DataStore datastore) {
        this.datastore = datastore;
    }

    @Reference
    public void setDriverManager(DriverManager driverManager) {
        this.driverManager = driverManager;
    }

    @Reference
    public void bindDeviceAssignmentTranslator(DeviceAssignmentTranslator deviceAssignmentTranslator) {
        this.translator = deviceAssignmentTranslator;
    }

    @Reference
    public void bindAssignmentController(AssignmentController assignmentController) {
        this.assignmentController = assignmentController;
    }

    @Reference
    public void bindEventReporting(EventReporting eventReporting) {
        this.eventReporting = eventReporting;
    }

    @Reference
    public void bindPagingHandler(PagingHandler pagingHandler) {
        // finalizeCollection is passed as the callback that wraps the items and header of each
        // page into a DeviceAssignments resource.
        this.pagingFactory =
                SimplePagingSessionFactory.<DeviceAssignment> builder(this::finalizeCollection)
                        .withSessionManager(pagingHandler)
                        .build();
    }

    /**
     * Also used directly by getDeviceAssignments to return an empty collection with a null header
     * when a named storage, device or data source cannot be used.
     */
    private DeviceAssignments finalizeCollection(List<DeviceAssignment> assignments, CollectionHeader header) {
        return DeviceAssignments.builder()
                .addAssignments(assignments)
                .collectionHeader(header)
                .build();
    }

    @Activate
    public void start() {
        // The lookup is lazy: it runs when get() is first called and again after the three seconds
        // expire. If no recorder is flagged LOCAL, Optional.get throws NoSuchElementException at
        // that point, not here.
        localRecorderCache = new MemoizingSupplier<>(() -> datastore
                .readOne(RecorderDeviceInfo.class, RecorderDeviceInfo.Field.LOCAL.isEqualTo(true))
                .get(), 3, TimeUnit.SECONDS);

        filterFactory.setUniq(DeviceAssignment.FieldEnum.ID);
    }

    @GET
    @Path(FAILOVER_ASSIGNMENTS_PATH)
    public SerenityResource getFailoverAssignments(@Context UriInfo uri, @PathParam("data_storage_id") String id) throws DataStoreException {
        // Built from the request's query so the synthetic entries below can still be filtered,
        // sorted and counted like stored ones.
        UltraFilter<DeviceAssignment, DeviceAssignmentInfo>.Instance filter = filterFactory.newInstance(uri, Optional.empty());

        // The items come from the controller's in-memory managed sources rather than from a
        // datastore query, so sorting has to happen in memory.
        filter.forceMemorySort();

        ImmutableList.Builder<DeviceAssignment> builder = ImmutableList.builder();

        // managed data sources grouped by camera and recorder
        Multimap<String, ManagedDataSource> assignAggregate = LinkedListMultimap.create();

        // LinkedListMultimap keeps insertion order, so groups appear in the order their first
        // source was seen, and each group keeps the controller's order of sources.
        assignmentController.getManagedSources().forEach(mds -> {
            DataSourceInfo ds = mds.getDataSource();
            // The key joins camera id and recorder id with no separator; camera "c1" on recorder
            // "r2" gives "c1r2". All sources under one key therefore share a camera and a
            // recorder.
            String group = ds.getParent().getId() + mds.getRecorder().getId();
            assignAggregate.put(group, mds);
        });

        filter.process(
                assignAggregate
                .asMap()
                .values()
                .stream()
                .map(mdss -> {
                    // Every group holds at least one source, because asMap only contains keys that
                    // were put. The first source supplies the recorder that the whole group
                    // shares.
                    RecorderDeviceInfo recorder = mdss.iterator().next().getRecorder();
                    List<DataSourceInfo> dataSources = mdss.stream()
                            .map(ManagedDataSource::getDataSource)
                            .collect(Collectors.toList());
                    CameraDeviceInfo camera = dataSources.get(0).getParent();
                    // The synthetic id is built from the camera id, e.g. "Failover-c1";
                    // getDeviceAssignments builds the same form for the same camera.
                    String assignmentId = String.format("Failover-%s", camera.getId());
                    // The camera's own last-modified time stands in for the assignment's. Groups
                    // the translator cannot represent come back empty and are dropped by the
                    // following filter.
                    return translator.translate(uri, assignmentId, camera, recorder, dataSources,
                            camera.getLastModified());
                }).filter(Optional::isPresent)
                .map(Optional::get))
        .forEach(builder::add);

        // The count is read after process has run over the stream, so it reflects the filtered
        // set.
        return pagingFactory.getFirstPage(filter.getCount(), builder.build());
    }

    /**
     * Get the device assignments, optionally narrowed to a data storage, a device or a data source.
     * When only a device is given and the local recorder has failover enabled, its failover assignment is included.
     *
     * @param requestCtx
     *        request context
     * @param dataStorageId
     *        optional id of the data storage
     * @param deviceId
     *        optional id of the device
     * @param dataSourceId
     *        optional id of the data source
     * @return all device assignments or a paged subset, if specified
     */
    @GET
    public SerenityResource getDeviceAssignments(@Context UriInfo requestCtx,
            @QueryParam("data_storage_id") String dataStorageId,
            @QueryParam("device_id") String deviceId,
            @QueryParam("data_source_id") String dataSourceId) {
        UltraFilter<DeviceAssignment, DeviceAssignmentInfo>.Instance filter = filterFactory.newInstance(requestCtx, Optional.empty());

        // Every datastore read in this method runs inside this read-only block, which
        // try-with-resources closes on each return path, including the early empty returns.
        try (Resource dbBlock = datastore.beginReadOnlyBlock()) {

            Query<DeviceAssignmentInfo> q = filter.getQuery();

            ImmutableList.Builder<DeviceAssignment> builder = ImmutableList.builder();

            // Each given parameter adds one more condition to the same query, so the conditions
            // combine as an intersection.
            if (dataStorageId != null) {
                Optional<RecorderDeviceInfo> recorder = datastore.getById(RecorderDeviceInfo.class, dataStorageId);

                // An unknown storage id yields an empty collection rather than a not-found error.
                if (!recorder.isPresent()) {
                    return finalizeCollection(Collections.emptyList(), null);
                }

                q.addOperation(DeviceAssignmentInfo.Field.RECORDER.isEqualTo(recorder.get()));
            }

            if (deviceId != null) {
                Optional<CameraDeviceInfo> camera = datastore.getById(CameraDeviceInfo.class, deviceId);

                if (!camera.isPresent()) {
                    return finalizeCollection(Collections.emptyList(), null);
                }

                q.addOperation(DeviceAssignmentInfo.Field.CAMERA.isEqualTo(camera.get()));

                // The failover entry is only added when the request names a device but no data
                // storage.
                if (dataStorageId == null) {
                    // The recorder value may be up to three seconds old because of the memoizing
                    // cache.
                    RecorderDeviceInfo localRecorder = localRecorderCache.get();
                    if (localRecorder.isFailoverEnabled()) {
                        // Keeps only the managed data sources whose parent camera is the requested
                        // device; an empty result adds no failover entry.
                        List<DataSourceInfo> dataSources = assignmentController.getManagedDataSources()
                                .stream()
                                .filter(ds -> ds.getParent().getId().equals(deviceId))
                                .collect(Collectors.toList());

                        if (!dataSources.isEmpty()) {
                            // The failover entry goes into the builder before the stored
                            // assignments. Forcing a memory sort means the merged list is ordered
                            // by the filter, not by the query's row order.
                            String assignmentId = String.format("Failover-%s", camera.get().getId());
                            translator
                                    .translate(requestCtx, assignmentId, camera.get(), localRecorder, dataSources,
                                            camera.get().getLastModified())
                                    .ifPresent(builder::add);
                            filter.forceMemorySort();
                        }
                    }
                }
            }

            if (dataSourceId != null) {
                Optional<DataSourceInfo> dataSource = datastore.getById(DataSourceInfo.class, dataSourceId);

                // The data source must exist and, when a device is also given, must belong to that
                // device; a mismatch returns an empty collection.
                if (!dataSource.isPresent() || (deviceId != null && !dataSource.get().getParent().getId().equals(deviceId))) {
                    return finalizeCollection(Collections.emptyList(), null);
                }

                // The match is on the data source's parent camera, so the result holds that
                // camera's whole assignment, not an entry limited to the one source.
                q.addOperation(DeviceAssignmentInfo.Field.CAMERA.isEqualTo(dataSource.get().getParent()));
            }

            // disable paging within datastore query
            q.limit(null);

            List<DeviceAssignmentInfo> assignmentsByRelation = datastore.readAll(DeviceAssignmentInfo.class, q);
            translator.translate(requestCtx, assignmentsByRelation.stream()).forEach(builder::add);


            // process applies the request's filtering and sorting to both stored and failover
            // entries together, and getCount on the next line reads the resulting total.
            final List<DeviceAssignment> sortedAndFiltered = filter.process(builder.build().stream())
                    .collect(Collectors.toList());

            return pagingFactory.getFirstPage(filter.getCount(), sortedAndFiltered);
        }
    }

    @POST
    @Path(UNASSIGN_PATH)
    @Consumes("application/vnd.meldavik.resource+json")
    public Response unassignReferences(@PathParam("data_storage_id") String id, SerenityResourceRefs references) throws DataStoreException {
        // A missing body is rejected as a bad request before any transaction begins.
        Preconditions.checkNotNull(references, Preconditions.BadRequest, "Must provide ResourceRefs");
        // Events are only gathered here and reported after the commit, so removals that never
        // commit produce no events.
        List<Map<EventPropertyKey, Object>> events = new ArrayList<>();
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            // An unknown storage id fails with not-found before any reference is processed.
            RecorderDeviceInfo recorder = Preconditions.checkIsPresent(datastore.getById(RecorderDeviceInfo.class, id), Preconditions.NotFound);

            // Only DEVICE and DATA_SOURCE references act; other types, and ids that resolve to
            // nothing, are skipped without an error.
            for (ResourceRef unassignmentRef : references.getRefs()) {
                if (unassignmentRef.getResourceRefTypeEnum() == ResourceTypeEnum.DEVICE) {
                    CameraDeviceInfo cam = datastore.getById(CameraDeviceInfo.class, unassignmentRef.getResourceRefId()).orElse(null);

                    if (cam != null) {
                        // Removes every assignment pairing this camera with this recorder, with
                        // one event per removed row.
                        Query<DeviceAssignmentInfo> q = Query.and(
                                DeviceAssignmentInfo.Field.CAMERA.isEqualTo(cam),
                                DeviceAssignmentInfo.Field.RECORDER.isEqualTo(recorder)
                                );

                        datastore.readAll(DeviceAssignmentInfo.class, q)
                            .forEach(assignment -> {
                                datastore.remove(assignment);
                                events.add(ImmutableMap.of(
                                        EventPropertyKey.DEVICE_ASSIGNMENT_ID, assignment.getId(),
                                        EventPropertyKey.DEVICE_ID, cam.getId(),
                                        EventPropertyKey.DATA_STORAGE_ID, recorder.getId()));
                            });
                    }
                } else if (unassignmentRef.getResourceRefTypeEnum() == ResourceTypeEnum.DATA_SOURCE) {
                    String dsid = unassignmentRef.getResourceRefId();
                    DataSourceInfo dataSource = datastore.getById(DataSourceInfo.class, dsid)
                            .orElse(null);

                    if (dataSource != null) {
                        // A data source reference removes its parent camera's assignments on this
                        // recorder, so the camera's other sources lose their assignment too.
                        Query<DeviceAssignmentInfo> q = Query.and(
                                DeviceAssignmentInfo.Field.CAMERA.isEqualTo(dataSource.getParent()),
                                DeviceAssignmentInfo.Field.RECORDER.isEqualTo(recorder)
                                );

                        datastore.readAll(DeviceAssignmentInfo.class, q)
                            .forEach(assignment -> {
                                datastore.remove(assignment);
                                events.add(ImmutableMap.of(
                                        EventPropertyKey.DEVICE_ASSIGNMENT_ID, assignment.getId(),
                                        EventPropertyKey.DEVICE_ID, dataSource.getParent().getId(),
                                        EventPropertyKey.DATA_STORAGE_ID, recorder.getId()));
                            });
                    }
                }
            }

            // The commit comes before invalidating the controller's cache, so the controller
            // reloads state that already includes the removals.
            tx.commitAndClose();
            assignmentController.invalidateAssignmentCache();

            events.forEach(props ->
                    eventReporting.report(InternalSituationTypeEnum.ADMIN_DEVICE_UNASSIGNED, props));

            // Responds 204 even when no reference matched anything.
            return Response.noContent().build();
        }
    }

    /**
     * Assign devices, reporting an event for each successful assignment.
     *
     * @param id
     *        the data storage id
     * @param newAssignments
     *        the device assignments
     * @return a multi-status response with the result of each assignment
     * @throws DataStoreException
     *         if the data store fails
     */
    @POST
    @Path(ASSIGN_PATH)
    @Consumes("application/vnd.meldavik.resource+json")
    public Response assignDevices(@PathParam("data_storage_id") String id, NewDeviceAssignments newAssignments) throws DataStoreException {
        Preconditions.checkNotNull(newAssignments, Preconditions.BadRequest, "Must provide a NewDeviceAssignments");
        LOG.debug("Got assignment for deviceAssignment: {}", newAssignments);

        // Driver ids are gathered once per request and reused for every entry in the body.
        ImmutableSet<String> validDriverIds = getAvailableDriverIds();

        MultiStatusResponseBuilder resourceResponsesBuilder = new MultiStatusResponseBuilder();
        List<Map<EventPropertyKey, Object>> events = new ArrayList<>();
        for (NewDeviceAssignment assignment : newAssignments.getAssignments()) {
            // With no driver type the local check is skipped, and the empty Optional is passed on
            // to the controller.
            String driverId = assignment.getDriverType().orElse(null);
            final AssignmentResponse assignmentResponse;
            // An unknown driver is answered locally with NO_SUCH_DRIVER, and the controller is not
            // called for that entry.
            if (driverId != null && !validDriverIds.contains(driverId)) {
                assignmentResponse = new AssignmentResponse(
                        AssignmentResponseCode.NO_SUCH_DRIVER,
                        "Driver for device assignment does not exist");
            } else {
                assignmentResponse = assignmentController
                    .assignDevice(assignment.getDeviceId(), assignment.getDriverType(), assignment.getVolumeGroupId());
            }
            // For a successful entry, the response message is recorded as the new assignment's id
            // in the event.
            if (handleAssignmentResponse(resourceResponsesBuilder, assignment, assignmentResponse)) {
                events.add(ImmutableMap.of(
                        EventPropertyKey.DEVICE_ID, assignment.getDeviceId(),
                        EventPropertyKey.DEVICE_ASSIGNMENT_ID, assignmentResponse.getMessage(),
                        EventPropertyKey.DATA_STORAGE_ID, id));
            }
        }
        // Runs even when every entry failed. This method opens no transaction of its own; the
        // controller performs the assignments.
        assignmentController.invalidateAssignmentCache();
        events.forEach(props ->
                eventReporting.report(InternalSituationTypeEnum.ADMIN_DEVICE_ASSIGNED, props));

        return resourceResponsesBuilder.build();
    }

    /**
     * Adds one success or error entry to the multi-status builder for each assignment, and returns
     * true only for success. Every code not listed below takes the default branch and counts as
     * success.
     */
    private boolean handleAssignmentResponse(MultiStatusResponseBuilder resourceResponsesBuilder, NewDeviceAssignment assignment, AssignmentResponse response) {
        SerenityError.Builder error = SerenityError.builder().message(response.getMessage());
        switch (response.getCode()) {
        case NO_SUCH_DEVICE:
            error.code(SerenityCode.INVALID_VALUE).field("device_id");
            break;
        case NO_SUCH_DRIVER:
            error.code(SerenityCode.INVALID_VALUE).field("driver_type");
            break;
        case ILLEGAL_STATE:
            // This throws instead of adding an entry, which ends the whole request, including the
            // cache invalidation and event reporting in assignDevices.
            throw new MethodNotAllowedException("Assignments not allowed on a failover");
        case OVER_BITRATE:
        case OVER_COUNT:
            error.code(SerenityCode.INSUFFICIENT_RESOURCES);
            break;
        default:
            resourceResponsesBuilder.addSuccess();
            return true;
        }

        // The error carries the submitted assignment so the client can tell which entry failed.
        error.resource(assignment);
        resourceResponsesBuilder.addErrorResponse(error.build());
        return false;
    }

    @GET
    @Path(SINGLE_ASSIGNMENT_PATH)
    public DeviceAssignment getAssignment(@PathParam("data_storage_id") String id, @PathParam("device_id") String deviceId, @Context UriInfo uri) {
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            // The recorder and camera are matched by id through joins, so a single query finds the
            // assignment without loading either device first.
            Operation<DeviceInfo> dq = DeviceInfo.Field.ID.isEqualTo(deviceId);
            Operation<DeviceInfo> rq = DeviceInfo.Field.ID.isEqualTo(id);

            Optional<DeviceAssignmentInfo> assignments = datastore.readOne(DeviceAssignmentInfo.class,
                    Query.and(DeviceAssignmentInfo.Field.RECORDER.join(rq), DeviceAssignmentInfo.Field.CAMERA.join(dq)));
            Preconditions.checkCondition(assignments.isPresent(), Preconditions.NotFound, "No such assignment");

            DeviceAssignmentInfo assignment = assignments.get();
            // Both a missing assignment and one the translator cannot represent give not-found.
            return Preconditions.checkIsPresent(translator.translate(uri, assignment), Preconditions.NotFound);
        }
    }

    @PATCH
    @Path(SINGLE_ASSIGNMENT_PATH)
    @Consumes("application/vnd.meldavik.patch+json")
    public Response updateAssignment(@PathParam("data_storage_id") String id, @PathParam("device_id") String deviceId,
                                         @PatchReader.Validate(DeviceAssignment.FieldEnum.class) DeviceAssignment.Patch patch) throws DataStoreException {
        Preconditions.checkNotNull(patch, Preconditions.BadRequest, "Must provide a patch");

        MultiStatusResponseBuilder responses = new MultiStatusResponseBuilder();
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            // Camera, recorder and their assignment must each exist, or the request fails with
            // not-found before any change.
            CameraDeviceInfo info = Preconditions.checkIsPresent(datastore.getById(CameraDeviceInfo.class, deviceId), Preconditions.NotFound);
            RecorderDeviceInfo recorder = Preconditions.checkIsPresent(datastore.getById(RecorderDeviceInfo.class, id), Preconditions.NotFound);
            Optional<DeviceAssignmentInfo> assignments = datastore.readOne(DeviceAssignmentInfo.class,
                    Query.and(DeviceAssignmentInfo.Field.RECORDER.isEqualTo(recorder), DeviceAssignmentInfo.Field.CAMERA.isEqualTo(info)));
            Preconditions.checkCondition(assignments.isPresent(), Preconditions.NotFound, "No such assignment");
            DeviceAssignmentInfo assignment = assignments.get();

            // Setting data_source_ids to an empty list, or to null, which is read as empty,
            // deletes the assignment. It commits at once and returns 204, ignoring every other
            // patched field and skipping the cache invalidation. A non-empty list only logs a
            // warning.
            if(patch.isDataSourceIdsSet()) {
                Collection<String> assignedDatasources = patch.getDataSourceIds().orElseGet(ImmutableList::of);
                if (assignedDatasources.isEmpty()) {
                    datastore.remove(assignment);
                    tx.commit();
                    return Response.noContent().build();
                }

                LOG.warn("Some client attempting to patch deprecated data_source_ids field");
            }

            // Stamped on every patch that reaches this point, even one that sets no other field.
            assignment.setLastModified(DateTime.now());

            if (patch.getDriverType().isPresent()) {
                String type = patch.getDriverType().get();
                try {
                    // A driver type that is not a UUID string makes UUID.fromString throw
                    // IllegalArgumentException, which this method does not catch.
                    // info.getIp().get() likewise needs the camera to have an address.
                    UUID driverId = UUID.fromString(type);
                    // The driver manager tests the new driver against the camera before the driver
                    // is stored; on DeviceNotSupportedException the driver stays unchanged and a
                    // field error is recorded.
                    driverManager.testConfigurationThenUpdateDevice(deviceId, info.getIp().get().toAddress(),
                            info.getCredential().map(CredentialInfo::getUsername), info.getCredential().flatMap(CredentialInfo::getPassword), driverId);
                    info.setDriver(driverId);
                    responses.addSuccess();
                } catch (DeviceNotSupportedException e) {
                    responses.addErrorResponse(SerenityCode.INVALID_VALUE, "driver_type", "Invalid driver for this device");
                }
            }

            if (patch.isVolumeGroupIdSet()) {
                // An explicit null, or an id that matches no volume group, both resolve to null
                // and clear the camera's record volume group.
                VolumeGroupInfo volumeGroupInfo = patch.getVolumeGroupId()
                    .asOptional()
                    .flatMap(vgid -> datastore.getById(VolumeGroupInfo.class, vgid))
                    .orElse(null);

                // Archive volume groups are rejected for recording, and the current group is kept.
                if (volumeGroupInfo != null && volumeGroupInfo.isArchive()) {
                    responses.addErrorResponse(SerenityCode.INVALID_VALUE,
                        "volume_group_id",
                        "Invalid volume group for this device");
                } else {
                    info.setRecordVolumeGroup(volumeGroupInfo);
                    responses.addSuccess();
                }
            }

            // The commit comes before the cache invalidation, as in unassignReferences. The
            // response lists one entry for each patched field that was handled.
            tx.commitAndClose();
            assignmentController.invalidateAssignmentCache();
            return responses.build();
        }
    }

    /**
     * Ids are kept as UUID.toString text, and assignDevices compares the client's string with them
     * exactly, so a driver id must be given in that lowercase hyphenated form to match.
     */
    private ImmutableSet<String> getAvailableDriverIds() {
        ImmutableSet.Builder<String> driverIds = ImmutableSet.builder();
        for (DriverDescription deviceDriver : driverManager.getProvidedDriverDescriptions()) {
            driverIds.add(deviceDriver.getDriverId().toString());
        }
        return driverIds.build();
    }
}
