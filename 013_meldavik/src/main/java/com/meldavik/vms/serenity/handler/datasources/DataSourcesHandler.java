/*
 * Serves the REST resource for data sources: reading one by id, listing them page by page with
 * filters, and patching one. List filters cover device, tags, storage assignment, or absence of a
 * tag. Each list endpoint takes a new pager from the shared paging factory and adds filter
 * operations to its query, including the caller's data source restrictions. It then reads and
 * translates the results inside a read-only block. Patching runs in a read-write transaction: it
 * checks existence, licensing and update permission, records a reverse patch, applies the change
 * and commits, and only then reports an admin event. The static helpers build URIs matching these
 * routes.
 */
package com.meldavik.vms.serenity.handler.datasources;

import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.Licensing;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.ModPropertiesUtil;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.handler.paging.SerenityPagingHelper;
import com.meldavik.vms.serenity.handler.ui.FolderTagUtil;
import com.meldavik.vms.serenity.queryfilter.enums.DataSourceQueryEnum;
import com.meldavik.vms.serenity.translator.DataSourceTranslator;
import com.meldavik.vms.serenity.types.DataSource;
import com.meldavik.vms.serenity.types.DataSources;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.Resources;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.DataSourceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.TagInfo;

import java.net.URI;
import java.util.HashMap;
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
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Path("/system/{version}/datasources")
@Produces("application/vnd.meldavik.resource+json")
@Authorized(ResourceTypeEnum.DATA_SOURCE)
@SystemLink(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES)
public class DataSourcesHandler implements RestSingleton {

  public static final String PATH = "/system/{version}/datasources";

  private static final String BY_DATASTORAGE = "/datastorage/{data_storage_id}";
  private static final Logger LOG = LoggerFactory.getLogger(DataSourcesHandler.class);

  private static final String NOT_TAGGED = "/not_tagged/{tag_id}";

  private DataStore datastore;
  private DataSourceTranslator dataSourceTranslator;
  private Authorization auth;
  /**
   * Bound to DataSourceInfo and keyed by its ID field. Each request gets its own pager, whose
   * query the endpoint extends before reading results.
   */
  private SerenityPagingHelper.Factory<DataSource, DataSourceInfo> pagingFactory;
  private ModPropertiesUtil<DataSourceInfo, DataSource> modUtil;
  private FolderTagUtil folderTagUtil;
  private EventReporting eventReporting;
  /**
   * Empty when no licensing service is bound, in which case enabling a channel is never checked
   * against a licence count.
   */
  private Optional<Licensing> licensing;

  @Inject
  public DataSourcesHandler(DataStore datastore,
                            DataSourceTranslator dataSourceTranslator,
                            Authorization auth,
                            SerenityPagingHelper pagingHelper,
                            EventReporting eventReporting,
                            Optional<Licensing> licensing) {

    this.datastore = datastore;
    this.dataSourceTranslator = dataSourceTranslator;
    this.auth = auth;
    this.eventReporting = eventReporting;
    this.licensing = licensing;
    // Uses the same translator as the read endpoints, so buildReversePatch in patchDataSource can
    // express the stored values of patched fields in API form.
    this.modUtil = ModPropertiesUtil.create(DataSource.FieldEnum.class, dataSourceTranslator::translate);
    this.pagingFactory = pagingHelper.newFactory(
        DataSourceInfo.class,
        DataSourceInfo.Field.ID,
        DataSource.FieldEnum.class,
        DataSourceQueryEnum.class);
    this.folderTagUtil = new FolderTagUtil(datastore, auth);
  }

  /**
   * Fills PATH with the current request's version and the id, e.g. version v1 and id abc give
   * /system/v1/datasources/abc.
   */
  public static URI createUriForDataSourceById(String dataSourceId) {
    return UriBuilder.fromUri(PATH)
      .path("/{data_source_id}")
      .build(RequestContext.getVersion(), dataSourceId);
  }

  /**
   * Puts the device id in the device_id query parameter, which getDataSources turns into a join on
   * the parent device.
   */
  public static URI createUriForDataSourcesByDevice(String deviceId) {
    return UriBuilder.fromUri(PATH)
      .queryParam("device_id", deviceId)
      .build(RequestContext.getVersion());
  }

  /**
   * Produces the route served by getDataSourcesByDataStorage, with the storage id substituted into
   * the path.
   */
  public static URI createUriForDataSourcesByDataStorage(String dataStorageId) {
    return UriBuilder.fromPath(PATH)
                     .path(BY_DATASTORAGE)
                     .build(RequestContext.getVersion(), dataStorageId);
  }

  /**
   * Produces the route served by getDataSourcesNotTagged, with the tag id substituted into the
   * path.
   */
  public static URI createUriForNotTagged(String tagId) {
    return UriBuilder.fromPath(PATH)
            .path(NOT_TAGGED)
            .build(RequestContext.getVersion(), tagId);
  }

  @GET
  @Path("/{data_source_id}")
  @Produces("application/vnd.meldavik.resource+json")
  public DataSource getDataSource(@Context UriInfo requestCtx,
                                  @PathParam("data_source_id") String dataSourceId) throws DataStoreException {

    // Lookup and translation both run inside the read-only block, which try-with-resources closes
    // on return or on any thrown error.
    try (Resource tx = datastore.beginReadOnlyBlock()) {
      DataSourceInfo dataSourceInfo = SerenityPreconditions.checkIsPresent(datastore.getById(DataSourceInfo.class, dataSourceId), SerenityPreconditions.NotFound);
      Optional<DataSource> dataSource = dataSourceTranslator.translate(dataSourceInfo);
      // An empty translation fails with the UNAUTHORIZED code, not as not found, even though the
      // record exists.
      return SerenityPreconditions.checkIsPresent(dataSource, SerenityPreconditions.serenityErrorThrower(SerenityCode.UNAUTHORIZED));
    }
  }

  @GET
  @Path(BY_DATASTORAGE)
  public DataSources getDataSourcesByDataStorage(@Context UriInfo requestCtx,
                                                 @PathParam("data_storage_id") String dataStorageId) throws DataStoreException {

    try (Resource tx = datastore.beginReadOnlyBlock()) {
      // An unknown storage id fails with not found before any query is built.
      DataStorageInfo recorder = SerenityPreconditions.checkIsPresent(datastore.getById(DataStorageInfo.class, dataStorageId), SerenityPreconditions.NotFound);
      // Collects every device assignment pointing at this storage; these assignments drive the
      // semi-join below.
      List<DeviceAssignmentInfo> assigns = datastore.readAll(DeviceAssignmentInfo.class,
                                                             DeviceAssignmentInfo.Field.DATA_STORAGE.isEqualTo(recorder));

      DataSources.Builder builder = DataSources.builder();
      SerenityPagingHelper.Instance<DataSource, DataSourceInfo> pager = pagingFactory.newInstance(
        requestCtx,
        auth.getContextUser());

      // Keeps only data sources with at least one assignment whose parent is among those device
      // assignments. The caller's restrictions are then added to the same query, and results are
      // translated with translateNoAuth.
      pager.getQuery().addOperation(DataSourceInfo.Field.ASSIGNMENTS.semiJoin(
                                      DataSourceAssignmentInfo.Field.PARENT.isIn(assigns)));
      pager.getQuery().addOperation(auth.getDataSourceRestrictions());

      pager.getResults()
        .stream()
        .map(dataSourceTranslator::translateNoAuth)
        .forEach(builder::addDataSources);

      // The header comes from the same pager as the results, so it describes the page that was
      // returned.
      builder.collectionHeader(pager.buildHeader());
      return builder.build();
    }
  }

  @GET
  @Produces("application/vnd.meldavik.resource+json")
  public DataSources getDataSources(final @Context UriInfo requestCtx,
                                    final @QueryParam("device_id") String deviceId,
                                    final @QueryParam("tags_all") String tagNames) throws DataStoreException {

    LOG.trace("Datasources requested: {}", requestCtx.getQueryParameters());
    SerenityPagingHelper.Instance<DataSource, DataSourceInfo> pager = pagingFactory.newInstance(requestCtx, auth.getContextUser());

    Query<DataSourceInfo> dbFilter = pager.getQuery();
    // Data sources whose parent device is marked deleted are excluded whatever other filters
    // apply.
    dbFilter.addOperation(DataSourceInfo.Field.PARENT.join(DeviceInfo.Field.DELETED.isEqualTo(false)));
    if (deviceId != null) {
      // A null device_id leaves the list unfiltered by device. A given id adds a second join on
      // the parent device's id.
      dbFilter.addOperation(DataSourceInfo.Field.PARENT.join(DeviceInfo.Field.ID.isEqualTo(deviceId)));
    }
    if (tagNames != null) {
      // The raw tags_all text goes to the folder tag helper, and the returned filter is matched
      // against the data source's tags.
      dbFilter.addOperation(folderTagUtil.getTagsAllFilter(tagNames, DataSourceInfo.Field.TAGS));
    }
    dbFilter.addOperation(auth.getDataSourceRestrictions());

    // Filters are assembled before the read-only block opens; only reading the results and
    // translating them run inside it.
    try (Resource rx = datastore.beginReadOnlyBlock()) {
      DataSources.Builder builder = DataSources.builder();
      pager.getResults()
          .stream()
          .map(dataSourceTranslator::translateNoAuth)
          .forEach(builder::addDataSources);
  
      builder.collectionHeader(pager.buildHeader());
      return builder.build();
    }
  }

  @GET
  @Path(NOT_TAGGED)
  @Produces("application/vnd.meldavik.resource+json")
  public SerenityResource getDataSourcesNotTagged(final @Context UriInfo requestCtx,
                                                  final @PathParam("tag_id") String tagId) throws DataStoreException {

    LOG.trace("Datasources requested: {}", requestCtx.getQueryParameters());
    SerenityPagingHelper.Instance<DataSource, DataSourceInfo> pager = pagingFactory.newInstance(requestCtx, auth.getContextUser());

    Query<DataSourceInfo> query = pager.getQuery();
    query.addOperation(DataSourceInfo.Field.PARENT.join(DeviceInfo.Field.DELETED.isEqualTo(false)));
    query.addOperation(auth.getDataSourceRestrictions());

    try (Resource rx = datastore.beginReadOnlyBlock()) {
      // An unknown tag id adds no filter. The endpoint then returns every data source that the
      // caller may see and whose device is not deleted.
      datastore.getById(TagInfo.class, tagId).ifPresent(tag -> {
        query.addOperation(DataSourceInfo.Field.TAGS.doesNotContain(tag));
      });

      // Results are gathered as generic resources rather than a DataSources collection, matching
      // the SerenityResource return type.
      Resources.Builder builder = Resources.builder();
      pager.getResults()
              .stream()
              .map(dataSourceTranslator::translateNoAuth)
              .forEach(builder::addResources);

      builder.collectionHeader(pager.buildHeader());
      return builder.build();
    }
  }

  @PATCH
  @Path("/{data_source_id}")
  @Consumes("application/vnd.meldavik.patch+json")
  public void patchDataSource(@PathParam("data_source_id") String id,
                              @PatchReader.Validate(DataSource.FieldEnum.class) DataSource.Patch patch) {

    // A missing body fails as a bad request before validate would be called on null.
    SerenityPreconditions.checkNotNull(patch, SerenityPreconditions.BadRequest, "Must provide a patch");
    patch.validate();
    // Try-with-resources closes the transaction on every exit, but a commit happens only on the
    // normal path after the patch is applied.
    try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
      DataSourceInfo ds = SerenityPreconditions.checkIsPresent(datastore.getById(DataSourceInfo.class, id), SerenityPreconditions.NotFound);
      // The licence check runs before the authorization check, so a caller without update rights
      // can receive a licence error first.
      checkEnableWithLicensing(ds, patch);
      SerenityPreconditions.checkAuthorization(auth.isPermissible(
        ResourceTypeEnum.DATA_SOURCE,
        ds,
        id,
        ds.getParent().getId(),
        CrudOperationEnum.UPDATE));

      Map<EventPropertyKey, Object> props = new HashMap<>();
      // The reverse patch must be built from ds before patchDataSource changes it; afterwards it
      // would capture the new values instead of the originals.
      props.put(EventPropertyKey.MOD_ORIGINAL, modUtil.buildReversePatch(ds, patch));
      props.put(EventPropertyKey.MOD_CHANGES, patch);

      DataSourceTranslator.patchDataSource(patch, ds);

      // Commits before reporting, so if the commit throws, the event below is never raised.
      tx.commitAndClose();

      props.put(EventPropertyKey.DATA_SOURCE_ID, id);
      // The name is read after patching, so a renamed source reports its new name. An absent name
      // leaves the key out of the event.
      ds.getName()
          .ifPresent(name -> props.put(EventPropertyKey.DATA_SOURCE_NAME, name));

      eventReporting.report(InternalSituationTypeEnum.ADMIN_DATA_SOURCE_MODIFIED, props);
    }
  }

  private void checkEnableWithLicensing(DataSourceInfo ds, DataSource.Patch patch) {

    // Checks only when licensing is bound and the patch sets enabled to true or to an empty value.
    // For example, a patch setting enabled to false, or not touching it, skips the licence count.
    if (licensing.isPresent() && patch.isEnabledSet() && patch.isEnabled().orElse(Boolean.TRUE)) {
      SerenityPreconditions.check(licensing.get().allowEnableChannel(ds),
          SerenityCode.LICENSE_COUNT_EXCEEDED,
          "Cannot enable channel due to license channel count");
    }
  }
}
