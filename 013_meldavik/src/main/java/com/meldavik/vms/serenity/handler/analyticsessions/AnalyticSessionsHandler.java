/*
 * Serves the REST collection of analytic sessions: a paged listing, a single fetch, a listing by
 * data source, and create, patch and delete. Each request opens a read-only block or a read-write
 * transaction, loads stored AnalyticSessionInfo records, checks permission through Authorization,
 * and converts records to API objects through the translator. Create, patch and delete commit
 * their transaction before reporting an admin event whose properties come from addBaseProps. When
 * a Licensing service is present, it is consulted before a session is inserted or removed. Static
 * helpers fill the templated PATH to build URIs for sessions, data sources, devices and behaviors.
 */
package com.meldavik.vms.serenity.handler.analyticsessions;

import static com.meldavik.vms.business.api.ProductInformation.ProductType.VXANALYTICS;
import static com.meldavik.vms.business.api.ProductInformation.ProductType.VXCORE;
import static com.meldavik.vms.business.api.ProductInformation.ProductType.VXPRO;
import static com.meldavik.vms.serenity.CrudOperationEnum.CREATE;
import static com.meldavik.vms.serenity.CrudOperationEnum.DELETE;
import static com.meldavik.vms.serenity.CrudOperationEnum.READ;
import static com.meldavik.vms.serenity.CrudOperationEnum.UPDATE;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_ADD_ANALYTIC_SESSION;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_ANALYTIC_SESSIONS;
import static com.meldavik.vms.serenity.handler.common.ModPropertiesUtil.createWithNoAuthCheck;
import static com.meldavik.vms.serenity.types.SerenityCode.INVALID_VALUE;
import static com.meldavik.vms.serenity.util.SerenityVersion.V5_1;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.BadRequest;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.NotFound;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.serenityErrorThrower;
import static javax.ws.rs.core.UriBuilder.fromPath;
import static javax.ws.rs.core.UriBuilder.fromUri;

import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.Licensing;
import com.meldavik.vms.business.api.LicensingGuard;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.handler.analyticbehaviors.AnalyticBehaviorsHandler;
import com.meldavik.vms.serenity.handler.common.ModPropertiesUtil;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.handler.datasources.DataSourcesHandler;
import com.meldavik.vms.serenity.handler.devices.DevicesHandler;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.handler.paging.SerenityPagingHelper;
import com.meldavik.vms.serenity.queryfilter.enums.AnalyticSessionQueryEnum;
import com.meldavik.vms.serenity.translator.AnalyticSessionTranslator;
import com.meldavik.vms.serenity.types.AnalyticSession;
import com.meldavik.vms.serenity.types.AnalyticSessions;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.NewAnalyticSession;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.AnalyticSessionInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton REST resource mounted at PATH that reads and writes the vendor resource JSON media
 * type; the single-item handlers and post also check permission explicitly through
 * auth.isPermissible.
 */
@Component
@Path(AnalyticSessionsHandler.PATH)
@Authorized(ResourceTypeEnum.ANALYTIC_SESSION)
@Consumes("application/vnd.meldavik.resource+json")
@Produces("application/vnd.meldavik.resource+json")
@SystemLink(since = V5_1,value = MELDAVIK_REL_ANALYTIC_SESSIONS)
public class AnalyticSessionsHandler implements RestSingleton {
    // **********************************************************************************************
    // REST URIs
    // **********************************************************************************************
    public static final String PATH = "/system/{version}/analyticsessions";
    /**
     * Relative template appended to PATH, used both by the per-data-source listing endpoint and by
     * createUriForSingleDataSource, so the two stay in step.
     */
    private static final String DATASOURCE_PATH = "/ds/{data_source_id}";

    private static final Logger LOG = LoggerFactory.getLogger(AnalyticSessionsHandler.class);

    /**
     * Built in the constructor from translator::translate; patch uses it to record the original
     * values and the requested changes for the modification event.
     */
    private final ModPropertiesUtil<AnalyticSessionInfo, AnalyticSession> modUtil;
    private final AnalyticSessionTranslator translator;
    private final EventReporting eventReporting;
    /**
     * Paging factory keyed on the record ID field; each listing request gets a fresh instance
     * whose query can take extra filters.
     */
    private final SerenityPagingHelper.Factory<AnalyticSession, AnalyticSessionInfo> pagingFactory;
    private final DataStore datastore;
    private final Authorization auth;
    private final ProductInformation prodInfo;
    /**
     * Optional licensing service; when it is empty, post and delete skip the usage-count step
     * entirely.
     */
    private final Optional<Licensing> licensing;

    /**
     * Stores the injected collaborators and derives the paging factory and modification utility,
     * which depend on the injected helper and the translator and so cannot be set as plain field
     * initialisers.
     */
    @Inject
    public AnalyticSessionsHandler(Authorization auth,
                                   DataStore datastore,
                                   EventReporting eventReporting,
                                   SerenityPagingHelper pagingHelper,
                                   AnalyticSessionTranslator translator,
                                   ProductInformation prodInfo,
                                   Optional<Licensing> licensing) {
        this.translator = translator;
        this.eventReporting = eventReporting;
        this.datastore = datastore;
        this.auth = auth;
        this.prodInfo = prodInfo;
        this.licensing = licensing;

        pagingFactory = pagingHelper.newFactory(AnalyticSessionInfo.class,
                AnalyticSessionInfo.Field.ID,
                AnalyticSession.FieldEnum.class,
                AnalyticSessionQueryEnum.class);
        modUtil = createWithNoAuthCheck(AnalyticSession.FieldEnum.class, translator::translate);
    }

    // **********************************************************************************************
    // Retrieve
    // **********************************************************************************************
    @GET
    public AnalyticSessions getAll(@Context UriInfo requestCtx) {
        // The paging instance is built from the request URI and the current user before the read
        // block opens; its query is then narrowed below.
        final SerenityPagingHelper.Instance<AnalyticSession, AnalyticSessionInfo> pagingInstance =
                pagingFactory.newInstance(requestCtx, auth.getContextUser());
        try (Resource rx = datastore.beginReadOnlyBlock()) {
            final AnalyticSessions.Builder builder = AnalyticSessions.builder();

            // Any user-specific restriction is added to the query before getResults is called, so
            // it can take part in the returned page.
            auth.getAnalyticSessionRestrictions()
                    .ifPresent(restriction -> pagingInstance.getQuery().addOperation(restriction));

            pagingInstance.getResults().stream()
                    .map(analyticSession -> translator.translate(analyticSession))
                    .forEach(builder::addAnalyticSessions);
            // The add-session link is included only when the caller may create sessions, so
            // clients can tell from the response whether creation is offered.
            if (auth.isPermissible(ResourceTypeEnum.ANALYTIC_SESSION, CREATE)) {
                builder.addLinks(MELDAVIK_REL_ADD_ANALYTIC_SESSION,
                        fromUri(PATH).build(RequestContext.getVersion()));
            }
            // The collection header comes from the same paging instance that produced the results,
            // so it describes the same query.
            return builder.collectionHeader(pagingInstance.buildHeader()).build();
        }
    }

    /**
     * Read permission is checked against the record itself, its id and the id of its analytic
     * device; get uses this after the lookup has succeeded.
     */
    private boolean canRead(final AnalyticSessionInfo info) {
        return auth.isPermissible(
                ResourceTypeEnum.ANALYTIC_SESSION,
                info,
                info.getId(),
                info.getAnalyticDevice().getId(),
                READ
        );
    }

    @GET
    @Path("/{analytic_session_id}")
    public AnalyticSession get(
            @PathParam("analytic_session_id") final String id) {
        // The lookup runs inside a read-only block; a missing id yields NotFound before any
        // permission check, and a found but unpermitted record is rejected by checkAuthorization.
        try (Resource rx = datastore.beginReadOnlyBlock()) {
            final AnalyticSessionInfo info = SerenityPreconditions.checkIsPresent(
                    datastore.getById(AnalyticSessionInfo.class, id),
                    NotFound);
            SerenityPreconditions.checkAuthorization(canRead(info));
            return translator.translate(info);
        }
    }

    @GET
    @Path(DATASOURCE_PATH)
    @Produces("application/vnd.meldavik.resource+json")
    public SerenityResource getAnalyticSessionsForDataSource(@Context final UriInfo uri,
            @PathParam("data_source_id") final String dataSourceId) {
        // Listing of sessions for one data source; unlike getAll it maps results with
        // buildAnalyticSession, so each entry carries only the id, data encoding id and source,
        // and no add link is included.
        final SerenityPagingHelper.Instance<AnalyticSession, AnalyticSessionInfo> pager = pagingFactory
                .newInstance(uri, auth.getContextUser());
        final Query<AnalyticSessionInfo> query = pager.getQuery();

        try (Resource r = datastore.beginReadOnlyBlock()) {
            // A null data source id is rejected with BadRequest; an id that matches no stored data
            // source is rejected with NotFound on the next step.
            SerenityPreconditions.checkIsPresent(Optional.ofNullable(dataSourceId), BadRequest);

            final DataSourceInfo dataSource = SerenityPreconditions.checkIsPresent(
                    datastore.getById(DataSourceInfo.class, dataSourceId),
                    NotFound);
            // The equality filter on the data source record is added first, then any user
            // restriction, so both narrow the same query before getResults runs.
            final Operation<AnalyticSessionInfo> filter = AnalyticSessionInfo.Field.DATA_SOURCE
                    .isEqualTo(dataSource);
            query.addOperation(filter);

            auth.getAnalyticSessionRestrictions()
                    .ifPresent(restriction -> query.addOperation(restriction));

            final AnalyticSessions.Builder builder = AnalyticSessions.builder();
            pager.getResults().stream().map(this::buildAnalyticSession)
                    .forEach(builder::addAnalyticSessions);

            return builder.collectionHeader(pager.buildHeader()).build();
        }
    }


    // **********************************************************************************************
    // CRUD
    // **********************************************************************************************
    @POST
    public Response post(final NewAnalyticSession newResource) {
        // The licence check runs before the body is read or the database is touched, so an
        // unlicensed product fails without opening a transaction.
        SerenityPreconditions.checkLicense(LicensingGuard.check(VXPRO, VXCORE, VXANALYTICS));
        SerenityPreconditions.checkNotNull(newResource, BadRequest, "Must provide a new resource");

        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            final Optional<DeviceInfo> device;
            final Optional<DataSourceInfo> dataSource;
            // On a VXANALYTICS product the device is the product's own device id and no data
            // source is used; the request's device and data source ids are ignored there.
            if (prodInfo.getProductType() == VXANALYTICS) {
                device = datastore.getById(DeviceInfo.class, prodInfo.getDeviceId());
                dataSource = Optional.empty();
            } else {
                // On the other accepted products both ids come from the request, and a data source
                // id that does not resolve fails with INVALID_VALUE.
                device = datastore.getById(DeviceInfo.class, newResource.getDeviceId());
                dataSource = datastore
                        .getById(DataSourceInfo.class, newResource.getDataSourceId());
                SerenityPreconditions.check(dataSource.isPresent(), INVALID_VALUE);
            }
            // In both branches the device must exist and be an analytic server; a missing device
            // reports INVALID_VALUE naming device_id, and any other device type also fails with
            // INVALID_VALUE.
            SerenityPreconditions.checkIsPresent(device, serenityErrorThrower(INVALID_VALUE, "device_id"));
            SerenityPreconditions.check(device.get().getType() == DeviceTypeEnum.ANALYTIC_SERVER, INVALID_VALUE);
            // Create permission is checked against the resolved device id, because the session
            // does not exist yet and has no id of its own.
            SerenityPreconditions.checkAuthorization(auth.isPermissible(
                        ResourceTypeEnum.ANALYTIC_SESSION,
                        device.get().getId(),
                        CREATE
            ));

            LOG.debug("Received request to create: {}", newResource);
            // The licensing evaluation runs after all validation and before the insert, so a
            // request that fails validation never reaches it.
            licensing.ifPresent(
                    licensingService -> licensingService.evaluateCreationOfAnalyticSessionAndUpdateUsedCountIfNeeded()
            );
            final AnalyticSessionInfo info = translator.translate(newResource, dataSource, device.get());
            datastore.insert(info);

            // The commit comes before the event is reported, so the added event is only sent once
            // the insert has been committed.
            tx.commitAndClose();

            final Map<EventPropertyKey, Object> eventProps = new HashMap<>();
            addBaseProps(info, eventProps);
            eventReporting.report(InternalSituationTypeEnum.ADMIN_ANALYTIC_SESSION_ADDED, eventProps);
            // Replies 201 Created with the new session's URI, built from its id and the request's
            // version.
            return Response.created(createUriForSingleSession(info.getId()))
                    .build();
        }
    }

    @PATCH
    @Path("/{analytic_session_id}")
    @Consumes("application/vnd.meldavik.patch+json")
    public Response patch(
            @PathParam("analytic_session_id") final String id,
            final AnalyticSession.Patch patch) {
        // A null patch body is rejected with BadRequest before any transaction is opened.
        SerenityPreconditions.checkNotNull(patch, BadRequest, "Must provide a patch");
        LOG.debug("Patching: {}", patch);

        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            final AnalyticSessionInfo existing = SerenityPreconditions
                    .checkIsPresent(
                            datastore.getById(AnalyticSessionInfo.class, id),
                            NotFound);
            SerenityPreconditions.checkAuthorization(
                    auth.isPermissible(ResourceTypeEnum.ANALYTIC_SESSION,
                            existing,
                            id,
                            existing.getAnalyticDevice().getId(),
                            UPDATE));

            // The reverse patch is built before translator.patch changes the loaded record;
            // afterwards the record would already hold the new values and the original values
            // could not be recorded.
            final Map<String, Object> reversePatch = modUtil.buildReversePatch(existing, patch);
            final Map<EventPropertyKey, Object> eventProps = new HashMap<>();
            eventProps.put(EventPropertyKey.MOD_ORIGINAL, reversePatch);
            eventProps.put(EventPropertyKey.MOD_CHANGES, modUtil.buildModChanges(patch));

            // Changes are applied to the loaded record through the translator; no separate
            // datastore write call is made here before the commit.
            translator.patch(patch, existing);

            addBaseProps(existing, eventProps);

            tx.commitAndClose();

            // The modified event is reported after the commit and carries the original values, the
            // changes and the base session properties.
            eventReporting.report(InternalSituationTypeEnum.ADMIN_ANALYTIC_SESSION_MODIFIED, eventProps);
        }

        return Response.noContent().build();
    }

    @DELETE
    @Path("/{analytic_session_id}")
    public void delete(@PathParam("analytic_session_id") final String id) {
        // A null id is reported as NotFound rather than BadRequest, matching the case of an id
        // that has no stored record.
        SerenityPreconditions.checkNotNull(id, NotFound, "ID must be provided");

        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            final AnalyticSessionInfo info = SerenityPreconditions.checkIsPresent(
                    datastore.getById(AnalyticSessionInfo.class, id),
                    NotFound);
            SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.ANALYTIC_SESSION,
                    info,
                    id,
                    info.getAnalyticDevice().getId(),
                    DELETE
            ));

            LOG.info("Deleting AnalyticSession with id [{}].", id);
            // Licensing is evaluated before the removal is attempted, whether or not remove then
            // succeeds.
            licensing.ifPresent(
                    licensingService -> licensingService.evaluateDeletionOfAnalyticSessionAndUpdateUsedCountIfNeeded()
            );

            // commitAndClose and the removed event are reached only when remove returns true;
            // otherwise the method returns without either.
            if (datastore.remove(info)) {
                LOG.info("The AnalyticSession with id [{}] is deleted", id);
                final Map<EventPropertyKey, Object> eventProps = new HashMap<>();
                // The base properties are read from the record before commit, while the data
                // source and its name are still loaded with it.
                addBaseProps(info, eventProps);

                tx.commitAndClose();

                eventReporting.report(InternalSituationTypeEnum.ADMIN_ANALYTIC_SESSION_REMOVED, eventProps);
            }
        }
    }

    /**
     * Fills the event properties shared by all three write operations. ANALYTIC_SESSION_ID is
     * always set; DATA_SOURCE_ID and DATA_SOURCE_NAME are added only when the session has a data
     * source, and the name only when that data source has one. For example, a session on a data
     * source without a name yields two keys.
     */
    private void addBaseProps(final AnalyticSessionInfo info,
            final Map<EventPropertyKey, Object> eventProps) {

        eventProps.put(EventPropertyKey.ANALYTIC_SESSION_ID, info.getId());
        info.getDataSource().ifPresent(
                dataSource -> {
                    eventProps.put(EventPropertyKey.DATA_SOURCE_ID, dataSource.getId());
                    dataSource.getName().ifPresent(
                            name -> eventProps.put(EventPropertyKey.DATA_SOURCE_NAME, name)
                    );
                }
        );
    }

    /**
     * Builds a reduced API object holding only the id, data encoding id and source; absent
     * optionals become null fields.
     */
    private AnalyticSession buildAnalyticSession(AnalyticSessionInfo analyticSession) {
        return AnalyticSession.builder()
                .dataEncodingId(analyticSession.getDataEncodingId().orElse(null))
                .id(analyticSession.getId())
                .source(analyticSession.getSource().orElse(null))
                .build();
    }

    // **********************************************************************************************
    // URI Building methods
    // **********************************************************************************************
    public static URI createUriForSingleDataSource(final String dataSourceId) {
        // Template values are bound in order, the version for {version} and the given id for
        // {data_source_id}, so version V and id abc give /system/V/analyticsessions/ds/abc.
        return fromUri(PATH)
                .path(DATASOURCE_PATH)
                .build(RequestContext.getVersion(), dataSourceId);
    }

    public static URI createBehaviorsUri(final AnalyticSessionInfo obj) {
        return AnalyticBehaviorsHandler.createUriForSessionBehaviors(obj);
    }

    public static URI createDataSourceUri(final DataSourceInfo obj) {
        return DataSourcesHandler.createUriForDataSourceById(obj.getId());
    }

    public static URI createDeviceUri(final AnalyticSessionInfo obj) {
        return DevicesHandler.createUriForSingleDevice(obj.getAnalyticDevice().getId());
    }

    /**
     * Binds the request version and the session id into PATH plus the id segment; post uses this
     * for its Location header.
     */
    public static URI createUriForSingleSession(final String id) {
        return fromPath(PATH)
                .path("/{analytic_session_id}")
                .build(RequestContext.getVersion(), id);
    }

    /**
     * Only {version} is bound as a template; the device id goes into a device_id query parameter
     * on the collection URI rather than into the path.
     */
    public static URI createSessionsUriForDevice(final DeviceInfo info) {
        return fromPath(PATH)
                .queryParam("device_id", info.getId())
                .build(RequestContext.getVersion());
    }
}
