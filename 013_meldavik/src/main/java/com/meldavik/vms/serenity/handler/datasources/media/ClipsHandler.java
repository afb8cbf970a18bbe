/*
 * Serves the REST clips resource: listing the recorded clips of one data source, returning JPEG
 * thumbnails for a time span as a multipart body, and creating, reading, listing and deleting
 * pixel-search sessions. A listing fetches clips from the recorder manager inside a read-only
 * data-store block, or hands an aggregated source to the remote handler, then finalizeClips passes
 * each clip through externalizeClip. That step adds a snapshots link, rewrites endpoints of
 * locally stored recordings through the URI adapter and converts to the pre-5.0 shape for older
 * request versions. The thumbnail links built here carry default start and end times that
 * getThumbnails falls back on, and every URI is built from PATH with the request's version filled
 * in.
 */
package com.meldavik.vms.serenity.handler.datasources.media;

import static com.google.common.collect.ImmutableList.toImmutableList;
import static com.meldavik.vms.domain.experts.DataInterfaceExpert.getStreamProtocol;
import static com.meldavik.vms.serenity.CrudOperationEnum.CREATE;
import static com.meldavik.vms.serenity.CrudOperationEnum.DELETE;
import static com.meldavik.vms.serenity.CrudOperationEnum.READ;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_CLIPS;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_DELETE;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_ENDPOINT;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_SNAPSHOTS;
import static com.meldavik.vms.serenity.SerenityRelationEnum.SELF;
import static com.meldavik.vms.serenity.handler.common.BaseParam.optionalOf;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.CLIP;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.PIXEL_SEARCH;
import static com.meldavik.vms.serenity.util.SerenityVersion.V5_0;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.BadRequest;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.NotFound;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkAuthorization;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkCondition;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkIsPresent;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkNotNull;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkValueInRange;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.http.api.NoCompress;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.recorder.api.RecorderException;
import com.meldavik.vms.recordermanager.api.JpegSnapshot;
import com.meldavik.vms.recordermanager.api.RecorderManager;
import com.meldavik.vms.serenity.handler.aggregation.RemoteDataSourcesHandler;
import com.meldavik.vms.serenity.handler.datasources.DeleteVideoHandler;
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
import com.meldavik.vms.serenity.types.legacy.ClipV49;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.server.api.ClipsUriAdapter;
import com.meldavik.vms.util.Ranges;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.collections.CollectionUtils;
import com.meldavik.vms.util.osgi.DynamicReference;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;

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
import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.MultiPart;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Path(ClipsHandler.PATH)
@Authorized({CLIP, PIXEL_SEARCH})
@SystemLink(MELDAVIK_REL_CLIPS)
@Produces("application/vnd.meldavik.resource+json")
@Consumes("application/vnd.meldavik.resource+json")
public class ClipsHandler implements RestSingleton {

    // The {version} segment is filled from RequestContext.getVersion() whenever a URI is built
    // from this template.
    public static final String PATH = "/system/{version}/clips";

    // Relative to PATH; {id} is a data source id when a search is created by POST, and a session
    // id for GET, DELETE and the clips sub-path.
    private static final String PIXEL_SEARCH_PATH = "/pixel_search/{id}";
    private static final String PIXEL_SEARCH_CLIPS_PATH =
            PIXEL_SEARCH_PATH + "/clips";

    // Used when no sort parameter is given or it parses to nothing; the true flag selects the
    // START_TIME attribute in getClips.
    private static final Pair<String, Boolean> DEFAULT_SORT =
            Pair.of("start_time", true);

    private static final Logger LOG =
            LoggerFactory.getLogger(ClipsHandler.class);

    private static final MediaType MULTIPART_MIXED =
            new MediaType("multipart", "mixed");
    private static final String MULTIPART_MIXED_STRING =
            "multipart/mixed";
    private static final MediaType JPEG =
            new MediaType("image", "jpeg");

    // The Java name differs from the wire name: the interval argument of getThumbnails is read
    // from the "offset" query parameter.
    private static final String INTERVAL = "offset";
    private static final String WIDTH = "width";

    // These names must match the query keys that createThumbnailUriForClip writes, so that a
    // thumbnail link supplies the fallback times getThumbnails needs.
    private static final String DEFAULT_END_TIME = "default_end_time";
    private static final String DEFAULT_START_TIME = "default_start_time";

    private static final String THUMBNAILS = "thumbnails";

    // Shared empty result returned when the caller lacks READ permission or the recorder raises an
    // exception.
    private static final Clips NO_CLIPS = Clips.builder().build();

    private static final String ENCODING_ID = "encoding_id";

    private RecorderManager recorderManager;

    // Bound in the constructor; the deleteEnabled cache reaches the store only through this
    // reference.
    private final DynamicReference<DataStore> dataStoreRef = new DynamicReference<>();

    // Answers whether video deletion is enabled by running DeleteVideoHandler::isEnabled against
    // the bound store, built with false and a one-minute period; finalizeClips reads it before
    // offering the delete link.
    private DatastoreQueryCache<Boolean> deleteEnabled =
            new DatastoreQueryCache<>(dataStoreRef, DeleteVideoHandler::isEnabled,
                    false, 1, TimeUnit.MINUTES);

    private DataStore dataStore;
    private Authorization auth;

    private ClipsUriAdapter clipsUriAdapter;

    private RemoteDataSourcesHandler remoteClipsHandler;

    @Inject
    public ClipsHandler(DataStore dataStore,
                        Authorization auth,
                        ProductInformation productInfo,
                        RecorderManager recorderManager,
                        ClipsUriAdapter clipsUriAdapter,
                        RemoteDataSourcesHandler remoteClipsHandler) {
        this.dataStore = dataStore;
        // Binding here is what gives deleteEnabled a store to query; without it the cache has
        // nothing to run against.
        dataStoreRef.bind(dataStore);
        this.auth = auth;
        this.recorderManager = recorderManager;
        this.clipsUriAdapter = clipsUriAdapter;
        this.remoteClipsHandler = remoteClipsHandler;
    }

    // The two sort query parameters read the same "sort" key; only the last one, sort, is used
    // below.
    @GET
    @Produces("application/vnd.meldavik.resource+json")
    public Object getClips(@QueryParam("count") IntParam pageSize,
                           @QueryParam("sort") String sortBy,
                           @QueryParam("data_source_id") String dataSourceIdFilter,
                           @QueryParam("event") String eventFilter,
                           @QueryParam("search_end_time") DateTimeParam searchEndTimeFilter,
                           @QueryParam("search_start_time") DateTimeParam searchStartTimeFilter,
                           @QueryParam("sort") String sort,
                           @Context UriInfo uri) {

        Optional<DateTime> endTimeOpt = optionalOf(searchEndTimeFilter);
        Optional<DateTime> startTimeOpt = optionalOf(searchStartTimeFilter);
        Optional<Integer> pageSizeOpt = optionalOf(pageSize);
        // An event value that RecordType cannot parse gives an empty filter, so the listing is not
        // filtered by type rather than rejected.
        Optional<RecordType> recordTypeFilter = Optional.ofNullable(eventFilter)
                .flatMap(RecordType::fromString);

        //A zero for the count parameter MUST only return GET /system/{version}/clips and DELETE /meldavik/rel/delete links.
        if (pageSizeOpt.isPresent() && pageSizeOpt.get() == 0) {
            // No data source is needed here: with an empty clip list externalizeClip is never
            // reached, so the null cannot be dereferenced, and the result holds at most the delete
            // link.
            return finalizeClips(null, Collections.emptyList(), URI.create("/meldavik/rel/delete"));
        }

        // Checked only after the count-zero case, so count=0 succeeds even without a data source
        // id.
        checkNotNull(dataSourceIdFilter, SerenityPreconditions.BadRequest,
                "Data source id filter must be provided");

        // Check READ authorization on the requested data source
        if (!auth.isPermissible(CLIP, dataSourceIdFilter, READ)) {
            // Lack of READ permission yields an empty list rather than an authorization error.
            return NO_CLIPS;
        }

        // Only the first sort expression is used; for example "sort=start_time,end_time" keeps
        // just the first parsed pair.
        Pair<String, Boolean> sortPair = Optional.ofNullable(sort)
                .map(SortExpression::parseSort)
                .map(Collection::stream)
                .flatMap(Stream::findFirst)
                .orElse(DEFAULT_SORT);

        RecorderManager.ClipSortAttributeEnum sortAttr;
        // The same boolean both picks the attribute here and is passed on to getClips as its
        // ordering argument, so true means START_TIME and false means END_TIME.
        if (sortPair.getRight()) {
            sortAttr = RecorderManager.ClipSortAttributeEnum.START_TIME;
        } else {
            sortAttr = RecorderManager.ClipSortAttributeEnum.END_TIME;
        }

        // One read-only block covers the lookup and the listing, which reads the data source's
        // prior names.
        try (Resource r = dataStore.beginReadOnlyBlock()) {
            // A missing data source throws RecorderException, which the catch below turns into the
            // empty NO_CLIPS result rather than a 404.
            DataSourceInfo dataSourceInfo =
                    dataStore.getById(DataSourceInfo.class, dataSourceIdFilter)
                            .orElseThrow(RecorderException::new);

            if (dataSourceInfo.isAggregated()) {
                // Aggregated sources are listed by the remote handler, so none of this class's
                // link building or endpoint rewriting applies to them.
                return remoteClipsHandler.getRemoteClips(dataSourceIdFilter, false, uri);
            } else {

                // Ranges.closed takes optional bounds, so an absent search start or end leaves
                // that side of the time range open.
                List<Clip> clips = recorderManager.getClips(dataSourceInfo,
                        Ranges.closed(startTimeOpt, endTimeOpt), recordTypeFilter, sortAttr,
                        sortPair.getRight(), pageSizeOpt);
                // The delete URI is built from the same source and time filters, so deleting
                // removes exactly the span that was listed.
                return finalizeClips(dataSourceInfo, clips,
                        DeleteVideoHandler.buildDeleteVideoUri(dataSourceIdFilter, startTimeOpt, endTimeOpt));
            }
        } catch (RecorderException ex) {
            // Logged at debug only, since a request for a data source this server does not record
            // is an expected case.
            LOG.debug("We are probably being asked for clips from a " +
                    "data source we are not assigned:", ex);
        }
        return NO_CLIPS;
    }

    // dataSourceInfo may be null only when clips is empty, as in the count-zero path of getClips.
    private Clips finalizeClips(DataSourceInfo dataSourceInfo,
                                List<Clip> clips, URI deleteUri) {
        Clips.Builder clipsBuilder = Clips.builder();

        clips.forEach(clip -> clipsBuilder.addClips(externalizeClip(dataSourceInfo, clip)));

        // Both the cached feature flag and the caller's general CLIP DELETE permission must hold
        // for the link to appear.
        if (deleteEnabled.get() &&
            auth.isPermissible(CLIP, DELETE)) {
            clipsBuilder.addLinks(MELDAVIK_REL_DELETE, deleteUri);
        }

        return clipsBuilder.build();
    }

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

        //These should only be null when the defaults have not
        // been set above, which means they are required.
        DateTime realStart = optionalOf(startTime).orElseGet(() -> defaultStartTime.getValue());
        DateTime realEnd = optionalOf(endTime).orElseGet(() -> defaultEndTime.getValue());
        LOG.debug("Real start/end: {}/{}", realStart, realEnd);

        // Equal bounds are accepted, so a zero-length span, as with a single-frame clip, can still
        // return a thumbnail.
        checkCondition(realStart.isEqual(realEnd) || realStart.isBefore(realEnd),
                BadRequest, "Start must be before end!");

        Optional<Integer> widthOpt = optionalOf(width);
        Optional<Integer> intervalOpt = optionalOf(interval);

        checkNotNull(encodingId, BadRequest, "No encoding ID provided");
        // Authorization is checked before the data-source lookup, so an unauthorized caller gets
        // an authorization failure rather than NotFound.
        checkAuthorization(auth.isPermissible(CLIP, dataSourceId, READ));

        // Retrieve the data source
        DataSourceInfo dataSource = checkIsPresent(dataStore.getById(DataSourceInfo.class, dataSourceId),
                NotFound);
        // Width and interval stay optional and are passed through unresolved; the recorder manager
        // decides what their absence means.
        List<JpegSnapshot> thumbnails = recorderManager.getClipJpegImageData(dataStorageId, dataSource,
                encodingId, Range.closed(realStart, realEnd), widthOpt, intervalOpt);
        // An empty result is reported as NotFound rather than as an empty multipart body.
        checkCondition(!thumbnails.isEmpty(), NotFound,
                "Failed to find thumbnails at that time");

        MultiPart mp = new MultiPart(MULTIPART_MIXED);
        for (JpegSnapshot buf : thumbnails) {
            // Each snapshot becomes its own JPEG part, and its capture time travels in the
            // Image-Time header so the client can place it on the timeline.
            BodyPart bp = new BodyPart(JPEG).entity(buf.getImageStream());
            bp.getHeaders().add("Image-Time", buf.getTime().toString());
            mp.bodyPart(bp);
        }

        return mp;
    }

    private Clip externalizeClip(DataSourceInfo dataSourceInfo, Clip recorderClip) {
        // The copy is stamped with this system's id before links and interfaces are added.
        Clip.Builder builder = Clip.builder(recorderClip)
                .systemId(SystemIdProvider.getSystemId());

        // The snapshots link is added only for clips whose type starts with "video" and whose
        // data-interface list is present and non-empty; a missing list counts as empty.
        if (recorderClip.getType().startsWith("video") &&
                !recorderClip.getDataInterfaces()
                        .map(Collection::isEmpty)
                        .orElse(true)) {

            builder.addLinks(MELDAVIK_REL_SNAPSHOTS, createThumbnailUriForClip(recorderClip));
        }

        Clip externalized = builder.dataInterfaces(translateDataInterfaces(dataSourceInfo, recorderClip))
                .build();

        // Requests below version 5.0 receive the legacy clip shape, converted after all links and
        // interfaces are in place.
        return RequestContext.isVersionLessThan(V5_0)
                ? ClipV49.convertForCompatibility(externalized)
                : externalized;
    }

    private ImmutableList<DataInterface> translateDataInterfaces(
            DataSourceInfo dataSourceInfo, Clip clip) {

        // An absent interface list is treated as empty; each interface may expand into several, or
        // none, in the result.
        return clip.getDataInterfaces()
                   .orElseGet(ImmutableList::of)
                   .stream()
                   .flatMap(di -> updateClipInterface(dataSourceInfo, di, clip))
                   .collect(toImmutableList());
    }

    private Stream<DataInterface> updateClipInterface(DataSourceInfo dataSourceInfo,
                                                      DataInterface di,
                                                      Clip clip) {
        // A clip that another recorder (a VxS) recorded keeps the endpoint that recorder gave;
        // only this server's own (local) storage's recordings are adapted.
        if (!clip.getDataStorageId().flatMap(id -> dataStore.getById(DataStorageInfo.class, id))
                .map(DataStorageInfo::isLocal).orElse(true)) {
            return Stream.of(di);
        }

        // The adapter may return several URIs for one endpoint; each becomes its own copy of the
        // interface, with a protocol derived from that URI.
        Stream<URI> streamUris = clipsUriAdapter.adapt(dataSourceInfo,
                di.getLinkUri(MELDAVIK_REL_ENDPOINT).get(),
                clip.getStartTime());

        return streamUris.map(streamUri -> DataInterface.builder(di)
                .addLinks(DataInterface.Rel.ENDPOINT, streamUri)
                .protocol(getStreamProtocol(streamUri))
                .build());
    }

    // For data source "ds1" this builds PATH with the current version and "?data_source_id=ds1",
    // matching the query that getClips reads.
    public static URI createUriForClipsByDataSource(String dataSourceId){
        return UriBuilder.fromUri(PATH)
                .queryParam("data_source_id", dataSourceId)
                .build(RequestContext.getVersion());
    }

    // The link points back at getThumbnails, with the clip's own start and end as the default
    // times, so a client can call it without supplying a range.
    private static URI createThumbnailUriForClip(Clip recClip) {
        return UriBuilder.fromUri(PATH)
                .path(THUMBNAILS)
                .queryParam("data_source_id", recClip.getDataSourceId())
                .queryParam("data_storage_id", recClip.getDataStorageId().get())
                .queryParam("default_start_time", recClip.getStartTime())
                .queryParam("default_end_time", recClip.getEndTime())
                .queryParam(ENCODING_ID, recClip.getDataInterfaces()
                                                .flatMap(CollectionUtils::firstFrom) // TODO - this assumes at position 0 is the best stream
                                                .flatMap(DataInterface::getDataEncodingId)
                                                .orElse("primary"))
                .build(RequestContext.getVersion());
    }

    // The session id fills {id} in PIXEL_SEARCH_PATH, giving the URI used for the Location header,
    // the self link and the delete link.
    public static URI createPixelSearchUri(String sessionId) {
        return UriBuilder.fromPath(PATH)
                .path(PIXEL_SEARCH_PATH)
                .build(RequestContext.getVersion(), sessionId);
    }

    // Synchronized on the singleton, as are the read and result-listing methods, so these calls do
    // not overlap one another.
    @POST
    @Path(PIXEL_SEARCH_PATH)
    public synchronized Response newPixelSearch(
            @PathParam("id") String dataSourceIdFilter,
            NewPixelSearch newPixelSearch) {

        // The body is validated and every zone is range-checked before authorization, so a
        // malformed request fails with BadRequest first.
        checkCondition(newPixelSearch != null, BadRequest,
                "NewPixelSearch must be provided");
        newPixelSearch.validate();

        newPixelSearch.getZones().forEach(rect -> {
            // Each zone must fit the grid: with 16 columns and left 10, the width may range from 1
            // up to 16 - 10 = 6, so the zone cannot extend past the last column; rows and height
            // follow the same rule.
            checkValueInRange(rect.getLeft(), 0, newPixelSearch.getColumns(), "l", BadRequest);
            checkValueInRange(rect.getWidth(), 1, newPixelSearch.getColumns() - rect.getLeft(), "w", BadRequest);
            checkValueInRange(rect.getTop(), 0, newPixelSearch.getRows(), "t", BadRequest);
            checkValueInRange(rect.getHeight(), 1, newPixelSearch.getRows() - rect.getTop(), "h", BadRequest);
        });

        // Check CREATE authorization on the requested data source
        checkAuthorization(auth.isPermissible(PIXEL_SEARCH, dataSourceIdFilter, CREATE));

        RecorderManager.PixelSearchSession pixelSearch = recorderManager.newPixelSearch(
                dataSourceIdFilter, newPixelSearch);

        // The session is returned in the body and its URI in the Location header.
        return Response.ok(translatePixelSearch(pixelSearch))
                .location(createPixelSearchUri(pixelSearch.getId()))
                .build();
    }

    @GET
    @Path(PIXEL_SEARCH_PATH)
    public synchronized PixelSearch getPixelSearch(
            @PathParam("id") String pixelSearchSessionId) {

        RecorderManager.PixelSearchSession existingSearch =
                recorderManager.getPixelSearch(
                        pixelSearchSessionId);

        return translatePixelSearch(existingSearch);
    }

    // The self and delete links share one URI because DELETE is served on the same path as GET;
    // the clips link points at the results sub-path.
    private PixelSearch translatePixelSearch(RecorderManager.PixelSearchSession existingSearch) {
        String pixelSearchSessionId = existingSearch.getId();
        return PixelSearch.builder()
                .status(existingSearch.getStatus())
                .addLinks(MELDAVIK_REL_CLIPS, UriBuilder.fromPath(PATH).path(PIXEL_SEARCH_CLIPS_PATH)
                        .build(RequestContext.getVersion(), pixelSearchSessionId))
                .addLinks(SELF, createPixelSearchUri(pixelSearchSessionId))
                .addLinks(MELDAVIK_REL_DELETE, createPixelSearchUri(pixelSearchSessionId))
                .build();
    }

    @DELETE
    @Path(PIXEL_SEARCH_PATH)
    public void deletePixelSearch(
            @PathParam("id") String pixelSearchSessionId) {

        recorderManager.deletePixelSearch(
                pixelSearchSessionId);
    }

    @GET
    @Path(PIXEL_SEARCH_CLIPS_PATH)
    public synchronized Clips getPixelSearchResults(
            @Context UriInfo uri,
            @PathParam("id") String pixelSearchSessionId) {
        // Clips of one session come from a single data source, so the first clip's source is used
        // to externalize all of them.
        List<Clip> clips = recorderManager.getPixelSearchClips(
                pixelSearchSessionId);

        Clips.Builder clipsBuilder = Clips.builder();

        if (!clips.isEmpty()) {
            //Data source must be filtered, it's in all clips if there are any.
            String dataSourceId = clips.get(0).getDataSourceId();
            // A source that cannot be found here raises IllegalStateException rather than a client
            // error, since the clips themselves name it.
            DataSourceInfo dataSource = dataStore.getById(DataSourceInfo.class, dataSourceId)
                    .orElseThrow(IllegalStateException::new);
            clips.forEach(clip -> clipsBuilder.addClips(externalizeClip(dataSource, clip)));
        }

        // With no results the response is an empty Clips object carrying no links.
        return clipsBuilder.build();
    }
}
