/*
 * Serves the REST resource for recording schedules and their triggers under /system/schedules. It
 * handles paged listing, single reads, creation, patching and deletion, linking and unlinking data
 * sources, and adding, patching and deleting triggers. Each write opens a read-write datastore
 * transaction, loads and mutates the ScheduleInfo or ScheduleTriggerInfo entity, and commits; only
 * then does it tell ScheduleManager to refresh or drop the schedule, and for most writes it
 * reports an admin event with the schedule id, name and before/after values. Reads use a read-only
 * block and convert entities to API objects through translateSchedule and
 * translateScheduleTrigger, which also attach hypermedia links. The trigger limits, the event list
 * and the 16-trigger cap are shared by the create and patch paths, and start must run after
 * injection because it builds the paging factory from the injected datastore and paging handler.
 */
package com.meldavik.vms.serenity.handler.config;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Range;
import com.google.inject.Inject;
import com.meldavik.camera.driver.api.DriverNotFoundException;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.driver.management.api.NoSuchDeviceException;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.scheduling.api.ScheduleManager;
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.MultiStatusResponseBuilder;
import com.meldavik.vms.serenity.handler.common.ReversePatchBuilder;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.handler.paging.AdvancedPagingSessionFactory;
import com.meldavik.vms.serenity.handler.paging.PagingHandler;
import com.meldavik.vms.serenity.queryfilter.UltraFilter;
import com.meldavik.vms.serenity.queryfilter.enums.ScheduleQueryEnum;
import com.meldavik.vms.serenity.translator.DataSourceTranslator;
import com.meldavik.vms.serenity.types.CollectionHeader;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.LimitObject;
import com.meldavik.vms.serenity.types.LimitString;
import com.meldavik.vms.serenity.types.NewSchedule;
import com.meldavik.vms.serenity.types.NewScheduleTrigger;
import com.meldavik.vms.serenity.types.RecordFramerateEnum;
import com.meldavik.vms.serenity.types.ResourceRef;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.Resources;
import com.meldavik.vms.serenity.types.Schedule;
import com.meldavik.vms.serenity.types.ScheduleActionEnum;
import com.meldavik.vms.serenity.types.ScheduleTrigger;
import com.meldavik.vms.serenity.types.Schedules;
import com.meldavik.vms.serenity.types.SerenityLinks;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.serenity.types.SerenityResourceRefs;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.collections.Comparators;
import com.meldavik.vms.util.collections.ImmutableListCollector;
import com.meldavik.vms.util.log.AlwaysLogger;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.ScheduleInfo;
import com.meldavik.vms.vxs.db.types.ScheduleTriggerInfo;
import com.meldavik.vms.vxs.db.types.SystemInfo;
import com.meldavik.vms.vxs.db.types.TimeTableInfo;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.joda.time.DateTime;
import org.slf4j.Logger;

import static com.meldavik.vms.serenity.SerenityRelationEnum.EDIT;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_ADD_SCHEDULE;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_ADD_SCHEDULE_TRIGGER;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_DELETE;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_LINK;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_RESOURCES;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_UNLINK;
import static com.meldavik.vms.serenity.SerenityRelationEnum.SELF;
import static com.meldavik.vms.serenity.handler.common.Preconditions.BadRequest;
import static com.meldavik.vms.serenity.handler.common.Preconditions.NotFound;
import static com.meldavik.vms.serenity.handler.common.Preconditions.checkCondition;
import static com.meldavik.vms.serenity.handler.common.Preconditions.checkIsPresent;
import static com.meldavik.vms.serenity.handler.common.Preconditions.checkLength;
import static com.meldavik.vms.serenity.handler.common.Preconditions.checkNotNull;
import static com.meldavik.vms.serenity.handler.common.Preconditions.checkValid;
import static com.meldavik.vms.serenity.handler.common.Preconditions.serenityErrorThrower;
import static com.meldavik.vms.serenity.types.SerenityCode.CONFLICT;
import static com.meldavik.vms.serenity.types.SerenityCode.INVALID_VALUE;
import static org.slf4j.LoggerFactory.getLogger;

/**
 * Mounted at PATH. The sub-path constants below are relative to it, and the static createUriFor
 * methods build the same paths for the links and Location headers this handler returns.
 */
@Path(SchedulesHandler.PATH)
@Authorized({ResourceTypeEnum.SCHEDULE, ResourceTypeEnum.SCHEDULE_TRIGGER})
@SystemLink(SerenityRelationEnum.MELDAVIK_REL_SCHEDULES)
@Component
public class SchedulesHandler implements RestSingleton {

    // Base of every URI built here, so a change moves all links and Location headers together.
    public static final String PATH = "/system/schedules";
    private static final Logger LOG = getLogger(SchedulesHandler.class);

    // Templates resolved by JAX-RS on the handler methods and by UriBuilder.build in the URI
    // factories; the placeholder names must match the PathParam names.
    private static final String SCHEDULE_ID_TEMPLATE = "/{schedule_id}";
    private static final String ADD_SCHEDULE_PATH = "/add_schedule";
    private static final String RESOURCES_PATH = "/{schedule_id}/resources";
    private static final String LINK_PATH = "/{schedule_id}/link";
    private static final String UNLINK_PATH = "/{schedule_id}/unlink";
    private static final String ADD_SCHEDULE_TRIGGER_PATH = "/{schedule_id}/add_trigger";
    // The trigger id comes before the schedule id. Trigger "t1" of schedule "s1" is
    // /system/schedules/schedule_trigger/t1/s1, and createUriForSingleScheduleTrigger binds its
    // arguments in that order.
    private static final String SCHEDULE_TRIGGER_PATH = "/schedule_trigger/{id}/{schedule_id}";

    // Closed range, so both ends are allowed: 0 and 30 pass, while 31 and -1 are rejected as
    // INVALID_VALUE on pre_trigger.
    private static final Range<Integer> preTriggerRange = Range.closed(0, 30);
    // Closed range: 300 passes, 301 is rejected as INVALID_VALUE on post_trigger.
    private static final Range<Integer> postTriggerRange = Range.closed(0, 300);

    // Event type strings a trigger may name. They are sent with every collection page, and both
    // trigger paths reject an event outside this list while still allowing a null event.
    private static final ImmutableList<String> availableEvents = Stream.of(
            InternalSituationTypeEnum.ANALYTIC_MOTION,
            InternalSituationTypeEnum.SYSTEM_ALARM_ACTIVE,
            InternalSituationTypeEnum.ANALYTIC_ADAPTIVE_MOTION,
            InternalSituationTypeEnum.ANALYTIC_ABANDONED_OBJECT,
            InternalSituationTypeEnum.ANALYTIC_DIRECTIONAL_MOTION,
            InternalSituationTypeEnum.ANALYTIC_LOITERING,
            InternalSituationTypeEnum.ANALYTIC_OBJECT_COUNT,
            InternalSituationTypeEnum.ANALYTIC_OBJECT_REMOVAL,
            InternalSituationTypeEnum.ANALYTIC_SABOTAGE,
            InternalSituationTypeEnum.ANALYTIC_STOPPED_VEHICLE)
            .map(InternalSituationTypeEnum::getType)
            .collect(ImmutableListCollector.create());

    // One shared factory that turns request query parameters into a filter over Schedule fields;
    // getSchedules makes a fresh instance per request.
    private static final UltraFilter<Schedule, ScheduleInfo> filterFactory =
            UltraFilter.create(Schedule.FieldEnum.class, ScheduleQueryEnum.class);

    // All of these are set by the Inject setters. pagingFactory is the exception: start builds it
    // from datastore and pagingHandler.
    private DataSourceTranslator translator;
    private ScheduleManager scheduleManager;
    private DataStore datastore;
    private EventReporting eventReporting;
    private Authorization auth;
    private PagingHandler pagingHandler;
    private AdvancedPagingSessionFactory<Schedule, ScheduleInfo> pagingFactory;

    // Yields /system/schedules/add_schedule, advertised by buildLinks.
    public static URI createUriForAddSchedule() {
        return UriBuilder.fromUri(PATH)
                .path(ADD_SCHEDULE_PATH)
                .build();
    }

    // Binds the id into the template, so "s1" gives /system/schedules/s1/link.
    public static URI createUriForLink(String scheduleId) {
        return UriBuilder.fromUri(PATH)
                .path(LINK_PATH)
                .build(scheduleId);
    }

    public static URI createUriForUnLink(String scheduleId) {
        return UriBuilder.fromUri(PATH)
                .path(UNLINK_PATH)
                .build(scheduleId);
    }

    public static URI createUriForResources(String scheduleId) {
        return UriBuilder.fromUri(PATH)
                .path(RESOURCES_PATH)
                .build(scheduleId);
    }

    // Appends the id as a path segment instead of binding a template; "s1" gives
    // /system/schedules/s1, the URI matched by SCHEDULE_ID_TEMPLATE.
    public static URI createUriForSingleSchedule(String scheduleId) {
        return UriBuilder.fromUri(PATH)
                .path(scheduleId)
                .build();
    }

    // Trigger id first, schedule id second, matching the placeholder order in
    // SCHEDULE_TRIGGER_PATH.
    public static URI createUriForSingleScheduleTrigger(String scheduleTriggerId, String scheduleId) {
        return UriBuilder.fromUri(PATH)
                .path(SCHEDULE_TRIGGER_PATH)
                .build(scheduleTriggerId, scheduleId);
    }

    // Gives /system/schedules/{id}/add_trigger, advertised only on local schedules by
    // buildScheduleLinks.
    public static URI createUriForAddScheduleTrigger(String scheduleId) {
        return UriBuilder.fromUri(PATH)
                .path(ADD_SCHEDULE_TRIGGER_PATH)
                .build(scheduleId);
    }

    // Setter injection. datastore and pagingHandler must be bound before start, because start
    // passes both to the paging factory.
    @Inject
    public void setDataStore(DataStore datastore) {
        this.datastore = datastore;
    }

    @Inject
    public void setDataSourceTranslator(DataSourceTranslator translator) {
        this.translator = translator;
    }

    @Inject
    public void bindScheduleManager(ScheduleManager scheduleManager) {
        this.scheduleManager = scheduleManager;
    }

    @Inject
    public void bindEventReporting(EventReporting eventReporting) {
        this.eventReporting = eventReporting;
    }

    @Inject
    public void bindAuthorization(Authorization auth) {
        this.auth = auth;
    }

    @Inject
    public void bindPagingHandler(PagingHandler pagingHandler) {
        this.pagingHandler = pagingHandler;
    }

    // Called by the paging factory for each page. It adds the page's schedules and header, plus
    // the available event list and the collection links; buildLinks reads the datastore to decide
    // those links.
    private Schedules finalizeCollection(List<Schedule> schedules, CollectionHeader header) {
        Schedules.Builder builder = Schedules.builder().addSchedules(schedules).collectionHeader(header);
        builder.addAvailableEvents(availableEvents)
                .addLinks(buildLinks());
        return builder.build();
    }

    // Builds the paging factory, keyed on SCHEDULE_ID. Its translator lambda ignores its first
    // argument and wraps translateSchedule in Optional.of, so every listed entity yields a result
    // unless translateSchedule throws.
    @Activate
    public void start() {
        pagingFactory = AdvancedPagingSessionFactory.builder(ScheduleInfo.Field.SCHEDULE_ID,
                (u, sch) -> Optional.of(translateSchedule(sch)))
                .withSessionManager(pagingHandler)
                .withDataStore(datastore, ScheduleInfo.class)
                .withFinalizer(this::finalizeCollection)
                .build();
    }

    // Reads one schedule by id. A missing id becomes a 404, and translateSchedule can also throw
    // NotFoundException when the entity has no schedule id.
    @GET
    @Path(SCHEDULE_ID_TEMPLATE)
    @Produces("application/vnd.meldavik.resource+json")
    public Schedule getSchedule(
            @PathParam("schedule_id") String scheduleId
    ) throws DataStoreException {
        // The read-only block is closed by try-with-resources on every exit, including the thrown
        // NotFoundException.
        try (Resource r = datastore.beginReadOnlyBlock()) {
            Optional<ScheduleInfo> scheduleInfo = datastore.getById(ScheduleInfo.class, scheduleId);
            if (!scheduleInfo.isPresent()) {
                throw new NotFoundException();
            }
            return translateSchedule(scheduleInfo.get());
        }
    }

    // Patches a local schedule. The entity is loaded, a reverse patch is recorded for the event,
    // fields are applied in place, and the change is committed; the manager refresh and the event
    // come afterwards.
    @PATCH
    @Path(SCHEDULE_ID_TEMPLATE)
    @Produces("application/vnd.meldavik.resource+json")
    @Consumes("application/vnd.meldavik.patch+json")
    public Response updateSchedule(
            @PathParam("schedule_id") String scheduleId,
            @PatchReader.Validate(Schedule.FieldEnum.class) Schedule.Patch patchSchedule
    ) throws DataStoreException {
        // A request with no patch body fails as BadRequest before any transaction is opened.
        checkNotNull(patchSchedule, BadRequest, "Must provide a patch");

        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            ScheduleInfo existing = datastore.getById(ScheduleInfo.class, scheduleId).orElse(null);
            // An unknown id returns 404 directly; try-with-resources still closes the transaction,
            // and no commit is made.
            if (existing == null) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }

            // A schedule that names a recorder device is refused as NotFound, so only schedules
            // without one can be patched here.
            checkCondition(!existing.getRecorderDevice().isPresent(), NotFound, "Not a local schedule");

            // Build event details before patching
            Map<EventPropertyKey, Object> props = getEventProperties(existing);

            // The reverse patch must be taken from existing before buildPatchedSchedule runs,
            // because that call mutates the same object and the old values would be lost.
            ReversePatchBuilder<ScheduleInfo, Schedule> rpb =
                    ReversePatchBuilder.create(Schedule.FieldEnum.class, s -> Optional.of(translateSchedule(s)));
            props.put(EventPropertyKey.MOD_ORIGINAL, rpb.buildReversePatch(existing, patchSchedule));
            props.put(EventPropertyKey.MOD_CHANGES, patchSchedule.toMap());

            // Returns the same object as existing, now changed, with lastModified set to now.
            ScheduleInfo patchedSchedule = buildPatchedSchedule(existing, patchSchedule);
            // Commit comes before the explicit close, and both come before the refresh and the
            // report. Any exception earlier in the method means neither the manager nor the event
            // reporter is called.
            tx.commit();

            tx.close();
            scheduleManager.refreshSchedule(patchedSchedule);

            // The event carries SCHEDULE_ID, SCHEDULE_NAME when set, MOD_ORIGINAL as the reverse
            // patch, and MOD_CHANGES as the patch map.
            eventReporting.report(InternalSituationTypeEnum.ADMIN_SCHEDULE_MODIFIED, props);
        }
        return Response.noContent().build();
    }

    // Looks the trigger up by its own id only; the schedule_id path value is not consulted. The
    // view is built against the schedule the trigger itself belongs to.
    @GET
    @Path(SCHEDULE_TRIGGER_PATH)
    @Produces("application/vnd.meldavik.resource+json")
    public ScheduleTrigger getScheduleTrigger(
            @PathParam("schedule_id") String scheduleId,
            @PathParam("id") String scheduleTriggerId
    ) throws DataStoreException {
        try (Resource r = datastore.beginReadOnlyBlock()) {
            Optional<ScheduleTriggerInfo> scheduleTriggerInfo = datastore.getById(ScheduleTriggerInfo.class, scheduleTriggerId);
            if (!scheduleTriggerInfo.isPresent()) {
                throw new NotFoundException();
            }
            return translateScheduleTrigger(scheduleTriggerInfo.get(), scheduleTriggerInfo.get().getSchedule());
        }
    }

    // Deletes a trigger. It snapshots the schedule's trigger list, detaches and removes the
    // trigger, commits, notifies the manager with both ids, and reports the before and after
    // lists.
    @DELETE
    @Path(SCHEDULE_TRIGGER_PATH)
    @Consumes("application/vnd.meldavik.resource+json")
    public Response deleteScheduleTrigger(
            @PathParam("schedule_id") String scheduleId,
            @PathParam("id") String scheduleTriggerId
    ) throws DataStoreException {
        AlwaysLogger.log("Deleting schedule trigger: {}", scheduleTriggerId);
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            LOG.info("Deleting schedule trigger: {}", scheduleTriggerId);

            // Both the schedule and the trigger must exist, or the request fails as NotFound
            // before anything is changed.
            ScheduleInfo scheduleInfo = checkIsPresent(datastore.getById(ScheduleInfo.class, scheduleId), NotFound);
            ScheduleTriggerInfo trigger = checkIsPresent(datastore.getById(ScheduleTriggerInfo.class, scheduleTriggerId), NotFound);

            // The before-state is the translated trigger list, taken while the trigger is still
            // attached.
            Map<String, Object> modOriginal = ImmutableMap.of("schedule_triggers",
                    translateSchedule(scheduleInfo).getScheduleTriggers());
            // The trigger is detached from the schedule's collection before the entity itself is
            // removed.
            scheduleInfo.removeScheduleTriggers(trigger);
            // If remove reports false, the response is 404 and no commit is called on that path.
            if (datastore.remove(trigger)) {
                tx.commitAndClose();
                scheduleManager.onDeleteScheduleTrigger(scheduleId, scheduleTriggerId);

                // Translating the same schedule again after the removal gives the after-state. For
                // example, with triggers a and b, deleting a gives MOD_ORIGINAL [a, b] and
                // MOD_CHANGES [b].
                Map<String, Object> modChanges = ImmutableMap.of("schedule_triggers",
                        translateSchedule(scheduleInfo).getScheduleTriggers());

                Map<EventPropertyKey, Object> props = getEventProperties(scheduleInfo);
                props.put(EventPropertyKey.MOD_ORIGINAL, modOriginal);
                props.put(EventPropertyKey.MOD_CHANGES, modChanges);
                eventReporting.report(InternalSituationTypeEnum.ADMIN_SCHEDULE_MODIFIED, props);

                return Response.noContent().build();
            }
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    // Patches a trigger found by its id alone; the schedule_id in the path is not bound here. The
    // trigger's own schedule is used for the local check, the timestamp and the event.
    @PATCH
    @Path(SCHEDULE_TRIGGER_PATH)
    @Consumes("application/vnd.meldavik.patch+json")
    public Response updateScheduleTrigger(
            @PathParam("id") String scheduleTriggerId,
            @PatchReader.Validate(ScheduleTrigger.FieldEnum.class) ScheduleTrigger.Patch patch
    ) throws DataStoreException {
        // A missing patch body is a BadRequest, raised before the transaction opens.
        checkNotNull(patch, BadRequest, "Must provide a patch");
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            LOG.debug("Patching schedule trigger: {}", patch);

            ScheduleTriggerInfo existing = datastore.getById(ScheduleTriggerInfo.class, scheduleTriggerId).orElse(null);
            if (existing == null) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }

            // Snapshot of the owning schedule's triggers, taken before buildPatchedScheduleTrigger
            // mutates the entity.
            Map<String, Object> modOriginal = ImmutableMap.of("schedule_triggers",
                    translateSchedule(existing.getSchedule()).getScheduleTriggers());

            // Triggers of a schedule that names a recorder device are refused as NotFound.
            checkCondition(!existing.getSchedule().getRecorderDevice().isPresent(),
                    NotFound, "Not a local schedule");

            // Applies the patch to existing in place and returns the same object, so
            // existing.getSchedule() afterwards reflects the patched trigger.
            ScheduleTriggerInfo scheduleTrigger = buildPatchedScheduleTrigger(existing, patch);
            // Update schedule last modified time
            scheduleTrigger.getSchedule().setLastModified(DateTime.now());

            // Committed before the manager refresh and the event, so a validation failure in the
            // patch step leaves both uncalled.
            tx.commitAndClose();
            scheduleManager.refreshScheduleTrigger(scheduleTrigger);

            // Re-translating the same, now patched, schedule gives MOD_CHANGES, the full trigger
            // list after the patch.
            Map<String, Object> modChanges = ImmutableMap.of("schedule_triggers",
                    translateSchedule(existing.getSchedule()).getScheduleTriggers());

            Map<EventPropertyKey, Object> props = getEventProperties(scheduleTrigger.getSchedule());
            props.put(EventPropertyKey.MOD_ORIGINAL, modOriginal);
            props.put(EventPropertyKey.MOD_CHANGES, modChanges);
            eventReporting.report(InternalSituationTypeEnum.ADMIN_SCHEDULE_MODIFIED, props);

            return Response.noContent().build();
        }
    }

    // Builds a filter from the query parameters and the context user, then returns the first page.
    // The paging factory from start translates each entity and finalizes the page with
    // finalizeCollection.
    @GET
    @Produces("application/vnd.meldavik.resource+json")
    public SerenityResource getSchedules(
            @Context UriInfo requestCtx
    ) throws DataStoreException {
        UltraFilter<Schedule, ScheduleInfo>.Instance filter = filterFactory.newInstance(requestCtx, auth.getContextUser());
        return pagingFactory.getFirstPage(filter);
    }

    // Lists the data sources linked to a schedule, each converted by the translator. A data source
    // the translator returns empty for is left out, so the list can be shorter than the schedule's
    // links.
    @GET
    @Path(RESOURCES_PATH)
    @Produces("application/vnd.meldavik.resource+json")
    public Resources getScheduleDeviceAssignments(
            @Context UriInfo requestCtx,
            @PathParam("schedule_id") String scheduleId
    ) throws DataStoreException, NoSuchDeviceException, DriverNotFoundException {
        try (Resource r = datastore.beginReadOnlyBlock()) {
            ImmutableList.Builder<SerenityResource> serenityResourcesListBuilder = ImmutableList.builder();
            Optional<ScheduleInfo> scheduleInfo = datastore.getById(ScheduleInfo.class, scheduleId);

            if (!scheduleInfo.isPresent()) {
                throw new NotFoundException();
            }

            scheduleInfo.get().getDataSources().forEach(ds -> translator.translate(ds).ifPresent(serenityResourcesListBuilder::add));

            Resources resources = Resources.builder().addResources(serenityResourcesListBuilder.build()).build();

            return resources;
        }
    }

    // Creates a schedule and its triggers in one transaction. It validates the request, refuses on
    // a failover monitor and on a taken id, inserts the schedule, attaches the triggers, commits,
    // refreshes the manager, reports ADMIN_SCHEDULE_ADDED and returns 201 with the new URI.
    @POST
    @Path(ADD_SCHEDULE_PATH)
    @Consumes("application/vnd.meldavik.resource+json")
    public Response addSchedule(NewSchedule newSchedule) throws DataStoreException {
        LOG.info("Adding new schedule {}", newSchedule);
        checkNotNull(newSchedule, BadRequest, "Must provide a NewSchedule");
        // An absent name is checked as the empty string; the limit is 64.
        checkLength(newSchedule.getName().orElse(""), 64, "name");
        // Each trigger's limits are checked before the count. An absent value is checked as 0,
        // which is in range, while a pre_trigger of 45 fails with INVALID_VALUE on pre_trigger.
        newSchedule.getScheduleTriggers().forEach(st -> {
            checkCondition( postTriggerRange.contains(st.getPostTrigger().orElse(0)),
                    serenityErrorThrower(INVALID_VALUE, "post_trigger"), "Limit exceeded");
            checkCondition( preTriggerRange.contains(st.getPreTrigger().orElse(0)),
                    serenityErrorThrower(INVALID_VALUE, "pre_trigger"), "Limit exceeded");
        });
        // Up to 16 triggers pass here; a 17th is a BadRequest.
        checkCondition(newSchedule.getScheduleTriggers().size() <= 16, BadRequest, "Too many triggers");

        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            // Reads the storage record marked LOCAL. If failover is enabled on it, the request is
            // refused as NotFound.
            DataStorageInfo recorder = datastore.readOne(DataStorageInfo.class,
                    DataStorageInfo.Field.LOCAL.isEqualTo(true)).orElse(null);
            checkCondition(!recorder.isFailoverEnabled(), NotFound,
                    "Cannot add schedule to failover monitor");

            // A client-supplied id must not match an existing schedule, or the request fails with
            // CONFLICT on id. With no id, a random UUID string is used.
            if (newSchedule.getId().isPresent()) {
                checkCondition(!datastore.getById(ScheduleInfo.class, newSchedule.getId().get()).isPresent(),
                        serenityErrorThrower(CONFLICT, "id"),
                        "Schedule with that id already exists");
            }

            // A schedule of this recorder carries no recorder device; only schedules mirrored from
            // a recorder this one monitors for failover name theirs.
            ScheduleInfo scheduleInfo = ScheduleInfo.builder()
                    .action(newSchedule.getAction())
                    .allDataSources(newSchedule.isAllDataSources().orElse(false))
                    .id(newSchedule.getId().orElse(UUID.randomUUID().toString()))
                    .name(newSchedule.getName().orElse(null)).build();
            // The inserted entity returned by the datastore replaces the local one, and triggers
            // are attached to that returned entity.
            scheduleInfo = datastore.insert(scheduleInfo);
            // translateNewScheduleTrigger validates the event, timetable id and timeout. A failure
            // throws before the commit below, so the new schedule is not committed.
            for (NewScheduleTrigger nst : newSchedule.getScheduleTriggers()) {
                scheduleInfo.addScheduleTriggers(translateNewScheduleTrigger(nst).schedule(scheduleInfo).build());
            }
            // The event for a new schedule carries only the id and name, with no MOD_ORIGINAL or
            // MOD_CHANGES.
            tx.commit();

            tx.close();
            scheduleManager.refreshSchedule(scheduleInfo);
            eventReporting.report(InternalSituationTypeEnum.ADMIN_SCHEDULE_ADDED, getEventProperties(scheduleInfo));
            return Response.created(createUriForSingleSchedule(scheduleInfo.getId())).build();
        }
    }

    // Links data sources to a schedule and answers with a per-ref multi-status. A known id is a
    // success, while an unknown id is an INVALID_VALUE entry on id.
    @POST
    @Path(LINK_PATH)
    @Consumes("application/vnd.meldavik.resource+json")
    public Response linkResourcesToSchedule(
            @PathParam("schedule_id") String scheduleId,
            SerenityResourceRefs resourceRefs
    ) throws DataStoreException {
        checkNotNull(resourceRefs, BadRequest, "Must provide ResourceRefs");
        LOG.info("Linking resources refs to schedule: {}", resourceRefs);
        MultiStatusResponseBuilder builder = new MultiStatusResponseBuilder();
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {

            ScheduleInfo scheduleInfo = checkIsPresent(datastore.getById(ScheduleInfo.class, scheduleId), NotFound);
            // Set once any ref matches. If none matches, nothing is committed and the manager is
            // not refreshed, but the multi-status with its errors is still returned.
            boolean dirty = false;
            for (ResourceRef resourceRef : resourceRefs.getRefs()) {
                DataSourceInfo dataSourceInfo = datastore.getById(DataSourceInfo.class, resourceRef.getResourceRefId()).orElse(null);
                if (dataSourceInfo != null) {
                    scheduleInfo.addDataSources(dataSourceInfo);
                    builder.addSuccess();
                    dirty = true;
                } else {
                    builder.addErrorResponse(INVALID_VALUE, "id",
                            "No such data source: " + resourceRef.getResourceRefId());
                }
            }

            // lastModified is bumped and the manager refreshed only when at least one data source
            // was added. No admin event is reported for linking.
            if (dirty) {
                // Update schedule last modified time and commit
                scheduleInfo.setLastModified(DateTime.now());
                tx.commitAndClose();

                scheduleManager.refreshSchedule(scheduleInfo);
            }

            return builder.build();
        }
    }

    // Unlinks data sources. Unknown ids are skipped without error, and the method always commits,
    // bumps lastModified and refreshes the manager, even when the list is empty or nothing was
    // removed. No admin event is reported.
    @POST
    @Path(UNLINK_PATH)
    @Consumes("application/vnd.meldavik.resource+json")
    public Response unlinkResourcesFromSchedule(
            @PathParam("schedule_id") String scheduleId,
            SerenityResourceRefs resourceRefs
    ) throws DataStoreException {
        checkNotNull(resourceRefs, BadRequest, "Must provide ResourceRefs");
        LOG.info("Unlinking resources refs to schedule: {}", resourceRefs);
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {

            ScheduleInfo sch = checkIsPresent(datastore.getById(ScheduleInfo.class, scheduleId), NotFound);
            for (ResourceRef resourceRef : resourceRefs.getRefs()) {
                Optional<DataSourceInfo> dataSourceInfo = datastore.getById(DataSourceInfo.class, resourceRef.getResourceRefId());
                if (dataSourceInfo.isPresent()) {
                    sch.removeDataSources(dataSourceInfo.get());
                }
            }

            // Update schedule last modified time
            sch.setLastModified(DateTime.now());
            tx.commitAndClose();

            scheduleManager.refreshSchedule(sch);

            return Response.noContent().build();
        }
    }

    // Adds one trigger to an existing schedule. Limits and the null body are checked before the
    // transaction; the schedule's existence and trigger count are checked inside it.
    @POST
    @Path(ADD_SCHEDULE_TRIGGER_PATH)
    @Consumes("application/vnd.meldavik.resource+json")
    public Response addTriggerToSchedule(
            @PathParam("schedule_id") String scheduleId,
            NewScheduleTrigger newScheduleTrigger
    ) throws DataStoreException {
        checkNotNull(newScheduleTrigger, BadRequest, "Must provide a NewScheduleTrigger");
        // An absent post_trigger or pre_trigger is checked as 0 and passes. A post_trigger of 301
        // fails with INVALID_VALUE on post_trigger.
        checkCondition( postTriggerRange.contains(newScheduleTrigger.getPostTrigger().orElse(0)),
                serenityErrorThrower(INVALID_VALUE, "post_trigger"), "Limit exceeded");
        checkCondition( preTriggerRange.contains(newScheduleTrigger.getPreTrigger().orElse(0)),
                serenityErrorThrower(INVALID_VALUE, "pre_trigger"), "Limit exceeded");
        LOG.info("Adding new schedule trigger: {}", newScheduleTrigger);
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            ScheduleInfo scheduleInfo = checkIsPresent(datastore.getById(ScheduleInfo.class, scheduleId), NotFound);
            // The existing count must be below 16. With 15 triggers the add succeeds and makes 16;
            // with 16 it is a BadRequest.
            checkCondition(scheduleInfo.getScheduleTriggers().size() < 16, BadRequest, "Too many triggers");
            // Validates the event, timetable id and timeout and returns an unbuilt builder, so the
            // schedule can be set below before build.
            ScheduleTriggerInfo.Builder scheduleTriggerInfoBuilder = translateNewScheduleTrigger(newScheduleTrigger);

            // The before-snapshot is taken before the new trigger is attached.
            Map<String, Object> modOriginal = ImmutableMap.of("schedule_triggers",
                    translateSchedule(scheduleInfo).getScheduleTriggers());

            // The owning schedule is set on the builder before build, and the trigger is then
            // added to the schedule's collection.
            scheduleTriggerInfoBuilder.schedule(scheduleInfo);
            ScheduleTriggerInfo trigger = scheduleTriggerInfoBuilder.build();

            scheduleInfo.addScheduleTriggers(trigger);

            // Update schedule last modified time
            scheduleInfo.setLastModified(DateTime.now());
            tx.commitAndClose();

            // The manager refresh runs only after the commit, and only for the new trigger.
            scheduleManager.refreshScheduleTrigger(trigger);

            Map<String, Object> modChanges = ImmutableMap.of("schedule_triggers",
                    translateSchedule(scheduleInfo).getScheduleTriggers());

            Map<EventPropertyKey, Object> props = getEventProperties(scheduleInfo);
            props.put(EventPropertyKey.MOD_ORIGINAL, modOriginal);
            props.put(EventPropertyKey.MOD_CHANGES, modChanges);
            eventReporting.report(InternalSituationTypeEnum.ADMIN_SCHEDULE_MODIFIED, props);
            // The Location header points at the new trigger, with the trigger id then the schedule
            // id, as in SCHEDULE_TRIGGER_PATH.
            return Response.created(createUriForSingleScheduleTrigger(trigger.getId(), scheduleId)).build();
        }
    }

    // Deletes a schedule by id. It loads the entity first, removes it, commits, tells the manager
    // and reports ADMIN_SCHEDULE_REMOVED.
    @DELETE
    @Path(SCHEDULE_ID_TEMPLATE)
    @Consumes("application/vnd.meldavik.resource+json")
    public Response deleteSchedule(@PathParam("schedule_id") String scheduleId) throws DataStoreException {
        AlwaysLogger.log("Deleting schedule: {}", scheduleId);
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            // Loaded before removal so the event properties can still be read from it afterwards;
            // a missing id is NotFound.
            ScheduleInfo scheduleInfo = checkIsPresent(datastore.getById(ScheduleInfo.class, scheduleId), NotFound);

            // If removeById reports false, the response is 404 and no commit is called.
            if (datastore.removeById(ScheduleInfo.class, scheduleId)) {
                tx.commit();

                tx.close();
                scheduleManager.onDeleteSchedule(scheduleId);

                eventReporting.report(InternalSituationTypeEnum.ADMIN_SCHEDULE_REMOVED, getEventProperties(scheduleInfo));

                return Response.noContent().build();
            }
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    /**
     *
     * @param scheduleInfo - data store entity object
     * @return map of scheduleId and ScheduleName
     */
    private Map<EventPropertyKey, Object> getEventProperties(ScheduleInfo scheduleInfo) {
        // A mutable HashMap, because the modify paths add MOD_ORIGINAL and MOD_CHANGES to it.
        // SCHEDULE_NAME is left out when the schedule has no name.
        Map<EventPropertyKey, Object> propertiesMap = new HashMap<>();

        propertiesMap.put(EventPropertyKey.SCHEDULE_ID, scheduleInfo.getId());
        scheduleInfo.getName().ifPresent(sname ->  propertiesMap.put(EventPropertyKey.SCHEDULE_NAME, sname));
        return propertiesMap;
    }

    // Converts an entity to the API Schedule and throws NotFoundException when getScheduleId is
    // empty. Callers such as the paging translator and the event snapshots can therefore fail with
    // 404.
    private Schedule translateSchedule(ScheduleInfo scheduleInfo) {
        if (!scheduleInfo.getScheduleId().isPresent()) {
            throw new NotFoundException();
        }

        // systemId is taken from the recorder device's system when there is one; otherwise it
        // falls back to SystemIdProvider.getSystemId.
        Schedule.Builder scheduleBuilder = Schedule.builder().lastModified(scheduleInfo.getLastModified())
                .systemId(scheduleInfo.getRecorderDevice().flatMap(DeviceInfo::getSystem).map(SystemInfo::getId)
                        .orElseGet(SystemIdProvider::getSystemId))
                .action(scheduleInfo.getAction())
                .allDataSources(scheduleInfo.isAllDataSources())
                .id(scheduleInfo.getId())
                .name(scheduleInfo.getName().orElse(null))
                .addLinks(buildScheduleLinks(scheduleInfo));

        // Triggers are sorted by id, so the before and after lists in events, and repeated reads,
        // come out in the same order.
        scheduleInfo.getScheduleTriggers().stream()
                .sorted(Comparators.forField(ScheduleTriggerInfo::getId))
                .forEach(scheduleTriggerInfo -> scheduleBuilder.addScheduleTriggers(
                        translateScheduleTrigger(scheduleTriggerInfo, scheduleInfo))
        );

        return scheduleBuilder.build();
    }

    // Applies a schedule patch in place to existing and returns it. It throws NotFoundException
    // when there is no schedule id and always sets lastModified to now, even when the patch sets
    // nothing.
    ScheduleInfo buildPatchedSchedule(ScheduleInfo existing, Schedule.Patch patchSchedule)
            throws DataStoreException {
        if (!existing.getScheduleId().isPresent()) {
            throw new NotFoundException();
        }

        // The action changes only when the patch holds a value, so an action sent as null leaves
        // the stored one as is.
        if (patchSchedule.getAction().isPresent() ) {
            ScheduleActionEnum scheduleActionTypeEnum = patchSchedule.getAction().get();
            existing.setAction(scheduleActionTypeEnum);
        }

        // Unlike the action, the name follows the set flag: an explicit null clears it.
        if (patchSchedule.isNameSet()) {
            existing.setName(patchSchedule.getName().orElseNull());
        }

        // A null allDataSources is stored as false.
        if (patchSchedule.isAllDataSourcesSet()) {
            existing.setAllDataSources(patchSchedule.isAllDataSources().orElse(false));
        }

        // Update schedule last modified time
        existing.setLastModified(DateTime.now());

        return existing;
    }

    // Builds the API view of a trigger. The times it is active in are its time table, named by
    // id; absent timeout, pre_trigger and post_trigger are shown as 0.
    private ScheduleTrigger translateScheduleTrigger(ScheduleTriggerInfo scheduleTriggerInfo, ScheduleInfo scheduleInfo) {
        // Limits describe the fields for the client. The "event" limit is always added, and
        // "event_properties" is added only when the trigger has no event properties.
        ScheduleTrigger.Builder scheduleTriggerBuilder = ScheduleTrigger.builder();
        ImmutableMap.Builder<String, SerenityResource> limitsBuilder = ImmutableMap.builder();
        scheduleTriggerInfo.getTimeTable().ifPresent(timeTable -> scheduleTriggerBuilder.timetableId(timeTable.getId()));
        scheduleTriggerBuilder.event(scheduleTriggerInfo.getEvent().orElse(null));
        scheduleTriggerBuilder.eventInactive(scheduleTriggerInfo.getEventInactive().orElse(null));
        scheduleTriggerBuilder.action(scheduleTriggerInfo.getAction());
        limitsBuilder.put("event", LimitString.builder().fieldName("event").build());
        if (scheduleTriggerInfo.getEventProperties().isPresent()) {
            scheduleTriggerBuilder.eventProperties(scheduleTriggerInfo.getEventProperties().get());
        } else {
            limitsBuilder.put("event_properties",
                    LimitObject.builder().fieldName("event_properties").build());
        }
        scheduleTriggerBuilder.framerate(scheduleTriggerInfo.getFramerate());
        scheduleTriggerBuilder.timeout(scheduleTriggerInfo.getTimeout().orElse(0));
        scheduleTriggerBuilder.preTrigger(scheduleTriggerInfo.getPreTrigger().orElse(0));
        scheduleTriggerBuilder.postTrigger(scheduleTriggerInfo.getPostTrigger().orElse(0));
        // Links need the schedule as well as the trigger, because the trigger URI embeds both ids
        // and the edit and delete links depend on the schedule.
        scheduleTriggerBuilder.addLinks(buildScheduleTriggerLinks(scheduleTriggerInfo, scheduleInfo));
        scheduleTriggerBuilder.id(scheduleTriggerInfo.getId());
        scheduleTriggerBuilder.addLimits(limitsBuilder.build());
        return scheduleTriggerBuilder.build();
    }

    // Applies a trigger patch in place and returns the same object; the variable named as a
    // builder is existing itself. Each field changes only when its set flag is on, and a failed
    // check throws before the caller commits.
    ScheduleTriggerInfo buildPatchedScheduleTrigger(
            ScheduleTriggerInfo existing,
            ScheduleTrigger.Patch patch
    ) throws DataStoreException {
        ScheduleTriggerInfo scheduleTriggerInfoBuilder = existing;

        // A null timeout is checked as 0 and passes, then is stored as null, which clears it. A
        // timeout of 301 fails on "timeout".
        if (patch.isTimeoutSet()) {
            checkValid(patch.getTimeout().orElse(0) <= 300, "timeout", "Timeout must be <= 300");
            scheduleTriggerInfoBuilder.setTimeout(patch.getTimeout().orElseNull());
        }

        // A null id clears the time table through timeTableOf. An id with no matching time table
        // fails as INVALID_VALUE on timetable_id.
        if (patch.isTimetableIdSet()) {
            scheduleTriggerInfoBuilder.setTimeTable(timeTableOf(Optional.ofNullable(patch.getTimetableId().orElseNull())));
        }

        if (patch.isEventInactiveSet()) {
            scheduleTriggerInfoBuilder.setEventInactive(patch.getEventInactive().orElseNull());
        }

        // The event is stored and then checked. An unsupported value throws, so the caller's
        // commit is never reached; null is allowed.
        if (patch.isEventSet()) {
            String event = patch.getEvent().orElseNull();
            scheduleTriggerInfoBuilder.setEvent(event);
            checkValid(event == null || availableEvents.contains(event),
                    "event", "Unsupported event: " + event);
        }

        // A null framerate is stored as NORMAL.
        if (patch.isFramerateSet()) {
            RecordFramerateEnum framerate = patch.getFramerate().orElse(RecordFramerateEnum.NORMAL);
            scheduleTriggerInfoBuilder.setFramerate(framerate);
        }

        if (patch.isEventPropertiesSet()) {
            OptionallySet<Map<String, Object>> propsOpt = patch.getEventProperties();
            scheduleTriggerInfoBuilder.setEventProperties(propsOpt.orElseNull());
        }

        // A null pre_trigger is stored as 0, not cleared, which differs from timeout. A value of
        // 31 fails with INVALID_VALUE on pre_trigger.
        if (patch.isPreTriggerSet()) {
            int value = patch.getPreTrigger().orElse(0);
            checkCondition(preTriggerRange.contains(value),
                    serenityErrorThrower(INVALID_VALUE, "pre_trigger"),
                    "pre_trigger limited to [0,30]");
            scheduleTriggerInfoBuilder.setPreTrigger(value);
        }

        // Same rule with the 0 to 300 range: null becomes 0, and 301 is rejected.
        if (patch.isPostTriggerSet()) {
            int value = patch.getPostTrigger().orElse(0);
            checkCondition(postTriggerRange.contains(value),
                    serenityErrorThrower(INVALID_VALUE, "post_trigger"),
                    "post_trigger limited to [0,300]");
            scheduleTriggerInfoBuilder.setPostTrigger(value);
        }

        return scheduleTriggerInfoBuilder;
    }

    // Returns an unbuilt builder so the caller can attach the owning schedule before build. A
    // trigger without a time table is active at all times, and a missing framerate defaults to
    // NORMAL.
    private ScheduleTriggerInfo.Builder translateNewScheduleTrigger(NewScheduleTrigger newScheduleTrigger) throws DataStoreException {
        ScheduleTriggerInfo.Builder scheduleTriggerInfoBuilder = ScheduleTriggerInfo.builder();
        // A timetable id that matches no time table throws INVALID_VALUE on timetable_id, while an
        // absent id leaves the time table null.
        scheduleTriggerInfoBuilder.timeTable(timeTableOf(newScheduleTrigger.getTimetableId()));
        scheduleTriggerInfoBuilder.eventInactive(newScheduleTrigger.getEventInactive().orElse(null));

        String event = newScheduleTrigger.getEvent().orElse(null);
        scheduleTriggerInfoBuilder.event(event);
        // Only events in availableEvents, or none at all, are accepted; anything else fails on
        // "event".
        checkValid(event == null || availableEvents.contains(event),
                "event", "Unsupported event: " + event);

        scheduleTriggerInfoBuilder.framerate(
                newScheduleTrigger.getFramerate().orElse(RecordFramerateEnum.NORMAL));

        scheduleTriggerInfoBuilder.eventProperties(newScheduleTrigger.getEventProperties().orElse(null));
        // An absent id becomes a random UUID string. No existence check on the id is made here.
        scheduleTriggerInfoBuilder.id(newScheduleTrigger.getId().orElse(UUID.randomUUID().toString()));

        // Absent pre_trigger, post_trigger and timeout values are left unset on the builder, and
        // translateScheduleTrigger later shows them as 0.
        newScheduleTrigger.getPostTrigger().ifPresent(pt -> {
            checkValid(postTriggerRange.contains(pt),
                    "post_trigger", "post_trigger limited to [0,300]");
            scheduleTriggerInfoBuilder.postTrigger(pt);
        });

        newScheduleTrigger.getPreTrigger().ifPresent(pt -> {
            checkValid(preTriggerRange.contains(pt),
                    "pre_trigger", "pre_trigger limited to [0,30]");
            scheduleTriggerInfoBuilder.preTrigger(pt);
        });

        // Only an upper limit of 300 is checked here, so 300 passes and 301 fails on "timeout".
        newScheduleTrigger.getTimeout().ifPresent(timeout -> {
            checkValid(timeout <= 300, "timeout", "Invalid value for timeout: " + timeout);
            scheduleTriggerInfoBuilder.timeout(timeout);
        });

        return scheduleTriggerInfoBuilder;
    }

    // A trigger names its time table by id; an id that matches no time table is an invalid value.
    private TimeTableInfo timeTableOf(Optional<String> timetableId) {
        // Empty input gives null, meaning no time table. A present id is looked up, and a miss
        // throws the INVALID_VALUE error.
        return timetableId.map(id -> checkIsPresent(datastore.getById(TimeTableInfo.class, id),
                serenityErrorThrower(INVALID_VALUE, "timetable_id"))).orElse(null);
    }

    // Collection links for a page. A recorder whose LOCAL storage record has failover enabled gets
    // no links; otherwise only the add_schedule link is offered. A LOCAL record must exist for get
    // to succeed.
    private ImmutableMap<SerenityRelationEnum, URI> buildLinks() throws DataStoreException {
        boolean failoverEnabled = datastore.readOne(DataStorageInfo.class,
                DataStorageInfo.Field.LOCAL.isEqualTo(true)).get().isFailoverEnabled();

        if (failoverEnabled) {
            return ImmutableMap.of();
        }

        return SerenityLinks.<SerenityRelationEnum, URI>builder()
                .put(MELDAVIK_REL_ADD_SCHEDULE, createUriForAddSchedule())
                .build();
    }

    // SELF is always present. EDIT and DELETE, both pointing at the same trigger URI, are added
    // only when the schedule names no recorder device.
    private ImmutableMap<SerenityRelationEnum, URI> buildScheduleTriggerLinks(
            ScheduleTriggerInfo scheduleTriggerInfo, ScheduleInfo scheduleInfo) {
        URI triggerUri =
                createUriForSingleScheduleTrigger(scheduleTriggerInfo.getId(), scheduleInfo.getId());
        ImmutableMap.Builder<SerenityRelationEnum, URI> builder = SerenityLinks.builder();
        builder.put(SELF, triggerUri);

        if (!scheduleInfo.getRecorderDevice().isPresent()) {
            builder.put(EDIT, triggerUri).put(MELDAVIK_REL_DELETE, triggerUri);
        }

        return builder.build();
    }

    // SELF and RESOURCES are always present. Edit, delete, link, unlink and add-trigger links are
    // added only for a schedule without a recorder device. For id "s1" these are
    // /system/schedules/s1, /system/schedules/s1/link, /system/schedules/s1/unlink and
    // /system/schedules/s1/add_trigger.
    private ImmutableMap<SerenityRelationEnum, URI> buildScheduleLinks(ScheduleInfo scheduleInfo) {
        String id = scheduleInfo.getId();
        ImmutableMap.Builder<SerenityRelationEnum, URI> builder = SerenityLinks.builder();
        builder.put(SELF, createUriForSingleSchedule(id))
                .put(MELDAVIK_REL_RESOURCES, createUriForResources(id));
        if (!scheduleInfo.getRecorderDevice().isPresent()) {
            builder.put(EDIT, createUriForSingleSchedule(id))
                    .put(MELDAVIK_REL_DELETE, createUriForSingleSchedule(id))
                    .put(MELDAVIK_REL_LINK, createUriForLink(id))
                    .put(MELDAVIK_REL_UNLINK, createUriForUnLink(id))
                    .put(MELDAVIK_REL_ADD_SCHEDULE_TRIGGER, createUriForAddScheduleTrigger(id));
        }
        return builder.build();
    }
}
