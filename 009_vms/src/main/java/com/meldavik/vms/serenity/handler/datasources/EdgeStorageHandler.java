package com.meldavik.vms.serenity.handler.datasources;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.meldavik.camera.driver.api.DataSource;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DriverNotFoundException;
import com.meldavik.camera.driver.api.EdgeStorage;
import com.meldavik.camera.driver.api.Recording;
import com.meldavik.camera.driver.api.RecordingQueryOptions;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.driver.management.api.NoSuchDeviceException;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.recorder.api.ClipImporter;
import com.meldavik.vms.serenity.handler.common.BaseParam;
import com.meldavik.vms.serenity.handler.common.DateTimeParam;
import com.meldavik.vms.serenity.handler.common.ErrorResponse;
import com.meldavik.vms.serenity.handler.common.IntParam;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.types.Clip;
import com.meldavik.vms.serenity.types.Clips;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.NewClip;
import com.meldavik.vms.serenity.types.RecordType;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.RetentionPriority;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;

import java.net.URI;
import java.util.List;
import java.util.Optional;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.ServiceUnavailableException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the addition of Edge clips, and listing the Edge Clips
 */
@Path(EdgeStorageHandler.PATH)
@Authorized(ResourceTypeEnum.CLIP)
@Produces("application/vnd.meldavik.resource+json")
@Consumes("application/vnd.meldavik.resource+json")
@Component
public class EdgeStorageHandler implements RestSingleton {

    public static final String PATH = "/system/edge_clips";
    private static final Logger LOG = LoggerFactory.getLogger(EdgeStorageHandler.class);
    /**
     * This is relative to PATH, and {data_storage_id} is filled in from the path parameter of
     * addClip.
     */
    private static final String ADD_PATH = "/add_clip/{data_storage_id}";
    private DataStore dataStore;
    private DriverManager driverManager;
    private ClipImporter clipImporter;
    private EventReporting reporter;

    /**
     * The ClipImporter is needed to send in the clip information
     *
     * @param clipImporter the bound interface
     */
    @Inject
    public void bindClipImporter(ClipImporter clipImporter) {
        this.clipImporter = clipImporter;
    }

    /**
     * Bind Data Store
     *
     * @param dataStore
     */
    @Inject
    public void bindDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    /**
     * Binds a driver manager service
     *
     * @param driverManager reference to bind
     */
    @Inject
    public void setDriverManager(DriverManager driverManager) {
        this.driverManager = driverManager;
    }

    /**
     * Bind Event Reporter
     *
     * @param eventReporter
     */
    @Inject
    public void bindEventReporting(EventReporting eventReporter) {
        this.reporter = eventReporter;
    }

    /**
     * returns all the 'clips' present on the edge storage
     *
     * @param uri            UriInfo instance of the current rest request
     * @param pageSize       the maximum number of clips returned in this request
     * @param sortBy         parameter to sort by
     * @param dataSourceId   ID of the data source for which clips are requested
     * @param event          clip of type as determined by this parameter
     * @param priority       retention priority of the clip
     * @param searchEndTime  end time of the clip to be searched
     * @param startEndTime   start time of the clip to be searched
     * @return generated response consisting of a list of clips
     * @throws NoSuchDeviceException   throws when no device is present for the given data source
     * @throws DriverNotFoundException throw when no such Driver is present
     */
    @GET
    public Clips getClips(@Context UriInfo uri,
                          @QueryParam("count") IntParam pageSize,
                          @QueryParam("sort") String sortBy,
                          @QueryParam("data_source_id") String dataSourceId,
                          @QueryParam("event") String event,
                          @QueryParam("priority") String priority,
                          @QueryParam("search_end_time") DateTimeParam searchEndTime,
                          @QueryParam("search_start_time") DateTimeParam startEndTime)
            throws NoSuchDeviceException, DriverNotFoundException {

        // The parameter named startEndTime carries search_start_time and becomes the start bound;
        // the two time values are read from differently named parameters.
        Optional<DateTime> optSearchEndTime = BaseParam.optionalOf(searchEndTime);
        Optional<DateTime> optSearchStartTime = BaseParam.optionalOf(startEndTime);
        Optional<Integer> optPageSize = BaseParam.optionalOf(pageSize);

        // The start bound is passed before the end bound, which is the order getEdgeClips expects.
        return getEdgeClips(uri, optSearchStartTime, optSearchEndTime, optPageSize, dataSourceId);

    }

    /**
     * Helper function which creates a response according parameters mentioned below
     *
     * @param uri               UriInfo instance of the current rest request
     * @param startTimeOpt      starting time of the clip of interest
     * @param endTimeOpt        end time of the clip of interest
     * @param maxResultsOpt     maximum number of results to be returned by the request
     * @param dataSourceId      id of the data source for which clip is required
     * @return                  generated clip response for the provided data source and given filters
     * @throws NoSuchDeviceException      throws when no device belongs to the given data source
     * @throws DriverNotFoundException    throw when no such driver is present for the device found
     */
    private Clips getEdgeClips(UriInfo uri, Optional<DateTime> startTimeOpt,
                               Optional<DateTime> endTimeOpt,
                               Optional<Integer> maxResultsOpt,
                               String dataSourceId)
            throws NoSuchDeviceException, DriverNotFoundException {
        // An unknown data source id fails with NotFound before any driver lookup happens. The
        // device's own data storage is its edge storage; it is read in the same block as the data
        // source.
        final DataSourceInfo dataSourceInfo;
        final String edgeDataStorageId;
        try (Resource r = dataStore.beginReadOnlyBlock()) {
            dataSourceInfo = Preconditions.checkIsPresent(
                    dataStore.getById(DataSourceInfo.class, dataSourceId), Preconditions.NotFound);
            edgeDataStorageId = dataSourceInfo.getParent().getDataStorage().map(DataStorageInfo::getId).orElse(null);
        }
        final String deviceId = dataSourceInfo.getParent().getId();
        Optional<DeviceDriver> driverOptional = driverManager.getDriverFromDeviceId(deviceId);
        // A device with no driver is reported as ServiceUnavailable, while a missing data source
        // or edge storage is reported as NotFound.
        Preconditions.checkIsPresent(driverOptional, Preconditions.ServiceUnavailable);

        List<DataSource> dataSources = driverManager.findDataSourcesForId(deviceId, dataSourceId);
        // The recording query is limited to these data sources, so an empty list is rejected here
        // instead of being sent to the device.
        Preconditions.checkCondition(!dataSources.isEmpty(), Preconditions.NotFound, "Data sources not found");

        Optional<EdgeStorage> edgeStorageOptional = driverOptional.get().getEdgeStorage();
        // A driver that has no edge storage gives NotFound.
        Preconditions.checkIsPresent(edgeStorageOptional, Preconditions.NotFound);

        // Absent query values are passed as null, not as a chosen default. What a null bound or a
        // null result limit means is up to the edge storage.
        final RecordingQueryOptions optionsBuilder = RecordingQueryOptions.builder()
                .startTime(startTimeOpt.orElse(null))
                .endTime(endTimeOpt.orElse(null))
                .sourceId(dataSources.get(0).getId())
                .sourceType(dataSources.get(0).getType())
                .maxResults(maxResultsOpt.orElse(null))
                .build();
        final List<Recording> recordings;
        // Only runtime failures from the device query are turned into a 503 with a Retry-After of
        // 120 seconds; any other exception type propagates unchanged.
        try {
            recordings = edgeStorageOptional.get().getRecordings(optionsBuilder);
        } catch (RuntimeException e) {
            LOG.warn("Failed to get recordings", e);
            // Retry-After of two minutes
            throw new ServiceUnavailableException(Long.valueOf(120L), e);
        }

        final Clips.Builder builder = Clips.builder();

        // No recordings still gives a normal response with an empty clip list.
        if (!recordings.isEmpty()) {
            for (Recording recording : recordings) {
                // Only the times and MIME type come from the recording. Priority is always LOW,
                // the event is always TIMED, and the data source is the requested one. Both
                // storage ids are the device's edge storage id.
                Clip recordedClip = Clip.builder()
                        .dataSourceId(dataSourceId)
                        .systemId(SystemIdProvider.getSystemId())
                        .startTime(recording.getStartTime())
                        .endTime(recording.getEndTime())
                        .priority(RetentionPriority.LOW)
                        .dataStorageId(edgeDataStorageId)
                        .sourceDataStorageId(edgeDataStorageId)
                        .event(RecordType.TIMED)
                        .type(recording.getMimeType().toString())
                        .build();
                builder.addClips(recordedClip);
            }
            LOG.debug("Got all the clips");

        } else {
            LOG.debug("No recordings were present for the query parameters");
        }
        return builder.build();
    }

    /**
     * rest request to add a clip to the edge storage
     *
     * @param dataStorageId   id of the data storage for which clip is to be added
     * @param clip            clip instance which needs to be persisted on the edge storage
     * @return                generated response depending on the success/failure of the request
     */
    @POST
    @Path(ADD_PATH)
    public Response addClip(@PathParam("data_storage_id") String dataStorageId, NewClip clip) {

        // The data source is resolved before the import, so an unknown id gives NotFound and never
        // reaches the importer.
        final DataSourceInfo dataSourceInfo = Preconditions.checkIsPresent(
                dataStore.getById(DataSourceInfo.class, clip.getDataSourceId()), Preconditions.NotFound);

        // On success the handler returns 202 Accepted at once. The event report and error response
        // below run only when the import could not be queued.
        boolean queued;
        try {
            queued = clipImporter.addClip(clip.getDataSourceId(), clip.getStartTime(), clip.getEndTime());
        } catch (Exception e) {
            LOG.warn("Failed to queue the import of an edge clip from {}", clip.getDataSourceId(), e);
            queued = false;
        }
        if (queued) {
            return Response.accepted().build();
        }

        final String deviceId = dataSourceInfo.getParent().getId();
        ImmutableMap.Builder<EventPropertyKey, Object> builder = ImmutableMap.builder();

        // The storage name in the event comes from the local recorder record, not from the
        // requested dataStorageId.
        DataStorageInfo recorderInfo = dataStore
                .readOne(DataStorageInfo.class, DataStorageInfo.Field.LOCAL.isEqualTo(true))
                .get();

        builder.put(EventPropertyKey.DATA_SOURCE_ID, clip.getDataSourceId());
        builder.put(EventPropertyKey.DATA_STORAGE_ID, dataStorageId);
        builder.put(EventPropertyKey.START_TIME, clip.getStartTime());
        builder.put(EventPropertyKey.END_TIME, clip.getEndTime());
        // ImmutableMap rejects null values and duplicate keys. The names are optional, so they are
        // added only when present, and each key is put only once.
        dataSourceInfo.getName().ifPresent(
                name -> builder.put(EventPropertyKey.DATA_SOURCE_NAME, name));
        recorderInfo.getName().ifPresent(
                name -> builder.put(EventPropertyKey.DATA_STORAGE_NAME, name));
        LOG.debug("Failed to add edge clip from dataSource {} to dataStorage {}",
                clip.getDataSourceId(),
                dataStorageId);

        // The failure event is reported against the parent device id, not the data source id.
        reporter.report(InternalSituationTypeEnum.SYSTEM_CLIP_FAILED, deviceId, DateTime.now(),
                builder.build());

        // The error response names data_source_id as the invalid value, even when the import
        // failed for another reason.
        return ErrorResponse.buildErrorResponse(SerenityCode.INVALID_VALUE, "data_source_id");
    }

    /**
     * generates the URI for getting clip from a particular data source
     * @param dataSourceId
     * @return               generated URI
     */
    public static URI createUriForClipsByDataSource(String dataSourceId) {
        // For example, "ds1" gives /system/edge_clips?data_source_id=ds1.
        return UriBuilder.fromUri(PATH).queryParam("data_source_id", dataSourceId).build();
    }

    /**
     * generates the URI to add a clip in the given data storage id
     *
     * @param dataStorageId   path parameter for the request
     * @return                the generated URI
     */
    public static URI createUriToAddClip(String dataStorageId) {

        // The {data_storage_id} template in ADD_PATH is filled by build. For example, "s1" gives
        // /system/edge_clips/add_clip/s1.
        return UriBuilder.fromPath(PATH)
                .path(ADD_PATH)
                .build(dataStorageId);
    }

}
