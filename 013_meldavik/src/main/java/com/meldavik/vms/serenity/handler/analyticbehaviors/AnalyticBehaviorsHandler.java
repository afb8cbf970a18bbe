/*
 * Serves REST endpoints for analytic behaviors nested under one analytic session: list, fetch,
 * create, patch and delete. Each request opens a read-only block or a read-write transaction on
 * the datastore, loads the records it needs, and checks permission against the device of the
 * behavior's owning session. The translator converts between stored behavior records and API types
 * in both directions. Create, patch and a successful delete commit first and then report an admin
 * event carrying the behavior id and, when present, its name. Static helpers build collection and
 * item URIs from the same path template.
 */
package com.meldavik.vms.serenity.handler.analyticbehaviors;

import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.LicensingGuard;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.ModPropertiesUtil;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.handler.paging.SerenityPagingHelper;
import com.meldavik.vms.serenity.queryfilter.enums.AnalyticBehaviorQueryEnum;
import com.meldavik.vms.serenity.translator.AnalyticBehaviorTranslator;
import com.meldavik.vms.serenity.types.AnalyticBehavior;
import com.meldavik.vms.serenity.types.AnalyticBehaviors;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.NewAnalyticBehavior;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.AnalyticBehaviorInfo;
import com.meldavik.vms.vxs.db.types.AnalyticSessionInfo;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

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

@Component
@Path(AnalyticBehaviorsHandler.PATH)

@Authorized(ResourceTypeEnum.ANALYTIC_BEHAVIOR)

@Consumes("application/vnd.meldavik.resource+json")
@Produces("application/vnd.meldavik.resource+json")
public class AnalyticBehaviorsHandler implements RestSingleton {
    /**
     * Template with two variables, filled in order by build(version, sessionId); for example
     * build("v1", "s1") gives /system/v1/analyticsessions/s1/analyticbehaviors.
     */
    static final String PATH = "/system/{version}/analyticsessions/{analytic_session_id}/analyticbehaviors";

    private static final Logger LOG = LoggerFactory.getLogger(AnalyticBehaviorsHandler.class);

    /**
     * Built once in the constructor; each list request takes its own instance from it, so paging
     * state is not shared between requests.
     */
    private final SerenityPagingHelper.Factory<AnalyticBehavior, AnalyticBehaviorInfo> pagingFactory;
    /**
     * Used only by patch, to record original values and the change list for the modification
     * event; translator::translate turns a stored record into its API form.
     */
    private final ModPropertiesUtil<AnalyticBehaviorInfo, AnalyticBehavior> modUtil;
    private final EventReporting eventReporting;
    private final AnalyticBehaviorTranslator translator;
    private final DataStore datastore;
    private final Authorization auth;

    /**
     * The paging helper is not kept; it is used only to build the paging factory, keyed on the
     * record's ID field.
     */
    @Inject
    public AnalyticBehaviorsHandler(
                    Authorization auth,
                    DataStore datastore,
                    EventReporting eventReporting,
                    SerenityPagingHelper pagingHelper,
                    AnalyticBehaviorTranslator translator
    ) {
        this.eventReporting = eventReporting;
        this.translator = translator;
        this.datastore = datastore;
        this.auth = auth;

        pagingFactory = pagingHelper.newFactory(
                        AnalyticBehaviorInfo.class,
                        AnalyticBehaviorInfo.Field.ID,
                        AnalyticBehavior.FieldEnum.class,
                        AnalyticBehaviorQueryEnum.class
        );
        modUtil = ModPropertiesUtil.createWithNoAuthCheck(AnalyticBehavior.FieldEnum.class, translator::translate);
    }

    @GET
    public AnalyticBehaviors getAll(@Context UriInfo requestCtx, @PathParam("analytic_session_id") String analyticSessionId) {
        SerenityPagingHelper.Instance<AnalyticBehavior, AnalyticBehaviorInfo> pagingInstance = pagingFactory.newInstance(
                requestCtx, auth.getContextUser()
        );

        Query<AnalyticBehaviorInfo> query = pagingInstance.getQuery();
        // Limits results to behaviors whose session id equals the path value; an id matching no
        // session simply matches no behaviors, so the list is empty rather than an error.
        query.addOperation(AnalyticBehaviorInfo.Field.ANALYTIC_SESSION.join(AnalyticSessionInfo.Field.ID.isEqualTo(analyticSessionId)));

        try (Resource rx = datastore.beginReadOnlyBlock()) {
            // Appended inside the read block and before getResults, so any per-user restriction
            // narrows the fetched page; an empty Optional adds nothing.
            auth.getAnalyticBehaviorRestrictions().ifPresent(restriction -> pagingInstance.getQuery().addOperation(restriction));

            AnalyticBehaviors.Builder builder = AnalyticBehaviors.builder();
            pagingInstance.getResults()
                          .stream()
                          .map(behaviorInfo -> translator.translate(behaviorInfo))
                          .forEach(builder::addAnalyticBehaviors);

            // The add link is offered only when the session exists and the caller may create
            // behaviors for that session's device; a missing session maps to false, so no link.
            if (datastore.getById(AnalyticSessionInfo.class, analyticSessionId)
                    .map(session -> auth.isPermissible(ResourceTypeEnum.ANALYTIC_BEHAVIOR,
                            session.getAnalyticDevice().getId(), CrudOperationEnum.CREATE))
                    .orElse(false)) {
                // The link points at this collection URI itself, which is where POST creates a new
                // behavior.
                builder.addLinks(
                        SerenityRelationEnum.MELDAVIK_REL_ADD_ANALYTIC_BEHAVIOR,
                                UriBuilder.fromUri(PATH).build(RequestContext.getVersion(), analyticSessionId)
                );
            }

            // The paging header comes from the same instance that ran the query, so it describes
            // exactly these results.
            return builder.collectionHeader(pagingInstance.buildHeader())
                    .build();
        }
    }

    /**
     * Read permission is decided from the record, its id and the device id reached through its
     * session; the record must have a session with a device or this call fails.
     */
    private boolean canRead(AnalyticBehaviorInfo info) {
        return auth.isPermissible(
                        ResourceTypeEnum.ANALYTIC_BEHAVIOR,
                        info,
                        info.getId(),
                        info.getAnalyticSession().getAnalyticDevice().getId(),
                        CrudOperationEnum.READ
        );
    }

    @GET
    @Path("/{analytic_behavior_id}")
    public AnalyticBehavior get(@PathParam("analytic_behavior_id") String id) {
        try (Resource rx = datastore.beginReadOnlyBlock()) {
            // An unknown id ends with NotFound before any permission check runs.
            AnalyticBehaviorInfo info = SerenityPreconditions.checkIsPresent(
                    datastore.getById(AnalyticBehaviorInfo.class, id),
                    SerenityPreconditions.NotFound
            );
            SerenityPreconditions.checkAuthorization(canRead(info));
            return translator.translate(info);
        }
    }

    @POST
    public Response post(
                @PathParam("analytic_session_id") String analyticSessionId,
                NewAnalyticBehavior newResource
    ) {
        // The license check runs before the body is examined or the datastore is touched.
        SerenityPreconditions.checkLicense(LicensingGuard.check(
                ProductInformation.ProductType.VXPRO,
                ProductInformation.ProductType.VXCORE,
                ProductInformation.ProductType.VXANALYTICS
            ));

        // A missing body is rejected as BadRequest; validate then checks its contents before any
        // transaction opens.
        SerenityPreconditions.checkNotNull(newResource, SerenityPreconditions.BadRequest, "Must provide a new resource");
        newResource.validate();
        LOG.debug("Received request to create: {}", newResource);

        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            // An unknown parent session is treated as a bad request, unlike the NotFound used when
            // a behavior id is unknown.
            AnalyticSessionInfo session = SerenityPreconditions.checkIsPresent(
                    datastore.getById(AnalyticSessionInfo.class, analyticSessionId),
                    SerenityPreconditions.BadRequest
            );

            // Create permission is checked against the session's device id, as in getAll.
            SerenityPreconditions.checkAuthorization(auth.isPermissible(
                            ResourceTypeEnum.ANALYTIC_BEHAVIOR,
                            session.getAnalyticDevice().getId(),
                            CrudOperationEnum.CREATE
            ));

            // The new record is linked to the loaded session; its id is read back from it after
            // insert for the event and the Location header.
            AnalyticBehaviorInfo info = translator.translate(newResource, session);
            datastore.insert(info);

            Map<EventPropertyKey, Object> eventProps = new HashMap<>();
            addBaseProps(info, eventProps);

            // Committing before reporting means an event is sent only for a stored behavior; if
            // the commit throws, no event is reported.
            tx.commitAndClose();
            eventReporting.report(InternalSituationTypeEnum.ADMIN_ANALYTIC_BEHAVIOR_ADDED, eventProps);

            // Answers 201 Created with the new item's URI in the Location header.
            return Response.created(createSelfUri(analyticSessionId, info.getId())).build();
        }
    }

    /**
     * The id is always added; the name key is added only when the record has a name, so listeners
     * must allow it to be absent.
     */
    private void addBaseProps(AnalyticBehaviorInfo info, Map<EventPropertyKey, Object> eventProps) {
        eventProps.put(EventPropertyKey.ANALYTIC_BEHAVIOR_ID, info.getId());
        info.getName().ifPresent(name -> eventProps.put(EventPropertyKey.ANALYTIC_BEHAVIOR_NAME, name));
    }

    /**
     * Fills the three template values in order: API version, session id, behavior id.
     */
    private URI createSelfUri(String sessionId, String behaviorId) {
        return UriBuilder.fromPath(PATH)
            .path("/{analytic_behavior_id}")
            .build(RequestContext.getVersion(), sessionId, behaviorId);
    }

    @PATCH
    @Path("/{analytic_behavior_id}")
    @Consumes("application/vnd.meldavik.patch+json")
    public Response patch(
            @PathParam("analytic_behavior_id") String id,
            AnalyticBehavior.Patch patch
    ) {
        // A missing patch body is rejected as BadRequest, and validate runs before the database is
        // opened.
        SerenityPreconditions.checkNotNull(patch, SerenityPreconditions.BadRequest, "Must provide a patch");
        patch.validate();
        LOG.debug("Patching: {}", patch);

        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {

            AnalyticBehaviorInfo existing = SerenityPreconditions.checkIsPresent(
                    datastore.getById(AnalyticBehaviorInfo.class, id),
                    SerenityPreconditions.NotFound
            );
            SerenityPreconditions.checkAuthorization(auth.isPermissible(
                            ResourceTypeEnum.ANALYTIC_BEHAVIOR,
                            existing,
                            id,
                            existing.getAnalyticSession().getAnalyticDevice().getId(),
                            CrudOperationEnum.UPDATE
            ));

            // Must be computed before translator.patch applies the changes to existing; afterwards
            // the original values would no longer be there to record.
            Map<String, Object> reversePatch = modUtil.buildReversePatch(existing, patch);

            Map<EventPropertyKey, Object> eventProps = new HashMap<>();
            eventProps.put(EventPropertyKey.MOD_ORIGINAL, reversePatch);
            eventProps.put(EventPropertyKey.MOD_CHANGES, modUtil.buildModChanges(patch));

            // No separate save call follows; the changes reach the store through the record loaded
            // in this transaction and the commit below.
            translator.patch(patch, existing);
            tx.commitAndClose();

            // Base properties are read after patching, so the reported name is the updated one
            // when the patch changed it.
            addBaseProps(existing, eventProps);
            eventReporting.report(InternalSituationTypeEnum.ADMIN_ANALYTIC_BEHAVIOR_MODIFIED, eventProps);
        }

        // Answers 204 No Content; the patched resource is not returned.
        return Response.noContent().build();
    }

    @DELETE
    @Path("/{analytic_behavior_id}")
    public void delete(@PathParam("analytic_behavior_id") String id) {
        // A null id is reported as NotFound rather than BadRequest.
        SerenityPreconditions.checkNotNull(id, SerenityPreconditions.NotFound, "ID must be provided");
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            AnalyticBehaviorInfo info = SerenityPreconditions.checkIsPresent(
                datastore.getById(AnalyticBehaviorInfo.class, id),
                SerenityPreconditions.NotFound
            );

            SerenityPreconditions.checkAuthorization(auth.isPermissible(
                            ResourceTypeEnum.ANALYTIC_BEHAVIOR,
                            info,
                            id,
                            info.getAnalyticSession().getAnalyticDevice().getId(),
                            CrudOperationEnum.DELETE
            ));

            LOG.info("Deleting AnalyticBehavior with id [{}].", id);

            // Commit and the removal event happen only when remove returns true; otherwise the
            // transaction is closed by try-with-resources without commitAndClose, no event is
            // sent, and the method still returns normally.
            if (datastore.remove(info)) {
                LOG.info("The AnalyticBehavior with id [{}] is deleted", id);
                Map<EventPropertyKey, Object> eventProps = new HashMap<>();
                    addBaseProps(info, eventProps);

                    tx.commitAndClose();
                    eventReporting.report(InternalSituationTypeEnum.ADMIN_ANALYTIC_BEHAVIOR_REMOVED, eventProps);
                }
            }
        }

    /**
     * Builds the collection URI for a session so other code can link to its behaviors; it uses the
     * version of the current request.
     */
    public static URI createUriForSessionBehaviors(AnalyticSessionInfo obj) {
        return UriBuilder.fromPath(PATH)
            .build(RequestContext.getVersion(), obj.getId());
    }

    /**
     * Reads the session id from the behavior's own record, so the record's session must be loaded
     * and non-null.
     */
    public static URI createUriForSingleBehavior(AnalyticBehaviorInfo obj) {
        return UriBuilder.fromPath(PATH)
            .path("/{analytic_behavior_id}")
            .build(RequestContext.getVersion(), obj.getAnalyticSession().getId(), obj.getId());
    }
}
