/*
 * Serves the versioned datasources REST resource: reading one data source, listing data sources
 * (all, by device, by tags, by data storage, or lacking a tag), reading a data source's prior
 * field values as "resource meta", and patching it. Read paths open a read-only datastore block
 * and pass records through the translator. List paths put filters and the authorization
 * restrictions onto a paging query, so results are translated without a per-item check. start must
 * run before any resource-meta call, because it creates the shared config cache and loads the
 * history limits; stop shuts that cache down. Patching builds a reverse patch, applies the patch,
 * commits, and only then reports an event.
 */
package com.meldavik.vms.serenity.handler.datasources;

import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.Licensing;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.api.SingletonDataCache;
import com.meldavik.vms.domain.experts.TagsExpert;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.EmbedUtil;
import com.meldavik.vms.serenity.handler.common.ModPropertiesUtil;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.handler.paging.SerenityPagingHelper;
import com.meldavik.vms.serenity.queryfilter.enums.DataSourceQueryEnum;
import com.meldavik.vms.serenity.translator.DataSourceTranslator;
import com.meldavik.vms.serenity.types.DataSource;
import com.meldavik.vms.serenity.types.DataSources;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.PriorFieldValue;
import com.meldavik.vms.serenity.types.ResourceMeta;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.Resources;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.serenity.types.SystemRepresentation;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.DataSourceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.PropertyInfo;
import com.meldavik.vms.vxs.db.types.ResourceMetaConfigInfo;
import com.meldavik.vms.vxs.db.types.TagInfo;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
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

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All the REST APIs for '/datasources'
 */
@Component
@Path(DataSourcesHandler.PATH)
@Authorized(ResourceTypeEnum.DATA_SOURCE)
@SystemLink(SystemRepresentation.Rel.DATA_SOURCES)
@Produces("application/vnd.meldavik.resource+json")
public class DataSourcesHandler implements RestSingleton {

    /**
     * Path template for the whole resource; the URI builders below fill {version} from
     * RequestContext.getVersion() for the current request.
     */
    public static final String PATH = "/system/{version}/datasources";
    private static final String BY_DATASTORAGE = "/datastorage/{data_storage_id}";
    private static final Logger LOG = LoggerFactory.getLogger(DataSourcesHandler.class);
    /**
     * Sub-path template shared by getDataSourcesNotTagged and createUriForNotTagged.
     */
    private static final String NOT_TAGGED = "/not_tagged/{tag_id}";
    /**
     * Sub-path template shared by getDataSourceResourceMeta and createUriForResourceMeta.
     */
    private static final String RESOURCE_META = "/{data_source_id}/resource_meta";

    private DataStore datastore;
    private DataSourceTranslator dataSourceTranslator;
    private Authorization auth;
    private SerenityPagingHelper.Factory<DataSource, DataSourceInfo> pagingFactory;
    private ModPropertiesUtil<DataSourceInfo, DataSource> modUtil;
    private TagsExpert folderTagUtil;
    private EventReporting eventReporting;
    private Optional<Licensing> licensing;
    private DataInterfaceAdapter dataInterfaceAdapter;
    /**
     * Cap on how many prior values per field translateResourceMeta keeps; null until start runs,
     * so resource-meta calls need activation first.
     */
    private Integer maxDataSourceNameHistory;
    /**
     * Age cutoff in minutes for prior values; like the count cap, it is loaded once in start, so
     * later property changes are not picked up until reactivation.
     */
    private Integer maxDataSourceNameHistoryAgeInMinutes;
    private final Cluster cluster;
    /**
     * Holds the resource-meta visibility setting; created in start and shut down in stop.
     */
    private SingletonDataCache<ResourceMetaConfigInfo> resourceMetaConfigCache;

    /**
     * Creates the DataSourceHandler instance.
     *
     * @param datastore        the persistence store object
     * @param dataSourceTranslator translates between data source records and REST representations
     * @param auth             object which handles the authorization check for the incoming REST calls
     * @param pagingHelper     the helper class used to translate between http query parameters and data store queries
     * @param eventReporting   the event reporting hub for sending events
     * @param licensing        object that provides the limits on the installation
     * @param dataInterfaceAdapter the adapter to data interface
     * @param tagsExpert       object that handles the tag filtering for queries with the "tags_all" parameter
     * @param cluster          the cluster used by the resource meta config cache
     */
    @Inject
    public DataSourcesHandler(DataStore datastore, DataSourceTranslator dataSourceTranslator, Authorization auth,
                              SerenityPagingHelper pagingHelper, EventReporting eventReporting,
                              Optional<Licensing> licensing, DataInterfaceAdapter dataInterfaceAdapter,
                              TagsExpert tagsExpert, Cluster cluster) {
        this.datastore = datastore;
        this.dataSourceTranslator = dataSourceTranslator;
        this.auth = auth;
        this.eventReporting = eventReporting;
        this.licensing = licensing;
        this.dataInterfaceAdapter = dataInterfaceAdapter;
        // Uses the translator to turn records into REST form, so patchDataSource can capture field
        // values from before a change as a reverse patch.
        this.modUtil = ModPropertiesUtil.create(DataSource.FieldEnum.class,
                                                              dataSourceTranslator::translate);
        // Each paging instance maps request parameters, REST field names and the query enum onto
        // DataSourceInfo queries, with ID as the key field.
        this.pagingFactory = pagingHelper.newFactory(DataSourceInfo.class, DataSourceInfo.Field.ID,
                DataSource.FieldEnum.class, DataSourceQueryEnum.class);
        this.folderTagUtil = tagsExpert;
        this.cluster = cluster;
    }

    @Activate
    public void start() {
        // The cache needs the cluster and datastore, and it exists only between start and stop.
        resourceMetaConfigCache = new SingletonDataCache<>(datastore, cluster,
                "resource meta config cache", ResourceMetaConfigInfo.class);
        maxDataSourceNameHistory = getMaximumHistoryLength(datastore);
        maxDataSourceNameHistoryAgeInMinutes = getMaximumAgeInMinutes(datastore);
    }

    @Deactivate
    public void stop() {
        // Assumes start has run, since the cache is only created there.
        resourceMetaConfigCache.shutdown();
    }

    /**
     * For example, with request version "v1" and id "ds-7" this yields
     * /system/v1/datasources/ds-7.
     */
    public static URI createUriForDataSourceById(String dataSourceId) {
        return UriBuilder.fromUri(PATH).path("/{data_source_id}")
                         .build(RequestContext.getVersion(), dataSourceId);
    }

    public static URI createUriForResourceMeta(String dataSourceId) {
        return UriBuilder.fromUri(PATH).path(RESOURCE_META)
                         .build(RequestContext.getVersion(), dataSourceId);
    }

    /**
     * The device goes into a device_id query parameter, which is the filter getDataSources reads.
     */
    public static URI createUriForDataSourcesByDevice(String deviceId) {
        return UriBuilder.fromUri(PATH)
                         .queryParam("device_id", (Object)deviceId)
                         .build(RequestContext.getVersion());
    }

    public static URI createUriForDataSourcesByDataStorage(String dataStorageId) {
        return UriBuilder.fromPath(PATH)
            .path(BY_DATASTORAGE)
            .build(RequestContext.getVersion(), dataStorageId);
    }

    public static URI createUriForNotTagged(String tagId) {
        return UriBuilder.fromPath(PATH)
                .path(NOT_TAGGED)
                .build(RequestContext.getVersion(), tagId);
    }

    /**
     * Returns the requested DataSource
     *
     * @param requestCtx    the request context of the http request
     * @param dataSourceId  the ID of the data source
     * @return   the requested DataSource
     * @throws DataStoreException
     */
    @GET
    @Path("/{data_source_id}")
    @Produces("application/vnd.meldavik.resource+json")
    public DataSource getDataSource(@Context UriInfo requestCtx,
                                    @PathParam("data_source_id") String dataSourceId) throws DataStoreException {
        // The read-only block stays open during lookup and translation, and try-with-resources
        // closes it.
        try (Resource tx = datastore.beginReadOnlyBlock()) {
            // An unknown id ends the request as NotFound.
            DataSourceInfo dataSourceInfo = SerenityPreconditions.checkIsPresent(datastore.getById(DataSourceInfo.class, dataSourceId),
                    SerenityPreconditions.NotFound);
            // An empty translation means the caller may not see this record, so it is reported as
            // UNAUTHORIZED, not as not found.
            Optional<DataSource> dataSource = dataSourceTranslator.translate(dataSourceInfo);
            return SerenityPreconditions.checkIsPresent(dataSource,
                    SerenityPreconditions.serenityErrorThrower(SerenityCode.UNAUTHORIZED));
        }
    }

    /**
     * Returns the resource meta of the requested DataSource
     *
     * @param dataSourceId  the ID of the data source
     * @return   the resource meta of the requested DataSource
     * @throws DataStoreException
     */
    @GET
    @Path(RESOURCE_META)
    @Produces("application/vnd.meldavik.resource+json")
    public ResourceMeta getDataSourceResourceMeta(@PathParam("data_source_id") String dataSourceId) throws DataStoreException {
        // When the setting hides prior values, this returns an empty meta without loading the
        // record, so an unknown id also gets an empty result here.
        if (!isResourceMetaEnabled()) {
            return ResourceMeta.builder().build();
        }
        try (Resource tx = datastore.beginReadOnlyBlock()) {
            DataSourceInfo dataSourceInfo = SerenityPreconditions.checkIsPresent(datastore.getById(DataSourceInfo.class, dataSourceId),
                    SerenityPreconditions.NotFound);

            // Checks READ permission explicitly against the record and its parent device, because
            // translateResourceMeta does no authorization of its own.
            SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.DATA_SOURCE, dataSourceInfo,
                    dataSourceInfo.getId(), dataSourceInfo.getParent().getId(), CrudOperationEnum.READ));


            return translateResourceMeta(dataSourceInfo);
        }
    }

    private boolean isResourceMetaEnabled() {
        // An absent config record counts as enabled.
        return resourceMetaConfigCache.get()
                .map(ResourceMetaConfigInfo::isPriorFieldValuesVisible)
                .orElse(true); // if not found, then always enable
    }

    private ResourceMeta translateResourceMeta(DataSourceInfo dataSourceInfo) {
        // translate pfvs

        Map<String, List<PriorFieldValue>> pfvs = new HashMap<>();
        // Groups prior values by field name; an empty value becomes null in the output.
        dataSourceInfo.getPriorFieldValues()
                .forEach(pfvi -> {
                    // getOrDefault does not store the new list, so the put below is what adds a
                    // first entry for a field.
                    List<PriorFieldValue> list = pfvs.getOrDefault(pfvi.getFieldName(), new ArrayList<>());
                    list.add(PriorFieldValue.builder()
                            .valueStr(pfvi.getValue().orElse(null))
                            .modifiedAt(pfvi.getModifiedAt())
                            .build());

                    pfvs.put(pfvi.getFieldName(), list);
                });

        // One cutoff is computed per call, so every field is measured against the same instant.
        DateTime maxAge = DateTime.now().minusMinutes(maxDataSourceNameHistoryAgeInMinutes);

        pfvs.forEach((k, li) -> {
            // Sorts newest first, so trimming the tail keeps the most recent values.
            Collections.sort(li, (a, b) -> b.getModifiedAt().compareTo(a.getModifiedAt()));

            // Keeps the newest maxDataSourceNameHistory entries; for example, with a cap of 10 and
            // 15 entries, the 5 oldest are dropped.
            if (li.size() > maxDataSourceNameHistory) {
                li.subList(maxDataSourceNameHistory, li.size()).clear();
            }

            // Then drops entries older than the cutoff, so fewer than the cap may remain; a field
            // whose entries all expire keeps an empty list in the map.
            li.removeIf(pfv -> pfv.getModifiedAt().isBefore(maxAge));
        });

        return ResourceMeta.builder()
                .priorFieldValues(pfvs)
                .build();
    }

    /**
     * Return a list of data sources assigned to a specified data storage.
     *
     * @param requestCtx the request context
     * @param dataStorageId the ID of the data storage
     * @return list of data sources
     * @throws DataStoreException
     */
    @GET
    @Path(BY_DATASTORAGE)
    public DataSources getDataSourcesByDataStorage(@Context UriInfo requestCtx,
                                                   @PathParam("data_storage_id") String dataStorageId) throws DataStoreException {
        try (Resource tx = datastore.beginReadOnlyBlock()) {
            // An unknown data storage id ends the request as NotFound.
            DataStorageInfo recorder = SerenityPreconditions.checkIsPresent(datastore.getById(DataStorageInfo.class, dataStorageId), SerenityPreconditions.NotFound);
            // Device assignments that point at this data storage; they select the data sources
            // below.
            List<DeviceAssignmentInfo> assigns = datastore.readAll(DeviceAssignmentInfo.class, DeviceAssignmentInfo.Field.DATA_STORAGE.isEqualTo(recorder));
            DataSources.Builder builder = DataSources.builder();
            SerenityPagingHelper.Instance<DataSource, DataSourceInfo> pager = pagingFactory.newInstance(requestCtx, auth.getContextUser());
            // Semi-join keeps only data sources that have an assignment whose parent is one of the
            // assignments found above.
            pager.getQuery().addOperation(DataSourceInfo.Field.ASSIGNMENTS.semiJoin(DataSourceAssignmentInfo.Field.PARENT.isIn(assigns)));
            // The caller's data-source restrictions are part of the query, which is why results
            // use translateNoAuth.
            pager.getQuery().addOperation(auth.getDataSourceRestrictions());
            pager.getResults().stream().map(dataSourceTranslator::translateNoAuth).forEach(builder::addDataSources);
            builder.collectionHeader(pager.buildHeader());
            // A streaming endpoint is added only when the adapter has one.
            dataInterfaceAdapter.getWssStreamingEndpoint().ifPresent(builder::wssStreamingEndpoint);
            return builder.build();
        }
    }

    /**
     * Returns a list of all the DataSources.
     *
     * @param requestCtx    the request context of the http request
     * @param deviceId      id of the associated peripheral device
     * @param tagNames comma separated list of tags
     * @return    the list of requested DataSources
     * @throws DataStoreException
     */
    @GET
    @Produces("application/vnd.meldavik.resource+json")
    public DataSources getDataSources(@Context UriInfo requestCtx,
                                      @QueryParam("device_id") String deviceId,
                                      @QueryParam("tags_all") String tagNames) throws DataStoreException {
        // The filters are built before the read block opens; the datastore is queried only when
        // pager.getResults runs inside it.
        LOG.trace("Datasources requested: {}", requestCtx.getQueryParameters());

        SerenityPagingHelper.Instance<DataSource, DataSourceInfo> pager = pagingFactory.newInstance(requestCtx, auth.getContextUser());
        Query<DataSourceInfo> dbFilter = pager.getQuery();

        // Do not return deleted devices
        dbFilter.addOperation(DataSourceInfo.Field.PARENT.join(DeviceInfo.Field.DELETED.isEqualTo(false)));

        if (deviceId != null){
            // Narrows to data sources whose parent device has this id.
            dbFilter.addOperation(DataSourceInfo.Field.PARENT.join(DeviceInfo.Field.ID.isEqualTo(deviceId)));
        }
        
        if (tagNames != null) {
            // TagsExpert turns the tags_all value into a filter on the TAGS field.
            dbFilter.addOperation(folderTagUtil.getTagsAllFilter(tagNames, DataSourceInfo.Field.TAGS));
        }
        dbFilter.addOperation(auth.getDataSourceRestrictions());

        // Read once per request; when the embed parameter names resource meta, each listed data
        // source gets its meta embedded.
        boolean shouldPreEmbedResourceMeta = EmbedUtil.getRequestEmbedParameter().containsKey(DataSource.Rel.RESOURCE_META.toString());

        try (Resource rx = datastore.beginReadOnlyBlock()) {
            DataSources.Builder builder = DataSources.builder();
            pager.getResults().stream()
                    .map(dsi -> {
                        DataSource ds = dataSourceTranslator.translateNoAuth(dsi);
                        if (shouldPreEmbedResourceMeta) {
                            // Checked per item; when hidden, an empty meta is still embedded, so
                            // the response shape does not depend on the setting.
                            if (isResourceMetaEnabled()) {
                                ds.putEmbedded(DataSource.Rel.RESOURCE_META, translateResourceMeta(dsi));
                            } else {
                                ds.putEmbedded(DataSource.Rel.RESOURCE_META, ResourceMeta.builder().build());
                            }
                        }
                        return ds;
                    })
                    .forEach(builder::addDataSources);

            builder.collectionHeader(pager.buildHeader());
            dataInterfaceAdapter.getWssStreamingEndpoint().ifPresent(builder::wssStreamingEndpoint);

            return builder.build();
        }
    }


    @GET
    @Path(NOT_TAGGED)
    @Produces("application/vnd.meldavik.resource+json")
    public SerenityResource getDataSourcesNotTagged(@Context UriInfo requestCtx,
            @PathParam("tag_id") String tagId) throws DataStoreException {
        LOG.trace("Datasources requested: {}", requestCtx.getQueryParameters());

        SerenityPagingHelper.Instance<DataSource, DataSourceInfo> pager =
            pagingFactory.newInstance(requestCtx, auth.getContextUser());

        Query<DataSourceInfo> query = pager.getQuery();
        // Same deleted-device exclusion and authorization restriction as getDataSources.
        query.addOperation(
            DataSourceInfo.Field.PARENT.join(DeviceInfo.Field.DELETED.isEqualTo(false)));
        query.addOperation(auth.getDataSourceRestrictions());

        try (Resource rx = datastore.beginReadOnlyBlock()) {
            // The tag lookup needs the open read block; an unknown tag id adds no tag filter, so
            // every visible data source on a non-deleted device is returned.
            datastore.getById(TagInfo.class, tagId).ifPresent(
                tag -> query.addOperation(DataSourceInfo.Field.TAGS.doesNotContain(tag)));

            // Builds a generic Resources collection, which has no streaming endpoint, unlike the
            // other list methods.
            Resources.Builder builder = Resources.builder();
            pager.getResults().stream()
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
        // A null patch is rejected as BadRequest before any transaction opens.
        SerenityPreconditions.checkNotNull(patch, SerenityPreconditions.BadRequest, "Must provide a patch");
        patch.validate();
        // One read-write transaction covers the lookup, the checks and the patch; commitAndClose
        // below ends it.
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {

            DataSourceInfo ds = SerenityPreconditions.checkIsPresent(datastore.getById(DataSourceInfo.class, id), SerenityPreconditions.NotFound);

            // The license check runs before the permission check, so a patch enabling a channel
            // past the license count fails with LICENSE_COUNT_EXCEEDED first.
            checkEnableWithLicensing(ds, patch);

            DeviceInfo parentDevice = ds.getParent();
            // UPDATE permission is checked against the data source and its parent device.
            SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.DATA_SOURCE, ds, id, parentDevice.getId(), CrudOperationEnum.UPDATE));

            Map<EventPropertyKey, Object> props = new HashMap<>();

            // Adding the parent device properties first
            props.put(EventPropertyKey.DEVICE_ID, parentDevice.getId());
            parentDevice.getName().ifPresent(name -> props.put(EventPropertyKey.DEVICE_NAME, name));

            // We capture the MOD_ORIGINAL properties first so it will have everything prior to the change
            props.put(EventPropertyKey.MOD_ORIGINAL, modUtil.buildReversePatch(ds, patch));
            props.put(EventPropertyKey.MOD_CHANGES, patch); //We include all of the change values here

            //patching the datasource
            DataSourceTranslator.patchDataSource(patch, ds);

            // Commits before reporting, so if the commit throws, no event is sent.
            tx.commitAndClose();

            props.put(EventPropertyKey.DATA_SOURCE_ID, id);
            // Read after the patch, so the event carries the new name if the patch renamed the
            // data source.
            ds.getName().ifPresent(name -> props.put(EventPropertyKey.DATA_SOURCE_NAME, name));
            eventReporting.report(InternalSituationTypeEnum.ADMIN_DATA_SOURCE_MODIFIED, props);
        }
    }

    private void checkEnableWithLicensing(DataSourceInfo ds, DataSource.Patch patch) {
        // Applies only when licensing is present and the patch sets enabled; an enabled flag
        // without a value counts as true, so it is still checked.
        if (licensing.isPresent() && patch.isEnabledSet() && patch.isEnabled().orElse(Boolean.TRUE)) {
            SerenityPreconditions.check(licensing.get().allowEnableChannel(ds),
                SerenityCode.LICENSE_COUNT_EXCEEDED, "Cannot enable channel due to license channel count");
        }
    }

    /**
     * Reads the MAX_DATA_SOURCE_NAME_HISTORY_ITEMS property; if it is missing or fails to parse
     * (for example "abc"), it falls back to 10.
     */
    public static Integer getMaximumHistoryLength(DataStore dstore) {
        Integer maxHistory = dstore
                .readOne(PropertyInfo.class, PropertyInfo.Field.NAME.isEqualTo("MAX_DATA_SOURCE_NAME_HISTORY_ITEMS"))
                .map(p -> {
                    try {
                        // Integer.parseInt does not trim, so a value such as " 5" throws and takes
                        // the fallback.
                        return Integer.parseInt(p.getValue());
                    } catch (RuntimeException e) {
                        return 10; // use 10 as default
                    }
                })
                .orElse(10);
        return maxHistory;
    }

    public static Integer getMaximumAgeInMinutes(DataStore datastore) {
        // 365 × 24 × 60 = 525600 minutes, used as the default when the age property is missing or
        // fails to parse.
        Integer oneYear = (int) Duration.ofDays(365).toMinutes();
        // Same lookup pattern as getMaximumHistoryLength, but for
        // MAX_DATA_SOURCE_NAME_HISTORY_AGE_IN_MINUTES.
        Integer maxHistory = datastore
                .readOne(PropertyInfo.class, PropertyInfo.Field.NAME.isEqualTo("MAX_DATA_SOURCE_NAME_HISTORY_AGE_IN_MINUTES"))
                .map(p -> {
                    try {
                        return Integer.parseInt(p.getValue());
                    } catch (RuntimeException e) {
                        return oneYear;
                    }
                })
                .orElse(oneYear);
        return maxHistory;
    }


}
