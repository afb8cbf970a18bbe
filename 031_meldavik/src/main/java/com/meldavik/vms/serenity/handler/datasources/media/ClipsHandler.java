package com.meldavik.vms.serenity.handler.datasources.media;

import static com.google.common.collect.ImmutableList.toImmutableList;
import static com.meldavik.vms.serenity.handler.common.BaseParam.optionalOf;
import static com.meldavik.vms.serenity.handler.common.RequestContext.getVersion;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.BadRequest;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.NotFound;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.domain.experts.DataInterfaceExpert;
import com.meldavik.vms.http.api.NoCompress;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.recorder.api.RecorderException;
import com.meldavik.vms.recordermanager.api.JpegSnapshot;
import com.meldavik.vms.recordermanager.api.RecorderManager;
import com.meldavik.vms.recordermanager.api.RecorderManager.ClipSortAttributeEnum;
import com.meldavik.vms.recordermanager.api.RecorderManager.PixelSearchSession;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.aggregation.RemoteDataSourcesHandler;
import com.meldavik.vms.serenity.handler.common.DatastoreQueryCache;
import com.meldavik.vms.serenity.handler.common.DateTimeParam;
import com.meldavik.vms.serenity.handler.common.IntParam;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.queryfilter.SortExpression;
import com.meldavik.vms.serenity.types.Clip;
import com.meldavik.vms.serenity.types.Clips;
import com.meldavik.vms.serenity.types.DataInterface;
import com.meldavik.vms.serenity.types.NewPixelSearch;
import com.meldavik.vms.serenity.types.PixelSearch;
import com.meldavik.vms.serenity.types.RecordType;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SystemRepresentation;
import com.meldavik.vms.serenity.types.legacy.ClipV49;
import com.meldavik.vms.serenity.util.SerenityVersion;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.server.api.ClipsUriAdapter;
import com.meldavik.vms.util.Ranges;
import com.meldavik.vms.util.collections.CollectionUtils;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.MultiPart;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST handler for clip listings, thumbnails, recorded frame data and pixel search sessions under
 * the clips path.
 */
@Component
@Path(ClipsHandler.PATH)
@Authorized({ResourceTypeEnum.CLIP, ResourceTypeEnum.PIXEL_SEARCH})
@SystemLink(SystemRepresentation.Rel.CLIPS)
@Produces("application/vnd.meldavik.resource+json")
@Consumes("application/vnd.meldavik.resource+json")
public class ClipsHandler implements RestSingleton {

    // {version} is a path template, filled in whenever URIs are built from PATH.
    public static final String PATH = "/system/{version}/clips";

    private static final String PIXEL_SEARCH_PATH = "/pixel_search/{id}";
    private static final String PIXEL_SEARCH_CLIPS_PATH = "/pixel_search/{id}/clips";

    // Sort on start_time, ascending.
    private static final Pair<String, Boolean> DEFAULT_SORT = Pair.of("start_time", true);
    private static final Logger LOG = LoggerFactory.getLogger(ClipsHandler.class);
    private static final MediaType MULTIPART_MIXED = new MediaType("multipart", "mixed");
    private static final String MULTIPART_MIXED_STRING = "multipart/mixed";
    private static final MediaType JPEG = new MediaType("image", "jpeg");
    private static final String INTERVAL = "offset";
    private static final String WIDTH = "width";
    private static final String DEFAULT_END_TIME = "default_end_time";
    private static final String DEFAULT_START_TIME = "default_start_time";
    private static final String THUMBNAILS = "thumbnails";
    private static final String RECORDED_DATA = "/recorded_data";
    // A shared empty result is returned for unauthorized or unassigned requests, and it never
    // carries a delete link.
    private static final Clips NO_CLIPS = Clips.builder().build();
    private static final String ENCODING_ID = "encoding_id";

    private RecorderManager recorderManager;
    private DatastoreQueryCache<Boolean> deleteEnabled = new DatastoreQueryCache<>(DeleteVideoHandler::isEnabled, false,
            1L, TimeUnit.MINUTES);

    private DataStore dataStore;
    private Authorization auth;
    private ClipsUriAdapter clipsUriAdapter;

    private RemoteDataSourcesHandler remoteClipsHandler;

    /**
     * ClipsHandler Constructor
     *
     * @param dataStore  The DataStore used to look up data sources
     * @param auth the Authorization used to check permissions
     * @param productInfo Metadata about the current product
     * @param recorderManager the RecorderManager
     * @param clipsUriAdapter adapts the stream URIs of clip data interfaces
     * @param remoteClipsHandler handles clips of aggregated data sources
     */
    @Inject
    public ClipsHandler(DataStore dataStore, Authorization auth, ProductInformation productInfo,
            RecorderManager recorderManager, ClipsUriAdapter clipsUriAdapter,
            RemoteDataSourcesHandler remoteClipsHandler) {
        this.dataStore = dataStore;
        this.auth = auth;
        this.recorderManager = recorderManager;
        this.clipsUriAdapter = clipsUriAdapter;
        this.remoteClipsHandler = remoteClipsHandler;
    }

    /**
     * Returns a chronological list of Clip resources that correspond to instances of recording or playback at a Camera.
     *
     * @param pageSize             Determines how many resources to return
     * @param sortBy               Unused; the sort expression is read from {@code sort}
     * @param dataSourceIdFilter    UUID of a specific Data Source for which the caller wants Clips
     * @param searchEndTimeFilter   Limits records to those that start at the time provided (inclusive) or earlier
     * @param searchStartTimeFilter Limits records to those that start at the time provided (inclusive) or later
     * @param sort                 Sort expression; only its first entry is used
     * @param eventFilter           Limits records to those events
     * @param isExport             Whether the clips are requested for an export
     * @param uri                  The request URI, passed on for aggregated data sources
     *
     * @return A chronological list of Clip resources that correspond to instances of recording or playback at a Camera.
     */
    @GET
    @Produces("application/vnd.meldavik.resource+json")
    public Object getClips(@QueryParam("count") IntParam pageSize,
                           @QueryParam("sort") String sortBy,
                           @QueryParam("data_source_id") String dataSourceIdFilter,
                           @QueryParam("event") String eventFilter,
                           @QueryParam("search_end_time") DateTimeParam searchEndTimeFilter,
                           @QueryParam("search_start_time") DateTimeParam searchStartTimeFilter,
                           @QueryParam("sort") String sort,
                           @QueryParam("theHaxxAreInsane") boolean isExport,
                           @Context UriInfo uri) {
        
        final Optional<DateTime> endTimeOpt = optionalOf(searchEndTimeFilter);
        final Optional<DateTime> startTimeOpt = optionalOf(searchStartTimeFilter);
        final Optional<Integer> pageSizeOpt = optionalOf(pageSize);
        LOG.debug("Request for Clips Serenity GET [{}] [{}]", startTimeOpt, endTimeOpt);
        LOG.debug("Setting isExport based on HAXX param {}", isExport);
        final Optional<RecordType> recordTypeFilter = Optional.ofNullable(eventFilter).flatMap(RecordType::fromString);

        // A page size of zero yields an empty result without querying the recorder
        if (pageSizeOpt.isPresent() && pageSizeOpt.get().intValue() == 0) {
            return finalizeClips(null, Collections.emptyList(), URI.create("/meldavik/rel/delete"));
        }
        
        // This check comes after the zero page size shortcut, so count=0 is answered even without
        // a data_source_id.
        SerenityPreconditions.checkNotNull(dataSourceIdFilter, BadRequest, "Data source id filter must be provided");
        // A caller without READ permission gets an empty Clips body, not an authorization error.
        if (!auth.isPermissible(ResourceTypeEnum.CLIP, dataSourceIdFilter, CrudOperationEnum.READ)) {
            return NO_CLIPS;
        }
        // Only the first entry of the sort expression is used. An absent sort, or one that parses
        // to no entries, falls back to DEFAULT_SORT.
        Pair<String, Boolean> sortPair = Optional.ofNullable(sort)
            .map(SortExpression::parseSort)
            .map(Collection::stream)
            .flatMap(Stream::findFirst)
            .orElse(DEFAULT_SORT);
        
        // Only the direction flag chooses the attribute. True (ascending) sorts on START_TIME and
        // false on END_TIME, and the same flag is passed on as the direction. The default pair
        // gives START_TIME ascending.
        ClipSortAttributeEnum sortAttr = sortPair.getRight() ? ClipSortAttributeEnum.START_TIME : ClipSortAttributeEnum.END_TIME;

        try {
            // A missing data source is turned into a RecorderException, so the catch below answers
            // with NO_CLIPS rather than NotFound.
            DataSourceInfo dataSourceInfo = dataStore.getById(DataSourceInfo.class, dataSourceIdFilter).orElseThrow(RecorderException::new);
            
            // Aggregated data sources are answered by the remote handler as is. The recorder is
            // not queried and no local finalization or delete link is applied.
            if(dataSourceInfo.isAggregated()) {               
                return remoteClipsHandler.getRemoteClips(dataSourceIdFilter, 
                                                         false, uri);
            } else {
                LOG.debug("Getting Serenity clips via RecorderManager");
                List<Clip> clips = recorderManager.getClips(dataSourceInfo,
                                              Ranges.closed(startTimeOpt, endTimeOpt),
                                              recordTypeFilter, sortAttr, sortPair.getRight(), pageSizeOpt, isExport);
                LOG.debug("Serenity finalizing clips");
                // The delete URI is built from the same data source and time filters, so the
                // offered delete covers the queried window.
                Clips clipsResult = finalizeClips(dataSourceInfo, clips, DeleteVideoHandler.buildDeleteVideoUri(dataSourceIdFilter, startTimeOpt, endTimeOpt));
                // The guard avoids walking the clip list when debug logging is off.
                if(LOG.isDebugEnabled()) {
                    clips.stream().forEach(c -> LOG.debug("Returning Serenity Clip start [{}] end [{}]", c.getStartTime(), c.getEndTime()));
                }
                return clipsResult;
            }
        } catch (RecorderException ex) {
            LOG.debug("We are probably being asked for clips from a data source we are not assigned:", ex);
            return NO_CLIPS;
        }

    }

    // dataSourceInfo is only read per clip, so it may be null when clips is empty, as in the zero
    // page size case.
    private Clips finalizeClips(DataSourceInfo dataSourceInfo, List<Clip> clips, URI deleteUri) {
        Clips.Builder clipsBuilder = Clips.builder();
        clips.forEach(clip -> {
            clipsBuilder.addClips(externalizeClip(dataSourceInfo, clip));
        });

        // The delete link needs both the cached deletion toggle and DELETE permission on clips.
        // Without either, the result carries no delete relation.
        if (deleteEnabled.get() && auth.isPermissible(ResourceTypeEnum.CLIP, CrudOperationEnum.DELETE)) {
            clipsBuilder.addLinks(SerenityRelationEnum.MELDAVIK_REL_DELETE, deleteUri);
        }
        return clipsBuilder.build();
    }

    /**
     * Returns time-sorted JPEG binary images from a specific Clip.
     *
     * @param dataStorageId Specifies the Data Storage collection from which the JPEG images should be retrieved.
     * @param dataSourceId Specifies the Data Source of interest.
     * @param startTime Specifies the start time of requested images
     * @param endTime Specifies the end time of requested images
     * @param defaultStartTime start time of the clip, used when no start time is given
     * @param defaultEndTime end time of the clip, used when no end time is given
     * @param width Specifies the width (in pixels) of each JPEG image.
     * @param interval interval between each JPEG
     * @param encodingId ID of DATA_ENCODING Resource that corresponds to the Video recording to use for the thumbnails.
     *
     * @return time-sorted JPEG binary images
     */
    @GET
    @NoCompress
    @Path(THUMBNAILS)
    @Produces(MULTIPART_MIXED_STRING)
    public MultiPart getThumbnails(@QueryParam("data_storage_id") String dataStorageId,
                                   @QueryParam("data_source_id") String dataSourceId,
                                   @QueryParam("start_time") DateTimeParam startTime,
                                   @QueryParam("end_time") DateTimeParam endTime,
                                   @QueryParam(DEFAULT_START_TIME) DateTimeParam defaultStartTime,
                                   @QueryParam(DEFAULT_END_TIME) DateTimeParam defaultEndTime,
                                   @QueryParam(WIDTH) IntParam width,
                                   @QueryParam(INTERVAL) IntParam interval,
                                   @QueryParam(ENCODING_ID) String encodingId) {
        // Explicit start/end times take precedence over the clip's defaults
        final DateTime realStart = optionalOf(startTime).orElseGet(() -> defaultStartTime.getValue());
        final DateTime realEnd = optionalOf(endTime).orElseGet(() -> defaultEndTime.getValue());

        LOG.debug("Real start/end: {}/{}", realStart, realEnd);
        // Equal start and end are accepted, which requests thumbnails for a single instant.
        SerenityPreconditions.checkCondition(realStart.isEqual(realEnd) || realStart.isBefore(realEnd),
                                             BadRequest, "Start must be before end!");

        final Optional<Integer> widthOpt = optionalOf(width);
        final Optional<Integer> intervalOpt = optionalOf(interval);

        // The encoding id is checked before authorization and data source lookup, so a missing id
        // is always a BadRequest.
        SerenityPreconditions.checkNotNull(encodingId, BadRequest, "No encoding ID provided");
        SerenityPreconditions.checkAuthorization(
                auth.isPermissible(ResourceTypeEnum.CLIP, dataSourceId, CrudOperationEnum.READ));
        // Unlike getClips, an unknown data source here is reported as NotFound.
        DataSourceInfo dataSource = SerenityPreconditions.checkIsPresent(
                dataStore.getById(DataSourceInfo.class, dataSourceId), NotFound);
        List<JpegSnapshot> thumbnails = recorderManager.getClipJpegImageData(dataStorageId, dataSource, encodingId,
                                                                             Range.closed(realStart, realEnd),
                                                                             widthOpt, intervalOpt);
        // An empty result is reported as NotFound rather than as an empty multipart body.
        SerenityPreconditions.checkCondition(!thumbnails.isEmpty(), NotFound, "Failed to find thumbnails at that time");

        MultiPart mp = new MultiPart(MULTIPART_MIXED);
        for (JpegSnapshot buf : thumbnails) {
            BodyPart bp = new BodyPart(JPEG).entity(buf.getImageStream());
            // Image-Time here is the DateTime string form (ISO-8601), while recorded data sends
            // epoch milliseconds.
            bp.getHeaders().add("Image-Time", buf.getTime().toString());
            mp.bodyPart(bp);
        }
        return mp;
    }

    /**
     * Returns the recorded frame data corresponding to the requested Search Start Time and Data Source ID (if supported)
     * 
     * @param dataSourceId UUID of a specific Data Source for which the caller wants corresponding frame data.
     * @param requestTimeFilter  Search Start Time represents a UTC system timestamp with millisecond precision.
     *
     * @return Multipart body with the frame data, its time and codec; empty if no frame data was found.
     */
    @GET
    @NoCompress
    @Path(RECORDED_DATA)
    @Produces(MULTIPART_MIXED_STRING)
    public MultiPart getRecordedData(@QueryParam("data_source_id") String dataSourceId,
                                     @QueryParam("search_start_time") Long requestTimeFilter) {
    
        DateTime requestTime  = new DateTime(requestTimeFilter);
    
        LOG.debug("Handling request for Frame Data with DataSource ID: {} and Search Start Time: {}", dataSourceId, requestTime);
        
        SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.CLIP, dataSourceId, CrudOperationEnum.READ));        
        DataSourceInfo dataSource = SerenityPreconditions.checkIsPresent(dataStore.getById(DataSourceInfo.class, dataSourceId), NotFound);

        MultiPart mp = new MultiPart(MULTIPART_MIXED);

        if (requestTime != null) {
            Triple<DateTime, ByteBuf, String> frameData = recorderManager.getFrameData(dataSource, requestTime);
            // Without frame data the response is an empty multipart body rather than an error.
            if (frameData != null) {
                try {
                    ByteBufInputStream byteBufStream = new ByteBufInputStream(frameData.getMiddle());

                    BodyPart bp = new BodyPart().entity(byteBufStream);
                    // Image-Time is sent as epoch milliseconds of the frame's own time, which may
                    // differ from the requested time.
                    bp.getHeaders().add("Image-Time", String.valueOf(frameData.getLeft().getMillis() ));
                    bp.getHeaders().add("Codec", frameData.getRight());

                    mp.bodyPart(bp);
                } catch (Exception e) {
                    LOG.error(e.getMessage());
                }
            }
        }

        return mp;
    }

    /**
     * Transforms an internal Clip representation to its REST API external form.
     */
    private Clip externalizeClip(final DataSourceInfo dataSourceInfo, final Clip recorderClip) {
        final Clip.Builder builder = Clip.builder(recorderClip).systemId(SystemIdProvider.getSystemId());
        // Snapshot and recorded-data links are added only for clips whose type starts with "video"
        // and that have at least one data interface. Absent interfaces count as empty.
        if (recorderClip.getType().startsWith("video") && //determine if this relates to video
                    !recorderClip.getDataInterfaces()
                            .map(Collection::isEmpty)
                            .orElse(true)) { //determine if there are dataInterfaces
            // Building the thumbnail link calls get() on the data storage id, so video clips with
            // data interfaces must carry one.
            builder.addLinks(Clip.Rel.SNAPSHOTS, createThumbnailUriForClip(recorderClip));
            builder.addLinks(Clip.Rel.RECORDED_DATA, createRecordedDataUri(recorderClip));
        }

        final Clip externalized = builder.dataInterfaces(translateDataInterfaces(dataSourceInfo, recorderClip)).build();
        // Callers on a version below 5.0 get the ClipV49 shape. The conversion runs last, so it
        // sees the added links and translated interfaces.
        return RequestContext.isVersionLessThan(SerenityVersion.V5_0)
                ? ClipV49.convertForCompatibility(externalized)
                : externalized;
    }

    private ImmutableList<DataInterface> translateDataInterfaces(DataSourceInfo dataSourceInfo, Clip clip) {
        // A clip without data interfaces yields an empty list.
        return clip.getDataInterfaces().orElseGet(ImmutableList::of)
                .stream()
                .map(di -> updateClipInterface(dataSourceInfo, di, clip))
                .collect(toImmutableList());
    }

    private DataInterface updateClipInterface(DataSourceInfo dataSourceInfo, final DataInterface di, final Clip clip) {
        // Every data interface must have an ENDPOINT link, because get() throws otherwise. The
        // endpoint is adapted using the clip's start time.
        final URI streamUri = clipsUriAdapter.adapt(dataSourceInfo, di.getDataEncodingId(),
                di.getLinkUri(DataInterface.Rel.ENDPOINT).get(), clip.getStartTime());
        // The protocol is derived from the adapted URI, so it always matches the endpoint the
        // client receives.
        return DataInterface.builder(di)
                .addLinks(DataInterface.Rel.ENDPOINT, streamUri)
                .protocol(DataInterfaceExpert.getStreamProtocol(streamUri))
                .build();
    }

    /**
     * Creates the Clips endpoint URI for the given dataSourceId
     */
    public static URI createUriForClipsByDataSource(final String dataSourceId) {
        // The {version} template is filled from the current request context.
        return UriBuilder.fromUri(PATH)
                .queryParam("data_source_id", dataSourceId)
                .build(getVersion());
    }

    private static URI createThumbnailUriForClip(final Clip recClip) {
        return UriBuilder.fromUri(PATH)
                .path(THUMBNAILS)
                .queryParam("data_source_id", recClip.getDataSourceId())
                .queryParam("data_storage_id", recClip.getDataStorageId().get())
                .queryParam(DEFAULT_START_TIME, recClip.getStartTime())
                .queryParam(DEFAULT_END_TIME, recClip.getEndTime())
                .queryParam(ENCODING_ID, recClip.getDataInterfaces()
                                                .flatMap(CollectionUtils::firstFrom)
                                                .flatMap(DataInterface::getDataEncodingId)
                                                .orElse("primary"))
                .build(getVersion());
    }
    
    private static URI createRecordedDataUri(final Clip recClip) {
        return UriBuilder.fromUri(PATH)
                .path(RECORDED_DATA)
                .queryParam("data_source_id", recClip.getDataSourceId())
                .queryParam("data_storage_id", recClip.getDataStorageId())
                .build(getVersion());
    }

    // =====================================
    //  pixel search methods
    // =====================================

    /**
     * Creates a Pixel Search URI based on the given session ID and the current REST context.
     */
    public static URI createPixelSearchUri(String sessionId) {
        // The build arguments fill {version} and then {id}, in template order.
        return UriBuilder.fromPath(PATH).path(PIXEL_SEARCH_PATH)
                    .build(RequestContext.getVersion(), sessionId);
    }

    /**
     * Initialize a new pixel search operation.
     * @param dataSourceIdFilter the data source to perform the search.
     * @param newPixelSearch the data required to initialize the search
     * @return the state of the new search operation with the pixel search URI as location.
     */
    @POST
    @Path(PIXEL_SEARCH_PATH)
    public synchronized Response newPixelSearch(@PathParam("id") String dataSourceIdFilter,
                                                NewPixelSearch newPixelSearch){


        // The null check comes before validate(), so a missing body yields BadRequest instead of a
        // NullPointerException.
        SerenityPreconditions.checkCondition(newPixelSearch != null, BadRequest, "NewPixelSearch must be provided");
        newPixelSearch.validate();

        newPixelSearch.getZones().forEach(rect -> {
            // Each zone must lie inside the grid. The width is bounded by columns minus left, so
            // with 16 columns and left 10 the width bound is 1 to 6. Rows and top follow the same
            // rule.
            SerenityPreconditions.checkValueInRange(rect.getLeft(), 0L, newPixelSearch.getColumns(), "l", BadRequest);
            SerenityPreconditions.checkValueInRange(rect.getWidth(), 1L, newPixelSearch.getColumns() - rect.getLeft(), "w", BadRequest);
            SerenityPreconditions.checkValueInRange(rect.getTop(), 0L, newPixelSearch.getRows(), "t", BadRequest);
            SerenityPreconditions.checkValueInRange(rect.getHeight(), 1L, newPixelSearch.getRows() - rect.getTop(), "h", BadRequest);
        });

        // Authorization is checked after validation, so malformed requests get BadRequest before
        // any permission check.
        SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.PIXEL_SEARCH, dataSourceIdFilter, CrudOperationEnum.CREATE));
        PixelSearchSession pixelSearch = recorderManager.newPixelSearch(dataSourceIdFilter, newPixelSearch);

        // The body links and the Location header both point at the same session URI.
        return Response
                .ok(translatePixelSearch(pixelSearch))
                .location(ClipsHandler.createPixelSearchUri(pixelSearch.getId()))
                .build();
    }

    /**
     * Returns the status of the pixel search operation with the given session ID
     * @param pixelSearchSessionId the session ID.
     * @return the current status of the pixel search operation.
     */
    @GET
    @Path(PIXEL_SEARCH_PATH)
    public synchronized PixelSearch getPixelSearch(@PathParam("id") String pixelSearchSessionId){
        PixelSearchSession existingSearch = recorderManager.getPixelSearch(pixelSearchSessionId);
        return translatePixelSearch(existingSearch);
    }

    private PixelSearch translatePixelSearch(PixelSearchSession existingSearch) {
        String pixelSearchSessionId = existingSearch.getId();
        return PixelSearch
                .builder()
                .status(existingSearch.getStatus())
                .addLinks(PixelSearch.Rel.CLIPS, UriBuilder.fromPath(PATH).path(PIXEL_SEARCH_CLIPS_PATH).build(getVersion(), pixelSearchSessionId))
                .addLinks(SerenityRelationEnum.SELF, createPixelSearchUri(pixelSearchSessionId))
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_DELETE, createPixelSearchUri(pixelSearchSessionId))
                .build();
    }

    /**
     * Cancel or deletes the pixel search operation associated with this session ID.
     * @param pixelSearchSessionId the session ID.
     */
    @DELETE
    @Path(PIXEL_SEARCH_PATH)
    public void deletePixelSearch(@PathParam("id") String pixelSearchSessionId){
        recorderManager.deletePixelSearch(pixelSearchSessionId);
    }

    /**
     * Gets the Clips generated by the Pixel Search operation with the given session ID
     * @param pixelSearchSessionId the session ID.
     * @return the list of clips contained the area selected by the provided session.
     */
    @GET
    @Path(PIXEL_SEARCH_CLIPS_PATH)
    public synchronized Clips getPixelSearchResults(@Context UriInfo uri, @PathParam("id") String pixelSearchSessionId){

        List<Clip> clips = recorderManager.getPixelSearchClips(pixelSearchSessionId);
        Clips.Builder clipsBuilder = Clips.builder();
        // An empty session result skips the data store lookup and returns an empty Clips.
        if (!clips.isEmpty()) {
            // The data source of the first clip is used for every clip in the session. A data
            // source missing from the store raises IllegalStateException.
            String dataSourceId = clips.get(0).getDataSourceId();
            DataSourceInfo dataSource = dataStore.getById(DataSourceInfo.class, dataSourceId)
                                                 .orElseThrow(IllegalStateException::new);
            clips.forEach(clip -> {
                clipsBuilder.addClips(externalizeClip(dataSource, clip));
            });
        }
        return clipsBuilder.build();
    }

}
