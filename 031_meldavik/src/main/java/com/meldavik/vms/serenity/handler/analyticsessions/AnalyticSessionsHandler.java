/*
 * Serves the REST collection of analytic sessions: listing them (all, or those tied to one data
 * source), reading one, creating, patching and deleting them, and building URIs that point at
 * sessions and related resources. Each endpoint opens a datastore read block or read-write
 * transaction, looks records up as AnalyticSessionInfo, checks permission through Authorization,
 * and turns stored records into AnalyticSession responses through the translator. Writes follow
 * the same order: validate, authorize, change the store, commit, and only then report an admin
 * event whose properties come from addBaseProps. The shared paging factory builds a fresh query
 * per request, to which authorization restrictions are added before results are fetched.
 */
package com.meldavik.vms.serenity.handler.analyticsessions;

import static com.meldavik.vms.serenity.validation.SerenityPreconditions.BadRequest;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.NotFound;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.check;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkAuthorization;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkIsPresent;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkLicense;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkNotNull;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.serenityErrorThrower;

import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.Licensing;
import com.meldavik.vms.business.api.LicensingGuard;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.ProductInformation.ProductType;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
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
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.serenity.util.SerenityVersion;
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
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton REST handler; the class-level Authorized annotation ties its endpoints to the
 * ANALYTIC_SESSION resource type, and every endpoint both reads and writes the vendor resource
 * JSON media type except patch, which consumes the patch media type.
 */
@Component
@Authorized(ResourceTypeEnum.ANALYTIC_SESSION)
@Path(AnalyticSessionsHandler.PATH)
@Consumes("application/vnd.meldavik.resource+json")
@Produces("application/vnd.meldavik.resource+json")
@SystemLink(since = SerenityVersion.V5_1, value = SerenityRelationEnum.MELDAVIK_REL_ANALYTIC_SESSIONS)
public class AnalyticSessionsHandler implements RestSingleton {

    /**
     * Template whose {version} slot is filled with RequestContext.getVersion() whenever a URI is
     * built from it.
     */
    public static final String PATH = "/system/{version}/analyticsessions";
    /**
     * Sub-path appended to PATH, so a data source listing lives at PATH + "/ds/{data_source_id}".
     */
    private static final String DATASOURCE_PATH = "/ds/{data_source_id}";
    private static final Logger LOG = LoggerFactory.getLogger(AnalyticSessionsHandler.class);

    /**
     * Builds the before and after maps put into modification events; created without its own
     * authorization check because patch authorizes the whole update first.
     */
    private final ModPropertiesUtil<AnalyticSessionInfo, AnalyticSession> modUtil;
    private final AnalyticSessionTranslator translator;
    private final EventReporting eventReporting;
    /**
     * Built once here; each request asks it for a new paging instance, so query state is never
     * shared between requests.
     */
    private final SerenityPagingHelper.Factory<AnalyticSession, AnalyticSessionInfo> pagingFactory;

    private final DataStore datastore;
    private final Authorization auth;
    private final ProductInformation prodInfo;
    /**
     * Empty when no licensing service is present, in which case post and delete skip the
     * usage-count updates.
     */
    private final Optional<Licensing> licensing;

    @Inject
    public AnalyticSessionsHandler(final Authorization auth,
                                   final DataStore datastore,
                                   final EventReporting eventReporting,
                                   final SerenityPagingHelper pagingHelper,
                                   final AnalyticSessionTranslator translator,
                                   final ProductInformation prodInfo,
                                   final Optional<Licensing> licensing) {
        super();
        this.translator = translator;
        this.eventReporting = eventReporting;
        this.datastore = datastore;
        this.auth = auth;
        this.prodInfo = prodInfo;
        this.licensing = licensing;
        // The paging factory keys stored records by AnalyticSessionInfo's ID field and takes its
        // sortable fields and query filters from the two enums.
        this.pagingFactory = pagingHelper.newFactory(AnalyticSessionInfo.class,
                AnalyticSessionInfo.Field.ID,
                AnalyticSession.FieldEnum.class,
                AnalyticSessionQueryEnum.class);
        this.modUtil = ModPropertiesUtil.createWithNoAuthCheck(AnalyticSession.FieldEnum.class, translator::translate);
    }

    @GET
    public AnalyticSessions getAll(@Context final UriInfo requestCtx) {

        // The paging instance is created from the request's query parameters and the calling user
        // before the read block opens.
        final SerenityPagingHelper.Instance<AnalyticSession, AnalyticSessionInfo> pagingInstance = pagingFactory.newInstance(requestCtx, auth.getContextUser());

        try (final Resource readBlock = datastore.beginReadOnlyBlock()) {
            final AnalyticSessions.Builder builder = AnalyticSessions.builder();
            // Restrictions must join the query before getResults runs, otherwise sessions the user
            // may not see would be returned.
            auth.getAnalyticSessionRestrictions().ifPresent(r -> pagingInstance.getQuery().addOperation(r));
            pagingInstance.getResults().stream()
                    .map(translator::translate)
                    .forEach(builder::addAnalyticSessions);
            // The link to add a session is included only when the caller may create one, so
            // clients can tell from the response whether posting is allowed.
            if (auth.isPermissible(ResourceTypeEnum.ANALYTIC_SESSION, CrudOperationEnum.CREATE)) {
                builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_ADD_ANALYTIC_SESSION,
                        UriBuilder.fromUri(PATH).build(RequestContext.getVersion()));
            }
            return builder.collectionHeader(pagingInstance.buildHeader()).build();
        }
    }

    /**
     * Checks read permission on one stored session, passing the record, its id and the id of its
     * analytic device so the check can look at the device as well as the session.
     */
    private boolean canRead(AnalyticSessionInfo info) {
        return auth.isPermissible(ResourceTypeEnum.ANALYTIC_SESSION,
                info,
                info.getId(),
                info.getAnalyticDevice().getId(),
                CrudOperationEnum.READ);
    }

    @GET
    @Path("/{analytic_session_id}")
    public AnalyticSession get(@PathParam("analytic_session_id") String id) {

        try (final Resource readBlock = datastore.beginReadOnlyBlock()) {
            // An unknown id fails as NotFound before any permission check runs.
            final AnalyticSessionInfo info = checkIsPresent(datastore.getById(AnalyticSessionInfo.class, id), NotFound);
            checkAuthorization(canRead(info));
            return translator.translate(info);
        }
    }

    /**
     * Lists one data source's sessions, paged like getAll, but each entry carries only id, source
     * and data encoding id (see buildAnalyticSession) rather than the full translation.
     */
    @GET
    @Path(DATASOURCE_PATH)
    @Produces("application/vnd.meldavik.resource+json")
    public SerenityResource getAnalyticSessionsForDataSource(@Context final UriInfo uri,
                                                             @PathParam("data_source_id") String dataSourceId) {
        final SerenityPagingHelper.Instance<AnalyticSession, AnalyticSessionInfo> pagingInstance = pagingFactory.newInstance(uri, auth.getContextUser());
        Query<AnalyticSessionInfo> query = pagingInstance.getQuery();

        try (final Resource readBlock = datastore.beginReadOnlyBlock()) {
            // A missing data_source_id fails as BadRequest, while an id with no stored data source
            // fails as NotFound just below.
            checkIsPresent(Optional.ofNullable(dataSourceId), BadRequest);

            final DataSourceInfo dataSource = checkIsPresent(datastore.getById(DataSourceInfo.class, dataSourceId), NotFound);

            // The data source filter and any authorization restrictions are both added to the
            // paging query before results are read, so paging counts and headers reflect only
            // matching sessions.
            final Operation<AnalyticSessionInfo> filter = AnalyticSessionInfo.Field.DATA_SOURCE.isEqualTo(dataSource);
            query.addOperation(filter);
            auth.getAnalyticSessionRestrictions().ifPresent(r -> query.addOperation(r));

            final AnalyticSessions.Builder builder = AnalyticSessions.builder();
            pagingInstance.getResults().stream()
                    .map(this::buildAnalyticSession)
                    .forEach(builder::addAnalyticSessions);

            return builder.collectionHeader(pagingInstance.buildHeader()).build();
        }
    }

    /**
     * Creates a session after license, input, device and permission checks, and answers 201
     * Created with the new session's URI.
     */
    @POST
    public Response post(NewAnalyticSession newResource) {

        // Creation is allowed only when the license check accepts one of the VXPRO, VXCORE or
        // VXANALYTICS product types.
        checkLicense(LicensingGuard.check(ProductType.VXPRO, ProductType.VXCORE, ProductType.VXANALYTICS));

        checkNotNull(newResource, BadRequest, "Must provide a new resource");

        try (final DbTransaction tx = datastore.beginReadWriteTransaction()) {
            final Optional<DeviceInfo> device;
            final Optional<DataSourceInfo> dataSource;
            // On a VXANALYTICS product the device is the product's own device and no data source
            // is stored, so the request's device and data source ids are ignored; other products
            // take both ids from the request and must name an existing data source.
            if (prodInfo.getProductType() == ProductType.VXANALYTICS) {
                device = datastore.getById(DeviceInfo.class, prodInfo.getDeviceId());
                dataSource = Optional.empty();
            } else {
                device = datastore.getById(DeviceInfo.class, newResource.getDeviceId());
                dataSource = datastore.getById(DataSourceInfo.class, newResource.getDataSourceId());
                check(dataSource.isPresent(), SerenityCode.INVALID_VALUE);
            }
            // A missing device fails with INVALID_VALUE naming device_id, and the device must also
            // be an ANALYTIC_SERVER.
            checkIsPresent(device, serenityErrorThrower(SerenityCode.INVALID_VALUE, "device_id"));

            check(device.get().getType() == DeviceTypeEnum.ANALYTIC_SERVER, SerenityCode.INVALID_VALUE);

            // Create permission is checked against the target device's id, since no session record
            // exists yet.
            checkAuthorization(auth.isPermissible(ResourceTypeEnum.ANALYTIC_SESSION,
                    device.get().getId(),
                    CrudOperationEnum.CREATE));

            LOG.debug("Received request to create: {}", newResource);
            // Evaluate licensing limits
            licensing.ifPresent(
                    licensingService -> licensingService.evaluateCreationOfAnalyticSessionAndUpdateUsedCountIfNeeded());
            //Translate resources
            AnalyticSessionInfo info = translator.translate(newResource, dataSource, device.get());

            //Insert and broadcast if successful
            datastore.insert(info);
            // The event is reported only after the commit, so a failed commit never produces an
            // ADMIN_ANALYTIC_SESSION_ADDED event.
            tx.commitAndClose();

            final Map<EventPropertyKey, Object> eventProps = new HashMap<>();
            addBaseProps(info, eventProps);
            eventReporting.report(InternalSituationTypeEnum.ADMIN_ANALYTIC_SESSION_ADDED, eventProps);
            return Response.created(createUriForSingleSession(info.getId())).build();
        }
    }

    @PATCH
    @Path("/{analytic_session_id}")
    @Consumes("application/vnd.meldavik.patch+json")
    public Response patch(@PathParam("analytic_session_id") String id,
                          AnalyticSession.Patch patch) {
        // A missing body is rejected as BadRequest before any transaction is opened.
        checkNotNull(patch, BadRequest, "Must provide a patch");

        LOG.debug("Patching: {}", patch);
        try (final DbTransaction tx = datastore.beginReadWriteTransaction()) {

            final AnalyticSessionInfo existing = checkIsPresent(datastore.getById(AnalyticSessionInfo.class, id), NotFound);

            checkAuthorization(auth.isPermissible(ResourceTypeEnum.ANALYTIC_SESSION,
                    existing,
                    id,
                    existing.getAnalyticDevice().getId(),
                    CrudOperationEnum.UPDATE));
            // The reverse patch and change map are built before translator.patch modifies
            // existing, so the MOD_ORIGINAL entry holds the values as they were before this
            // update.
            final Map<String, Object> reversePatch = modUtil.buildReversePatch(existing, patch);
            final Map<EventPropertyKey, Object> eventProps = new HashMap<>();
            eventProps.put(EventPropertyKey.MOD_ORIGINAL, reversePatch);
            eventProps.put(EventPropertyKey.MOD_CHANGES, modUtil.buildModChanges(patch));
            translator.patch(patch, existing);

            // Base properties are read after patching, so the event carries the session's data
            // source as it stands after the update.
            addBaseProps(existing, eventProps);
            tx.commitAndClose();
            eventReporting.report(InternalSituationTypeEnum.ADMIN_ANALYTIC_SESSION_MODIFIED, eventProps);
        }

        return Response.noContent().build();
    }

    @DELETE
    @Path("/{analytic_session_id}")
    public void delete(@PathParam("analytic_session_id") String id) {
        // A missing id is treated as NotFound rather than BadRequest.
        checkNotNull(id, NotFound, "ID must be provided");

        try (final DbTransaction tx = datastore.beginReadWriteTransaction()) {
            final AnalyticSessionInfo info = checkIsPresent(datastore.getById(AnalyticSessionInfo.class, id), NotFound);

            checkAuthorization(auth.isPermissible(ResourceTypeEnum.ANALYTIC_SESSION,
                    info,
                    id,
                    info.getAnalyticDevice().getId(),
                    CrudOperationEnum.DELETE));

            LOG.info("Deleting AnalyticSession with id [{}].", id);

            // The licensing service is evaluated before the removal, regardless of whether remove
            // succeeds.
            licensing.ifPresent(
                    licensingService -> licensingService.evaluateDeletionOfAnalyticSessionAndUpdateUsedCountIfNeeded());
            // Commit and the ADMIN_ANALYTIC_SESSION_REMOVED event happen only when remove returns
            // true; otherwise the transaction closes uncommitted and the request still ends
            // without error.
            if (datastore.remove(info)) {
                LOG.info("The AnalyticSession with id [{}] is deleted", id);
                final Map<EventPropertyKey, Object> eventProps = new HashMap<>();
                addBaseProps(info, eventProps);
                tx.commitAndClose();
                eventReporting.report(InternalSituationTypeEnum.ADMIN_ANALYTIC_SESSION_REMOVED, eventProps);
            }
        }
    }

    /**
     * Fills the properties every session event shares: always the session id, plus the data source
     * id and name when present. For example, a session with no data source yields only
     * ANALYTIC_SESSION_ID, and one whose data source has no name gets an id but no
     * DATA_SOURCE_NAME.
     */
    private void addBaseProps(AnalyticSessionInfo info,
                              Map<EventPropertyKey, Object> eventProps) {
        eventProps.put(EventPropertyKey.ANALYTIC_SESSION_ID, info.getId());
        info.getDataSource().ifPresent(dataSource -> {
            eventProps.put(EventPropertyKey.DATA_SOURCE_ID, dataSource.getId());
            dataSource.getName().ifPresent(name -> eventProps.put(EventPropertyKey.DATA_SOURCE_NAME, name));
        });
    }

    /**
     * Builds a reduced representation for the per-data-source listing; absent optional values
     * become null on the builder.
     */
    private AnalyticSession buildAnalyticSession(AnalyticSessionInfo analyticSession) {
        return AnalyticSession.builder()
                .dataEncodingId(analyticSession.getDataEncodingId().orElse(null))
                .id(analyticSession.getId())
                .source(analyticSession.getSource().orElse(null))
                .build();
    }

    /**
     * Builds the data source listing URI; with version v5 and id ds1 it yields
     * /system/v5/analyticsessions/ds/ds1.
     */
    public static URI createUriForSingleDataSource(String dataSourceId) {
        return UriBuilder.fromUri(PATH)
                .path(DATASOURCE_PATH)
                .build(RequestContext.getVersion(), dataSourceId);
    }

    public static URI createBehaviorsUri(AnalyticSessionInfo obj) {
        return AnalyticBehaviorsHandler.createUriForSessionBehaviors(obj);
    }

    public static URI createDataSourceUri(DataSourceInfo obj) {
        return DataSourcesHandler.createUriForDataSourceById(obj.getId());
    }

    /**
     * Points at the device that runs the session, using the analytic device's id.
     */
    public static URI createDeviceUri(AnalyticSessionInfo obj) {
        return DevicesHandler.createUriForSingleDevice(obj.getAnalyticDevice().getId());
    }

    /**
     * With version v5 and id s1 this yields /system/v5/analyticsessions/s1; post uses it for the
     * Location header of the created session.
     */
    public static URI createUriForSingleSession(String id) {
        return UriBuilder.fromPath(PATH).path("/{analytic_session_id}").build(RequestContext.getVersion(), id);
    }

    /**
     * Links to the session collection filtered by device through a device_id query parameter,
     * rather than to a sub-path.
     */
    public static URI createSessionsUriForDevice(DeviceInfo info) {
        return UriBuilder.fromPath(PATH)
                .queryParam("device_id", info.getId()).build(RequestContext.getVersion());
    }
}
