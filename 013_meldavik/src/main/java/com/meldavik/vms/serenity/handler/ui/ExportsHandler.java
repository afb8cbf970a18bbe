/*
 * Serves REST endpoints for exports under a versioned path: a paged listing with trash and
 * data-source tag filters, single reads, rename, delete, trash and restore, file download,
 * password retrieval, and stream preparation and halting. Creation runs checkPreconditions and
 * then doExport, which forwards a single-data-source request to a remote system when that system
 * requires it. Otherwise doExport builds an ExportInfo, resolves each requested clip to a recorder
 * data interface, splits clips around associated audio, stores the records in one transaction and
 * hands the export to ExportsManager. Export representations pass through translate and
 * buildLinks, which attach only the links the caller's Authorization permits. Delete, trash,
 * restore, rename, download and creation each report an event through EventReporting once their
 * database work has finished, and every URI is expanded with the API version of the current
 * request.
 */
package com.meldavik.vms.serenity.handler.ui;

import static com.meldavik.vms.serenity.validation.SerenityPreconditions.BadRequest;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.NotFound;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkAuthorization;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkCondition;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkIsPresent;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkLength;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkLicense;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkValid;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.serenityErrorThrower;
import static com.meldavik.vms.util.Comparables.lessThan;
import static com.meldavik.vms.util.Comparables.lessThanOrEqualTo;
import static com.meldavik.vms.util.OptionalUtil.or;

import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Range;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.LicensingGuard;
import com.meldavik.vms.business.api.ProductInformation.ProductType;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.exports.api.ExportsManager;
import com.meldavik.vms.http.api.NoCompress;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.inject.ConditionUtil;
import com.meldavik.vms.recordermanager.api.RecorderManager;
import com.meldavik.vms.recordermanager.api.RecorderManager.ClipSortAttributeEnum;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.aggregation.ProxyUtils;
import com.meldavik.vms.serenity.handler.aggregation.RemoteDataSourcesHandler;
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
import com.meldavik.vms.serenity.types.Clip;
import com.meldavik.vms.serenity.types.DataInterface;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.Export;
import com.meldavik.vms.serenity.types.ExportClip;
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
import com.meldavik.vms.serenity.types.StreamProtocolEnum;
import com.meldavik.vms.serenity.validation.ErrorResponse;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.io.FileNameUtil;
import com.meldavik.vms.vxs.db.types.DataSourceAssociationInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.ExportClipInfo;
import com.meldavik.vms.vxs.db.types.ExportInfo;
import com.meldavik.vms.vxs.db.types.SystemInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;
import com.meldavik.vms.vxs.db.types.UserUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.glassfish.jersey.media.multipart.ContentDisposition;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Root handler for export resources.
 */
@SuppressWarnings("unused")
@Component
@Authorized(ResourceTypeEnum.EXPORT)
@Path(ExportsHandler.PATH)
@SystemLink(
    value = SerenityRelationEnum.MELDAVIK_REL_EXPORTS,
    modes = {ProductType.VXPRO, ProductType.VXCORE})
@Produces("application/vnd.meldavik.resource+json")
@Consumes("application/vnd.meldavik.resource+json")
@Condition(target = ConditionUtil.class, method = "hasFeature", args = "exports")
public class ExportsHandler implements RestSingleton {

  private static final Logger LOG = LoggerFactory.getLogger(ExportsHandler.class);

  // The {version} placeholder is always filled from RequestContext.getVersion() of the current
  // request, so generated links carry the same API version the client called.
  public static final String PATH = "/system/{version}/exports";

  // Sub-paths appended to PATH; each {id} is the second build argument after the version, so
  // version v1 and id abc turn this one into /system/v1/exports/data/abc.
  private static final String DATA_PATH = "/data/{id}";

  private static final String TRASH_PATH = "/trash/{id}";

  private static final String RESTORE_PATH = "/restore/{id}";

  private static final String PASSWORD_PATH = "/password/{id}";

  private static final String STREAM_PATH = "/stream/{id}";

  private static final String HALT_PATH = "/halt/{id}";

  private static final String PREPARE_PATH = "/prepare/{id}";

  // Creation endpoints have no {id}; the two paths differ only in whether an alternate network
  // location comes with the request.
  private static final String ADD_EXPORT_PATH = "/add_export";

  private static final String ADD_EXPORT_TO_PATH = "/add_export_to";

  // Query parameter names for the tag filters in getExports; a filter applies only when its
  // parameter is present at all.
  private static final String DS_PRIVATE_TAGS = "data_source_all_private_tags";

  private static final String DS_PUBLIC_TAGS = "data_source_all_tags";

  // Does the storage-side work for exports: deleting and renaming data, validating the target
  // directory, stream preparation, supplying download data and starting a new export.
  private ExportsManager manager;
  private Authorization auth;
  private EventReporting eventReporter;
  // Built once in the constructor and used per request to create a pager bound to the request URI
  // and the context user.
  private SerenityPagingHelper.Factory<Export, ExportInfo> pagingFactory;
  private DataStore dataStore;
  private RecorderManager recorderManager;
  private RemoteDataSourcesHandler remoteDataSourcesHandler;
  private UserTranslator userTranslator;
  private RemoteExportsHandler remoteExportsHandler;

  // Only the factory made by the paging helper is kept; it is keyed on ExportInfo.Field.ID and
  // maps request parameters through Export.FieldEnum and ExportQueryEnum.
  @Inject
  public ExportsHandler(
      ExportsManager manager,
      Authorization auth,
      EventReporting eventReporter,
      DataStore dataStore,
      RecorderManager recorderManager,
      SerenityPagingHelper pagingHelper,
      RemoteExportsHandler remoteExportsHandler,
      RemoteDataSourcesHandler remoteDataSourcesHandler,
      UserTranslator userTranslator) {
    this.manager = manager;
    this.auth = auth;
    this.eventReporter = eventReporter;
    this.dataStore = dataStore;
    this.recorderManager = recorderManager;
    this.remoteExportsHandler = remoteExportsHandler;
    this.remoteDataSourcesHandler = remoteDataSourcesHandler;
    this.userTranslator = userTranslator;

    pagingFactory =
        pagingHelper.newFactory(
            ExportInfo.class,
            ExportInfo.Field.ID,
            Export.FieldEnum.class,
            ExportQueryEnum.class);
  }

  // Relative link to the create endpoint, added to the listing only when the caller may create
  // exports.
  private static URI buildAddExportLink() {
    return UriBuilder.fromPath(PATH)
        .path(ADD_EXPORT_PATH)
        .build(RequestContext.getVersion());
  }

  // Relative link to the create-at-alternate-location endpoint, gated on NEW_EXPORT_TO create
  // permission in getExports.
  private static URI buildAddExportToLink() {
    return UriBuilder.fromPath(PATH)
        .path(ADD_EXPORT_TO_PATH)
        .build(RequestContext.getVersion());
  }

  // Public so other code can point at one export; here it is the SELF link, the local EDIT and
  // DELETE link, and the Location header of a created export, e.g. /system/v1/exports/abc.
  public static URI buildSingleExportUri(String id) {
    return UriBuilder.fromPath(PATH)
        .path("/{id}")
        .build(RequestContext.getVersion(), id);
  }

  // Link to the password endpoint; buildLinks adds it only for exports that store a password.
  private URI buildExportPasswordUri(String id) {
    return UriBuilder.fromPath(PATH).path(PASSWORD_PATH).build(RequestContext.getVersion(), id);
  }

  private URI buildExportTrashUri(String id) {
    return UriBuilder.fromPath(PATH).path(TRASH_PATH).build(RequestContext.getVersion(), id);
  }

  private URI buildExportRestoreUri(String id) {
    return UriBuilder.fromPath(PATH).path(RESTORE_PATH).build(RequestContext.getVersion(), id);
  }

  // Link to the download endpoint served by getExportData.
  private URI buildSingleExportDataUri(String id) {
    return UriBuilder.fromPath(PATH)
        .path(DATA_PATH)
        .build(RequestContext.getVersion(), id);
  }

  // Link to getExportStream; also the SELF link of every ExportStream response.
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

  // Link that clients follow to start stream preparation, offered only when a stream is missing,
  // failed or needs preparation.
  private URI buildExportStreamPrepareUri(String id) {
    return UriBuilder.fromPath(PATH)
        .path(PREPARE_PATH)
        .build(RequestContext.getVersion(), id);
  }

  // Convenience overload that supplies the injected Authorization.
  private boolean authorizeOnExport(ExportInfo x, CrudOperationEnum op) {
    return authorizeOnExport(auth, x, op);
  }

  // Returns a boolean instead of throwing, so callers either wrap it in checkAuthorization or use
  // it to decide whether to offer a link. The owner is passed as a UPN only when the export has an
  // owner; otherwise an empty Optional goes to isPermissible.
  public static boolean authorizeOnExport(
          Authorization authorization,
          ExportInfo x,
          CrudOperationEnum op) {
    return authorization.isPermissible(
        ResourceTypeEnum.EXPORT, x,
        x.getId(), x.getOwner().map(UserUtil::makeUpn), op);
  }

  /**
   * See ExportQueryEnum for query params.
   */
  @GET
  public SerenityResource getExports(
      @Context UriInfo uri,
      @QueryParam("_trash") Boolean trash,
      @QueryParam(DS_PUBLIC_TAGS) String allPublicTags,
      @QueryParam(DS_PRIVATE_TAGS) String allPrivateTags) {
    // The pager reads paging and query parameters from the request URI, and its query collects the
    // extra conditions below before any results are read.
    SerenityPagingHelper.Instance<Export, ExportInfo> pager =
        pagingFactory.newInstance(
            uri, auth.getContextUser());
    Query<ExportInfo> query = pager.getQuery();

    // Trashed exports are hidden only when _trash is absent; any supplied value, true or false,
    // skips this condition, so both trashed and untrashed exports are listed.
    if (trash == null) {
      query.addOperation(ExportInfo.Field.TRASHED.isEqualTo(false));
    }

    // Private tags are resolved for the context user, whose Optional is unwrapped with get(). The
    // matching data sources are read first, and the semi-join keeps exports with at least one clip
    // whose data source is among them.
    if (allPrivateTags != null) {
      Query<DataSourceInfo> dsQ = PrivateTagsFilter.buildQuery(
          allPrivateTags, DataSourceInfo.Field.TAGS, auth.getContextUser().get());
      List<DataSourceInfo> dataSources = dataStore.readAll(DataSourceInfo.class, dsQ);
      query.addOperation(
          ExportInfo.Field.CLIPS.semiJoin(
              ExportClipInfo.Field.DATA_SOURCE.isIn(dataSources)));
    }

    // Public tags follow the same two-step path without a user; when both tag parameters are
    // given, both conditions are added to the same query.
    if (allPublicTags != null) {
      Query<DataSourceInfo> dsQ = PublicTagsFilter.buildQuery(
          allPublicTags, DataSourceInfo.Field.TAGS);
      List<DataSourceInfo> dataSources = dataStore.readAll(DataSourceInfo.class, dsQ);
      query.addOperation(
          ExportInfo.Field.CLIPS.semiJoin(
              ExportClipInfo.Field.DATA_SOURCE.isIn(dataSources)));
    }

    // Restrictions from the authorization layer are added last, on top of any paging and tag
    // conditions.
    auth.getExportsRestrictions()
        .ifPresent(query::addOperation);
    
    // Results are read and translated inside one read-only block because translate walks each
    // export's clips, owner and links, which read stored data.
    try (Resource rx = dataStore.beginReadOnlyBlock()) {
      Exports.Builder builder = Exports.builder();
      pager.getResults()
          .stream()
          .map(this::translate)
          .forEach(builder::addExports);

      // Creation links depend only on the caller's permissions, not on the page contents, so an
      // empty page can still offer them.
      if (auth.isPermissible(ResourceTypeEnum.EXPORT, CrudOperationEnum.CREATE)) {
        builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_ADD_EXPORT, buildAddExportLink());
      }
      if (auth.isPermissible(ResourceTypeEnum.NEW_EXPORT_TO, CrudOperationEnum.CREATE)) {
        builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_ADD_EXPORT_TO, buildAddExportToLink());
      }

      return builder
          .collectionHeader(pager.buildHeader())
          .build();
    }
  }

  @POST
  @Path(ADD_EXPORT_PATH)
  public Response postNewExport(NewExport newExport) {
    // Validation happens before any lookup or write; with an empty location, creation permission
    // is checked against EXPORT rather than NEW_EXPORT_TO.
    checkPreconditions(newExport, Optional.empty());
    return doExport(newExport, Optional.empty());
  }

  @POST
  @Path(ADD_EXPORT_TO_PATH)
  public Response postNewExportTo(NewExportTo newExportTo) {

    // Convert to a NewExport and validate it against the alternate location
    NewExport convertedExport = NewExport.builder()
        .name(newExportTo.getName().orElse(null))
        .format(newExportTo.getFormat())
        .exportClips(newExportTo.getExportClips().orElse(ImmutableList.of()))
        .protect(newExportTo.getProtect().orElse(null))
        .build();
    // The alternate location is passed both to validation and to creation, so permission is
    // checked against NEW_EXPORT_TO and the directory check runs against that location.
    checkPreconditions(convertedExport, Optional.of(newExportTo.getAlternateLocation()));
    return doExport(convertedExport, Optional.of(newExportTo.getAlternateLocation()));
  }

  @GET
  @Path("/{id}")
  public Export getSingleExport(
      @PathParam("id") String id) {
    try (Resource rx = dataStore.beginReadOnlyBlock()) {
      // checkIsPresent unwraps the lookup using NotFound, so an unknown id is reported before any
      // authorization check runs.
      ExportInfo export =
              checkIsPresent(dataStore.getById(ExportInfo.class, id), NotFound);
      // Reading a single export needs READ on that export, checked with its id and owner.
      checkAuthorization(authorizeOnExport(export, CrudOperationEnum.READ));
      return translate(export);
    }
  }

  @GET
  @Path(STREAM_PATH)
  public ExportStream getExportStream(@PathParam("id") String id) throws Exception {
    // getExport closes its read-only block before returning, so the manager calls below run
    // outside any block.
    ExportInfo export = getExport(id);

    // Stream access is checked against EXPORT_STREAM rather than EXPORT; halt and prepare use the
    // same READ check.
    checkAuthorization(auth.isPermissible(ResourceTypeEnum.EXPORT_STREAM,
        export,
        export.getId(), export.getOwner().map(UserUtil::makeUpn), CrudOperationEnum.READ));

    // An empty result from the manager is reported as FAILED with a prepare link, so the client
    // can still ask for preparation.
    Optional<ExportStream> exportStream = manager.getExportStream(export);

    if (!exportStream.isPresent()) {
      return ExportStream.builder()
          .status(ExportStreamStatusEnum.FAILED)
          .addLinks(SerenityRelationEnum.SELF, buildExportStreamUri(id))
          .addLinks(SerenityRelationEnum.MELDAVIK_REL_PREPARE, buildExportStreamPrepareUri(id))
          .build();
    }

    ExportStream.Builder builder = ExportStream.builder(exportStream.get())
        .addLinks(SerenityRelationEnum.SELF, buildExportStreamUri(id));

    // Links follow the stream status: NEEDS_PREPARATION and FAILED get a prepare link, PREPARING
    // gets a halt link, and any other status gets only SELF; e.g. a PREPARING stream returns SELF
    // and HALT.
    if (exportStream.get().getStatus().equals(ExportStreamStatusEnum.NEEDS_PREPARATION)
        || exportStream.get().getStatus().equals(ExportStreamStatusEnum.FAILED)) {
      builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_PREPARE, buildExportStreamPrepareUri(id));
    }

    if (exportStream.get().getStatus().equals(ExportStreamStatusEnum.PREPARING)) {
      builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_HALT, buildExportStreamHaltUri(id));
    }

    return builder.build();
  }

  @POST
  @Path(HALT_PATH)
  public Response haltPendingExportStream(@PathParam("id") String id) {
    ExportInfo export = getExport(id);

    checkAuthorization(auth.isPermissible(ResourceTypeEnum.EXPORT_STREAM,
        export,
        export.getId(), export.getOwner().map(UserUtil::makeUpn), CrudOperationEnum.READ));


    // A false result from the manager becomes an OPERATION_FAILED error carrying the message
    // below; on success the response is a bare 200.
    checkCondition(manager.haltExportStreamPreparation(export),
        serenityErrorThrower(SerenityCode.OPERATION_FAILED),
        "Failed to halt preparation of ExportStream");
    return Response.ok().build();
  }

  @POST
  @Path(PREPARE_PATH)
  public Response prepareExportStream(@PathParam("id") String id) {
    ExportInfo export = getExport(id);

    checkAuthorization(auth.isPermissible(ResourceTypeEnum.EXPORT_STREAM,
        export,
        export.getId(), export.getOwner().map(UserUtil::makeUpn), CrudOperationEnum.READ));

    // Answers 202 Accepted rather than 200 once the manager reports that preparation was started;
    // a false result becomes OPERATION_FAILED.
    checkCondition(manager.prepareExportStream(export),
        serenityErrorThrower(SerenityCode.OPERATION_FAILED),
        "Failed to prepare ExportStream");

    return Response.accepted().build();
  }

  // Loads an existing export inside a read-only block, failing with NotFound if it does not exist
  private ExportInfo getExport(String id) {
    ExportInfo export = null;
    try (Resource tx = dataStore.beginReadOnlyBlock()) {
      export = checkIsPresent(dataStore.getById(ExportInfo.class, id), NotFound);
      // Touch the core device while the read-only block is still open
      export.getCoreDevice().ifPresent(e -> e.getId());
    }
    // The export is returned after its block has closed, so callers use it outside any read-only
    // block.
    return export;
  }


  private Export translate(ExportInfo ex) {
    // The format is always reported as MkvZip, and size is stored bytes divided by 1024 and cast
    // to int, e.g. 5,242,880 bytes gives 5120; an absent size gives 0. Protection is reported as
    // whether a password is stored, never the password itself.
    Export.Builder builder = Export.builder()
        .id(ex.getId())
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
    // The stored path is exposed only for exports written to an alternate location.
    if (ex.isAlternateLocation()) {
      builder.exportPath(ex.getPath().orElse(null));
    }
    // Clips are sorted by the index addExportClips assigned, so they come back in creation order
    // even when audio splitting produced several clips per requested clip.
    ex.getClips().stream()
        .sorted(Comparator.comparing(ExportClipInfo::getIndex))
        .map(this::translateClip)
        .forEach(builder::addExportClips);
    // Stored progress is only used while exporting; otherwise remaining is 0 and percentComplete
    // is 100 for SUCCESSFUL and 0 for every other status, e.g. FAILED at 60 percent reports 0.
    if (ex.getStatus() != ExportStatusEnum.EXPORTING) {
      builder
          .remaining(0)
          .percentComplete(ex.getStatus() == ExportStatusEnum.SUCCESSFUL ? 100.0 : 0.0);
    }
    // The owner is embedded only when the request asks for a simple user embed and
    // translateWithAuthCheck returns a user.
    if (ex.getOwner().isPresent()) {
      if (EmbedUtil.isSimpleEmbedRequested(SerenityRelationEnum.MELDAVIK_REL_USER)) {
        userTranslator
                .translateWithAuthCheck(ex.getOwner().get())
                .ifPresent(user -> builder.addEmbedded(SerenityRelationEnum.MELDAVIK_REL_USER, user));
      }
    }
    return builder.addLinks(buildLinks(ex))
        .build();
  }

  // Only the video data source id, times and clip id are exposed; audio data sources and playback
  // URIs stay internal.
  private ExportClip translateClip(ExportClipInfo clip) {
    return ExportClip.builder()
        .dataSourceId(clip.getDataSource().getId())
        .startTime(clip.getStartTime())
        .endTime(clip.getEndTime())
        .id(clip.getId())
        .build();
  }

  @DELETE
  @Path("/{id}")
  public void deleteSingleExport(
      @PathParam("id") String id) {
    // Data removal, record removal and commit share one transaction, so a failure before the
    // commit leaves the record in place.
    try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
      ExportInfo export =
              checkIsPresent(dataStore.getById(ExportInfo.class, id), NotFound);
      checkAuthorization(authorizeOnExport(export, CrudOperationEnum.DELETE));
      // Data files are deleted only for local exports; for alternate-location exports only the
      // record goes. A false result from the manager raises OPERATION_FAILED before the record is
      // removed.
      if (!export.isAlternateLocation()) {
        checkCondition(manager.deleteExportData(export),
                serenityErrorThrower(SerenityCode.OPERATION_FAILED),
                "Failed to delete export file");
      }
      dataStore.remove(export);
      // The event is built and reported after the commit, using the values already loaded on the
      // export object.
      tx.commitAndClose();
      Map<EventPropertyKey, Object> props = new HashMap<>();
      props.put(EventPropertyKey.EXPORT_ID, export.getId());
      if (export.getName().isPresent()) {
        props.put(EventPropertyKey.EXPORT_NAME, export.getName().get());
      }
      eventReporter.report(InternalSituationTypeEnum.SYSTEM_EXPORT_DELETED, props);
    }
  }

  // Similar to delete single export, just change trashed to true instead of deleting the export
  @DELETE
  @Path(TRASH_PATH)
  public void trashSingleExport(
          @PathParam("id") String id) {
    // Trashing needs DELETE permission but only sets the flag; the record and its data stay, and
    // getExports hides it unless _trash is given.
    try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
      ExportInfo export =
              checkIsPresent(dataStore.getById(ExportInfo.class, id), NotFound);
      checkAuthorization(authorizeOnExport(export, CrudOperationEnum.DELETE));
      export.setTrashed(true);
      tx.commitAndClose();
      Map<EventPropertyKey, Object> props = new HashMap<>();
      props.put(EventPropertyKey.EXPORT_ID, export.getId());
      if (export.getName().isPresent()) {
        props.put(EventPropertyKey.EXPORT_NAME, export.getName().get());
      }
      // Reported after the commit, with the name only when the export has one.
      eventReporter.report(InternalSituationTypeEnum.SYSTEM_EXPORT_TRASHED, props);
    }
  }

  // Restore trashed export by setting trashed to false
  @POST
  @Path(RESTORE_PATH)
  public void restoreTrashedExport(
          @PathParam("id") String id) {
    // Restoring is guarded by the same DELETE permission as trashing and clears the flag set by
    // trashSingleExport.
    try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
      ExportInfo export =
              checkIsPresent(dataStore.getById(ExportInfo.class, id), NotFound);
      checkAuthorization(authorizeOnExport(export, CrudOperationEnum.DELETE));
      export.setTrashed(false);
      tx.commitAndClose();
      Map<EventPropertyKey, Object> props = new HashMap<>();
      props.put(EventPropertyKey.EXPORT_ID, export.getId());
      if (export.getName().isPresent()) {
        props.put(EventPropertyKey.EXPORT_NAME, export.getName().get());
      }
      eventReporter.report(InternalSituationTypeEnum.SYSTEM_EXPORT_RESTORED, props);
    }
  }

  @PATCH
  @Path("/{id}")
  @Consumes("application/vnd.meldavik.patch+json")
  public void patchExport(
          @PathParam("id") String id,
          @PatchReader.Validate(Export.FieldEnum.class) Export.Patch patch) {
    // The patch is validated before any transaction is opened, so an invalid body never touches
    // the database.
    patch.validate();
    try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
      ExportInfo export =
              checkIsPresent(dataStore.getById(ExportInfo.class, id), NotFound);
      checkAuthorization(authorizeOnExport(export, CrudOperationEnum.UPDATE));
      // Only the name is acted on; a patch without a name opens the transaction, checks
      // authorization, and then writes nothing and reports nothing.
      if (patch.getName().isPresent()) {
        // The stored file is renamed first; if the manager returns false, OPERATION_FAILED is
        // raised before the record changes and nothing is committed.
        checkCondition(manager.renameExport(export, patch.getName().get()),
                serenityErrorThrower(SerenityCode.OPERATION_FAILED),
                "Failed to rename export file");
        Map<EventPropertyKey, Object> props = new HashMap<>();
        ModPropertiesUtil<Export, Export> modUtil =
                ModPropertiesUtil.create(Export.FieldEnum.class, Optional::of);
        // The reverse patch is taken from translate(export) before patchExport runs, so
        // MOD_ORIGINAL records the old values and MOD_CHANGES the requested ones.
        props.put(EventPropertyKey.MOD_ORIGINAL, modUtil.buildReversePatch(translate(export), patch));
        patchExport(export, patch);
        props.put(EventPropertyKey.MOD_CHANGES, patch.toMap());
        // Read after patchExport, so the event carries the new name.
        export.getName().ifPresent(exportName -> props.put(EventPropertyKey.EXPORT_NAME, exportName));
        props.put(EventPropertyKey.EXPORT_ID, id);
        tx.commitAndClose();
        eventReporter.report(InternalSituationTypeEnum.SYSTEM_EXPORT_MODIFIED, props);
      }
    }
  }

  // Static so the same name update can be applied to an ExportInfo outside this handler; fields
  // other than name in the patch are ignored.
  public static void patchExport(ExportInfo export, Export.Patch patch) {
    if (patch.getName().isPresent()) {
      export.setName(patch.getName().get());
    }
  }

  // Streams the export file as an attachment, with response compression turned off for this
  // endpoint.
  @NoCompress
  @GET
  @Path(DATA_PATH)
  @Produces("application/vnd.meldavik.mkvzip")
  public Response getExportData(
      @PathParam("id") String id) throws IOException {
    try (Resource tx = dataStore.beginReadOnlyBlock()) {
      ExportInfo export =
          checkIsPresent(dataStore.getById(ExportInfo.class, id), NotFound);
      // Downloading is checked against EXPORT_DOWNLOAD with the export's id and owner, not against
      // EXPORT.
      checkAuthorization(auth.isPermissible(ResourceTypeEnum.EXPORT_DOWNLOAD,
          export,
          export.getId(), export.getOwner().map(UserUtil::makeUpn), CrudOperationEnum.READ));
      // The file name is the sanitized export name, or the id when there is no name, plus the
      // MkvZip extension; e.g. an unnamed export abc downloads as abc followed by that extension.
      String fileName = FileNameUtil.sanitize(export.getName().orElse(id))
                      + ExportFormatEnum.MkvZip.toFileExtension();
      // A missing data stream from the manager is reported as NotFound, like a missing record.
      InputStream is = checkIsPresent(manager.getExportData(export), NotFound);
      // The block is closed before the event is reported and the response returned, so it is not
      // held open while the client reads the stream.
      tx.close();
      Map<EventPropertyKey, Object> props = new HashMap<>();
      props.put(EventPropertyKey.EXPORT_ID, id);
      export.getName().ifPresent(exportName -> props.put(EventPropertyKey.EXPORT_NAME, exportName));
      eventReporter.report(InternalSituationTypeEnum.SYSTEM_EXPORT_DOWNLOADED, props);
      return Response.ok()
          .entity(is)
          .header("Content-Disposition",
                  ContentDisposition.type("attachment")
                          .fileName(fileName)
                          .build())
          .build();
    }
  }

  @GET
  @Path(PASSWORD_PATH)
  public ResourceString getExportPassword(
      @PathParam("id") String id) {
    // Authorization comes before the database read, so a caller without permission learns nothing
    // about whether the id exists.
    checkAuthorization(isUserAuthorizedToReadPasswords());
    try (Resource tx = dataStore.beginReadOnlyBlock()) {
      ExportInfo export = checkIsPresent(
          dataStore.getById(ExportInfo.class, id), NotFound);
      // The stored password is encrypted with CryptoUtil.encryptString at creation and decrypted
      // here before it is returned.
      String password = CryptoUtil.decryptString(
          export.getPassword().get());
      return ResourceString.builder()
          .value(password)
          .build();
    }
  }

  // Also decides whether buildLinks offers the password link for a protected export.
  private boolean isUserAuthorizedToReadPasswords() {
    // Reading export passwords requires permission to delete the system.
    return auth.isPermissible(ResourceTypeEnum.SYSTEM, CrudOperationEnum.DELETE);
  }

  private void checkPreconditions(NewExport newExport,
                                  Optional<NetworkStorageInfo> altLocation) {
    // Creating at an alternate location needs NEW_EXPORT_TO create permission; a local export
    // needs EXPORT create permission.
    checkAuthorization(auth.isPermissible(
        altLocation.isPresent() ? ResourceTypeEnum.NEW_EXPORT_TO : ResourceTypeEnum.EXPORT,
        CrudOperationEnum.CREATE));

    // Clip presence is checked before the loop below and before doExport, both of which unwrap the
    // clip list with get().
    checkCondition(newExport.getExportClips().isPresent(), BadRequest, "Export must have clips");
    checkLicense(LicensingGuard.check(ProductType.VXPRO, ProductType.VXCORE));
    // The manager returns a reason only when the target directory is unusable;
    // handleInvalidExportDirectory turns that reason into an error response.
    this.manager
        .validateExportDirectory(altLocation)
        .ifPresent(ExportsHandler::handleInvalidExportDirectory);
    // Every clip needs EXPORT_CLIP create permission on its data source id, so one unpermitted
    // data source rejects the whole request.
    for (NewExportClip clip : newExport.getExportClips().get()) {
      checkAuthorization(
          auth.isPermissible(
              ResourceTypeEnum.EXPORT_CLIP,
              clip.getDataSourceId(),
              CrudOperationEnum.CREATE));
    }
    // Names are limited to 255 characters; an absent name is passed as null to checkLength.
    checkLength(newExport.getName().orElse(null), 255, "name");
    // MkvZip is the only accepted format; anything else is rejected with a validation error on the
    // format field.
    checkValid(newExport.getFormat() == ExportFormatEnum.MkvZip,
            "format", "Unsupported format");
  }

  private Response doExport(NewExport newExport,
                            Optional<NetworkStorageInfo> altLocation) {

    //0. Look up the data sources of all clips and the systems they belong to.
    Set<String> exportVideoDataSourceIds = newExport.getExportClips()
        .get()
        .stream()
        .map(NewExportClip::getDataSourceId)
        .collect(Collectors.toSet());

    // Only ids that exist in the store end up in the map; unknown ids are missing and are rejected
    // later in addExportClips with INVALID_VALUE on data_source_id.
    Map<String,DataSourceInfo> videoDataSourceIdToVideoDataSource =
        dataStore
            .readAll(DataSourceInfo.class, DataSourceInfo.Field.ID.isIn(exportVideoDataSourceIds))
            .stream()
            .collect(
                Collectors.toMap(
                    DataSourceInfo::getId, Functions.identity()));

    // Collects the system id of each referenced data source; a set, so three data sources on one
    // system give one entry.
    Set<String> videoDataSourceSystemIds =
        videoDataSourceIdToVideoDataSource.values().stream()
            .map(ds -> SystemIdProvider.getSystemId(ds))
            .collect(Collectors.toSet());

    // Counts distinct data sources, not systems; e.g. three clips from one data source give true,
    // and clips from two data sources on the same remote system give false.
    boolean singleSystemExport = (videoDataSourceIdToVideoDataSource.size() == 1);

    // Removing the local system id leaves only remote systems in the set.
    videoDataSourceSystemIds.remove(SystemIdProvider.getSystemId());

    // A single-data-source request whose remote system must export on its own site is forwarded
    // there. Any other request that touches such a system is refused as UNPROCESSABLE, e.g. two
    // data sources where one lives on such a system.
    if (singleSystemExport
        && !videoDataSourceSystemIds.isEmpty()
        && remoteExportsHandler.mustExportOnRemoteSite(
            videoDataSourceSystemIds.iterator().next())) {

      // The remote SystemInfo is read by id and unwrapped with get() before the request is
      // forwarded.
      SystemInfo remoteSystem =
          dataStore
              .getById(SystemInfo.class, videoDataSourceSystemIds.iterator().next())
              .get();
      return remoteExportsHandler.createRemoteExport(remoteSystem, newExport);
    } else if (videoDataSourceSystemIds.stream()
        .anyMatch(remoteExportsHandler::mustExportOnRemoteSite)) {
      throw new WebApplicationException(
          ErrorResponse.buildErrorResponse(
              SerenityCode.UNPROCESSABLE,
              "Export cannot be processed because one or more clips can only be exported on a remote site"
          )
      );
    }
    //1. Prepare the logical output objects (ExportInfo and ExportClipInfo(s))
    ExportInfo exportInfo = createExportInfo(newExport, altLocation);
    // The data sources are read again in the block that finds their clips, which reads their
    // prior names.
    try (Resource r = dataStore.beginReadOnlyBlock()) {
      // replaceAll keeps the same keys, so each data source is re-read inside this block and ids
      // that were missing before stay missing.
      videoDataSourceIdToVideoDataSource.replaceAll((id, ds) -> dataStore.getById(DataSourceInfo.class, id).get());
      addExportClips(exportInfo, newExport
          .getExportClips(), videoDataSourceIdToVideoDataSource);
    }

    //2. Store data
    try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
      // The export and all its clip records are inserted in one transaction, so either all of them
      // are stored or none are.
      dataStore.insert(exportInfo);
      exportInfo.getClips().forEach(dataStore::insert);
      // The commit finishes before createNewExport is called, so the records stay stored even if
      // that call fails.
      tx.commit();
      LOG.debug("Created new export {}", exportInfo);
    }

    //3. Trigger the Export operation to be processed for real
    this.manager.createNewExport(exportInfo);

    //4. Return the response indicating the creation of the export.
    Map<EventPropertyKey, Object> props = new HashMap<>();
    // Event properties use the new id and the requested name, which is added only when present.
    props.put(EventPropertyKey.EXPORT_ID, exportInfo.getId());
    newExport.getName().ifPresent(name -> props.put(EventPropertyKey.EXPORT_NAME, name));
    eventReporter.report(InternalSituationTypeEnum.SYSTEM_EXPORT_STARTED, props);

    // Answers 201 Created with the Location of the new export built from its generated id.
    return Response.created(
        buildSingleExportUri(exportInfo.getId()))
        .build();
  }

  // A fresh random UUID becomes the export id. When a run-as user is set, no owner entity is
  // stored and ownerName is that user; otherwise the context user is the owner and its UPN the
  // owner name.
  private ExportInfo createExportInfo(NewExport newExport,
                                      Optional<NetworkStorageInfo> altLocation) {

    Optional<String> runAsUser = auth.getRunAsUser();
    Optional<UserInfo> owner = auth.getContextUser();
    // numberOfClips counts requested clips, not stored records; one requested clip split around
    // audio into three records still counts as 1.
    ExportInfo export = ExportInfo.builder()
        .id(UUID.randomUUID().toString())
        .owner(runAsUser.isPresent() ? null : owner.orElse(null))
        .ownerName(or(runAsUser, owner.map(UserUtil::makeUpn)).orElse(null))
        .initiated(DateTime.now())
        .password(newExport.getProtect().map(CryptoUtil::encryptString).orElse(null))
        .name(newExport.getName().orElse(null))
        .numberOfClips(newExport.getExportClips().map(List::size).orElse(0))
        .build();
    // Local exports are returned here without touching the path or location fields.
    if (!altLocation.isPresent()) {
      return export;
    }
    NetworkStorageInfo alternateLocation = altLocation.get();
    // An alternate location must carry a path, which is unwrapped with get().
    final String path = alternateLocation.getPath().get();
    export.setPath(path);
    // If this is a windows path and a username is provided, truncate the username into
    // domain and username.
    if (path.startsWith("\\") && alternateLocation.getUsername().isPresent()) {
      // The path password is stored encrypted, and is null when none is given.
      export.setPathPassword(alternateLocation.getPassword()
          .map(CryptoUtil::encryptString)
          .orElse(null));
      final String username = alternateLocation.getUsername().get();
      if (username.contains("\\")) {
        export.setPathDomain(username.substring(0, username.indexOf("\\")));
        export.setPathUsername(username.substring(username.indexOf("\\") + 1));
      } else {
        export.setPathUsername(username);
      }
    }
    // Both flags are set only on this path; translate exposes the path and buildLinks drops the
    // edit, data and stream links for such exports.
    export.setStoredLocally(false);
    export.setAlternateLocation(true);
    return export;
  }

  // Turns each requested clip into one or more ExportClipInfo records on the export, choosing a
  // video data interface for each and splitting around an associated audio data source when the
  // caller may read it.
  private ExportInfo addExportClips(ExportInfo export,
                                    Optional<ImmutableList<NewExportClip>> exportClips,
                                    Map<String, DataSourceInfo> videoDataSourceIdToVideoDataSource) {

    //Find the audio data sources associated with the video data sources
    List<DataSourceAssociationInfo> associations = dataStore.readAll(
        DataSourceAssociationInfo.class,
        Query.and(
            DataSourceAssociationInfo.Field.VIDEO
                .isIn(videoDataSourceIdToVideoDataSource.values()),
            DataSourceAssociationInfo.Field.TARGET
                .join(DataSourceInfo.Field.STREAM_TYPE.isEqualTo(DataSourceTypeEnum.AUDIO))));

    //Generate map of VideoDataSourceId to AudioDataSource
    Map<String, DataSourceInfo> videoDataSourceIdToAudioDataSource =
        associations.stream().collect(Collectors.toMap(a -> a.getVideo().getId(),
            a -> a.getTarget(), (a, b) -> a));

    // iterate through all new export clips for this export and create all necessary export clips.
    int clipIndex = 0;
    // Clip presence was checked in checkPreconditions, so get() here runs on a present list.
    for (NewExportClip newExportClip : exportClips.get()) {
      String videoDataSourceId = newExportClip.getDataSourceId();
      Optional<String> videoDataEncodingIdOpt = newExportClip.getDataEncodingId();

      DataSourceInfo videoDataSource = videoDataSourceIdToVideoDataSource.get(videoDataSourceId);

      // A data source id that was not found in the store gives an INVALID_VALUE error on
      // data_source_id.
      checkCondition(videoDataSource != null,
          serenityErrorThrower(SerenityCode.INVALID_VALUE, "data_source_id"),
          "Invalid data source ID");

      DataSourceTypeEnum dataSourceTypeEnum = videoDataSource.getStreamType();
      // Only VIDEO data sources can be exported directly; audio is only pulled in through an
      // association.
      checkCondition(dataSourceTypeEnum == DataSourceTypeEnum.VIDEO,
          serenityErrorThrower(SerenityCode.INVALID_VALUE, "data_source_id"),
          "Data source is not of type video");

      //Pick the data interface matching the requested encoding, or else the highest resolution one
      DataInterface recorderVideoDataInterface = getRecorderVideoDataInterface(videoDataEncodingIdOpt,
          videoDataSource, newExportClip.getStartTime(), newExportClip.getEndTime())
          .orElse(null);

      // No usable data interface means no recorded clip enclosed the whole requested range,
      // reported as a bad request.
      checkCondition(recorderVideoDataInterface != null,
          BadRequest, "No clips found");

      DataSourceInfo audioDataSource = videoDataSourceIdToAudioDataSource.get(videoDataSourceId);

      // Audio the caller may not read is dropped with a warning, and the clip goes on as
      // video-only instead of the export failing.
      if (audioDataSource != null) {
        if (!auth.isPermissible(
            ResourceTypeEnum.DATA_SOURCE,
            audioDataSource,
            audioDataSource.getId(),
            audioDataSource.getParent().getId(),
            CrudOperationEnum.READ)) {
          LOG.warn("AUDIO EXPORT : NOT AUTHORIZED : The Export will exclude the the AUDIO media"
              + " associated with Datasource ID [{}]. The requesting user [{}] is not authorized access"
              + " to this DataSource.", audioDataSource.getId(), auth.getContextUser());
          audioDataSource = null;
        }
      }

      if (audioDataSource != null) {
        List<ExportClipInfo> subClips =
            createClipsForVideoWithAssociatedAudio(export,
                recorderVideoDataInterface,
                videoDataSource, newExportClip
                    .getStartTime(),
                newExportClip.getEndTime(),
                audioDataSource);

        // Indexes run on across all requested clips; e.g. a first request split into three records
        // gets 0 to 2 and the next request's clip gets 3.
        for (ExportClipInfo clip : subClips) {
          clip.setIndex(clipIndex++);
          export.addClips(clip);
        }

        LOG.debug("Found [{}] Export Clips for videoDataSourceId [{}].",
            subClips.size(),
            videoDataSourceId);

      } else {
        //Populate Export Clips with just video media
        ExportClipInfo exportClipDb = buildExportDbClip(export, recorderVideoDataInterface,
            videoDataSource, newExportClip.getStartTime(), newExportClip.getEndTime(),
            Optional.empty(), Optional.empty());
        exportClipDb.setIndex(clipIndex++);
        export.addClips(exportClipDb);
        LOG.debug("Found Export Clip [{}] for videoDataSourceId [{}].",
            exportClipDb,
            videoDataSourceId);
      }
    }
    return export;
  }

  // STORAGE_FULL and STORAGE_UNAUTHENTICATED map to their own codes, and every other reason maps
  // to EXPORT_STORAGE_UNAVAILABLE before the error is raised through doThrow.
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
    }
    SerenityPreconditions.serenityErrorThrower(code).doThrow("invalid export directory");
  }

  // Aggregated data sources are asked for clips through the remote handler and local ones through
  // the recorder manager; both are asked for clips sorted by start time.
  private Optional<DataInterface> getRecorderVideoDataInterface(Optional<String> videoDataEncodingIdOpt,
                                                                DataSourceInfo videoDataSource,
                                                                DateTime startTime, DateTime endTime) {
    List<Clip> recorderVideoClips;
    if (videoDataSource.isAggregated()) {
      recorderVideoClips = remoteDataSourcesHandler.getRemoteClipsList(videoDataSource,
          startTime, endTime, Optional.of(Clip.FieldEnum.START_TIME), Optional.of(true));
    } else {
      recorderVideoClips = recorderManager.getClips(
          videoDataSource,
          com.google.common.collect.Range.closed(startTime, endTime),
          Optional.empty(),
          ClipSortAttributeEnum.START_TIME,
          true,
          Optional.empty());
    }
    LOG.info("CREATE EXPORT : Found [{}] Recorder Video Clip(s) associated with DataSource ID [{}] for "
            + "Start Time [{}], End Time [{}]",
        recorderVideoClips.size(), videoDataSource.getId(), startTime.toString(),
        endTime.toString());

    DataInterface highestQualityDataInterface = null;
    long highestQualityResolution = 0;
    // Only clips enclosing the whole requested range count; e.g. a 10:00 to 11:00 clip serves
    // 10:30 to 10:45, but not 10:50 to 11:10.
    for (Clip clip : recorderVideoClips) {
      // though query should have filtered out all clips that are not contained.
      if (!isSearchRangeContainedByClip(clip, startTime, endTime)) {
        continue;
      }
      ImmutableList<DataInterface> dataInterfaces =
          clip.getDataInterfaces().orElse(null);
      if (dataInterfaces == null || dataInterfaces.isEmpty()) {
        LOG.warn("Recorder manager returned a clip with no data interfaces {}", clip);
        continue;
      }
      //Interop Algorithm:
      //Sort the data interfaces by encoding precedence, and then find endpoint that has that
      //protocol:
      StreamProtocolEnum desiredProtocol = dataInterfaces.stream()
          .map(DataInterface::getProtocol)
          .sorted()
          .findFirst()
          .get();
      // Interfaces without an endpoint link or with another protocol are skipped, so a clip whose
      // preferred-protocol interface lacks an endpoint yields nothing.
      for (DataInterface dataInterface : dataInterfaces) {
        if (!dataInterface.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_ENDPOINT).isPresent()) {
          LOG.warn("Recorder manager returned a data interface without endpoint link {}",
              dataInterface);
          continue;
        }
        if (dataInterface.getProtocol() != desiredProtocol) {
          continue;
        }

        // A requested encoding id wins as soon as an interface matches it; otherwise the search
        // falls back to the highest resolution.
        if (videoDataEncodingIdOpt.isPresent()
            && videoDataEncodingIdOpt.equals(dataInterface.getDataEncodingId())) {
          // encodingId is present and matches with the one we got back, so return its value
          return Optional.of(dataInterface);
        }
        // Resolution is width times height, with a missing dimension counting as 0; the first
        // candidate is always taken and only a strictly larger one replaces it, e.g. 1920x1080
        // (2,073,600) beats 1280x720 (921,600), and ties keep the earlier one.
        long dataInterfaceResolution = dataInterface.getXResolution().orElse(0) *
            dataInterface.getYResolution().orElse(0);
        if (highestQualityDataInterface == null
            || (dataInterfaceResolution > highestQualityResolution)) {
          highestQualityResolution = dataInterfaceResolution;
          highestQualityDataInterface = dataInterface;
        }

      }
    }
    // Empty when no enclosing clip had a usable interface; addExportClips then rejects the
    // request.
    return Optional.ofNullable(highestQualityDataInterface);
  }

  // Both ranges are closed, so matching endpoints count as enclosed, e.g. a clip from 10:00 to
  // 10:30 encloses a request for exactly 10:00 to 10:30.
  private boolean isSearchRangeContainedByClip(Clip clip, DateTime startTime, DateTime endTime) {
    Range<DateTime> clipRange = Range.closed(clip.getStartTime(), clip.getEndTime());
    return clipRange.encloses(Range.closed(startTime, endTime));
  }

  // Fetches the usable audio clips for the range and splits the video range around them.
  private List<ExportClipInfo> createClipsForVideoWithAssociatedAudio(ExportInfo export,
                                                                      DataInterface videoDataInterface,
                                                                      DataSourceInfo videoDataSource,
                                                                      DateTime exportStartTime,
                                                                      DateTime exportEndTime,
                                                                      DataSourceInfo audioDataSource) {

    List<Clip> serenityAudioClips = getAudioClipsSortedByStartTime(audioDataSource, exportStartTime,
        exportEndTime);

    List<ExportClipInfo> allClips =
        createClipsThatIncludeBothVideoAndAudio(export, videoDataInterface, videoDataSource,
            audioDataSource, serenityAudioClips,
            exportStartTime, exportEndTime);
    return allClips;
  }

  // Walks the audio clips in start order with a cursor, nextClipStartTime. Each usable audio clip
  // yields a video+audio segment, preceded by a video-only gap when it starts after the cursor,
  // and a trailing video-only segment covers any rest. E.g. for 10:00 to 10:10 with audio at 10:02
  // to 10:05 and 10:07 to 10:12, this gives 10:00-10:02 video, 10:02-10:05 both, 10:05-10:07 video
  // and 10:07-10:10 both.
  private List<ExportClipInfo> createClipsThatIncludeBothVideoAndAudio(ExportInfo export,
                                                                       DataInterface exportVideoDataInterface,
                                                                       DataSourceInfo videoDataSource,
                                                                       DataSourceInfo audioDataSource,
                                                                       List<Clip> audioClips,
                                                                       DateTime exportStartTime,
                                                                       DateTime exportEndTime) {
    List<ExportClipInfo> allExportClips = new ArrayList<>();
    DateTime nextClipStartTime = exportStartTime;
    DateTime nextClipEndTime = exportEndTime;

    for (Clip audioClip : audioClips) {
      // contract says only Audio Clips between (and intersecting) Export Start Time and
      // Export End Time will exist in audioClips list, but we will test to make sure,
      // if Audio Clip ends before the Export Start Time,skip it:
      if (clipEndsBeforeOrAtTime(nextClipStartTime, audioClip)) {
        LOG.debug("Skipping Audio Clip, Start Time [{}], End Time [{}]",
            audioClip.getStartTime(), audioClip.getEndTime());
        continue;
      }

      // Clips without data interfaces are skipped, and the cursor stays where it was.
      ImmutableList<DataInterface> audioDataInterfaces =
          audioClip.getDataInterfaces().orElse(null);
      if (audioDataInterfaces == null) {
        LOG.debug("Skipping Audio Clip with no data interfaces");
        continue;
      }


      //Take the first RTSP/RTP data interface that has an endpoint
      DataInterface audioDataInterface = audioDataInterfaces.stream()
          .filter(di -> (di.getProtocol() == StreamProtocolEnum.RTSP_RTP)
              && di.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_ENDPOINT).isPresent())
          .findFirst()
          .orElse(null);
      if (audioDataInterface == null) {
        LOG.debug("Skipping Audio Clip with no RTSP/RTP endpoints");
        continue;
      }

      // The audio clip already covers the cursor, so the segment starts at the cursor and no
      // video-only gap is needed.
      if (clipStartsBeforeOrAtTime(nextClipStartTime, audioClip)) {

        // The segment ends at the audio end when that comes before the export end, otherwise at
        // the export end; e.g. audio from 09:58 to 10:03 in a 10:00 to 10:10 export gives both
        // media from 10:00 to 10:03.
        if (clipEndsBeforeTime(nextClipEndTime, audioClip)) {
          nextClipEndTime = audioClip.getEndTime();
        }

        ExportClipInfo videoAndAudioClip = buildExportDbClip(export, exportVideoDataInterface,
            videoDataSource,
            nextClipStartTime, nextClipEndTime, Optional.of(audioDataInterface),
            Optional.of(audioDataSource));

        allExportClips.add(videoAndAudioClip);
        LOG.debug("Adding Video+Audio Clip, Start Time [{}], End Time [{}].",
            videoAndAudioClip.getStartTime(), videoAndAudioClip.getEndTime());
      } else {
        //If audio clip starts mid-VideoClip: Let Video-Only Clip span up until the Audio clip start
        nextClipEndTime = audioClip.getStartTime();
        //Video Only Clip
        ExportClipInfo videoOnlyClip = buildExportDbClip(export, exportVideoDataInterface,
            videoDataSource,
            nextClipStartTime, nextClipEndTime, Optional.empty(), Optional.empty());
        allExportClips.add(videoOnlyClip);
        LOG.debug("Adding Video only Clip, Start Time [{}], End Time [{}].",
            videoOnlyClip.getStartTime(), videoOnlyClip.getEndTime());

        //audio clip starts at beginning of next clip (which may span past the end of the parent
        // Video Clip, if the parent stops recording)
        nextClipStartTime = audioClip.getStartTime();
        // The video+audio segment is first reset to run to the export end and then capped at the
        // audio end below.
        nextClipEndTime = exportEndTime;

        if (clipEndsBeforeTime(nextClipEndTime, audioClip)) {
          nextClipEndTime = audioClip.getEndTime();
        }

        ExportClipInfo videoAndAudioClip = buildExportDbClip(export, exportVideoDataInterface,
            videoDataSource,
            nextClipStartTime, nextClipEndTime, Optional.of(audioDataInterface),
            Optional.of(audioDataSource));

        allExportClips.add(videoAndAudioClip);
        LOG.debug("Then adding Video+Audio Clip, Start Time [{}], End Time [{}].",
            videoAndAudioClip.getStartTime(), videoAndAudioClip.getEndTime());

      }

      // The cursor moves to the audio end even when that lies past the export end, e.g. 10:12 for
      // a 10:10 export, which then stops a trailing clip from being added.
      nextClipStartTime = audioClip.getEndTime();
      nextClipEndTime = exportEndTime;
    }

    // A trailing video-only clip is added when segments exist and the cursor is still before the
    // export end, or when no audio clips were returned at all; the second case gives one
    // video-only clip for the whole range.
    if (exportMustEndWithVideoOnlyClip(exportEndTime, allExportClips, nextClipStartTime)
        || noClips(audioClips, exportStartTime, exportEndTime)) {
      ExportClipInfo videoOnlyClip = buildExportDbClip(export, exportVideoDataInterface,
          videoDataSource, nextClipStartTime, exportEndTime, Optional.empty(), Optional.empty());
      allExportClips.add(videoOnlyClip);

      LOG.debug("Adding trailing Video Clip Start Time [{}], End Time [{}].",
          videoOnlyClip.getStartTime(), videoOnlyClip.getEndTime());
    }

    LOG.debug("Found [{}] Video+Audio Clips for Audio DataSource Id [{}].",
        allExportClips.size(), audioDataSource.getId());

    // Runs after the trailing clip is added, so any segment under one second is dropped, whichever
    // step made it.
    removeClipsLessThanOneSecond(allExportClips);

    return allExportClips;

  }


  // Keeps only audio clips that have at least one RTSP_RTP interface with an endpoint link, since
  // those are the only interfaces createClipsThatIncludeBothVideoAndAudio will use.
  private List<Clip> getAudioClipsSortedByStartTime(DataSourceInfo audioDataSource,
                                                    DateTime exportStartTime,
                                                    DateTime exportEndTime) {
    List<Clip> recorderAudioClips;
    if (audioDataSource.isAggregated()) {
      recorderAudioClips = remoteDataSourcesHandler.getRemoteClipsList(audioDataSource,
          exportStartTime, exportEndTime, Optional.of(Clip.FieldEnum.START_TIME), Optional.of(true));
    } else {
      recorderAudioClips = recorderManager.getClips(audioDataSource,
          com.google.common.collect.Range.closed(exportStartTime,
              exportEndTime),
          Optional.empty(), ClipSortAttributeEnum.START_TIME, true, Optional.empty());
    }

    //Iterate through all available audio clips and filter out those that do not meet the encoding
    // criteria
    List<Clip> filteredAudioClips = new ArrayList<>();

    for (Clip audioClip : recorderAudioClips) {

      ImmutableList<DataInterface> dataInterfaces =
          audioClip.getDataInterfaces().orElse(null);
      if (dataInterfaces == null || dataInterfaces.isEmpty()) {
        LOG.warn("Recorder manager returned a clip with no data interfaces {}", audioClip);
        continue;
      }
      boolean hasRtspEndpoint = false;
      for (DataInterface dataInterface : dataInterfaces) {
        // An RTSP_RTP interface without an endpoint is skipped with a warning, and later
        // interfaces of the same clip are still tried.
        if ((dataInterface.getProtocol() == StreamProtocolEnum.RTSP_RTP)) {
          if (!dataInterface.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_ENDPOINT).isPresent()) {
            LOG.warn("Recorder manager returned a data interface without endpoint link {}",
                dataInterface);
            continue;
          }
          hasRtspEndpoint = true;
          break;
        }
      }
      if (hasRtspEndpoint) {
        filteredAudioClips.add(audioClip);
      }
    }
    return filteredAudioClips;
  }

  // Removes clips in place through the iterator; e.g. 10:00:00.000 to 10:00:00.400 lasts 400 ms
  // and is dropped, while exactly 1000 ms is kept.
  private void removeClipsLessThanOneSecond(List<ExportClipInfo> allExportClips) {
    Iterator<ExportClipInfo> it = allExportClips.iterator();
    while (it.hasNext()) {
      ExportClipInfo exportClipDb = it.next();
      long clipDuration = exportClipDb.getEndTime().getMillis() - exportClipDb.getStartTime().getMillis();
      if (clipDuration < 1000L) {
        LOG.debug("Removing Clip Start Time [{}], End Time [{}], duration [{}] msecs", exportClipDb.getStartTime(),
            exportClipDb.getEndTime(), clipDuration);
        it.remove();
      }
    }
  }

  // Strict comparison: a clip ending exactly at endTime does not count as ending before it, so the
  // segment end is left at endTime.
  private boolean clipEndsBeforeTime(DateTime endTime, Clip clip) {
    return lessThan(clip.getEndTime(), endTime);
  }

  // Non-strict: an audio clip starting exactly at the cursor takes the video+audio branch with no
  // video-only gap.
  private boolean clipStartsBeforeOrAtTime(DateTime startTime, Clip clip) {
    return lessThanOrEqualTo(clip.getStartTime(), startTime);
  }

  // Non-strict: an audio clip ending exactly at the cursor is skipped, since any segment from it
  // would have zero length.
  private boolean clipEndsBeforeOrAtTime(DateTime endTime, Clip clip) {
    return lessThanOrEqualTo(clip.getEndTime(), endTime);
  }

  // True only for an empty audio list over a range whose start is before its end.
  private boolean noClips(List<Clip> clips, DateTime exportStartTime, DateTime exportEndTime) {
    return clips.isEmpty() && lessThan(exportStartTime, exportEndTime);
  }

  // True when segments were built and the cursor is still before the export end.
  private boolean exportMustEndWithVideoOnlyClip(DateTime exportEndTime, List<ExportClipInfo>
      allExportClips, DateTime nextClipStartTime) {
    return !allExportClips.isEmpty() && lessThan(nextClipStartTime, exportEndTime);
  }

  // Each record gets its own random UUID. Audio fields are set only when an audio interface is
  // given, and the audio data source is then unwrapped with get(), so callers pass both optionals
  // filled or both empty.
  private ExportClipInfo buildExportDbClip(ExportInfo export,
                                           DataInterface recorderVideoDataInterface,
                                           DataSourceInfo videoDataSource,
                                           DateTime startTime,
                                           DateTime endTime,
                                           Optional<DataInterface> audioDataInterfaceOpt,
                                           Optional<DataSourceInfo> audioDataSourceOpt) {
    ExportClipInfo.Builder exportClipDbBuilder =
        ExportClipInfo.builder()
            .id(UUID.randomUUID().toString())
            .export(export)
            .dataSource(videoDataSource)
            .endTime(endTime)
            .startTime(startTime)
            .playbackUri(getDataInterfacePlaybackUri(recorderVideoDataInterface));

    if (audioDataInterfaceOpt.isPresent()) {
      exportClipDbBuilder.audioDataSource(audioDataSourceOpt.get())
          .audioPlaybackUri(getDataInterfacePlaybackUri(audioDataInterfaceOpt.get()));
    }
    return exportClipDbBuilder.build();
  }

  // Guava's checkArgument throws IllegalArgumentException unless the protocol is at or before
  // RTSP_RTP_WSS in enum order and an endpoint link exists; that link is the playback URI.
  private URI getDataInterfacePlaybackUri(DataInterface clipDataInterface) {
    Preconditions.checkArgument(lessThanOrEqualTo(clipDataInterface.getProtocol(),
        StreamProtocolEnum.RTSP_RTP_WSS)
        && clipDataInterface.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_ENDPOINT).isPresent());
    return clipDataInterface.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_ENDPOINT).get();
  }

  // Aggregated exports take their URI from the remote function, which may be empty, and then the
  // relation is left out; local exports always get the URI built from their id.
  private static void addUriForLocalOrRemoteResourceToBuilder(
          ImmutableMap.Builder<SerenityRelationEnum, URI> relationEnumToUriBuilder,
          SerenityRelationEnum serenityRelationEnum,
          ExportInfo exportInfo,
          Function<ExportInfo, Optional<URI>> remoteUriFunc,
          Function<String, URI> localUriFunc) {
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

  // SELF is always present. Edit, data and stream links are offered only for exports not at an
  // alternate location, delete with restore or trash for any export, and password and owner links
  // on their own checks. Each relation is put at most once, which ImmutableMap.Builder needs when
  // it builds.
  private Map<SerenityRelationEnum, URI> buildLinks(ExportInfo exportInfo) {
    ImmutableMap.Builder<SerenityRelationEnum, URI> builder = SerenityLinks.builder();
    builder.put(SerenityRelationEnum.SELF, buildSingleExportUri(exportInfo.getId()));

    if (!exportInfo.isAlternateLocation()) {
      // EDIT needs UPDATE on the export; aggregated exports point it at the remote patch URI.
      if (authorizeOnExport(exportInfo, CrudOperationEnum.UPDATE)) {
        addUriForLocalOrRemoteResourceToBuilder(
                builder, SerenityRelationEnum.EDIT, exportInfo,
                RemoteExportsHandler::createUriForPatch,
                ExportsHandler::buildSingleExportUri);
      }
      // The download link needs EXPORT_DOWNLOAD read permission, the same check getExportData
      // makes.
      if (auth.isPermissible(ResourceTypeEnum.EXPORT_DOWNLOAD,
              exportInfo,
              exportInfo.getId(), exportInfo.getOwner().map(UserUtil::makeUpn), CrudOperationEnum.READ)) {
        addUriForLocalOrRemoteResourceToBuilder(
                builder, SerenityRelationEnum.MELDAVIK_REL_DATA, exportInfo,
                RemoteExportsHandler::createUriForGetData,
                this::buildSingleExportDataUri);
      }
      if (auth.isPermissible(ResourceTypeEnum.EXPORT_STREAM,
              exportInfo,
              exportInfo.getId(), exportInfo.getOwner().map(UserUtil::makeUpn), CrudOperationEnum.READ)) {
        if (!exportInfo.isAggregated() ||
                ProxyUtils.resourceHasLinkRel(exportInfo, SerenityRelationEnum.MELDAVIK_REL_DATA)) {
          // Only add the stream link for local systems.
          // Or for remote systems which have a data link, which indicates the data can actually be streamed.
          builder.put(SerenityRelationEnum.MELDAVIK_REL_STREAM, buildExportStreamUri(exportInfo.getId()));
        }
      }
    }
    // DELETE permission gates the delete link and either the restore or the trash link, matching
    // the check in those endpoints.
    if (authorizeOnExport(exportInfo, CrudOperationEnum.DELETE)) {
      addUriForLocalOrRemoteResourceToBuilder(
              builder, SerenityRelationEnum.MELDAVIK_REL_DELETE, exportInfo,
              RemoteExportsHandler::createUriForDelete,
              ExportsHandler::buildSingleExportUri);
      // Only one of restore and trash is offered, depending on the current trashed flag.
      if (exportInfo.isTrashed()) {
        addUriForLocalOrRemoteResourceToBuilder(
                builder, SerenityRelationEnum.MELDAVIK_REL_RESTORE, exportInfo,
                RemoteExportsHandler::createUriForRestore,
                this::buildExportRestoreUri);
      } else {
        addUriForLocalOrRemoteResourceToBuilder(
                builder, SerenityRelationEnum.MELDAVIK_REL_TRASH, exportInfo,
                RemoteExportsHandler::createUriForTrash,
                this::buildExportTrashUri);
      }
    }
    // Offered only for exports with a stored password and callers allowed to read passwords, the
    // same check getExportPassword makes.
    if (exportInfo.getPassword().isPresent() && isUserAuthorizedToReadPasswords()) {
      builder.put(
          SerenityRelationEnum.MELDAVIK_REL_PASSWORD,
          buildExportPasswordUri(exportInfo.getId()));
    }
    exportInfo.getOwner().ifPresent(
        user -> {
          // The owner link needs READ on that user entity and is built by UsersHandler.
          if (auth.isPermissible(ResourceTypeEnum.USER, user, user.getId(), CrudOperationEnum.READ)) {
            builder.put(SerenityRelationEnum.MELDAVIK_REL_USER,
                    UsersHandler.createUriForSingleUser(user.getId()));
          }
        });
    return builder.build();
  }
}
