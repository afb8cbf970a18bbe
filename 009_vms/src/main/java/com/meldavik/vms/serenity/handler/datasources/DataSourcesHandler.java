package com.meldavik.vms.serenity.handler.datasources;

import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.Licensing;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.handler.common.ReversePatchBuilder;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.handler.paging.AdvancedPagingSessionFactory;
import com.meldavik.vms.serenity.handler.paging.PagingHandler;
import com.meldavik.vms.serenity.queryfilter.UltraFilter;
import com.meldavik.vms.serenity.queryfilter.enums.DataSourceQueryEnum;
import com.meldavik.vms.serenity.translator.DataSourceTranslator;
import com.meldavik.vms.serenity.types.CollectionHeader;
import com.meldavik.vms.serenity.types.DataSource;
import com.meldavik.vms.serenity.types.DataSources;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.Resources;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.osgi.ServiceTracker;
import com.meldavik.vms.vxs.db.types.CameraDeviceInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.RecorderDeviceInfo;
import com.meldavik.vms.vxs.db.types.TagInfo;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.joda.time.DateTime;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@code DataSources} handler implements the /system/datasources end-point.
 */
@Path(DataSourcesHandler.PATH)
@Authorized(ResourceTypeEnum.DATA_SOURCE)
@SystemLink(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCES)
@Produces("application/vnd.meldavik.resource+json")
@Component(immediate = true, service = RestSingleton.class)
public class DataSourcesHandler implements RestSingleton {

  public static final String PATH = "/system/datasources";

  private static final String BY_DATASTORAGE = "/datastorage/{data_storage_id}";
  private static final Logger LOG = LoggerFactory.getLogger(DataSourcesHandler.class);
  private static final String NOT_TAGGED = "/not_tagged/{tag_id}";
  private DataStore datastore;
  private DataSourceTranslator dataSourceTranslator;
  private Authorization auth;
  private UltraFilter<DataSource, DataSourceInfo> filterFactory = UltraFilter.create(
      DataSource.FieldEnum.class, DataSourceQueryEnum.class);
  private AdvancedPagingSessionFactory<DataSource, DataSourceInfo> pagingFactory;
  private PagingHandler pagingHandler;
  private ReversePatchBuilder<DataSourceInfo, DataSource> reversePatchBuilder;
  private EventReporting eventReporting;
  private ServiceTracker<Licensing> licensingTracker;

  /**
   * Creates the handler and its licensing service tracker.
   */
  public DataSourcesHandler() {
    // Closed in stop(). Licensing is only used through doIfPresent, so its absence does not stop
    // this handler.
    licensingTracker = new ServiceTracker<>(Licensing.class, this);
  }

  /**
   * Creates a {@link URI} for accessing a data source.
   *
   * @param dataSourceId identifies the desired data source.
   * @return the desired URI.
   */
  public static URI createUriForDataSourceById(String dataSourceId) {
    return UriBuilder.fromUri(PATH)
        .path(dataSourceId)
        .build();
  }

  /**
   * Creates a {@link URI} for accessing data sources associated with a device.
   *
   * @param deviceId identifies the desired device.
   * @return the desired URI.
   */
  public static URI createUriForDataSourcesByDevice(String deviceId) {
    return UriBuilder.fromUri(PATH)
        .queryParam("device_id", deviceId)
        .build();
  }

  /**
   * Creates a {@link URI} for accessing data sources associated with a data
   * storage device.
   *
   * @param dataStorageId identifies the desired data storage device.
   * @return the desired URI.
   */
  public static URI createUriForDataSourcesByDataStorage(String dataStorageId) {
    // build() fills the data_storage_id template and percent-encodes the id, so "r1" gives
    // /system/datasources/datastorage/r1.
    return UriBuilder.fromPath(PATH)
        .path(BY_DATASTORAGE)
        .build(dataStorageId);
  }

  /**
   * Creates a {@link URI} for accessing datasources that are not tagged with tag id.
   *
   * @param tagId given meldavik tag id.
   * @return the desired URI.
   */
  public static URI createUriForNotTagged(String tagId) {
    return UriBuilder.fromPath(PATH)
        .path(NOT_TAGGED)
        .build(tagId);
  }

  /**
   * Binds the datastore.
   *
   * @param datastore the datastore.
   */
  @Reference
  public void setDataStore(DataStore datastore) {
    this.datastore = datastore;
  }

  /**
   * Binds the authorization object.
   *
   * @param auth to bind.
   */
  @Reference
  public void bindAuthorization(Authorization auth) {
    this.auth = auth;
  }

  /**
   * Binds the translator.
   *
   * @param dataSourceTranslator the {@link DataSourceTranslator} instance.
   */
  @Reference
  public void setDataSourceTranslator(DataSourceTranslator dataSourceTranslator) {
    this.dataSourceTranslator = dataSourceTranslator;
  }

  /**
   * Bind an instance of the paging handler.
   */
  @Reference
  public void bindPagingHandler(PagingHandler pagingHandler) {
    this.pagingHandler = pagingHandler;
  }

  /**
   * Binds the event reporting helper.
   */
  @Reference
  public void bindEventReporting(EventReporting eventReporting) {
    this.eventReporting = eventReporting;
  }

  /**
   * Start the handler.
   */
  @Activate
  public void start() {
    // Runs after the mandatory references are bound, so the translator, paging handler and
    // datastore are available for building the paging factory and reverse patch builder.
    reversePatchBuilder = ReversePatchBuilder.create(DataSource.FieldEnum.class,
        dataSourceTranslator::translate);

    filterFactory.setUniq(DataSource.FieldEnum.ID);
    pagingFactory = AdvancedPagingSessionFactory.builder(
        DataSourceInfo.Field.ID, dataSourceTranslator::translate)
        .withSessionManager(pagingHandler)
        .withDataStore(datastore, DataSourceInfo.class)
        .withFinalizer(this::finalizeDataSourcesPage)
        .build();
  }

  /**
   * Stops the handler.
   */
  @Deactivate
  public void stop() {
    licensingTracker.close();
  }

  /**
   * Turns one page into the response body. The normal marker is the value passed to getFirstPage
   * and is compared by reference: only Boolean.TRUE itself gives a typed DataSources collection,
   * and anything else gives a generic Resources collection.
   */
  private SerenityResource finalizeDataSourcesPage(
      List<DataSource> dataSources, CollectionHeader header, Object normal) {
    if (normal == Boolean.TRUE) {
      return DataSources.builder()
          .addDataSources(dataSources)
          .collectionHeader(header)
          .build();
    } else {
      Resources.Builder builder = Resources.builder();
      dataSources.forEach(builder::addResources);

      return builder
          .collectionHeader(header)
          .build();
    }
  }

  /**
   * Retrieves a specific data source definition.
   *
   * @param dataSourceId identifies the data source.
   * @return the desired data source definition.
   */
  @GET
  @Path("/{data_source_id}")
  @Produces("application/vnd.meldavik.resource+json")
  public DataSource getDataSource(@Context UriInfo requestCtx,
      @PathParam("data_source_id") String dataSourceId) throws DataStoreException {

    DataSourceInfo dataSource = Preconditions.checkIsPresent(
        datastore.getById(DataSourceInfo.class, dataSourceId),
        Preconditions.NotFound);

    // A missing id has already given NotFound; an existing record that the translator returns
    // empty for gives UNAUTHORIZED instead.
    Optional<DataSource> source = dataSourceTranslator.translate(requestCtx, dataSource);
    return Preconditions.checkIsPresent(source,
        Preconditions.serenityErrorThrower(SerenityCode.UNAUTHORIZED));
  }

  /**
   * Retrieves all the data sources associated with a particular data storage device.
   *
   * @param dataStorageId identifies the data storage device.
   * @return the requested data.
   */
  @GET
  @Path(BY_DATASTORAGE)
  public DataSources getDataSourcesByDataStorage(@Context UriInfo requestCtx,
      @PathParam("data_storage_id") String dataStorageId) throws DataStoreException {

    // All reads below run in one read-only block, closed on return or on any exception.
    try (Resource tx = datastore.beginReadOnlyBlock()) {
      RecorderDeviceInfo recorder = Preconditions.checkIsPresent(
          datastore.getById(RecorderDeviceInfo.class, dataStorageId),
          Preconditions.NotFound);

      List<DeviceAssignmentInfo> assigns = datastore.readAll(DeviceAssignmentInfo.class,
          DeviceAssignmentInfo.Field.RECORDER.isEqualTo(recorder));

      // A Set, so a camera assigned to this recorder more than once is matched only once.
      Set<CameraDeviceInfo> cams = assigns.stream()
          .map(DeviceAssignmentInfo::getCamera).collect(Collectors.toSet());

      Stream<DataSource> dataSources = null;
      DataSources.Builder builder = DataSources.builder();
      Stream<DataSourceInfo> dataSourcesStream =
          datastore.readAll(DataSourceInfo.class, DataSourceInfo.Field.PARENT.isIn(cams))
              .stream();

      UltraFilter<DataSource, DataSourceInfo>.Instance filter = filterFactory.newInstance(
          requestCtx, auth.getContextUser());
      dataSources = filter.process(dataSourcesStream, dataSourceTranslator::translate);
      // Unlike getDataSources, this returns every match in one response rather than a first page.
      dataSources.forEach(builder::addDataSources);

      return builder.build();
    }
  }

  /**
   * Retrieves the data sources, optionally limited to those of a particular device.
   *
   * @return the requested data.
   */
  @GET
  @Produces("application/vnd.meldavik.resource+json")
  public SerenityResource getDataSources(@Context UriInfo requestCtx,
      @QueryParam("device_id") String deviceId) throws DataStoreException {

    LOG.trace("Datasources requested: {}", requestCtx.getQueryParameters());
    UltraFilter<DataSource, DataSourceInfo>.Instance filter = filterFactory.newInstance(
            requestCtx, auth.getContextUser());
    Query<DataSourceInfo> query = filter.getQuery();
    // Without device_id, every data source the filter allows is paged.
    if (deviceId != null) {
      query.addOperation(DataSourceInfo.Field.PARENT.join(DeviceInfo.Field.ID.isEqualTo(deviceId)));
    }
    // Boolean.TRUE selects the typed DataSources body in finalizeDataSourcesPage.
    return pagingFactory.getFirstPage(filter, Boolean.TRUE);
  }

  /**
   * Retrieve all the data sources that are not tagged with given tag.
   *
   * @return the requested data.
   */
  @GET
  @Path(NOT_TAGGED)
  @Produces("application/vnd.meldavik.resource+json")
  public SerenityResource getDataSourcesNotTagged(@Context UriInfo requestCtx,
      @PathParam("tag_id") String tagId) throws DataStoreException {

    LOG.trace("Datasources requested: {}", requestCtx.getQueryParameters());
    UltraFilter<DataSource, DataSourceInfo>.Instance filter = filterFactory.newInstance(
            requestCtx, auth.getContextUser());
    Query<DataSourceInfo> query = filter.getQuery();
    // An unknown tag_id adds no condition, so the result is then every data source the filter
    // allows.
    datastore.getById(TagInfo.class, tagId)
            .ifPresent(tag -> {
              query.addOperation(DataSourceInfo.Field.TAGS.doesNotContain(tag));
            });

    // Boolean.FALSE selects the generic Resources body.
    return pagingFactory.getFirstPage(filter,Boolean.FALSE);

  }

  /**
   * Applies a {@code PATCH} to a data source.
   *
   * @param id    the dataSource ID.
   * @param patch the patch.
   */
  @PATCH
  @Path("/{data_source_id}")
  @Consumes("application/vnd.meldavik.patch+json")
  public void patchDataSource(
      @PathParam("data_source_id") String id,
      @PatchReader.Validate(DataSource.FieldEnum.class) DataSource.Patch patch) {

    Preconditions.checkNotNull(patch, Preconditions.BadRequest, "Must provide a patch");

    try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
      DataSourceInfo ds = Preconditions.checkIsPresent(
          datastore.getById(DataSourceInfo.class, id),
          Preconditions.NotFound);

      // Checked against the data source and its parent device id inside the transaction, before
      // anything is changed.
      Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.DATA_SOURCE, ds, id,
          ds.getParent().getId(), CrudOperationEnum.UPDATE));

      // changing the enabled flag needs its own permission
      if (patch.isEnabledSet()) {
        Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.DATA_SOURCE_ENABLED,
            ds, id, ds.getParent().getId(), CrudOperationEnum.UPDATE));
      }

      // The reverse patch reads the current values of ds, so it must be built before any setter
      // below; built afterwards, the undo data would hold the new values.
      Map<EventPropertyKey, Object> props = new HashMap<>();
      // first, we must write out the undo patch for this operation.
      props.put(EventPropertyKey.MOD_ORIGINAL,
          reversePatchBuilder.buildReversePatch(ds, patch));
      props.put(EventPropertyKey.MOD_CHANGES, patch);

      if (patch.isNameSet()) {
        // A name set to null in the patch clears the name; an unset name is left unchanged.
        ds.setName(patch.getName().orElseNull());
      }

      if (patch.isNumberSet()) {
        ds.setNumber(patch.getNumber().orElseNull());
      }

      if (patch.isEnabledSet()) {
        // An explicit null for enabled means enabled.
        ds.setEnabled(patch.isEnabled().orElse(Boolean.TRUE));
      }

      // Updated on every accepted patch, even one that sets no field.
      ds.setLastModified(DateTime.now());

      // Committed before the event and the licensing refresh, so a commit that throws stops both
      // from happening.
      tx.commitAndClose();

      props.put(EventPropertyKey.DATA_SOURCE_ID, id);
      // Read after the update, so a renamed data source reports its new name; a cleared name is
      // left out of the event.
      ds.getName().ifPresent((name) -> props.put(EventPropertyKey.DATA_SOURCE_NAME, name));

      eventReporting.report(InternalSituationTypeEnum.ADMIN_DATA_SOURCE_MODIFIED, props);


      // Only a change to enabled triggers a licensing refresh, and it is skipped when no Licensing
      // service is present.
      if (patch.isEnabledSet()) {
        licensingTracker.doIfPresent((lic) -> lic.refreshDevice(ds.getParent().getId()));
      }


    }
  }


}
