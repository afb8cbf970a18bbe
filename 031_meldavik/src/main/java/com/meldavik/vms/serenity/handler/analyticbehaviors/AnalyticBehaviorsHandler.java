/*
 * Serves REST create, read, list, update and delete calls for the analytic behaviors that belong
 * to one analytic session. Each call opens a read-only block or a read-write transaction on the
 * DataStore, checks authorization against the session's analytic device, and converts between
 * database and API objects with the translator. Write operations commit first and only then report
 * an admin event. The event always carries the behavior ID and, when present, its name. Static
 * helpers build the collection and single-item URIs from PATH and the request's API version.
 */
package com.meldavik.vms.serenity.handler.analyticbehaviors;

import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.LicensingGuard;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbField;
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
import com.meldavik.vms.util.expressions.Operation;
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
     * Its three template variables are filled in order: version, session ID, and, on the
     * single-item paths, the behavior ID.
     */
    static final String PATH = "/system/{version}/analyticsessions/{analytic_session_id}/analyticbehaviors";
    private static final Logger LOG = LoggerFactory.getLogger(AnalyticBehaviorsHandler.class);

    private final SerenityPagingHelper.Factory<AnalyticBehavior, AnalyticBehaviorInfo> pagingFactory;
    private final ModPropertiesUtil<AnalyticBehaviorInfo, AnalyticBehavior> modUtil;
    private final EventReporting eventReporting;
    private final AnalyticBehaviorTranslator translator;
    private final DataStore datastore;
    private final Authorization auth;

    @Inject
    public AnalyticBehaviorsHandler(Authorization auth,
            DataStore datastore,
            EventReporting eventReporting,
            SerenityPagingHelper pagingHelper,
            AnalyticBehaviorTranslator translator) {
        this.eventReporting = eventReporting;
        this.translator = translator;
        this.datastore = datastore;
        this.auth = auth;

        this.pagingFactory = pagingHelper.newFactory(AnalyticBehaviorInfo.class,
                (DbField) AnalyticBehaviorInfo.Field.ID,
                AnalyticBehavior.FieldEnum.class,
                AnalyticBehaviorQueryEnum.class);
        // Converts the current record with translator::translate so patch() can record original
        // and changed values; no field-level authorization is applied here.
        this.modUtil = ModPropertiesUtil.createWithNoAuthCheck(AnalyticBehavior.FieldEnum.class, translator::translate);
    }

    @GET
    public AnalyticBehaviors getAll(@Context UriInfo requestCtx, @PathParam("analytic_session_id") String analyticSessionId) {
        // The paging instance reads paging and filter parameters from the request and scopes them
        // to the calling user.
        final SerenityPagingHelper.Instance<AnalyticBehavior, AnalyticBehaviorInfo>
            pagingInstance     = pagingFactory.newInstance(requestCtx, auth.getContextUser());
        final Query<AnalyticBehaviorInfo> query = pagingInstance.getQuery();

        // Limits the listing to behaviors whose analytic session has the ID from the path.
        query.addOperation((Operation) AnalyticBehaviorInfo.Field.ANALYTIC_SESSION
                .join(AnalyticSessionInfo.Field.ID.isEqualTo(analyticSessionId)));

        try (Resource rx = datastore.beginReadOnlyBlock()) {
            // Any extra restrictions for this user are added before getResults() runs, so they
            // narrow the page that is returned.
            auth.getAnalyticBehaviorRestrictions().ifPresent(o -> pagingInstance.getQuery().addOperation(o));

            AnalyticBehaviors.Builder builder = AnalyticBehaviors.builder();

            pagingInstance.getResults().stream()
                    .map(a -> translator.translate(a))
                    .forEach(builder::addAnalyticBehaviors);

            // The add link is offered only when the session exists and the caller may CREATE
            // behaviors on that session's analytic device; otherwise the list is returned without
            // it.
            if (datastore.getById(AnalyticSessionInfo.class, analyticSessionId).isPresent()
                    && auth.isPermissible(ResourceTypeEnum.ANALYTIC_BEHAVIOR,
                    datastore.getById(AnalyticSessionInfo.class, analyticSessionId).get().getAnalyticDevice().getId(),
                    CrudOperationEnum.CREATE)) {
                builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_ADD_ANALYTIC_BEHAVIOR,
                        UriBuilder.fromUri(PATH).build(RequestContext.getVersion(), analyticSessionId));
            }
            return builder.collectionHeader(pagingInstance.buildHeader()).build();
        }
    }

    /**
     * Checks READ permission on this behavior, using the device reached through its session.
     */
    private boolean canRead(AnalyticBehaviorInfo info) {
        return auth.isPermissible(ResourceTypeEnum.ANALYTIC_BEHAVIOR, info, info.getId(),
                info.getAnalyticSession().getAnalyticDevice().getId(), CrudOperationEnum.READ);
    }

    @GET
    @Path("/{analytic_behavior_id}")
    public AnalyticBehavior get(@PathParam("analytic_behavior_id") String id) {
        try (Resource rx = datastore.beginReadOnlyBlock()) {
            // An unknown ID yields NotFound, and an existing but unreadable one fails the
            // authorization check.
            AnalyticBehaviorInfo info = SerenityPreconditions.checkIsPresent(datastore.getById(AnalyticBehaviorInfo.class, id),
                    SerenityPreconditions.NotFound);
            SerenityPreconditions.checkAuthorization(canRead(info));
            return translator.translate(info);
        }
    }

    @POST
    public Response post(@PathParam("analytic_session_id") String analyticSessionId, NewAnalyticBehavior newResource) {
        // Creation is allowed if the license covers any of the three listed product types; this
        // check runs before the body is validated or any transaction is opened.
        SerenityPreconditions.checkLicense(LicensingGuard.check(
                ProductInformation.ProductType.VXPRO,
                ProductInformation.ProductType.VXCORE,
                ProductInformation.ProductType.VXANALYTICS
        ));
        SerenityPreconditions.checkNotNull(newResource, SerenityPreconditions.BadRequest, "Must provide a new resource");
        newResource.validate();
        LOG.debug("Received request to create: {}", newResource);

        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            // A missing parent session is reported as BadRequest, not NotFound, because the path's
            // session is an input to the new record.
            AnalyticSessionInfo session = SerenityPreconditions.checkIsPresent(datastore.getById(AnalyticSessionInfo.class, analyticSessionId),
                    SerenityPreconditions.BadRequest);

            SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.ANALYTIC_BEHAVIOR,
                    session.getAnalyticDevice().getId(), CrudOperationEnum.CREATE));
            // The translator ties the new record to this session.
            AnalyticBehaviorInfo info = translator.translate(newResource, session);

            datastore.insert(info);

            // report the addition of this behavior as an event
            Map<EventPropertyKey, Object> eventProps = new HashMap<>();
            // Event properties are read from the inserted record, so the ID reported is the stored
            // one.
            addBaseProps(info, eventProps);
            // The commit comes before the report, so an event is only sent for a behavior that was
            // saved.
            tx.commitAndClose();

            eventReporting.report(InternalSituationTypeEnum.ADMIN_ANALYTIC_BEHAVIOR_ADDED, eventProps);
            // Answers 201 with the new behavior's URI as its location.
            return Response.created(createSelfUri(analyticSessionId, info.getId())).build();
        }
    }

    private void addBaseProps(AnalyticBehaviorInfo info, Map<EventPropertyKey, Object> eventProps) {
        eventProps.put(EventPropertyKey.ANALYTIC_BEHAVIOR_ID, info.getId());
        info.getName().ifPresent(n -> eventProps.put(EventPropertyKey.ANALYTIC_BEHAVIOR_NAME, n));
    }

    /**
     * For example, with version v1, session s1 and behavior b1 this yields
     * /system/v1/analyticsessions/s1/analyticbehaviors/b1.
     */
    private URI createSelfUri(String sessionId, String behaviorId) {
        return UriBuilder.fromPath(PATH)
                .path("/{analytic_behavior_id}")
                .build(RequestContext.getVersion(), sessionId, behaviorId);
    }

    @PATCH
    @Path("/{analytic_behavior_id}")
    @Consumes("application/vnd.meldavik.patch+json")
    public Response patch(@PathParam("analytic_behavior_id") String id, AnalyticBehavior.Patch patch) {
        SerenityPreconditions.checkNotNull(patch, SerenityPreconditions.BadRequest, "Must provide a patch");
        patch.validate();
        LOG.debug("Patching: {}", patch);
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            AnalyticBehaviorInfo existing = SerenityPreconditions.checkIsPresent(datastore.getById(AnalyticBehaviorInfo.class, id),
                    SerenityPreconditions.NotFound);

            SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.ANALYTIC_BEHAVIOR,
                    existing, id, existing.getAnalyticSession().getAnalyticDevice().getId(), CrudOperationEnum.UPDATE));

            // Built before translator.patch changes existing, so it holds the values as they were
            // before the update.
            Map<String, Object> reversePatch = modUtil.buildReversePatch(existing, patch);
            Map<EventPropertyKey, Object> eventProps = new HashMap<>();
            eventProps.put(EventPropertyKey.MOD_ORIGINAL, reversePatch);
            eventProps.put(EventPropertyKey.MOD_CHANGES, modUtil.buildModChanges(patch));

            // Applies the patch to the loaded record in place; the commit below saves that change.
            translator.patch(patch, existing);

            tx.commitAndClose();
            // The base properties are read after patching, so a renamed behavior reports its new
            // name.
            addBaseProps(existing, eventProps);
            eventReporting.report(InternalSituationTypeEnum.ADMIN_ANALYTIC_BEHAVIOR_MODIFIED, eventProps);
        }
        // Answers 204 with no body once the change is committed and reported.
        return Response.noContent().build();
    }

    @DELETE
    @Path("/{analytic_behavior_id}")
    public void delete(@PathParam("analytic_behavior_id") String id) {
        // A null ID is reported as NotFound, like an ID that matches no record.
        SerenityPreconditions.checkNotNull(id, SerenityPreconditions.NotFound, "ID must be provided");

        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            AnalyticBehaviorInfo info = SerenityPreconditions.checkIsPresent(datastore.getById(AnalyticBehaviorInfo.class, id),
                    SerenityPreconditions.NotFound);
            SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.ANALYTIC_BEHAVIOR,
                    info, id, info.getAnalyticSession().getAnalyticDevice().getId(), CrudOperationEnum.DELETE));

            LOG.info("Deleting AnalyticBehavior with id [{}].", id);
            // The commit and the REMOVED event happen only when remove returns true; otherwise the
            // transaction is closed without a commit and the call still ends normally.
            if (datastore.remove(info)) {
                LOG.info("The AnalyticBehavior with id [{}] is deleted", id);
                Map<EventPropertyKey, Object> eventProps = new HashMap<>();
                // The properties are taken from the already-loaded record, which stays readable
                // after its removal.
                addBaseProps(info, eventProps);
                tx.commitAndClose();
                eventReporting.report(InternalSituationTypeEnum.ADMIN_ANALYTIC_BEHAVIOR_REMOVED, eventProps);
            }
        }
    }

    /**
     * Builds the collection URI for a session, e.g.
     * /system/v1/analyticsessions/s1/analyticbehaviors when the request's version is v1.
     */
    public static URI createUriForSessionBehaviors(AnalyticSessionInfo obj) {
        return UriBuilder.fromPath(PATH).build(RequestContext.getVersion(), obj.getId());
    }
    /**
     * Builds the URI of one behavior, taking the session ID from the behavior's own session.
     */
    public static URI createUriForSingleBehavior(AnalyticBehaviorInfo obj) {
        return UriBuilder.fromPath(PATH).path("/{analytic_behavior_id}").build(RequestContext.getVersion(), obj.getAnalyticSession().getId(), obj.getId());
    }
}
