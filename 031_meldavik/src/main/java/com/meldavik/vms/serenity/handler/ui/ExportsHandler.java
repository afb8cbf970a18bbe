/*
 * Serves the REST resource for video exports under the versioned exports path: listing, creating,
 * estimating, streaming, downloading, renaming, trashing, restoring and deleting exports. Each
 * request is checked against Authorization. Data is read or written through the DataStore inside
 * read-only blocks or read-write transactions, and file work goes to ExportsManager.
 * RemoteExportsHandler takes over clips whose system must export on a remote site. translate turns
 * stored ExportInfo records into Export representations, and buildLinks adds a hypermedia link
 * only for operations the caller may perform. Creation runs checkPreconditions before doExport,
 * and each successful change reports an event through EventReporting, with clip details from
 * getExportClipInfos.
 */
package com.meldavik.vms.serenity.handler.ui;

import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkAuthorization;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkCondition;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkLength;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkLicense;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkValid;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.serenityErrorThrower;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.LicensingGuard;
import com.meldavik.vms.business.api.PriorFieldValueHelper;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.exports.api.ExportsManager;
import com.meldavik.vms.http.api.NoCompress;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.inject.ConditionUtil;
import com.meldavik.vms.recorder.api.ExportEstimator;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRel;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.aggregation.ProxyUtils;
import com.meldavik.vms.serenity.handler.aggregation.RemoteExportsHandler;
import com.meldavik.vms.serenity.handler.common.EmbedUtil;
import com.meldavik.vms.serenity.handler.common.ModPropertiesUtil;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.handler.paging.SerenityPagingHelper;
import com.meldavik.vms.serenity.handler.user.UserTranslator;
import com.meldavik.vms.serenity.handler.user.UsersHandler;
import com.meldavik.vms.serenity.queryfilter.PrivateTagsFilter;
import com.meldavik.vms.serenity.queryfilter.PublicTagsFilter;
import com.meldavik.vms.serenity.queryfilter.enums.ExportQueryEnum;
import com.meldavik.vms.serenity.types.EstimateExportRequest;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.Export;
import com.meldavik.vms.serenity.types.ExportClip;
import com.meldavik.vms.serenity.types.ExportEstimate;
import com.meldavik.vms.serenity.types.ExportFormatEnum;
import com.meldavik.vms.serenity.types.ExportStatusEnum;
import com.meldavik.vms.serenity.types.ExportStatusReasonEnum;
import com.meldavik.vms.serenity.types.ExportStream;
import com.meldavik.vms.serenity.types.ExportStreamStatusEnum;
import com.meldavik.vms.serenity.types.Exports;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.NetworkStorageInfo;
import com.meldavik.vms.serenity.types.NewExport;
import com.meldavik.vms.serenity.types.NewExportClip;
import com.meldavik.vms.serenity.types.NewExportTo;
import com.meldavik.vms.serenity.types.ResourceString;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityLinks;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.serenity.types.SystemRepresentation;
import com.meldavik.vms.serenity.validation.ErrorResponse;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.util.OptionalUtil;
import com.meldavik.vms.util.PriorFieldValueHistory;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.collections.CollectionUtils;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.io.FileNameUtil;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.ExportClipInfo;
import com.meldavik.vms.vxs.db.types.ExportConfigInfo;
import com.meldavik.vms.vxs.db.types.ExportInfo;
import com.meldavik.vms.vxs.db.types.SystemInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;
import com.meldavik.vms.vxs.db.types.UserUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.tuple.Pair;
import org.glassfish.jersey.media.multipart.ContentDisposition;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The handler is a singleton component that is set up only when the condition
 * ConditionUtil.hasFeature holds for the argument exports. It is linked from the system resource
 * only in the two listed product modes. Every endpoint reads and writes the vendor resource JSON
 * type unless a method overrides it, as the PATCH and data download methods do.
 */
@Component
@Condition(target = ConditionUtil.class, method = "hasFeature", args = {"exports"})
@Authorized(ResourceTypeEnum.EXPORT)
@Path(ExportsHandler.PATH)
@SystemLink(value = SystemRepresentation.Rel.EXPORTS, modes = {ProductInformation.ProductType.VXPRO, ProductInformation.ProductType.VXCORE})
@Produces("application/vnd.meldavik.resource+json")
@Consumes("application/vnd.meldavik.resource+json")
public class ExportsHandler implements RestSingleton {
    // Template for every URI this class builds. {version} is always filled from
    // RequestContext.getVersion(), so links follow the API version of the current request.
    public static final String PATH = "/system/{version}/exports";
    private static final Logger LOG = LoggerFactory.getLogger(ExportsHandler.class);

    // Sub-paths appended to PATH. Those with {id} take the export id as the second template value,
    // after the version. For example, DATA_PATH with id abc becomes the exports path followed by
    // /data/abc.
    private static final String DATA_PATH = "/data/{id}";
    private static final String TRASH_PATH = "/trash/{id}";
    private static final String RESTORE_PATH = "/restore/{id}";
    private static final String PASSWORD_PATH = "/password/{id}";
    private static final String STREAM_PATH = "/stream/{id}";
    private static final String HALT_PATH = "/halt/{id}";
    private static final String PREPARE_PATH = "/prepare/{id}";
    private static final String ADD_EXPORT_PATH = "/add_export";
    private static final String ADD_EXPORT_TO_PATH = "/add_export_to";
    private static final String ESTIMATE_PATH = "/estimate";

    // Query parameter names that filter the list by the tags of the data sources the export clips
    // come from.
    private static final String DS_PRIVATE_TAGS = "data_source_all_private_tags";
    private static final String DS_PUBLIC_TAGS = "data_source_all_tags";
    private ExportsManager manager;
    private Authorization auth;
    private EventReporting eventReporter;
    private SerenityPagingHelper.Factory<Export, ExportInfo> pagingFactory;
    private DataStore dataStore;
    private UserTranslator userTranslator;
    private RemoteExportsHandler remoteExportsHandler;
    // Empty when no estimator is bound. In that case the list omits the estimate link and the
    // estimate endpoint answers with an internal server error.
    private Optional<ExportEstimator> exportEstimator;
    private ExportsHandlerUtil exportsHandlerUtil;

    @Inject
    public ExportsHandler(ExportsManager manager, Authorization auth, EventReporting eventReporter, DataStore dataStore, SerenityPagingHelper pagingHelper, RemoteExportsHandler remoteExportsHandler, UserTranslator userTranslator, Optional<ExportEstimator> exportEstimator, ExportsHandlerUtil exportsHandlerUtil) {
        this.manager = manager;
        this.auth = auth;
        this.eventReporter = eventReporter;
        this.dataStore = dataStore;
        this.remoteExportsHandler = remoteExportsHandler;
        this.userTranslator = userTranslator;
        this.exportEstimator = exportEstimator;
        this.exportsHandlerUtil = exportsHandlerUtil;
        // The paging factory is keyed on the ExportInfo id and maps query and field parameters
        // through ExportQueryEnum and Export.FieldEnum. getExports creates one pager per request
        // from it.
        this.pagingFactory = pagingHelper.newFactory(ExportInfo.class, ExportInfo.Field.ID, Export.FieldEnum.class, ExportQueryEnum.class);
    }

    // Collection-level action links take only the version, because their paths have no {id}
    // segment.
    private static URI buildAddExportLink() {
        return UriBuilder.fromPath(PATH)
                .path(ADD_EXPORT_PATH)
                .build(RequestContext.getVersion());
    }

    private static URI buildAddExportToLink() {
        return UriBuilder.fromPath(PATH)
                .path(ADD_EXPORT_TO_PATH)
                .build(RequestContext.getVersion());
    }

    private URI buildEstimateExportLink() {
        return UriBuilder.fromPath(PATH)
                .path(ESTIMATE_PATH)
                .build(RequestContext.getVersion());
    }

    // Public and static so that other code can point at a single export. The version fills
    // {version} and the id fills {id}.
    public static URI buildSingleExportUri(String id) {
        return UriBuilder.fromPath(PATH)
                .path("/{id}")
                .build(RequestContext.getVersion(), id);
    }

    private URI buildExportPasswordUri(String id) {
        return UriBuilder.fromPath(PATH)
                .path(PASSWORD_PATH)
                .build(RequestContext.getVersion(), id);
    }

    private URI buildExportTrashUri(String id) {
        return UriBuilder.fromPath(PATH)
                .path(TRASH_PATH)
                .build(RequestContext.getVersion(), id);
    }

    private URI buildExportRestoreUri(String id) {
        return UriBuilder.fromPath(PATH)
                .path(RESTORE_PATH)
                .build(RequestContext.getVersion(), id);
    }

    private URI buildSingleExportDataUri(String id) {
        return UriBuilder.fromPath(PATH)
                .path(DATA_PATH)
                .build(RequestContext.getVersion(), id);
    }

    private URI buildExportStreamUri(String id) {
        return UriBuilder.fromPath(PATH)
                .path(STREAM_PATH)
                .build(RequestContext.getVersion(), id);
    }

    private URI buildExportStreamHaltUri(String id) {
        return UriBuilder.fromPath(PATH)
                .path(HALT_PATH)
                .build(RequestContext.getVersion(), id);
    }

    private URI buildExportStreamPrepareUri(String id) {
        return UriBuilder.fromPath(PATH)
                .path(PREPARE_PATH)
                .build(RequestContext.getVersion(), id);
    }

    private boolean authorizeOnExport(ExportInfo x, CrudOperationEnum op) {
        return authorizeOnExport(this.auth, x, op);
    }

    // Checks one CRUD operation on one export. It passes the export, its id and the owner's UPN
    // when an owner exists, so Authorization can apply owner-based rules. An export without an
    // owner passes an empty Optional.
    public static boolean authorizeOnExport(Authorization authorization, ExportInfo x, CrudOperationEnum op) {
        return authorization.isPermissible(ResourceTypeEnum.EXPORT,
                x,
                x.getId(), x.getOwner().map(UserUtil::makeUpn), op);
    }

    // Lists exports one page at a time, narrowed by trash state, data-source tags and any export
    // restrictions that apply to the caller.
    @GET
    public SerenityResource getExports(@Context UriInfo uri,
                                       @QueryParam("_trash") Boolean trash,
                                       @QueryParam(DS_PUBLIC_TAGS) String allPublicTags,
                                       @QueryParam(DS_PRIVATE_TAGS) String allPrivateTags) {
        SerenityPagingHelper.Instance<Export, ExportInfo> pager = pagingFactory.newInstance(uri, auth.getContextUser());

        Query<ExportInfo> query = pager.getQuery();
        // Without _trash, only untrashed exports are listed. Any value given, including false,
        // drops this filter, so trashed and untrashed exports come back together.
        if (trash == null) {
            query.addOperation(ExportInfo.Field.TRASHED.isEqualTo(false));
        }

        // Private tags are resolved for the context user, so this branch needs a present context
        // user. The matching data sources are loaded first. The export query then keeps only
        // exports with at least one clip on one of those data sources. Each tag parameter adds its
        // own condition of this kind.
        if (allPrivateTags != null) {
            Query<DataSourceInfo> dsQ = PrivateTagsFilter.buildQuery(allPrivateTags, DataSourceInfo.Field.TAGS, auth.getContextUser().get());
            List<DataSourceInfo> dataSources = dataStore.readAll(DataSourceInfo.class, dsQ);
            query.addOperation(ExportInfo.Field.CLIPS.semiJoin(ExportClipInfo.Field.DATA_SOURCE.isIn(dataSources)));
        }

        if (allPublicTags != null) {
            Query<DataSourceInfo> dsQ = PublicTagsFilter.buildQuery(allPublicTags, DataSourceInfo.Field.TAGS);
            List<DataSourceInfo> dataSources = dataStore.readAll(DataSourceInfo.class, dsQ);
            query.addOperation(ExportInfo.Field.CLIPS.semiJoin(ExportClipInfo.Field.DATA_SOURCE.isIn(dataSources)));
        }

        // Restrictions from Authorization, when present, are added as one more query operation
        // after the tag filters.
        auth.getExportsRestrictions().ifPresent(query::addOperation);

        // Translation reads clips, owners and data sources, so all results are translated inside
        // one read-only block.
        try (Resource rx = dataStore.beginReadOnlyBlock()) {
            Exports.Builder builder = Exports.builder();
            pager.getResults().stream()
                    .map(this::translate)
                    .forEach(builder::addExports);

            // Action links are offered only for what the caller may do: add, add to an alternate
            // location, and estimate. The estimate link also needs an estimator to be bound.
            if (auth.isPermissible(ResourceTypeEnum.EXPORT, CrudOperationEnum.CREATE)) {
                builder.addLinks(Exports.Rel.ADD_EXPORT, buildAddExportLink());
            }

            if (auth.isPermissible(ResourceTypeEnum.NEW_EXPORT_TO, CrudOperationEnum.CREATE)) {
                builder.addLinks(Exports.Rel.ADD_EXPORT_TO, buildAddExportToLink());
            }

            if (exportEstimator.isPresent() && auth.isPermissible(ResourceTypeEnum.ESTIMATE_EXPORT_REQUEST, CrudOperationEnum.CREATE)) {
                builder.addLinks(Exports.Rel.ESTIMATE, buildEstimateExportLink());
            }

            // protectEnabled tells clients whether a default export password is configured.
            // forceProtectEnabled tells them whether every export must be encrypted.
            // checkPreconditions enforces the same pair of settings.
            ExportConfigInfo exportConfig = this.manager.getExportConfig();
            builder.forceProtectEnabled(exportConfig.isForceProtect())
                    .protectEnabled(exportConfig.getPassword().isPresent());

            return builder.collectionHeader(pager.buildHeader())
                    .build();
        }
    }

    // Creates an export on the default location. Validation runs first, then doExport, which may
    // return a remote site's response.
    @POST
    @Path(ADD_EXPORT_PATH)
    public Response postNewExport(NewExport newExport) {
        LOG.debug("POSTing new export");
        checkPreconditions(newExport, Optional.empty());

        Response resp = doExport(newExport, Optional.empty());
        LOG.debug("Response {}", resp);
        return resp;
    }

    @POST
    @Path(ADD_EXPORT_TO_PATH)
    public Response postNewExportTo(NewExportTo newExportTo) {
        // The alternate-location request is converted to a plain NewExport so the same checks and
        // export path can run. A missing name or password becomes null, and missing clips become
        // an empty list. The alternate location is passed separately to both steps.
        NewExport convertedExport = NewExport.builder().name(newExportTo.getName().orElse(null))
                .format(newExportTo.getFormat())
                .exportClips(newExportTo.getExportClips().orElse(ImmutableList.of()))
                .protect(newExportTo.getProtect().orElse(null))
                .build();
        checkPreconditions(convertedExport, Optional.of(newExportTo.getAlternateLocation()));
        return doExport(convertedExport, Optional.of(newExportTo.getAlternateLocation()));
    }

    // Returns one export by id. An absent export gives NotFound, and a caller without READ
    // permission gets an authorization failure.
    @GET
    @Path("/{id}")
    public Export getSingleExport(@PathParam("id") String id) {
        LOG.debug("GET single export request");

        ExportInfo export = SerenityPreconditions.checkIsPresent(dataStore.getById(ExportInfo.class, id),
                SerenityPreconditions.NotFound);
        checkAuthorization(authorizeOnExport(export, CrudOperationEnum.READ));

        return this.translate(export);
    }

    // Reports the stream state of an export and which control links apply to it. All stream
    // actions in this class use EXPORT_STREAM READ permission.
    @GET
    @Path(STREAM_PATH)
    public ExportStream getExportStream(@PathParam("id") String id) throws Exception {
        ExportInfo export = getExport(id);

        checkAuthorization(auth.isPermissible(ResourceTypeEnum.EXPORT_STREAM,
                export,
                export.getId(),
                export.getOwner().map(UserUtil::makeUpn),
                CrudOperationEnum.READ));

        Optional<ExportStream> exportStream = manager.getExportStream(export);

        // When the manager has no stream, the reply is a FAILED stream that still carries a
        // prepare link, so the client can start preparation again.
        if (exportStream.isEmpty()) {
            return ExportStream.builder()
                    .status(ExportStreamStatusEnum.FAILED)
                    .addLinks(SerenityRelationEnum.SELF, buildExportStreamUri(id))
                    .addLinks(ExportStream.Rel.PREPARE, buildExportStreamPrepareUri(id))
                    .build();
        }

        ExportStream.Builder builder = ExportStream.builder(exportStream.get())
                .addLinks(SerenityRelationEnum.SELF, buildExportStreamUri(id));

        // Prepare is offered when the stream needs preparation or has failed. Halt is offered only
        // while it is preparing. Any other state gets only the self link.
        if (exportStream.get().getStatus().equals(ExportStreamStatusEnum.NEEDS_PREPARATION) ||
                exportStream.get().getStatus().equals(ExportStreamStatusEnum.FAILED)) {
            builder.addLinks(ExportStream.Rel.PREPARE, buildExportStreamPrepareUri(id));
        }

        if (exportStream.get().getStatus().equals(ExportStreamStatusEnum.PREPARING)) {
            builder.addLinks(ExportStream.Rel.HALT, buildExportStreamHaltUri(id));
        }

        return builder.build();
    }

    // Estimates the size in KB of a possible export across local and remote systems. It flags the
    // estimate as too large once the running total passes the limit.
    @POST
    @Path(ESTIMATE_PATH)
    public Response postExportEstimateRequest(EstimateExportRequest estimateRequest) {
        LOG.debug("Post export estimate request");

        // The estimator is required here even when every clip lives on a remote system.
        final ExportEstimator estimator = this.exportEstimator.orElseThrow(InternalServerErrorException::new);
        checkAuthorization(auth.isPermissible(
                ResourceTypeEnum.ESTIMATE_EXPORT_REQUEST,
                CrudOperationEnum.CREATE)
        );
        checkAuthorization(auth.isPermissible(
                ResourceTypeEnum.EXPORT_ESTIMATE,
                CrudOperationEnum.READ));
        // Only MkvZip can be estimated. Any other format is rejected as invalid before any data
        // source is read.
        checkValid(estimateRequest.getFormat() == ExportFormatEnum.MkvZip, "format", "Unsupported format");

        if (LOG.isDebugEnabled()) {
            estimateRequest.getExportClips().get().stream().forEach(e -> {
                LOG.debug("Estimating export clip [{}] [{}]", e.getStartTime(), e.getEndTime());
            });
        }

        long sizeInKb = 0;
        boolean tooLarge = false;

        // An empty or absent clip list skips all the work below and returns an estimate of 0 with
        // tooLarge false.
        final List<NewExportClip> newExportClips = estimateRequest.getExportClips().orElse(ImmutableList.of());
        if (!newExportClips.isEmpty()) {
            // Clips are grouped by the SystemInfo of their data source, and each entry pairs the
            // request clip with its loaded data source. The order of systems follows HashMap
            // iteration, which Java leaves unspecified.
            Map<SystemInfo, List<Pair<NewExportClip, DataSourceInfo>>> systemIdToClipList = new HashMap<>();

            // collect the data sources of the clips
            try (Resource r = this.dataStore.beginReadOnlyBlock()) {
                // separate clips by their system
                newExportClips.stream().forEach(c -> {
                    // Each clip is authorized before its data source is loaded. An unknown data
                    // source id ends the request with a bad request error.
                    checkAuthorization(auth.isPermissible(
                            ResourceTypeEnum.EXPORT_CLIP,
                            c.getDataSourceId(),
                            CrudOperationEnum.CREATE)
                    );

                    // get original clip data source
                    final DataSourceInfo clipDataSource = dataStore.getById(DataSourceInfo.class, c.getDataSourceId()).orElseThrow(BadRequestException::new);
                    final String systemId = SystemIdProvider.getSystemId(clipDataSource);
                    final SystemInfo system = dataStore.getById(SystemInfo.class, systemId).get();

                    // keep all data sources for each system
                    final List<Pair<NewExportClip, DataSourceInfo>> clipList = systemIdToClipList.getOrDefault(system, new ArrayList<>());
                    clipList.add(Pair.of(c, clipDataSource));
                    // The put is needed only for a new key, because getOrDefault returned a fresh
                    // list that is not yet in the map.
                    systemIdToClipList.put(system, clipList);
                });
            }

            // determine whether the export may be done on a remote site
            boolean singleDataSourceExport = systemIdToClipList.values().stream()
                    .flatMap(Collection::stream)
                    .map(Pair::getRight)
                    .distinct()
                    .count() == 1;
            // With a single distinct data source there is exactly one key, so this is its system.
            // With several systems it is whichever key the map yields first, and it only matters
            // together with singleDataSourceExport. The map cannot be empty here because the clip
            // list was not empty.
            final String firstSystemId = CollectionUtils.firstFrom(systemIdToClipList.keySet())
                    .map(SystemInfo::getId).orElseThrow(InternalServerErrorException::new);
            boolean dataSourceIsRemote = !SystemIdProvider.getSystemId().contentEquals(firstSystemId);
            // A remote estimate is allowed only for one data source on a foreign system that must
            // export on its own site. For example, two data sources on one remote system that
            // requires remote-site export make singleDataSourceExport false, so the check below
            // rejects the request.
            boolean allowedRemoteExport = singleDataSourceExport && dataSourceIsRemote && remoteExportsHandler.mustExportOnRemoteSite(firstSystemId);

            // reject the request if it has clips that can only be exported on a remote site
            if (!allowedRemoteExport && systemIdToClipList.keySet().stream().map(SystemInfo::getId).anyMatch(remoteExportsHandler::mustExportOnRemoteSite)) {
                // The request is rejected with UNPROCESSABLE before any size is computed.
                throw new WebApplicationException(ErrorResponse.buildErrorResponse(
                        SerenityCode.UNPROCESSABLE,
                        "Export estimate cannot be processed because one or more clips can only be exported on a remote site"));
            }

            // compute size for all clips
            for (Map.Entry<SystemInfo, List<Pair<NewExportClip, DataSourceInfo>>> systemClipSet : systemIdToClipList.entrySet()) {

                // check we are authorized to export all clips in the request
                systemClipSet.getValue().forEach(newExportClip -> {
                    final DataSourceInfo dataSource = newExportClip.getRight();
                    checkAuthorization(auth.isPermissible(
                            ResourceTypeEnum.EXPORT_CLIP,
                            dataSource.getId(),
                            CrudOperationEnum.CREATE
                    ));
                });

                // if remote, create new estimate request and send it to remote site
                if (!systemClipSet.getKey().getId().contentEquals(SystemIdProvider.getSystemId())) {
                    // make sure to use only the clips that make sense for this system
                    final ImmutableList<NewExportClip> theseClips = systemClipSet.getValue().stream()
                            .map(Pair::getLeft)
                            .collect(ImmutableList.toImmutableList());

                    // create request with these
                    final EstimateExportRequest thisEstimateRequest = EstimateExportRequest.builder(estimateRequest)
                            .exportClips(theseClips)
                            .build();

                    // do remote request and accumulate size estimate
                    ExportEstimate resp = remoteExportsHandler.getExportEstimate(systemClipSet.getKey(), thisEstimateRequest);
                    // The remote reply's size is added to the same KB total. A reply without a
                    // size adds 0.
                    sizeInKb += resp.getSize().orElse(0);
                } else {
                    // Local clips are grouped by the data storage that holds them, which is the
                    // form the estimator takes as input.
                    ArrayListMultimap<DataStorageInfo, NewExportClip> multimap = ArrayListMultimap.create();

                    try (Resource r = this.dataStore.beginReadOnlyBlock()) {
                        for (Pair<NewExportClip, DataSourceInfo> newExportClip : systemClipSet.getValue()) {
                            // temporary export, only used to find the data storage of the clip
                            ExportInfo export = ExportInfo.builder().id("SOME_RANDOM_ID").initiated(DateTime.now()).build();
                            // addExportClips fills the throwaway export and returns the clip's
                            // data storage keyed by clip id. Only one clip is passed, so the map
                            // holds at most one entry.
                            Map<String, Optional<DataStorageInfo>> clipIdToDataStorage = exportsHandlerUtil.addExportClips(
                                    export,
                                    Optional.of(ImmutableList.of(newExportClip.getLeft())),
                                    ImmutableMap.of(newExportClip.getRight().getId(), newExportClip.getRight())
                            );

                            if (!clipIdToDataStorage.isEmpty()) {
                                // A clip whose storage is empty is left out of the multimap, so it
                                // adds nothing to the estimate.
                                clipIdToDataStorage.values().iterator().next().ifPresent(d -> multimap.put(d, newExportClip.getLeft()));
                            }
                        }
                    }

                    // actual estimator
                    sizeInKb += estimator.getSize(estimateRequest, multimap).getSize().orElse(0);
                }

                // break out of loop if already too large
                if (exportEstimateTooLarge(sizeInKb)) {
                    // Breaking here leaves any systems not yet visited out of the total. For
                    // example, system totals of 6,000,000 KB and then 5,000,000 KB sum to
                    // 11,000,000, which exceeds 10,485,760 after the second system, so a third
                    // system is never asked.
                    tooLarge = true;
                    break;
                }
            }
        }

        // add a 1% margin to the estimate
        int adjustedEstimate = (int) Math.ceil(sizeInKb * 1.01);
        LOG.debug("Got export estimate successfully");
        // The margin rounds up. 1000 KB becomes ceil(1010.0) = 1010, and 150 KB becomes
        // ceil(151.5) = 152. The result is cast to int and returned with the tooLarge flag, which
        // may accompany a partial total.
        return Response.ok(ExportEstimate.builder().size(adjustedEstimate).tooLarge(tooLarge).build()).build();
    }

    private boolean exportEstimateTooLarge(long sizeInKb) {
        // The limit is 10 × 1024 × 1024 = 10,485,760 KB. Only a total strictly greater than that
        // counts as too large.
        return sizeInKb > 10 * 1024 * 1024; // 10GB
    }

    // Halts stream preparation. A false result from the manager becomes OPERATION_FAILED, and
    // success returns a plain 200.
    @POST
    @Path(HALT_PATH)
    public Response haltPendingExportStream(@PathParam("id") String id) {
        ExportInfo export = getExport(id);
        checkAuthorization(auth.isPermissible(ResourceTypeEnum.EXPORT_STREAM,
                export,
                export.getId(),
                export.getOwner().map(UserUtil::makeUpn),
                CrudOperationEnum.READ));

        checkCondition(manager.haltExportStreamPreparation(export),
                SerenityPreconditions.serenityErrorThrower(SerenityCode.OPERATION_FAILED),
                "Failed to halt preparation of ExportStream");

        return Response.ok().build();
    }

    // Starts stream preparation and answers 202 Accepted. The resulting stream state, including
    // PREPARING, is then read through getExportStream.
    @POST
    @Path(PREPARE_PATH)
    public Response prepareExportStream(@PathParam("id") String id) {
        ExportInfo export = getExport(id);
        checkAuthorization(auth.isPermissible(ResourceTypeEnum.EXPORT_STREAM,
                export,
                export.getId(),
                export.getOwner().map(UserUtil::makeUpn),
                CrudOperationEnum.READ));

        checkCondition(manager.prepareExportStream(export),
                SerenityPreconditions.serenityErrorThrower(SerenityCode.OPERATION_FAILED),
                "Failed to prepare ExportStream");

        return Response.accepted().build();
    }

    // Loads an export inside a read-only block and throws NotFound when it is absent. Callers
    // check authorization themselves.
    private ExportInfo getExport(String id) {
        ExportInfo export = null;
        try (Resource tx = dataStore.beginReadOnlyBlock()) {
            export = SerenityPreconditions.checkIsPresent(dataStore.getById(ExportInfo.class, id),
                    SerenityPreconditions.NotFound);
            export.getCoreDevice().ifPresent(DeviceInfo::getId);
        }
        return export;
    }

    // Builds the API view of an export. The format is always MkvZip. The size is the stored value
    // divided by 1024 with the remainder dropped, so 5000 becomes 4.
    private Export translate(ExportInfo ex) {
        Export.Builder builder = Export.builder().id(ex.getId())
                .name(ex.getName().orElse(null))
                .owner(ex.getOwnerName().orElse(null))
                .protectd(ex.getPassword().isPresent())
                .status(ex.getStatus())
                .statusReason(ex.getReason().orElse(null))
                .completed(ex.getCompleted().orElse(null))
                .format(ExportFormatEnum.MkvZip)
                .initiated(ex.getInitiated())
                .remaining(ex.getRemaining())
                .percentComplete(ex.getPercentComplete())
                .lastModified(ex.getLastModified())
                .size((int) (ex.getSize().orElse(0L) / 1024))
                .trash(ex.isTrashed())
                .systemId(SystemIdProvider.getSystemId(ex));

        // Only alternate-location exports expose their path.
        if (ex.isAlternateLocation()) {
            builder.exportPath(ex.getPath().orElse(null));
        }

        // Clips are output in their stored index order, whatever the order of the list.
        ex.getClips().stream()
                .sorted(Comparator.comparing(ExportClipInfo::getIndex))
                .map(this::translateClip)
                .forEach(builder::addExportClips);

        // Progress fields count only while EXPORTING. For any other status, remaining becomes 0
        // and percentComplete becomes 100 for SUCCESSFUL and 0 otherwise, replacing the stored
        // values set above.
        if (ex.getStatus() != ExportStatusEnum.EXPORTING) {
            builder.remaining(0);
            builder.percentComplete(ex.getStatus() == ExportStatusEnum.SUCCESSFUL ? 100.0 : 0);
        }

        // The owner is embedded only when the request asks for a simple user embed.
        // translateWithAuthCheck may return nothing, and then no user is embedded.
        if (ex.getOwner().isPresent() && EmbedUtil.isSimpleEmbedRequested(Export.Rel.USER)) {
            userTranslator.translateWithAuthCheck(ex.getOwner().get()).ifPresent(user -> builder.addEmbedded(Export.Rel.USER, user));
        }

        return builder
                .addLinks(buildLinks(ex))
                .build();
    }

    // Maps a stored clip to its API form, referring to the data source by id only.
    private ExportClip translateClip(ExportClipInfo clip) {
        return ExportClip.builder()
                .dataSourceId(clip.getDataSource().getId())
                .startTime(clip.getStartTime())
                .endTime(clip.getEndTime())
                .id(clip.getId())
                .build();
    }

    // Deletes an export record in one read-write transaction, and also its data when the export is
    // on the default location.
    @DELETE
    @Path("/{id}")
    public void deleteSingleExport(@PathParam("id") String id) {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            ExportInfo export = SerenityPreconditions.checkIsPresent(dataStore.getById(ExportInfo.class, id), SerenityPreconditions.NotFound);
            checkAuthorization(authorizeOnExport(export, CrudOperationEnum.DELETE));

            // Alternate-location data is left in place. If deleting the data fails,
            // OPERATION_FAILED is thrown before the record is removed, so the record remains.
            if (!export.isAlternateLocation()) {
                checkCondition(manager.deleteExportData(export),
                        SerenityPreconditions.serenityErrorThrower(SerenityCode.OPERATION_FAILED),
                        "Failed to delete export file");
            }

            dataStore.remove(export);
            tx.commitAndClose();

            // The event is reported only after the commit returns. Its clip details come from the
            // export object loaded before removal.
            Map<EventPropertyKey, Object> props = new HashMap<>();
            props.put(EventPropertyKey.EXPORT_CLIPS, getExportClipInfos(export));
            props.put(EventPropertyKey.EXPORT_ID, export.getId());
            if (export.getName().isPresent()) {
                props.put(EventPropertyKey.EXPORT_NAME, export.getName().get());
            }
            this.eventReporter.report(InternalSituationTypeEnum.SYSTEM_EXPORT_DELETED, props);
        }
    }

    // Trashing only sets a flag and leaves the data in place; restoreTrashedExport clears the flag
    // again. It requires DELETE permission on the export.
    @DELETE
    @Path(TRASH_PATH)
    public void trashSingleExport(@PathParam("id") String id) {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            ExportInfo export = SerenityPreconditions.checkIsPresent(dataStore.getById(ExportInfo.class, id),
                SerenityPreconditions.NotFound);
            checkAuthorization(authorizeOnExport(export, CrudOperationEnum.DELETE));

            export.setTrashed(true);
            tx.commitAndClose();

            Map<EventPropertyKey, Object> props = new HashMap<>();
            props.put(EventPropertyKey.EXPORT_ID, export.getId());
            if (export.getName().isPresent()) {
                props.put(EventPropertyKey.EXPORT_NAME, export.getName().get());
            }
            props.put(EventPropertyKey.EXPORT_CLIPS, getExportClipInfos(export));
            this.eventReporter.report(InternalSituationTypeEnum.SYSTEM_EXPORT_TRASHED, props);
        }
    }

    // Restoring uses the same DELETE permission as trashing, so anyone who may trash an export may
    // also restore it.
    @POST
    @Path(RESTORE_PATH)
    public void restoreTrashedExport(@PathParam("id") String id) {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            ExportInfo export = SerenityPreconditions.checkIsPresent(dataStore.getById(ExportInfo.class, id),
                SerenityPreconditions.NotFound);
            checkAuthorization(authorizeOnExport(export, CrudOperationEnum.DELETE));

            export.setTrashed(false);
            tx.commitAndClose();

            Map<EventPropertyKey, Object> props = new HashMap<>();
            props.put(EventPropertyKey.EXPORT_ID, export.getId());
            if (export.getName().isPresent()) {
                props.put(EventPropertyKey.EXPORT_NAME, export.getName().get());
            }
            props.put(EventPropertyKey.EXPORT_CLIPS, getExportClipInfos(export));
            this.eventReporter.report(InternalSituationTypeEnum.SYSTEM_EXPORT_RESTORED, props);
        }
    }

    // Only the name in the patch is acted on. A patch without a name passes validation and
    // authorization, then changes nothing and reports no event.
    @PATCH
    @Path("/{id}")
    @Consumes({"application/vnd.meldavik.patch+json"})
    public void patchExport(@PathParam("id") String id,
                            @PatchReader.Validate(value = Export.FieldEnum.class) Export.Patch patch) {

        patch.validate();
        ExportInfo export = getExport(id);
        checkAuthorization(authorizeOnExport(export, CrudOperationEnum.UPDATE));

        if (patch.getName().isPresent()) {
            // The rename goes through the manager. A false result becomes OPERATION_FAILED, and no
            // event is reported.
            checkCondition(manager.renameExport(export, patch.getName().get()),
                    SerenityPreconditions.serenityErrorThrower(SerenityCode.OPERATION_FAILED),
                    "Failed to rename export file");

            Map<EventPropertyKey, Object> props = new HashMap<>();
            // The modification event carries the reverse patch built from the translated export,
            // the forward patch as a map, the new name and the clip details.
            ModPropertiesUtil<Export, Export> modUtil = ModPropertiesUtil.create(Export.FieldEnum.class, Optional::of);
            props.put(EventPropertyKey.MOD_ORIGINAL, modUtil.buildReversePatch(translate(export), patch));
            props.put(EventPropertyKey.MOD_CHANGES, patch.toMap());
            props.put(EventPropertyKey.EXPORT_NAME, patch.getName().get());
            props.put(EventPropertyKey.EXPORT_ID, id);
            props.put(EventPropertyKey.EXPORT_CLIPS, getExportClipInfos(export));
            this.eventReporter.report(InternalSituationTypeEnum.SYSTEM_EXPORT_MODIFIED, props);
        }
    }

    // Streams the export file as a download under the mkvzip media type, with response compression
    // turned off.
    @GET
    @NoCompress
    @Path(DATA_PATH)
    @Produces({"application/vnd.meldavik.mkvzip"})
    public Response getExportData(@PathParam("id") String id) throws IOException {
        try (Resource tx = dataStore.beginReadOnlyBlock()) {
            // get the export (or fail immediately if it is not found or
            // the user does not have permission)
            ExportInfo export = SerenityPreconditions.checkIsPresent(dataStore.getById(ExportInfo.class, id),
                    SerenityPreconditions.NotFound);
            checkAuthorization(auth.isPermissible(ResourceTypeEnum.EXPORT_DOWNLOAD,
                    export,
                    export.getId(),
                    export.getOwner().map(UserUtil::makeUpn),
                    CrudOperationEnum.READ));

            // Uses the id when the export has no name, then sanitizes it and appends the format's
            // file extension.
            String fileName = FileNameUtil.sanitize(export.getName().orElse(id)) + ExportFormatEnum.MkvZip.toFileExtension();
            // A missing data stream gives NotFound. The read-only block is closed before the event
            // is reported and the stream is returned, so the response writes the stream after the
            // block has ended.
            InputStream is = SerenityPreconditions.checkIsPresent(manager.getExportData(export), SerenityPreconditions.NotFound);
            tx.close();

            Map<EventPropertyKey, Object> props = new HashMap<>();
            props.put(EventPropertyKey.EXPORT_CLIPS, getExportClipInfos(export));
            props.put(EventPropertyKey.EXPORT_ID, id);
            export.getName().ifPresent(exportName -> props.put(EventPropertyKey.EXPORT_NAME, exportName));
            this.eventReporter.report(InternalSituationTypeEnum.SYSTEM_EXPORT_DOWNLOADED, props);

            return Response.ok()
                    .entity(is)
                    .header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.type("attachment").fileName(fileName).build())
                    .build();
        }
    }

    // Returns the decrypted export password. Permission is checked before the export is looked up,
    // so a caller without it gets an authorization error even for an unknown id.
    @GET
    @Path(PASSWORD_PATH)
    public ResourceString getExportPassword(@PathParam("id") String id) {
        checkAuthorization(isUserAuthorizedToReadPasswords());
        try (Resource tx = dataStore.beginReadOnlyBlock()) {
            ExportInfo export = SerenityPreconditions.checkIsPresent(dataStore.getById(ExportInfo.class, id), SerenityPreconditions.NotFound);
            String password = CryptoUtil.decryptString(export.getPassword().get());
            return ResourceString.builder().value(password).build();
        }
    }

    // Reading passwords is tied to permission to DELETE the SYSTEM resource. buildLinks uses the
    // same check for the password link.
    private boolean isUserAuthorizedToReadPasswords() {
        return auth.isPermissible(ResourceTypeEnum.SYSTEM, CrudOperationEnum.DELETE);
    }

    // Runs the checks for a new export in a fixed order: permission (NEW_EXPORT_TO with an
    // alternate location, otherwise EXPORT), clips present, license, export directory, password
    // rules, per-clip permission, name length of at most 255, and format. The first failure
    // throws, so the later checks never run.
    private void checkPreconditions(NewExport newExport, Optional<NetworkStorageInfo> altLocation) {
        checkAuthorization(auth.isPermissible(
                altLocation.isPresent() ? ResourceTypeEnum.NEW_EXPORT_TO : ResourceTypeEnum.EXPORT,
                CrudOperationEnum.CREATE));

        checkCondition(newExport.getExportClips().isPresent(),
                SerenityPreconditions.BadRequest,
                "Export must have clips");

        checkLicense(LicensingGuard.check(ProductInformation.ProductType.VXPRO, ProductInformation.ProductType.VXCORE));

        // A returned status reason means the target directory, alternate or default, cannot be
        // used. It is turned into a storage error code and thrown.
        manager.validateExportDirectory(altLocation).ifPresent(ExportsHandler::handleInvalidExportDirectory);

        ExportConfigInfo exportConfig = manager.getExportConfig();
        // With force protect on and no default password, the request must supply a password. With
        // a default password, a default-location request must not supply one. An
        // alternate-location request may supply one, and without one createExportInfo falls back
        // to the default.
        if (exportConfig.isForceProtect()) {
            if (exportConfig.getPassword().isEmpty()) {
                checkCondition(newExport.getProtect().isPresent(),
                        SerenityPreconditions.BadRequest,
                        "Export password is required as all exports must be encrypted");
            } else if (altLocation.isEmpty() && exportConfig.getPassword().isPresent()) {
                checkCondition(newExport.getProtect().isEmpty(),
                        SerenityPreconditions.BadRequest,
                        "Not allowed to set export password for non-alternate location exports when there is a default password");
            }
        }

        for (NewExportClip clip : newExport.getExportClips().get()) {
            checkAuthorization(auth.isPermissible(
                    ResourceTypeEnum.EXPORT_CLIP,
                    clip.getDataSourceId(), CrudOperationEnum.CREATE));
        }

        checkLength(newExport.getName().orElse(null), 255, "name");
        checkValid(newExport.getFormat() == ExportFormatEnum.MkvZip, "format", "Unsupported format");
    }

    // Creates the export locally or forwards it to a remote site. Data sources are looked up from
    // the set of clip data source ids; ids not found in the store are absent from the map.
    private Response doExport(NewExport newExport, Optional<NetworkStorageInfo> altLocation) {
        Set<String> exportVideoDataSourceIds = newExport.getExportClips().get().stream().map(NewExportClip::getDataSourceId).collect(Collectors.toSet());
        Map<String, DataSourceInfo> videoDataSourceIdToVideoDataSource = this.dataStore.readAll(DataSourceInfo.class, DataSourceInfo.Field.ID.isIn(exportVideoDataSourceIds))
                .stream().collect(Collectors.toMap(DataSourceInfo::getId, Function.identity()));

        Set<String> videoDataSourceSystemIds = videoDataSourceIdToVideoDataSource.values().stream().map(SystemIdProvider::getSystemId).collect(Collectors.toSet());

        // check if request can be fully handled locally
        final boolean singleSystemExport = videoDataSourceIdToVideoDataSource.size() == 1;
        // After the local id is removed, the set holds only foreign system ids. singleSystemExport
        // is true only when exactly one distinct data source was found, for example three clips
        // from one data source.
        videoDataSourceSystemIds.remove(SystemIdProvider.getSystemId());

        // A single data source on a foreign system that must export on its own site is forwarded.
        // The remote response is returned unchanged, and no local record is created.
        if (singleSystemExport && !videoDataSourceSystemIds.isEmpty() && remoteExportsHandler.mustExportOnRemoteSite(videoDataSourceSystemIds.iterator().next())) {
            final SystemInfo remoteSystem = this.dataStore.getById(SystemInfo.class, videoDataSourceSystemIds.iterator().next()).get();
            return remoteExportsHandler.createRemoteExport(remoteSystem, newExport);
        }

        // Any other mix that includes such a system is rejected with UNPROCESSABLE before anything
        // is stored.
        if (videoDataSourceSystemIds.stream().anyMatch(remoteExportsHandler::mustExportOnRemoteSite)) {
            throw new WebApplicationException(ErrorResponse.buildErrorResponse(
                    SerenityCode.UNPROCESSABLE,
                    "Export cannot be processed because one or more clips can only be exported on a remote site"));
        }

        ExportInfo exportInfo = createExportInfo(newExport, altLocation);
        // Clip records are attached to the new export before insertion, so the export and each of
        // its clips are written in one transaction below.
        exportsHandlerUtil.addExportClips(exportInfo, newExport.getExportClips(), videoDataSourceIdToVideoDataSource);

        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dataStore.insert(exportInfo);
            exportInfo.getClips().forEach(dataStore::insert);
            tx.commit();
            LOG.debug("Created new export {}", exportInfo);
        }

        // The manager is started only after the commit, so it works on an export that is already
        // stored. The event and a 201 Created response with the new export's URI follow.
        manager.createNewExport(exportInfo);

        Map<EventPropertyKey, Object> props = new HashMap<>();
        props.put(EventPropertyKey.EXPORT_ID, exportInfo.getId());
        newExport.getName().ifPresent(name -> props.put(EventPropertyKey.EXPORT_NAME, name));
        props.put(EventPropertyKey.EXPORT_CLIPS, getExportClipInfos(exportInfo));
        this.eventReporter.report(InternalSituationTypeEnum.SYSTEM_EXPORT_STARTED, props);

        return Response.created(buildSingleExportUri(exportInfo.getId())).build();
    }

    // Builds the unsaved record with a random UUID id. When a run-as user is set, the export has
    // no owner entity and ownerName is the run-as name. Otherwise the owner is the context user
    // and ownerName is that user's UPN.
    private ExportInfo createExportInfo(NewExport newExport, Optional<NetworkStorageInfo> altLocation) {
        Optional<String> runAsUser = auth.getRunAsUser();
        Optional<UserInfo> owner = auth.getContextUser();
        final ExportInfo export = ExportInfo.builder()
                .id(UUID.randomUUID().toString())
                .owner(runAsUser.isPresent() ? null : owner.orElse(null))
                .ownerName(OptionalUtil.or(runAsUser, owner.map(UserUtil::makeUpn)).orElse(null))
                .initiated(DateTime.now())
                .name(newExport.getName().orElse(null))
                .numberOfClips(newExport.getExportClips().map(List::size).orElse(0)).build();

        // A password from the request is encrypted before it is stored. Otherwise the configured
        // default password, which may be absent, is copied from the export config.
        if (newExport.getProtect().isPresent()) {
            export.setPassword(CryptoUtil.encryptString(newExport.getProtect().get()));
        } else {
            export.setPassword(manager.getExportConfig().getPassword().orElse(null));
        }

        if (altLocation.isEmpty()) {
            return export;
        }

        NetworkStorageInfo alternateLocation = altLocation.get();
        String path = alternateLocation.getPath().get();
        export.setPath(path);

        // Credentials are stored only for paths that start with a backslash and come with a
        // username. A username such as DOMAIN\operator is split at the first backslash into domain
        // DOMAIN and username operator. A username without a backslash is stored whole, with no
        // domain. The path password is encrypted.
        if (path.startsWith("\\") && alternateLocation.getUsername().isPresent()) {
            export.setPathPassword(alternateLocation.getPassword().map(CryptoUtil::encryptString).orElse(null));
            String username = alternateLocation.getUsername().get();
            if (username.contains("\\")) {
                export.setPathDomain(username.substring(0, username.indexOf("\\")));
                export.setPathUsername(username.substring(username.indexOf("\\") + 1));
            } else {
                export.setPathUsername(username);
            }
        }

        // These flags make translate expose the path and make buildLinks omit the edit, data,
        // stream and password links. They also make deleteSingleExport leave the data in place.
        export.setStoredLocally(false);
        export.setAlternateLocation(true);
        return export;
    }

    // Maps STORAGE_FULL and STORAGE_UNAUTHENTICATED to their own codes and every other reason to
    // EXPORT_STORAGE_UNAVAILABLE, then throws.
    private static void handleInvalidExportDirectory(ExportStatusReasonEnum status) {
        SerenityCode code;
        switch (status) {
            case STORAGE_FULL:
                code = SerenityCode.EXPORT_STORAGE_FULL;
                break;
            case STORAGE_UNAUTHENTICATED:
                code = SerenityCode.EXPORT_STORAGE_UNAUTHENTICATED;
                break;
            default:
                code = SerenityCode.EXPORT_STORAGE_UNAVAILABLE;
                break;
        }
        serenityErrorThrower(code).doThrow("invalid export directory");
    }

    // Aggregated exports take their link from the remote function, which may return nothing, in
    // which case no link is added. Local exports get a link built from their id.
    private static void addUriForLocalOrRemoteResourceToBuilder(ImmutableMap.Builder<SerenityRel, URI> relationEnumToUriBuilder, SerenityRel serenityRelationEnum,
                                                                ExportInfo exportInfo, Function<ExportInfo, Optional<URI>> remoteUriFunc, Function<String, URI> localUriFunc) {
        URI uri = null;
        if (exportInfo.isAggregated()) {
            uri = remoteUriFunc.apply(exportInfo).orElse(null);
        } else {
            uri = localUriFunc.apply(exportInfo.getId());
        }

        if (uri != null) {
            relationEnumToUriBuilder.put(serenityRelationEnum, uri);
        }
    }

    // SELF is always present. Every other link appears only when its permission holds.
    private Map<SerenityRel, URI> buildLinks(ExportInfo exportInfo) {
        ImmutableMap.Builder<SerenityRel, URI> builder = SerenityLinks.builder();

        builder.put(SerenityRelationEnum.SELF, buildSingleExportUri(exportInfo.getId()));

        // Alternate-location exports get no edit, data or stream links.
        if (!exportInfo.isAlternateLocation()) {
            if (authorizeOnExport(exportInfo, CrudOperationEnum.UPDATE)) {
                addUriForLocalOrRemoteResourceToBuilder(builder, SerenityRelationEnum.EDIT, exportInfo, RemoteExportsHandler::createUriForPatch, ExportsHandler::buildSingleExportUri);
            }

            if (auth.isPermissible(ResourceTypeEnum.EXPORT_DOWNLOAD, exportInfo, exportInfo.getId(), exportInfo.getOwner().map(UserUtil::makeUpn), CrudOperationEnum.READ)) {
                addUriForLocalOrRemoteResourceToBuilder(builder, Export.Rel.DATA, exportInfo, RemoteExportsHandler::createUriForGetData, this::buildSingleExportDataUri);
            }

            // An aggregated export gets a stream link only when its proxied resource already has a
            // DATA link rel. The stream link always points at this system.
            if (
                    auth.isPermissible(ResourceTypeEnum.EXPORT_STREAM,
                            exportInfo,
                            exportInfo.getId(), exportInfo.getOwner().map(UserUtil::makeUpn), CrudOperationEnum.READ)
                    && (!exportInfo.isAggregated() || ProxyUtils.resourceHasLinkRel(exportInfo, Export.Rel.DATA))) {
                builder.put(Export.Rel.STREAM, buildExportStreamUri(exportInfo.getId()));
            }
        }

        // DELETE permission gives the delete link plus either restore or trash, depending on the
        // trashed flag.
        if (authorizeOnExport(exportInfo, CrudOperationEnum.DELETE)) {
            addUriForLocalOrRemoteResourceToBuilder(builder, SerenityRelationEnum.MELDAVIK_REL_DELETE, exportInfo, RemoteExportsHandler::createUriForDelete, ExportsHandler::buildSingleExportUri);

            if (exportInfo.isTrashed()) {
                addUriForLocalOrRemoteResourceToBuilder(builder, Export.Rel.RESTORE, exportInfo, RemoteExportsHandler::createUriForRestore, this::buildExportRestoreUri);
            } else {
                addUriForLocalOrRemoteResourceToBuilder(builder, Export.Rel.TRASH, exportInfo, RemoteExportsHandler::createUriForTrash, this::buildExportTrashUri);
            }
        }

        // The password link needs a stored password, the password permission and a
        // default-location export.
        if (exportInfo.getPassword().isPresent() && isUserAuthorizedToReadPasswords() && !exportInfo.isAlternateLocation()) {
            builder.put(Export.Rel.PASSWORD, buildExportPasswordUri(exportInfo.getId()));
        }

        // The owner link needs READ permission on that user.
        exportInfo.getOwner().ifPresent(user -> {
            if (auth.isPermissible(ResourceTypeEnum.USER, user, user.getId(), CrudOperationEnum.READ)) {
                builder.put(Export.Rel.USER, UsersHandler.createUriForSingleUser(user.getId()));
            }
        });

        return builder.build();
    }

    // Builds the clip details used in events, in the export's stored clip order rather than the
    // index order that translate uses. Each data source name is the one it had at the clip's start
    // time, taken from its prior-name history, or an empty string when no name is known.
    public static List<com.meldavik.vms.serenity.types.ExportClipInfo> getExportClipInfos(ExportInfo export) {
        List<ExportClipInfo> clips = export.getClips();
        List<com.meldavik.vms.serenity.types.ExportClipInfo> clipInfos = new ArrayList<>(clips.size());

        for (ExportClipInfo clip : clips) {
            PriorFieldValueHistory<String> history = PriorFieldValueHelper.makePriorNameHistory(clip.getDataSource());

            com.meldavik.vms.serenity.types.ExportClipInfo clipInfo = com.meldavik.vms.serenity.types.ExportClipInfo.builder()
                    .startTime(clip.getStartTime())
                    .endTime(clip.getEndTime())
                    .dataSourceName(history.getValueAt(clip.getStartTime()).orElse(""))
                    .build();

            clipInfos.add(clipInfo);
        }

        return clipInfos;
    }
}
