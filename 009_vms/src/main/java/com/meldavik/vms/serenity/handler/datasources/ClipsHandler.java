package com.meldavik.vms.serenity.handler.datasources;

import com.google.common.collect.ImmutableList;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.http.api.NoCompress;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.recorder.api.Recorder;
import com.meldavik.vms.recorder.api.RecorderException;
import com.meldavik.vms.recorder.api.types.RecClip;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.BaseParam;
import com.meldavik.vms.serenity.handler.common.DatastoreQueryCache;
import com.meldavik.vms.serenity.handler.common.DateTimeParam;
import com.meldavik.vms.serenity.handler.common.ErrorResponse;
import com.meldavik.vms.serenity.handler.common.IntParam;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.handler.config.DataStoragesHandler;
import com.meldavik.vms.serenity.handler.paging.PagingHandler;
import com.meldavik.vms.serenity.handler.paging.PagingSession;
import com.meldavik.vms.serenity.queryfilter.SortExpression;
import com.meldavik.vms.serenity.queryfilter.UltraFilter;
import com.meldavik.vms.serenity.queryfilter.enums.ClipQueryEnum;
import com.meldavik.vms.serenity.types.Clip;
import com.meldavik.vms.serenity.types.Clips;
import com.meldavik.vms.serenity.types.CollectionHeader;
import com.meldavik.vms.serenity.types.DataInterface;
import com.meldavik.vms.serenity.types.RecordType;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.RetentionPriority;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityLinks;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.serenity.types.StreamProtocolEnum;
import com.meldavik.vms.util.MemoizingSupplier;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.collections.PagedCollection;
import com.meldavik.vms.util.collections.PagingCollection;
import com.meldavik.vms.util.osgi.ConfigUtil;
import com.meldavik.vms.util.osgi.DynamicReference;
import com.meldavik.vms.util.resources.LoadType;
import com.meldavik.vms.util.resources.ResourceManager;
import com.meldavik.vms.util.resources.ResourcePool;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.MediaSourceEnum;

import io.netty.buffer.ByteBufInputStream;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.tuple.Pair;
import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.MultiPart;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Clips handler is the REST API endpoint through which clip metadata is
 * queried. Clips are read for a single data source ID, or across all data
 * sources if no data source ID is provided.
 *
 * A thumbnails sub-endpoint is provided to generate thumbnails for a given clip
 * or clips.
 */
@Path(ClipsHandler.PATH)
@Authorized(ResourceTypeEnum.CLIP)
@SystemLink(SerenityRelationEnum.MELDAVIK_REL_CLIPS)
@Component
public class ClipsHandler implements RestSingleton {

    public static final String PATH = "/system/clips";
    /**
     * The flag is passed straight to the recorder as its sort setting.
     */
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

    /**
     * This cap only shapes the default interval. An explicit offset can yield more thumbnails.
     */
    private static final long MAX_NUMBER_OF_THUMBNAILS = 50;
    private static final Clips NO_CLIPS = Clips.builder().build();
    private static final String ENCODING_ID = "encoding_id";

    private Recorder recorder;
    private ResourceManager resourceManager;
    private ResourcePool thumbnailsPool;
    private ResourcePool clipsPool;
    private DynamicReference<DataStore> dsref = new DynamicReference<>();
    private DatastoreQueryCache<Boolean> deleteEnabled = new DatastoreQueryCache<>(dsref, DeleteVideoHandler::isEnabled, false, 1, TimeUnit.MINUTES);
    private DataStore dataStore;
    private UltraFilter<Clip, RecClip> filterFactory = UltraFilter.create(Clip.FieldEnum.class, ClipQueryEnum.class);
    /**
     * The local data storage's ID is cached for an hour. If no local data storage exists, the
     * Optional get throws inside translate.
     */
    private MemoizingSupplier<String> localDataStorageIdCache = new MemoizingSupplier<>(
        () -> dataStore.readOne(DataStorageInfo.class, DataStorageInfo.Field.LOCAL.isEqualTo(true)).get().getId(),
        1, TimeUnit.HOURS);
    private Authorization auth;
    private PagingHandler pagingHandler;

    /**
     * Inject the Recorder into the clips handler.
     */
    @Inject
    public void injectRecorder(Recorder recorder) {
        this.recorder = recorder;
    }

    /**
     * Bind a DataStore instance
     */
    @Inject
    public void bindDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
        dsref.bind(dataStore);
    }

    /**
     * Inject the resource manager into the handler
     */
    @Inject
    public void bindResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    /**
     * Bind an authorization instance
     */
    @Inject
    public void bindAuthorization(Authorization auth) {
        this.auth = auth;
    }

    /**
     * Bind a paging handler.
     */
    @Inject
    public void bindPagingHandler(PagingHandler pagingHandler) {
        this.pagingHandler = pagingHandler;
    }

    /**
     * Start the clips handler service. The limits are read from the configuration named after
     * this class.
     */
    @Activate
    public void start() {
        Config config = ConfigUtil.readConfig(ClipsHandler.class.getName(), Config.class, new Config());
        // Failures from both pools are turned into an INSUFFICIENT_RESOURCES error response
        // instead of a generic server error.
        Function<String, RuntimeException> exceptionSupplier = (message) -> {
            Response resp = ErrorResponse.buildErrorResponse(SerenityCode.INSUFFICIENT_RESOURCES, message);
            return new WebApplicationException(resp);
        };

        // We limit concurrent thumbnail requests on a count, as well as overall CPU usage.
        this.thumbnailsPool = resourceManager.poolBuilder(exceptionSupplier)
            .limitByCount(config.concurrentThumbnailsRequests())
            .limitByLoad(LoadType.CPU, config.cpuLoadThresholdForThumbnails())
            .build();

        // We limit the number of prepared pages we load concurrently with a clips pool.
        this.clipsPool = resourceManager.poolBuilder(exceptionSupplier)
            .limitByCount(config.concurrentClipsRequests())
            .build();
    }

    /**
     * The Clips paging session combines the raw clips from the recorder with an UltraFilter
     * that refines and translates each page.
     */
    private class ClipsPagingSession extends PagingSession<Clip> {

        private PagingCollection<RecClip> clips;
        private UltraFilter<Clip, RecClip>.Instance filter;
        private URI deleteUri;

        public ClipsPagingSession(PagingCollection<RecClip> clips, UltraFilter<Clip, RecClip>.Instance filter, URI deleteUri) {
            // The paging session's base is given no initial values; this subclass supplies pages
            // itself.
            super(null, null);
            this.clips = clips;
            this.filter = filter;
            this.deleteUri = deleteUri;
        }

        @Override
        protected List<Clip> getNextPageInternal(int count) {
            // The permit covers reading and filtering this page only. try-with-resources releases
            // it on return and on exception. Each later page checks out a fresh permit.
            try (Resource clipsPermit = clipsPool.tryCheckout(200, TimeUnit.MILLISECONDS)) {
                // While the page is empty, read from the clips collection.
                // Once we get one at some point other than the end, we can return it.
                // We do this because we may filter out an entire page when we refine.
                List<Clip> page = Collections.emptyList();
                // An empty page is returned only when the collection is exhausted. The filter can
                // drop every clip in a page, so reading continues until something survives.
                // translate always yields a clip, so only the filter's refinement empties a page.
                while (page.isEmpty() && hasNextPage()) {
                    page = filter.process(clips.getNextPage(count).stream(),
                        (uri, recClip) -> translate(uri, recClip)
                    ).collect(Collectors.toList());
                }
                return page;
            }
        }

        @Override
        public boolean hasNextPage() {
            return clips.hasNextPage();
        }

        @Override
        protected SerenityResource finalizeCollection(List<Clip> page, CollectionHeader header, Object opaque) {
            Clips.Builder builder = Clips.builder()
                .addClips(page)
                .collectionHeader(header);

            // getAllClips passes a null URI, so listings across all data sources never carry a
            // delete link. The deletion flag is cached for up to a minute, so toggling it takes
            // effect with that delay.
            if (deleteEnabled.get() && deleteUri != null) {
                builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_DELETE, deleteUri);
            }

            return builder.build();
        }

        @Override
        public void close() {
            clips.close();
        }
    }

    /**
     * Clips handler config
     */
    static class Config {
        @JsonProperty
        int concurrentThumbnailsRequests = 5;

        @JsonProperty
        int cpuLoadThresholdForThumbnails = 70;

        @JsonProperty
        int concurrentClipsRequests = 8;

        int concurrentThumbnailsRequests() {
            return concurrentThumbnailsRequests;
        }

        int cpuLoadThresholdForThumbnails() {
            return cpuLoadThresholdForThumbnails;
        }

        int concurrentClipsRequests() {
            return concurrentClipsRequests;
        }
    }

    @Deactivate
    public void stop() {
        // Unbinding releases the DataStore reference used by the cached deletion flag.
        dsref.unbind(dataStore);
    }

    /**
     * Query clip metadata for a historical time span on a data source.
     *
     * @param uri the text info assembled from the HTTP request
     * @param pageSize The number of clips in each page. 0 returns header only.
     * @param sortBy The sort-by field, currently only supports start-time with no parameter or empty parameter.
     * @param dataSourceIdFilter The ID of the data source for which to search for clips.
     * @param eventFilter Selects the types of events to find. Only return clips
     * of these type.
     * @param priorityFilter Select a priority type, and only show clips with
     * this type or above. e.g: LOW will show all clips except premium clips.
     * @param searchEndTimeFilter The end time to use when searching for clips. Clips must
     * have occurred before this time.
     * @param searchStartTimeFilter The start time to use when searching for clips. Clips
     * must have occurred after this time.
     * @return A paged resource of clips.
     */
    @GET
    @Produces("application/vnd.meldavik.resource+json")
    public SerenityResource getClips(
        @Context UriInfo uri,
        @QueryParam("count") IntParam pageSize,
        @QueryParam("sort") String sortBy,
        @QueryParam("data_source_id") String dataSourceIdFilter,
        @QueryParam("event") String eventFilter,
        @QueryParam("priority") String priorityFilter,
        @QueryParam("search_end_time") DateTimeParam searchEndTimeFilter,
        @QueryParam("search_start_time") DateTimeParam searchStartTimeFilter,
        @QueryParam("sort") String sort
    ) {

        Optional<DateTime> endTimeOpt = BaseParam.optionalOf(searchEndTimeFilter);
        Optional<DateTime> startTimeOpt = BaseParam.optionalOf(searchStartTimeFilter);
        Optional<Integer> pageSizeOpt = BaseParam.optionalOf(pageSize);

        // A count of 0 returns only a header and skips the recorder entirely. The delete link here
        // needs both the cached flag and the caller's delete permission. It points at the clips
        // relation rather than at one data source.
        if (pageSizeOpt.isPresent() && pageSizeOpt.get() == 0) {
            Clips.Builder emptyClips = Clips.builder();
            if (deleteEnabled.get() && auth.isPermissible(ResourceTypeEnum.CLIP, CrudOperationEnum.DELETE)) {
                emptyClips.addLinks(
                    SerenityRelationEnum.MELDAVIK_REL_DELETE,
                    UriBuilder.fromPath(SerenityRelationEnum.MELDAVIK_REL_CLIPS.toString()).build());
            }
            return emptyClips.build();
        }

        // Without a data source ID, the query spans all data sources. The sort parameter is
        // neither parsed nor checked on that path, and clips are requested with the same flag as
        // DEFAULT_SORT.
        if (dataSourceIdFilter == null) {
            return getAllClips(uri, startTimeOpt, endTimeOpt);
        }

        Preconditions.checkNotNull(dataSourceIdFilter, Preconditions.BadRequest, "Data source id filter must be provided");

        // Only the first sort expression is used. With no sort parameter, start_time with the flag
        // true is used.
        Pair<String, Boolean> sortPair = Optional.ofNullable(sort)
            .map(SortExpression::parseSort)
            .map(Collection::stream)
            .flatMap(Stream::findFirst)
            .orElse(DEFAULT_SORT);

        // Any sort field other than start_time is rejected as not implemented before the recorder
        // is called.
        Preconditions.checkCondition(sortPair.getLeft().equals("start_time"), Preconditions.NotImplemented, String.format("Sort by %s not implemented", sortPair.getLeft()));

        try {
            String deviceId = dataStore.getById(DataSourceInfo.class, dataSourceIdFilter).map(ds -> ds.getParent().getId()).orElse(null);
            PagingCollection<RecClip> recClips = RecClip.of(dataSourceIdFilter, deviceId,
                recorder.getClips(dataSourceIdFilter, startTimeOpt, endTimeOpt, sortPair.getRight(), false));
            UltraFilter<Clip, RecClip>.Instance filter = filterFactory.newInstance(uri, auth.getContextUser());

            // Create the paging session, add it to the handler, and then receive the first page.
            ClipsPagingSession pager = new ClipsPagingSession(recClips, filter,
                DeleteVideoHandler.buildDeleteVideoUri(dataSourceIdFilter, startTimeOpt, endTimeOpt));

            // The session is registered before the first page is read, so later pages can be
            // fetched from the paging handler.
            pagingHandler.addSession(pager);
            return pager.getNextPage(filter.getCount());

        } catch (RecorderException ex) {
            // A recorder failure yields an empty clip list rather than an error. NO_CLIPS has no
            // collection header and no delete link.
            LOG.debug("We are probably being asked for clips from a data source we are not assigned:", ex);
            return NO_CLIPS; // return an empty list if we cannot return data
        }
    }

    /**
     * Gets all clips across data sources.
     */
    private SerenityResource getAllClips(UriInfo uri, Optional<DateTime> startTimeOpt, Optional<DateTime> endTimeOpt) {
        // This permit is held while every data source's clips are read into memory. The first page
        // read below checks out a second permit from the same pool before this one is released.
        // The wait is 10 ms, against 200 ms in the paging session.
        try (Resource permit = clipsPool.tryCheckout(10, TimeUnit.MILLISECONDS)) {
            // Relies on the resource manager to limit clips reading.
            UltraFilter<Clip, RecClip>.Instance filter = filterFactory.newInstance(uri, auth.getContextUser());
            // Only data sources whose parent device is not deleted are queried.
            List<RecClip> clips = dataStore.readAll(DataSourceInfo.class, DataSourceInfo.Field.PARENT.join(DeviceInfo.Field.DELETED.isEqualTo(false)))
                .stream()
                .flatMap(ds -> {
                    try {
                        return RecClip.of(ds.getId(), ds.getParent().getId(),
                            recorder.getClips(ds.getId(), startTimeOpt, endTimeOpt, true, false)).getAll().stream();
                    } catch (RecorderException ex) {
                        // One data source that fails is skipped, so the rest still appear in the
                        // listing.
                        return Stream.empty();
                    }
                })
                .collect(Collectors.toList());

            // Filter and translate it
            ClipsPagingSession pager = new ClipsPagingSession(PagedCollection.wrap(clips), filter, null);

            // Create the paging session, add it to the handler, and then receive the first page.
            pagingHandler.addSession(pager);
            return pager.getNextPage(filter.getCount());
        }
    }

    /**
     * Generate a number of thumbnails from a data source associated with a
     * clip.
     */
    @GET
    @NoCompress
    @Path(THUMBNAILS)
    @Produces(MULTIPART_MIXED_STRING)
    public MultiPart getThumbnails(
        @QueryParam("data_source_id") String dataSourceId,
        @QueryParam("start_time") DateTimeParam startTime,
        @QueryParam("end_time") DateTimeParam endTime,
        @QueryParam(DEFAULT_START_TIME) DateTimeParam defaultStartTime,
        @QueryParam(DEFAULT_END_TIME) DateTimeParam defaultEndTime,
        @QueryParam(WIDTH) IntParam width,
        @QueryParam(INTERVAL) IntParam interval,
        @QueryParam(ENCODING_ID) String encodingId) {

        // Figure out start time and end times.
        DateTime realStart = BaseParam.optionalOf(startTime).orElseGet(() -> defaultStartTime.getValue());
        DateTime realEnd = BaseParam.optionalOf(endTime).orElseGet(() -> defaultEndTime.getValue());
        LOG.debug("Real start/end: {}/{}", realStart, realEnd);
        // Equal start and end times are accepted.
        Preconditions.checkCondition(realStart.isEqual(realEnd) || realStart.isBefore(realEnd), Preconditions.BadRequest, "Start must be before end!");

        // Pull out width, if given
        Optional<Integer> widthOpt = BaseParam.optionalOf(width);

        Optional<Integer> intervalOpt = BaseParam.optionalOf(interval);

        // Pull out encoding id. Durable clips are cloud and edge only, live clips are edge only.
        // Edge means the clip originated from the VXG itself. Cloud means it originated on the store
        // and was made durable.
        Preconditions.checkNotNull(encodingId, Preconditions.BadRequest, "No encoding ID provided");
        // The encoding ID must name a MediaSourceEnum value, or the request is a bad request.
        MediaSourceEnum mediaSource = Preconditions.checkIsPresent(MediaSourceEnum.fromString(encodingId), Preconditions.BadRequest);

        long intervalMS;
        if (intervalOpt.isPresent()) {
            LOG.debug("interval {}", interval.getValue());
            // The interval is given in seconds
            intervalMS = TimeUnit.SECONDS.toMillis(intervalOpt.get());
            Preconditions.checkCondition(intervalMS >= 0, Preconditions.BadRequest, "Interval must be positive");
            // prevent divide by zero in any implementation of getThumbnails
            intervalMS = Math.max(intervalMS, 1L);
        } else {
            // Default to a high enough snapshot rate to generate MAX_NUMBER_OF_THUMBNAILS.
            intervalMS = (realEnd.getMillis() - realStart.getMillis()) / MAX_NUMBER_OF_THUMBNAILS;
            // prevent divide by zero in getThumbnails
            intervalMS = Math.max(1, intervalMS);
        }

        // A thumbnail request waits at most one second for a permit. The pool is limited both by
        // concurrent count and by CPU load.
        try (Resource thumbnailPermit = thumbnailsPool.tryCheckout(1, TimeUnit.SECONDS)) {
            ImmutableList<WrappedBuffer> thumbnails = recorder.getThumbnails(dataSourceId, realStart, realEnd, widthOpt, (int) intervalMS);
            // An empty result is reported as not found rather than as an empty multipart body.
            Preconditions.checkCondition(!thumbnails.isEmpty(), Preconditions.NotFound, "Failed to find thumbnails at that time");

            // Wrap the thumbnails in a part.
            MultiPart mp = new MultiPart(MULTIPART_MIXED);

            for (WrappedBuffer buf : thumbnails) {
                // Each buffer is streamed as its own JPEG part. Image-Time requires every buffer
                // to carry a time reference.
                ByteBufInputStream bis = new ByteBufInputStream(buf.getBufferForRead());
                BodyPart bp = new BodyPart(JPEG).entity(bis);
                bp.getHeaders().add("Image-Time", buf.getTimeReferenceOpt().get().toString());
                mp.bodyPart(bp);
            }
            return mp;
        } catch (RecorderException ex) {
            LOG.debug("Exception while generating thumbnails:", ex);
            // Recorder failures become 404 responses; the cause is logged only at debug level.
            throw new NotFoundException("Could not find data with which to generate thumbnails", ex);
        }

    }

    /**
     * Transforms a recorder clip into a serenity clip.
     */
    private Optional<Clip> translate(UriInfo uri, RecClip recClip) {
        // Edge clips come off of the recording VXG. Cloud clips are durable, and come off of the store's recorder.
        // Remote/cloud clips are going to come from a different recorded VXG, but they'll have the same data source id.
        // We need to determine at which VXG they originated.

        String dataStorageId = localDataStorageIdCache.get();
        // Edge clips report the storage ID derived from their device. All other clips report the
        // local storage as their source.
        String srcDataStorageId = recClip.getMediaSrc() == MediaSourceEnum.EDGE ? DataStoragesHandler.edgeDataStorageId(recClip.getDeviceId()) : dataStorageId;

        return Optional.of(Clip.builder()
            .dataSourceId(recClip.getDataSourceId())
            .endTime(recClip.getEndTime())
            .event(recClip.getRecordType())
            .priority(RetentionPriority.LOW)
            .startTime(recClip.getStartTime())
            .type(recClip.getMimeType())
            .framerate(recClip.getRecordedFramerate())
            .dataInterfaces(ImmutableList.of(buildClipInterface(recClip, uri)))
            .dataStorageId(dataStorageId)
            .sourceDataStorageId(srcDataStorageId)
            .systemId(SystemIdProvider.getSystemId())
            .addLinks(buildLinks(recClip))
            .build());
    }

    /**
     * Build a serenity data interface for a clip. The interface is always an RTSP_RTP endpoint.
     */
    private DataInterface buildClipInterface(RecClip recClip, UriInfo uri) {

        // The RTSP host is taken from the request so the client gets an address it can reach. The
        // port is fixed at 5544.
        URI rtspUri = UriBuilder
            .fromPath("/control/{dsid}/playback")
            .scheme("rtsp")
            .host(RequestContext.getLocalHostnameForReturnToClient())
            .port(5544)
            .queryParam("start_time", recClip.getStartTime())
            .queryParam("media_src", recClip.getMediaSrc())
            .build(recClip.getDataSourceId());

        // Framerate and resolution the recorder does not know are left null.
        return DataInterface.builder()
            .framerate(recClip.getMediaFramerate().orElse(null))
            .xResolution(recClip.getXDimension().orElse(null))
            .yResolution(recClip.getYDimension().orElse(null))
            .dataEncodingId(recClip.getMediaSrc().toString())
            .multicast(false)
            .protocol(StreamProtocolEnum.RTSP_RTP)
            .addLinks(SerenityRelationEnum.MELDAVIK_REL_ENDPOINT, rtspUri)
            .endpoint(rtspUri.toString())
            .build();

    }

    /**
     * Convert an event type from a string.
     */
    private RecordType eventTypeFromString(String eventType) {
        // The exact matches ignore case, but the analytic/ prefix test uses the original string.
        // So only a lowercase prefix maps to ANALYTIC, and anything else unmatched is TIMED.
        switch (eventType.toLowerCase()) {
            case "analytic/motion":
                return RecordType.MOTION;
            case "system/alarm_active":
                return RecordType.ALARM;
            case "manual":
                return RecordType.MANUAL;
            default:
                if (eventType.startsWith("analytic/")) {
                    return RecordType.ANALYTIC;
                }
                return RecordType.TIMED;
        }
    }

    /**
     * Build the links for the clip including thumbnails
     */
    private ImmutableMap<SerenityRelationEnum, URI> buildLinks(RecClip recClip) {
        // Only video clips get a snapshots link, since thumbnails need video frames.
        if (recClip.getMimeType().startsWith("video")) {
            return SerenityLinks.<SerenityRelationEnum, URI>builder()
                .put(SerenityRelationEnum.MELDAVIK_REL_SNAPSHOTS, createThumbnailUriForClip(recClip))
                .build();
        } else {
            return ImmutableMap.of();
        }

    }

    /**
     * Create a URI for getting all clips by data source.
     */
    public static URI createUriForClipsByDataSource(String dataSourceId) {
        return UriBuilder.fromUri(PATH).queryParam("data_source_id", dataSourceId).build();
    }

    /**
     * Create a URI for getting thumbnails for this clip.
     */
    private static URI createThumbnailUriForClip(RecClip recClip) {
        // The clip's times are sent as default_start_time and default_end_time. A client can then
        // narrow the range with start_time and end_time while keeping the clip's bounds as
        // fallback.
        return UriBuilder.fromUri(PATH)
            .path(THUMBNAILS)
            .queryParam("data_source_id", recClip.getDataSourceId())
            .queryParam(DEFAULT_START_TIME, recClip.getStartTime())
            .queryParam(DEFAULT_END_TIME, recClip.getEndTime())
            .queryParam(ENCODING_ID, recClip.getMediaSrc())
            .build();

    }

}
