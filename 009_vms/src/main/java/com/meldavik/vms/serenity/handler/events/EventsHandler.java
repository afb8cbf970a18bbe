/*
 * Serves the REST resource for system events and also reports internally raised situations as
 * events. Incoming requests acknowledge or silence an event, list events with filtering and
 * paging, read one event, add a client event, purge stored events and caches, or return events
 * whose subscription notifications failed. Internal situations arrive through report or through
 * the event manager listener registered in start, which hands them to a three-thread pool that
 * calls report. report and newEvent both start from buildEventTemplate, fill in source device,
 * user and properties, and pass the result to the EventStateMachine. All of these need the OSGi
 * references bound and start completed first, since start creates the state machine, thread pool
 * and paging factory.
 */
package com.meldavik.vms.serenity.handler.events;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.LicensingGuard;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.FaultUtil;
import com.meldavik.vms.eventing.api.SerenityEvent;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.DateTimeParam;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.handler.paging.AdvancedPagingSessionFactory;
import com.meldavik.vms.serenity.handler.paging.PagingHandler;
import com.meldavik.vms.serenity.handler.paging.PagingSession;
import com.meldavik.vms.serenity.handler.paging.SimplePagingSession;
import com.meldavik.vms.serenity.queryfilter.UltraFilter;
import com.meldavik.vms.serenity.queryfilter.enums.EventQueryEnum;
import com.meldavik.vms.serenity.translator.EventTranslator;
import com.meldavik.vms.serenity.types.AckStateEnum;
import com.meldavik.vms.serenity.types.CollectionHeader;
import com.meldavik.vms.serenity.types.Event;
import com.meldavik.vms.serenity.types.EventAck;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.EventSilence;
import com.meldavik.vms.serenity.types.Events;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.NewEvent;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.serenity.types.Upn;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.debug.LazyString;
import com.meldavik.vms.util.debug.RunningCounter;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.vxs.db.types.AlarmInputInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.EventInfo;
import com.meldavik.vms.vxs.db.types.NotificationInfo;
import com.meldavik.vms.vxs.db.types.RecorderDeviceInfo;
import com.meldavik.vms.vxs.db.types.RoleInfo;
import com.meldavik.vms.vxs.db.types.SituationInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;
import com.meldavik.vms.vxs.db.types.UserUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The event handler is responsible for handling event resource requests
 *
 */
@Authorized(ResourceTypeEnum.EVENT)
@Path("/system/events")
@SystemLink(SerenityRelationEnum.MELDAVIK_REL_EVENTS)
@Consumes("application/vnd.meldavik.resource+json")
@Produces("application/vnd.meldavik.resource+json")
@Component(immediate = true)
public class EventsHandler implements RestSingleton, EventReporting {

    /**
     * Base path of the resource, also used to build self, ack and silence URIs.
     */
    public static final String PATH = "/system/events";

    private static final Logger LOG = LoggerFactory.getLogger(EventsHandler.class);

    /**
     * Templates appended to PATH by the ack and silence endpoints and by buildEventAckUri and
     * buildEventSilenceUri, where {event_id} is filled in.
     */
    private static final String ACK_PATH = "/ack/{event_id}";
    private static final String SILENCE_PATH = "/silence/{event_id}";

    /**
     * Property keys that a situation may expect but that report neither looks up nor logs about
     * when the caller leaves them out.
     */
    private static final Set<EventPropertyKey> IGNORE_MISSING_PROPERTY = EnumSet.of(
            EventPropertyKey.BOOKMARK_NAME,
            EventPropertyKey.TIME,
            EventPropertyKey.SCHEDULE_NAME,
            EventPropertyKey.FIRST_NAME,
            EventPropertyKey.LAST_NAME,
            EventPropertyKey.ALARM_NAME,
            EventPropertyKey.RESOURCE_NAME,
            EventPropertyKey.SITUATION_NAME,
            EventPropertyKey.SITUATION_SOURCE_DEVICE_ID);

    private static final int EVENT_CACHE_SIZE = 1000;
    /**
     * Cap on stored failed event ids per subscription; when exceeded, the oldest tenth (50) is
     * dropped.
     */
    private static final int FAILURES_SAVED_PER_SUBSCRIPTION = 500;

    /**
     * Shared factory that turns request query parameters into an event filter; getEvents makes a
     * new instance per request.
     */
    private static final UltraFilter<Event, EventInfo> filterFactory =
            UltraFilter.create(Event.FieldEnum.class, EventQueryEnum.class);

    /**
     * Maps subscription id to the ids of events whose notification failed. Each list is changed
     * and read only while holding a lock on this cache.
     */
    private final Cache<String, ArrayList<String>> failedEventCache;

    private EventManager eventManager;
    private DataCache<DeviceInfo> deviceCache;
    private DataCache<DataSourceInfo> dataSourceCache;
    private DataCache<AlarmInputInfo> alarmCache;
    private DataCache<UserInfo> sourceUserCache;

    /**
     * Maps a friendly property key to the id key it is derived from and the lookup that turns that
     * id into the friendly value; report fills keys that are expected but missing this way.
     */
    private final Map<EventPropertyKey, Pair<EventPropertyKey, Lookup>> missingPropertyLookupMap;
    /**
     * Things closed on stop: the sub-handlers made in start and the listener unregistration.
     */
    private Collection<Resource> eventHandlers = new HashSet<>();
    private EventPersistence eventPersistence;
    private EventStateMachine eventStateMachine;
    private EventTranslator eventTranslator;
    private PagingHandler sessionManager;
    private AdvancedPagingSessionFactory<Event, EventInfo> pagingSessionFactory;

    private Authorization auth;

    private ExecutorService asyncReportingThreadPool;

    private DataStore dataStore;
    private RecorderDeviceInfo localDevice;
    /**
     * Counts reported events by their event time; read by getEventsPerHour.
     */
    private RunningCounter eventCounter = new RunningCounter(Duration.standardMinutes(5), 1_000);

    /**
     * Builds the failed event cache (at most 1000 subscriptions, each dropped after one hour
     * without access) and the fixed lookup map for friendly names.
     */
    public EventsHandler() {
        this.failedEventCache = CacheBuilder.newBuilder()
                .maximumSize(1_000)
                .expireAfterAccess(1, TimeUnit.HOURS)
                .build();
        ImmutableMap.Builder<EventPropertyKey, Pair<EventPropertyKey, Lookup>> builder = ImmutableMap.builder();

        // These lookups call the data caches through the instance methods, so they only work once
        // bindDataStore has created the caches.
        Lookup lookupDatasourceName = (id) -> getDatasourceFromCache(id).flatMap(DataSourceInfo::getName);
        Lookup lookupDeviceName = (id) -> getDeviceFromCache(id).flatMap(DeviceInfo::getName);
        Lookup lookupDeviceIp = (id) -> getDeviceFromCache(id).flatMap(DeviceInfo::getIp);

        builder.put(EventPropertyKey.DATA_SOURCE_NAME, Pair.of(EventPropertyKey.DATA_SOURCE_ID, lookupDatasourceName));
        builder.put(EventPropertyKey.DEVICE_NAME, Pair.of(EventPropertyKey.DEVICE_ID, lookupDeviceName));
        // Data storage ids are resolved through the device cache, so a storage name is the name of
        // the device with that id.
        builder.put(EventPropertyKey.DATA_STORAGE_NAME, Pair.of(EventPropertyKey.DATA_STORAGE_ID, lookupDeviceName));
        builder.put(EventPropertyKey.DEVICE_IP, Pair.of(EventPropertyKey.DEVICE_ID, lookupDeviceIp));
        missingPropertyLookupMap = builder.build();
    }

    @Reference
    protected void setEventManager(EventManager eventManager) {
        this.eventManager = eventManager;
    }

    @Reference
    protected void setEventPersistence(EventPersistence eventPersistence) {
        this.eventPersistence = eventPersistence;
    }

    @Reference
    void setEventTranslator(EventTranslator eventTranslator) {
        this.eventTranslator = eventTranslator;
    }

    /**
     * Builds the caches over the bound data store. Each one gets a function that makes a query
     * from event properties, plus the situation types given with it; report calls invalidate on
     * the user, device and data source caches with every situation and its properties.
     */
    @Reference
    public void bindDataStore(DataStore dataStore) {
        this.dataStore = dataStore;

        this.deviceCache = new DataCache<>(
                dataStore,
                DeviceInfo.class, (props) -> DeviceInfo.Field.ID.isEqualTo(props.get(EventPropertyKey.DEVICE_ID)),
                InternalSituationTypeEnum.ADMIN_DEVICE_MODIFIED,
                InternalSituationTypeEnum.ADMIN_DEVICE_REMOVED,
                InternalSituationTypeEnum.ADMIN_DEVICE_ADDED);

        this.dataSourceCache = new DataCache<>(
                dataStore,
                DataSourceInfo.class,
                (props) -> DataSourceInfo.Field.ID.isEqualTo(props.get(EventPropertyKey.DATA_SOURCE_ID)),
                InternalSituationTypeEnum.ADMIN_DATA_SOURCE_MODIFIED);

        this.alarmCache = new DataCache<>(
                dataStore,
                AlarmInputInfo.class,
                (alarm) -> AlarmInputInfo.Field.ALARM_INPUT_ID.doesNotExist());

        // The property function reads USER_NAME from the event properties and matches user names
        // ignoring case.
        this.sourceUserCache = new DataCache<>(
                dataStore,
                UserInfo.class,
                (props) -> UserInfo.Field.NAME.isEqualIgnoringCase(props.get(EventPropertyKey.USER_NAME).toString()),
                InternalSituationTypeEnum.ADMIN_USER_MODIFIED,
                InternalSituationTypeEnum.ADMIN_USER_ADDED,
                InternalSituationTypeEnum.ADMIN_USER_REMOVED);
    }

    @Reference
    public void bindSessionManager(PagingHandler sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Reference
    public void bindAuthorization(Authorization auth) {
        this.auth = auth;
    }

    @Reference
    public void bindProductInformation(ProductInformation productInformation) {
    }

    /**
     * Runs after the references are bound, since it reads from the data store and builds the state
     * machine over the persistence. The .get() throws when no local recorder device is stored, so
     * activation needs one to exist.
     */
    @Activate
    public void start(BundleContext ctx) {
        this.localDevice = this.dataStore.readOne(
                RecorderDeviceInfo.class,
                RecorderDeviceInfo.Field.LOCAL.isEqualTo(true)).get();
        this.asyncReportingThreadPool = Executors.newFixedThreadPool(3,
                new ThreadFactoryBuilder().setNameFormat("EventAsyncReporter-%d").build());
        this.eventStateMachine = new EventStateMachine(this.eventPersistence);
        // Each sub-handler gets this instance and the event manager, and is closed in stop through
        // eventHandlers.
        this.eventHandlers.add(new FaultHandler(this, eventManager));
        this.eventHandlers.add(new DiagnosticEventsHandler(this, ctx, eventManager));
        this.eventHandlers.add(new DriverEventsHandler(this, eventManager, this.dataStore, this.alarmCache, this.dataSourceCache));
        this.eventHandlers.add(new StreamStatusEventsHandler(this, eventManager));

        // Listens on the internal topic, accepts only SerenityEvent instances, and reports each on
        // the thread pool so the publisher does not wait for persistence.
        String registrationId = eventManager.register(
                EventTopicEnum.INTERNAL_SERENITY,
                (t, e) -> {
                    SerenityEvent ev = (SerenityEvent) e;
                    reportAsync(ev.getSituation(), ev.getSource(), ev.getTime(), ev.getProperties(), ev.getSourceUser());
                },
                (e) -> e instanceof SerenityEvent);
        // The unregistration is kept as a Resource so that stop removes the listener along with
        // the sub-handlers.
        this.eventHandlers.add(() -> eventManager.unregister(registrationId));

        // Paging in the database uses the event id field, turns each EventInfo into an Event with
        // the translator, reads pages from the persistence, and wraps each page with
        // finalizeEvents.
        this.pagingSessionFactory = AdvancedPagingSessionFactory.builder(
                EventInfo.Field.ID,
                this.eventTranslator::translate)
                .withFinalizer(EventsHandler::finalizeEvents)
                .withDataStore(this.eventPersistence::getEvents).build();
    }

    /**
     * Wraps a page of events and its header into an Events resource; all three add event relations
     * point at the same add_event URI.
     */
    static Events finalizeEvents(List<Event> events, CollectionHeader header) {
        return Events.builder()
                .addEvents(events)
                .collectionHeader(header)
                .addLinks(
                        SerenityRelationEnum.MELDAVIK_REL_ADD_EVENT,
                        URI.create("/system/events/add_event"))
                .addLinks(
                        SerenityRelationEnum.MELDAVIK_REL_ADD_CLIENT_EVENT,
                        URI.create("/system/events/add_event"))
                .addLinks(
                        SerenityRelationEnum.MELDAVIK_REL_ADD_CLIENT_EVENT_2,
                        URI.create("/system/events/add_event"))
                .build();
    }

    /**
     * Closes the state machine, then each registered handler, then stops the thread pool right
     * away; each step goes through the Suppressor and the result is passed to LOG::info.
     */
    @Deactivate
    public void stop() {
        Suppressor.start().doSuppressed(this.eventStateMachine::close)
                .doSuppressedForEach(this.eventHandlers, Resource::close)
                .doSuppressed(this.asyncReportingThreadPool::shutdownNow)
                .suppress(LOG::info);
    }

    // Utility to extract the device info
    private Optional<DeviceInfo> getDeviceFromCache(String deviceId) {
        return this.deviceCache.get(DeviceInfo.Field.ID.isEqualTo(deviceId));
    }

    private Optional<DataSourceInfo> getDatasourceFromCache(String dataSourceId) {
        return this.dataSourceCache.get(DataSourceInfo.Field.ID.isEqualTo(dataSourceId));
    }

    private RecorderDeviceInfo getLocalDevice() {
        return this.localDevice;
    }

    /**
     * Splits a UPN into user name and domain. The name matches ignoring case; with a domain
     * present it must match exactly, and without one only users with no domain match, so "bob"
     * does not find a user "bob" in some domain.
     */
    private Optional<UserInfo> getUserFromCache(String userName) {
        Upn upn = Upn.parseUpn(userName);

        Query<UserInfo> q = Query.and(UserInfo.Field.NAME.isEqualIgnoringCase(upn.getUserName()));
        if (upn.getDomain().isPresent()) {
            q.addOperation(UserInfo.Field.DOMAIN.isEqualTo(upn.getDomain().get()));
        } else {
            q.addOperation(UserInfo.Field.DOMAIN.doesNotExist());
        }
        return this.sourceUserCache.get(q);
    }

    @Override
    public void reportSubscriptionNotificationFailure(String eventId, String subscriptionId) {
        synchronized (this.failedEventCache) {
            ArrayList<String> eventIds = this.failedEventCache.getIfPresent(subscriptionId);
            if (eventIds == null) {
                eventIds = new ArrayList<>();
                this.failedEventCache.put(subscriptionId, eventIds);
            }
            eventIds.add(eventId);
            if (eventIds.size() > FAILURES_SAVED_PER_SUBSCRIPTION) {
                eventIds.subList(0, FAILURES_SAVED_PER_SUBSCRIPTION / 10).clear();
            }
        }
    }

    /**
     * Acknowledge an event
     *
     * @param eventId event id path param
     * @param ack the acknowledgement object
     * @return {@code Response.noContent()} or {@code Response.status(404)}
     */
    @POST
    @Path(ACK_PATH)
    public Response ackEvent(@PathParam("event_id") String eventId, EventAck ack) {
        // A request with no context user is rejected as bad request. The acknowledging UPN is the
        // run-as user when one is set, else the context user's UPN.
        UserInfo userInfo = auth.getContextUser().orElseThrow(BadRequestException::new);
        String ackUpn = auth.getRunAsUser().orElse(UserUtil.makeUpn(userInfo));
        // The state machine returns false when it did not acknowledge the event, which is reported
        // as 404.
        if (this.eventStateMachine.ackEvent(eventId, ack, ackUpn, auth.getAgentId())) {
            return Response.noContent().build();
        }
        return Response.status(404).build();
    }

    /**
     * Silence an event
     *
     * @param eventId event id path param
     * @param silence the silence object
     * @return {@code Response.noContent()} or {@code Response.status(404)}
     */
    @POST
    @Path(SILENCE_PATH)
    public Response silenceEvent(@PathParam("event_id") String eventId, EventSilence silence) {
        // Same user rules as ackEvent, with the acknowledging UPN recorded for the silence.
        UserInfo userInfo = auth.getContextUser().orElseThrow(BadRequestException::new);
        String ackUpn = auth.getRunAsUser().orElse(UserUtil.makeUpn(userInfo));
        if (this.eventStateMachine.silenceEvent(eventId, silence, ackUpn, auth.getAgentId())) {
            return Response.noContent().build();
        }
        return Response.status(404).build();
    }

    /**
     * Get a {@code Events} object with the list of events in the system.
     *
     * @param uri Request filtering params
     * @param subscriptionId Subscription ID
     * @param searchStart Start time
     * @param searchEnd End time
     * @return Events
     */
    @GET
    @Produces("application/vnd.meldavik.resource+json")
    public Events getEvents(
            @Context UriInfo uri,
            @QueryParam("subscription_failures") String subscriptionId,
            @QueryParam("search_start_time") DateTimeParam searchStart,
            @QueryParam("search_end_time") DateTimeParam searchEnd,
            @QueryParam("notifies") String notifies) {

        // A subscription_failures parameter bypasses all filtering, notifies and paging and
        // returns that subscription's failed events only.
        if (subscriptionId != null) {
            return getFailedEvents(subscriptionId);
        }

        UltraFilter<Event, EventInfo>.Instance filter = filterFactory.newInstance(uri, auth.getContextUser());

        Query<EventInfo> query = filter.getQuery();

        // All reads for this request, including the notifies lookup and the first page, run inside
        // one read-only block.
        try (Resource tx = this.dataStore.beginReadOnlyBlock()) {
            // filter on notifies
            if (notifies != null) {
                UserInfo currentUser = Preconditions.checkIsPresent(auth.getContextUser(), Preconditions.ServiceUnavailable);
                Operation<NotificationInfo> noteQ = NotificationInfo.Field.ROLES
                        .semiJoin(RoleInfo.Field.USERS.contains(currentUser));
                Operation<SituationInfo> subQ = SituationInfo.Field.NOTIFICATIONS
                        .semiJoin(noteQ);

                List<SituationInfo> situationsThatNotifyUser =
                        this.dataStore.readAll(SituationInfo.class, subQ);
                query.addOperation(EventInfo.Field.SITUATION.isIn(situationsThatNotifyUser));
            }

            PagingSession<Event> pagingSession;
            // Paging in the database is used only when the persistence supports it, the filter's
            // sort can run in the database, and paging was requested. Otherwise all events
            // matching the query are loaded, then filtered, sorted and translated in memory by the
            // filter, and served from a simple in-memory session.
            if (this.eventPersistence.supportsPaging() && filter.canSortInDb() && filter.requestsPaging()) {
                pagingSession = this.pagingSessionFactory.newSession(filter);
            } else {
                List<Event> persistedEvents = filter
                        .process(this.eventPersistence.getEvents(query).stream(), eventTranslator::translate)
                        .collect(Collectors.toList());
                pagingSession = new SimplePagingSession<>(persistedEvents, EventsHandler::finalizeEvents);
            }
            // Returns only the first page of filter.getCount() items. The session is kept by the
            // session manager only when more pages remain, so one-page results leave nothing
            // behind.
            SerenityResource ret = pagingSession.getNextPage(filter.getCount());
            if (pagingSession.hasNextPage()) {
                sessionManager.addSession(pagingSession);
            }
            // The cast holds because both session kinds finish pages with finalizeEvents, which
            // builds Events.
            return (Events) ret;
        }
    }

    /**
     * Gets one event
     *
     * @param eventId Event identifier
     * @return The {@code Event}
     */
    @GET
    @Path("/{event_id}")
    @Produces("application/vnd.meldavik.resource+json")
    public Event getEvent(@PathParam("event_id") String eventId) {
        try (Resource rx = this.dataStore.beginReadOnlyBlock()) {
            // Answers not found both when no event has this id and when the translator yields
            // nothing for it.
            Optional<Event> eventOpt = this.eventPersistence.getEventById(eventId)
                    .flatMap(eventTranslator::translate);
            return Preconditions.checkIsPresent(eventOpt, Preconditions.NotFound);
        }
    }

    /**
     * Reports an event
     *
     * @param newEvent New event to report
     * @return The result of the report action
     */
    @POST
    @Path("/add_event")
    public Response newEvent(NewEvent newEvent) {
        // A missing body is a bad request; then the license check runs before any lookup.
        Preconditions.checkNotNull(newEvent, Preconditions.BadRequest, "Must provide a NewEvent");
        Preconditions.checkLicense(LicensingGuard.check(ProductInformation.ProductType.VXPRO,
                ProductInformation.ProductType.VXS));

        // An unknown situation type for this source device fails as bad request through
        // getSituation.
        SituationInfo situation = getSituation(
                newEvent.getSituationType(),
                Optional.of(newEvent.getSourceDeviceId()));

        EventInfo.Builder eventBuilder = buildEventTemplate(situation);
        // The template gets a random UUID as id; a client supplied id replaces it.
        newEvent.getId().ifPresent(id -> eventBuilder.id(id));
        // The given user name is stored as is, while sourceUser is set only when the user cache
        // finds a match, else null.
        newEvent.getSourceUserName().ifPresent(userName -> eventBuilder
                .sourceUserName(userName)
                .sourceUser(getUserFromCache(userName).orElse(null)));

        // Properties default to an empty map. The event time from the request replaces the
        // template's current time, and the source and generator devices are resolved from the
        // device cache, null when not found.
        EventInfo event = eventBuilder
                .addEventProperties(newEvent.getProperties().orElseGet(ImmutableMap::of))
                .sourceClientId(auth.getAgentId().orElse(null))
                .sourceId(newEvent.getSourceDeviceId())
                .generatorId(newEvent.getGeneratorDeviceId().orElse(null))
                .sourceDevice(this.getDeviceFromCache(newEvent.getSourceDeviceId()).orElse(null))
                .generatorDevice(newEvent.getGeneratorDeviceId()
                        .flatMap(this::getDeviceFromCache)
                        .orElse(null))
                .eventTime(newEvent.getTime())
                .build();

        // Authorization is checked after building because the check takes the built event and its
        // final id.
        Preconditions.checkAuthorization(auth.isPermissible(
                ResourceTypeEnum.EVENT,
                event,
                event.getId(),
                CrudOperationEnum.CREATE));

        // Returns 201 with the event's self URI as location when the state machine reports the
        // event as processed, otherwise 204.
        if (this.eventStateMachine.process(event, situation)) {
            return Response.created(getEventSelfUri(event.getId())).build();
        }
        // Event not persisted
        return Response.noContent().build();
    }

    /**
     * Purge the events data object and all supporting caches
     */
    @POST
    @Path("internal/purge")
    @Consumes("application/x-purge")
    public void purgeEventCache() {
        // Purges stored events and empties all four data caches, so later lookups read from the
        // data store again.
        this.eventPersistence.purge();
        Stream.of(this.sourceUserCache, this.deviceCache, this.dataSourceCache, this.alarmCache)
                .forEach(cache -> cache.invalidateAll());
    }

    /**
     * Reads and empties the subscription's list under the cache lock, so each failed id is
     * returned by at most one request. Ids whose event is gone or cannot be translated are dropped
     * without error. The header always starts at index 0 with the count of events found; an
     * unknown subscription gives an empty collection.
     */
    protected Events getFailedEvents(String subscriptionId) {
        ImmutableList.Builder<Event> eventListBuilder = ImmutableList.builder();
        synchronized (this.failedEventCache) {
            Collection<String> eventIds = this.failedEventCache.getIfPresent(subscriptionId);
            if (eventIds != null) {

                eventIds.stream()
                    .map(this.eventPersistence::getEventById)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .map(this.eventTranslator::translate)
                    .forEach(event -> event.ifPresent(eventListBuilder::add));

                // After retrieving failed events, they effectively get lost
                // if the client requests failures again.
                // Purge the failure cache entry
                eventIds.clear();
            }
        }
        ImmutableList<Event> events = eventListBuilder.build();
        return Events.builder()
                .collectionHeader(CollectionHeader.builder().startIndex(0).totalItems(events.size()).build())
                .addEvents(events)
                .build();
    }

    /**
     * Sets the fields every new event shares. Ack state: an auto-ack value of 0 gives AUTO_ACKED;
     * otherwise ACK_NEEDED if the situation needs an ack, else NO_ACK_NEEDED. For example autoAck
     * 0 with ackNeeded true still gives AUTO_ACKED. Ack and event times are now in UTC, and the
     * generator defaults to the local device; callers override event time and may override id and
     * generator.
     */
    private EventInfo.Builder buildEventTemplate(SituationInfo situation) {
        String eventId = UUID.randomUUID().toString();

        AckStateEnum ackNeeded = situation.isAckNeeded() ? AckStateEnum.ACK_NEEDED : AckStateEnum.NO_ACK_NEEDED;
        EventInfo.Builder builder = EventInfo.builder().id(eventId).situation(situation)
                .situationType(situation.getType())
                .ackState(situation.getAutoAck() == 0 ? AckStateEnum.AUTO_ACKED : ackNeeded)
                .ackTime(DateTime.now(DateTimeZone.UTC))
                .audibleNotify(situation.isAudibleNotify())
                .eventTime(DateTime.now(DateTimeZone.UTC))
                .severity(situation.getSeverity())
                .generatorDevice(this.getLocalDevice())
                .generatorId(this.getLocalDevice().getId());
        return builder;
    }

    /**
     * Looks up the situation for a type and optional source device; when none exists the request
     * fails as bad request, which in report's case means the event is not recorded.
     */
    protected SituationInfo getSituation(String situationType, Optional<String> sourceDeviceOpt) {
        return Preconditions.checkIsPresent(
                this.eventPersistence.getSituation(situationType, sourceDeviceOpt),
                Preconditions.BadRequest);
    }

    /**
     * For id "abc" this gives "/system/events/abc".
     */
    public static URI getEventSelfUri(String eventId) {
        return UriBuilder.fromPath(PATH).path(eventId).build();
    }

    /**
     * Queues report on the three-thread pool and returns at once; after stop has shut the pool
     * down, new tasks are no longer accepted.
     */
    void reportAsync(
            InternalSituationTypeEnum situation,
            Optional<String> sourceDeviceOpt,
            DateTime time,
            Map<EventPropertyKey, Object> props,
            Optional<String> sourceUserOpt) {

        this.asyncReportingThreadPool.execute((RunnableWithCatch) () ->
                report(situation, sourceDeviceOpt, time, props, sourceUserOpt));
    }

    @Override
    public void report(
            InternalSituationTypeEnum situation,
            Optional<String> sourceDeviceOpt,
            DateTime time,
            Map<EventPropertyKey, Object> props) {
        // Reports with no explicit source user, so the user comes from the request's run-as or
        // context user.
        report(situation, sourceDeviceOpt, time, props, Optional.empty());
    }

    private void report(
            InternalSituationTypeEnum situation,
            Optional<String> sourceDeviceOpt,
            DateTime time,
            Map<EventPropertyKey, Object> props,
            Optional<String> sourceUserOpt) {

        // Invalidation runs before the friendly-name, device and user lookups below, so those
        // reads come after it.
        Stream.of(this.sourceUserCache, this.deviceCache, this.dataSourceCache)
                .forEach(cache -> cache.invalidate(situation, props));

        LOG.debug("Event reported {}", situation);
        this.eventCounter.increment(time);
        // Copies the properties with string keys; later friendly values are added to this copy
        // only, leaving the caller's map unchanged.
        Map<String, Object> propCopy = new HashMap<>();
        props.forEach((k, v) -> propCopy.put(k.toString(), v));

        // For each key the situation expects but the caller left out: a key in the lookup map is
        // filled from its id key. Example: DEVICE_NAME missing and DEVICE_ID "d1" given, the
        // device cache name for "d1" is added; if either the id or the name is absent, nothing is
        // added. Any other missing key not in the ignore set is only logged at debug with part of
        // the call stack.
        Sets.difference(situation.getPropertyKeys(), props.keySet()).forEach(key -> {
            if (this.missingPropertyLookupMap.containsKey(key)) {
                Pair<EventPropertyKey, Lookup> pair = this.missingPropertyLookupMap.get(key);
                EventPropertyKey idKey = pair.getLeft();
                if (props.containsKey(idKey)) {
                    String id = props.get(idKey).toString();
                    pair.getRight().lookup(id)
                            .ifPresent(value -> propCopy.put(key.toString(), value));
                }
            } else if (!IGNORE_MISSING_PROPERTY.contains(key)) {
                LOG.debug("Unable to provide friendly property {} [{}]", key, situation);
                LOG.debug("From {}", LazyString.of(() -> FaultUtil.printStack(Thread.currentThread().getStackTrace(), 6, 12)));
            }
        });

        SituationInfo serenitySituation = getSituation(situation.getType(), sourceDeviceOpt);
        Optional<DeviceInfo> sourceDev;
        String sourceDeviceId;
        // With no source device given, the event is attributed to the local device read in start.
        if (sourceDeviceOpt.isPresent()) {
            sourceDev = getDeviceFromCache(sourceDeviceOpt.get());
            sourceDeviceId = sourceDeviceOpt.get();
        } else {
            // The local device
            sourceDev = Optional.ofNullable(this.getLocalDevice());
            sourceDeviceId = sourceDev.get().getId();
        }

        EventInfo.Builder eventBuilder = buildEventTemplate(serenitySituation).addEventProperties(propCopy);
        // Source user precedence: an explicit source user wins, with its name taken from the found
        // user's UPN (both null if not found); next a run-as user, stored by name only; last the
        // context user, if any.
        Optional<String> runAsOpt = auth.getRunAsUser();
        if (sourceUserOpt.isPresent()) {
            Optional<UserInfo> userOpt = getUserFromCache(sourceUserOpt.get());
            eventBuilder
                    .sourceUserName(userOpt.map(UserUtil::makeUpn).orElse(null))
                    .sourceUser(userOpt.orElse(null));
        } else if (runAsOpt.isPresent()) {
            eventBuilder.sourceUserName(runAsOpt.get());
        } else {
            Optional<UserInfo> userOpt = auth.getContextUser();
            eventBuilder
                    .sourceUserName(userOpt.map(UserUtil::makeUpn).orElse(null))
                    .sourceUser(userOpt.orElse(null));
        }
        // The event time is the reported time moved to UTC, replacing the template's current time.
        EventInfo event = eventBuilder
                .sourceClientId(auth.getAgentId().orElse(null))
                .sourceDevice(sourceDev.orElse(null))
                .sourceId(sourceDeviceId)
                .eventTime(time.withZone(DateTimeZone.UTC))
                .build();

        LOG.trace("Adding event {}", event);
        // The state machine's result is not used here, so an event it does not keep is dropped
        // silently.
        this.eventStateMachine.process(event, serenitySituation);
    }

    @Override
    public long getEventsPerHour() {
        // Reads the counter fed by report, expressed per hour.
        return this.eventCounter.getCount(TimeUnit.HOURS);
    }

    /**
     * For id "abc" this gives "/system/events/ack/abc", with the template variable filled from the
     * argument.
     */
    public static URI buildEventAckUri(String eventId) {
        return UriBuilder.fromPath(PATH)
                .path(ACK_PATH)
                .build(eventId);
    }

    /**
     * For id "abc" this gives "/system/events/silence/abc".
     */
    public static URI buildEventSilenceUri(String eventId) {
        return UriBuilder.fromPath(PATH)
                .path(SILENCE_PATH)
                .build(eventId);
    }

    /**
     * Turns an id taken from event properties into a friendly value, empty when nothing is found.
     */
    private interface Lookup {
        Optional<? extends Object> lookup(String id);
    }

}
