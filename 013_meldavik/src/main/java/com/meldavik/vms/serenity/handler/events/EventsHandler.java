/*
 * Serves the REST resource under the events path and also acts as the in-process reporter for
 * internal situations. Both routes resolve a SituationInfo through getSituation and start an
 * EventInfo from buildEventTemplate. They then fill in source and generator devices, user and
 * properties, and hand the result to eventStateMachine.process. start() must run before any
 * reporting, because it creates most caches, loads localDevice, starts the three-thread async
 * pool, creates the per-topic sub-handlers and registers the listener for internal events; stop()
 * releases them. Internally reported property maps are enriched with readable names, which are
 * found by id through humanReadablePropertyLookupMap, built in the constructor.
 */
package com.meldavik.vms.serenity.handler.events;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.LicensingGuard;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.db.api.DataCache;
import com.meldavik.vms.db.api.DataCacheById;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DataStoreUnavailableException;
import com.meldavik.vms.eventdistribution.EventPersistence;
import com.meldavik.vms.eventdistribution.EventStateMachine;
import com.meldavik.vms.eventdistribution.UserSituationsCache;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.SerenityEvent;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.handler.paging.SerenityPagingHelper;
import com.meldavik.vms.serenity.queryfilter.enums.EventQueryEnum;
import com.meldavik.vms.serenity.translator.EventTranslator;
import com.meldavik.vms.serenity.types.AckStateEnum;
import com.meldavik.vms.serenity.types.Event;
import com.meldavik.vms.serenity.types.EventAck;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.EventSilence;
import com.meldavik.vms.serenity.types.Events;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.NewEvent;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.server.common.caches.DataSourceInfoCache;
import com.meldavik.vms.server.common.caches.DeviceInfoCache;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.SleepUtil;
import com.meldavik.vms.util.collections.CollectionUtils;
import com.meldavik.vms.util.debug.LazyString;
import com.meldavik.vms.util.debug.RunningCounter;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.test.EnsureStableStateForTest;
import com.meldavik.vms.util.test.PristineCleaning;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.util.threading.ThreadUtils;
import com.meldavik.vms.vxs.db.types.AlarmInputInfo;
import com.meldavik.vms.vxs.db.types.AnalyticBehaviorInfo;
import com.meldavik.vms.vxs.db.types.AnalyticsConfigInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.EventInfo;
import com.meldavik.vms.vxs.db.types.SituationInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;
import com.meldavik.vms.vxs.db.types.UserUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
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

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fields are filled in two phases: the constructor sets the injected collaborators, the device and
 * data source caches and the lookup map, while start() creates the other caches, localDevice and
 * the thread pool, so those stay null until activation.
 */
@Authorized(ResourceTypeEnum.EVENT)
@Path(EventsHandler.PATH)
@SystemLink(SerenityRelationEnum.MELDAVIK_REL_EVENTS)
@Component
@Consumes("application/vnd.meldavik.resource+json")
@Produces("application/vnd.meldavik.resource+json")
public class EventsHandler implements RestSingleton, EventReporting {

    /**
     * The {version} placeholder is filled with RequestContext.getVersion() by every URI builder
     * below, before any {event_id} value.
     */
    public static final String PATH = "/system/{version}/events";
    private static final Logger LOG = LoggerFactory.getLogger(EventsHandler.class);
    private static final String ACK_PATH = "/ack/{event_id}";
    private static final String ACK_ALL_PATH = "/ack_all";
    private static final String SILENCE_PATH = "/silence/{event_id}";
    /**
     * Used both as the POST endpoint and as the target of the add-event links that getEvents
     * attaches.
     */
    private static final String ADD_EVENT_PATH = "/add_event";
    // Certain events being reported will not be generating a friendly map entry in
    // the humanReadablePropertyLookupMap. When this happens we don't want to log them.
    private static final Set<EventPropertyKey> IGNORE_MISSING_PROPERTY = EnumSet.of(EventPropertyKey.BOOKMARK_NAME,
    EventPropertyKey.TIME, EventPropertyKey.SCHEDULE_NAME, EventPropertyKey.FIRST_NAME,
    EventPropertyKey.LAST_NAME, EventPropertyKey.ALARM_NAME, EventPropertyKey.RESOURCE_NAME,
    EventPropertyKey.SITUATION_NAME, EventPropertyKey.SITUATION_SOURCE_DEVICE_ID);

    /**
     * newEvent compares with strict less-than, so a properties string of exactly 1048576 bytes is
     * already rejected.
     */
    private static final long MAXIMUM_SIZE_OF_PROPERTIES_IN_BYTES = 1048576; // 1 MB

    private EventManager eventManager;
    /**
     * This cache and the data source cache come from the injected caches; the remaining caches are
     * created in start().
     */
    private DataCache<String, DeviceInfo> deviceCache;
    private DataCache<String, DataSourceInfo> dataSourceCache;
    private DataCache<String, AlarmInputInfo> alarmCache;
    private DataCache<String, UserInfo> sourceUserCache;
    private DataCache<String, AnalyticsConfigInfo> analyticsCache;
    /**
     * Keyed by situation type plus an optional source device id; getSituation also queries with
     * Optional.empty() for the lookup that is not tied to a device.
     */
    private DataCache<Pair<String, Optional<String>>, SituationInfo> situationCache;
    private DataCache<String, AnalyticBehaviorInfo> analyticBehaviorCache;
    private DataCacheById<DataStorageInfo> dataStorageCache;
    /**
     * Maps a readable property key to the id property it is derived from and the Lookup that
     * resolves that id, e.g. DEVICE_NAME to (DEVICE_ID, device name lookup); reportInternal reads
     * it.
     */
    private final Map<EventPropertyKey, Pair<EventPropertyKey, Lookup>> humanReadablePropertyLookupMap;

    /**
     * Every entry is closed in stop(): the sub-handlers created in start() and the lambda that
     * unregisters the internal-event listener.
     */
    private Collection<Resource> eventHandlers = new HashSet<>();
    private EventPersistence eventPersistence;
    private EventStateMachine eventStateMachine;
    private EventTranslator eventTranslator;
    private SerenityPagingHelper.Factory<Event,EventInfo> pagingSessionFactory;
    private Authorization auth;
    private ThreadPoolExecutor asyncReportingThreadPool;
    private DataStore dataStore;
    private Cluster cluster;
    private DeviceInfo localDevice;
    /**
     * reportInternal increments this once per event built, using the event's time, and
     * getEventsPerHour reads it back.
     */
    private RunningCounter eventCounter = new RunningCounter(Duration.standardMinutes(5), 1000);
    private ProductInformation productInformation;
    private String localDeviceId;
    private UserSituationsCache userSituationsCache;
    private EventBulkUpdater eventBulkUpdater;

    /**
     * Only stores collaborators and builds lambdas here; nothing is read from the caches until an
     * event is reported.
     */
    @Inject
    public EventsHandler(
        SerenityPagingHelper pagingHelper,
        EventManager eventManager,
        EventPersistence eventPersistence,
        EventTranslator eventTranslator,
        DataStore dataStore,
        Cluster cluster,
        Authorization auth,
        ProductInformation productInformation,
        EventStateMachine eventStateMachine,
        EventBulkUpdater eventBulkUpdater,
        UserSituationsCache userSituationsCache,
        DataSourceInfoCache dataSourceCache,
        DeviceInfoCache deviceInfoCache) {
        this.eventManager = eventManager;
        this.eventPersistence =  eventPersistence;
        this.eventTranslator = eventTranslator;
        this.dataStore = dataStore;
        this.cluster = cluster;
        this.auth = auth;
        this.productInformation = productInformation;
        this.eventStateMachine = eventStateMachine;
        this.eventBulkUpdater = eventBulkUpdater;
        this.userSituationsCache = userSituationsCache;
        // Raw casts let the concrete cache types be held through the generic DataCache fields that
        // stop() and purgeEventCache operate on.
        this.dataSourceCache = (DataCache) dataSourceCache;
        this.deviceCache = (DataCache) deviceInfoCache;

        ImmutableMap.Builder<EventPropertyKey, Pair<EventPropertyKey, Lookup>> builder = ImmutableMap.builder();

        // Each Lookup returns empty when the record is not cached or has no value; flatMap is used
        // where the getter itself returns an Optional, and map for getIp, which does not.
        Lookup lookupDatasourceName = id -> getDatasourceFromCache(id)
            .flatMap(DataSourceInfo::getName);
        Lookup lookupDeviceName = id -> getDeviceFromCache(id)
            .flatMap(DeviceInfo::getName);
        Lookup lookupDeviceIp = id -> getDeviceFromCache(id)
            .map(DeviceInfo::getIp);
        Lookup lookupDeviceHostname = id -> getDeviceFromCache(id)
            .flatMap(DeviceInfo::getHostname);
        // The dataStorageCache field is read when the lambda runs, not when it is created, so this
        // works once start() has assigned the cache.
        Lookup lookupDataStorageName =  id -> dataStorageCache.get(id)
            .flatMap(DataStorageInfo::getName);

        builder.put(EventPropertyKey.DATA_SOURCE_NAME, Pair.of(EventPropertyKey.DATA_SOURCE_ID, lookupDatasourceName));
        builder.put(EventPropertyKey.DEVICE_NAME, Pair.of(EventPropertyKey.DEVICE_ID, lookupDeviceName));
        builder.put(EventPropertyKey.DATA_STORAGE_NAME, Pair.of(EventPropertyKey.DATA_STORAGE_ID, lookupDataStorageName));
        builder.put(EventPropertyKey.DEVICE_IP, Pair.of(EventPropertyKey.DEVICE_ID, lookupDeviceIp));
        builder.put(EventPropertyKey.DEVICE_HOSTNAME, Pair.of(EventPropertyKey.DEVICE_ID, lookupDeviceHostname));

        humanReadablePropertyLookupMap = builder.build();

        // The paging factory turns request URIs into EventInfo queries paged on
        // EventInfo.Field.ID, using Event fields and EventQueryEnum as the recognized filter
        // vocabulary.
        this.pagingSessionFactory = pagingHelper.newFactory(EventInfo.class,EventInfo.Field.ID, Event.FieldEnum.class,
            EventQueryEnum.class);
    }

    /**
     * Activation sequence; the caches and localDevice must exist before the listener is
     * registered, because the listener's async reports read them.
     */
    @Activate
    public void start() {
        dataStorageCache = new DataCacheById<>(dataStore, cluster,
            "EventsHandler-DataStorage", DataStorageInfo.class,
            DataStorageInfo.Field.ID, 1000);
        alarmCache = new DataCacheById<>(dataStore, cluster,
            "EventsHandler-Alarm", AlarmInputInfo.class,
            AlarmInputInfo.Field.ID, 1000);
        sourceUserCache = new DataCache<>(dataStore, cluster,
            "EventsHandler-User", UserInfo.class, 1000, new UpnCacheHelper());
        analyticBehaviorCache = new DataCacheById<>(dataStore, cluster,
            "EventsHandler-AnalyticBehavior", AnalyticBehaviorInfo.class,
            AnalyticBehaviorInfo.Field.ID, 500);
        analyticsCache = new DataCache<>(dataStore, cluster, "EventsHandler-Analytics",
            AnalyticsConfigInfo.class, 1000, new AnalyticsConfigCacheHelper());
        situationCache = new DataCache<>(dataStore, cluster, "EventsHandler-Situations",
            SituationInfo.class, 1000, new SituationCacheHelper());

        // The local device record must exist in the data store: get() on an empty Optional throws,
        // and activation then fails.
        this.localDevice = dataStore.getById(DeviceInfo.class,  productInformation.getDeviceId()).get();
        this.localDeviceId = productInformation.getDeviceId();

        // Executors.newFixedThreadPool returns a ThreadPoolExecutor, and the cast exposes the task
        // counters that awaitEventProcessing polls; tasks beyond the three threads wait in the
        // pool's unbounded queue.
        asyncReportingThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(3, ThreadUtils.newNamingThreadFactory("EventAsyncReporter-%d"));

        // initialize individual event handlers for specific event topics
        eventHandlers.add(new FaultHandler(this, eventManager));
        // Each sub-handler receives this instance as its reporter, so the events it raises flow
        // through report or reportAsync here.
        eventHandlers.add(new DiagnosticEventsHandler(this, eventManager));
        eventHandlers.add(new DriverEventsHandler(this, eventManager, dataStore, analyticsCache, alarmCache, dataSourceCache));
        eventHandlers.add(new StreamStatusEventsHandler(this, eventManager));

        // Only SerenityEvent instances pass the filter; the handler hands each one to reportAsync,
        // so the publishing thread does not build or persist the event itself.
        final String registrationId =  eventManager.register(EventTopicEnum.INTERNAL_SERENITY, (t, e) -> {
            SerenityEvent ev = (SerenityEvent)e;
            reportAsync(ev.getSituation(), ev.getSourceDeviceId(), ev.getTime(), ev.getProperties(), ev.getSourceUser(), Optional.empty());
        }, (e) -> e instanceof SerenityEvent);

        // Wrapping the unregister call as a Resource lets stop() remove the listener together with
        // the sub-handlers.
        eventHandlers.add(() -> eventManager.unregister(registrationId));
    }

    @Deactivate
    public void stop() {
        // Each step runs under suppression, so a failing close or shutdown does not skip the later
        // ones; collected exceptions are logged at info level.
        Suppressor.start()
            .doSuppressedForEach(eventHandlers, Resource::close)
            .doSuppressed(asyncReportingThreadPool::shutdownNow)
            .doSuppressed(dataSourceCache::shutdown)
            .doSuppressed(dataStorageCache::shutdown)
            .doSuppressed(deviceCache::shutdown)
            .doSuppressed(alarmCache::shutdown)
            .doSuppressed(sourceUserCache::shutdown)
            .doSuppressed(analyticsCache::shutdown)
            .doSuppressed(analyticBehaviorCache::shutdown)
            .suppress(LOG::info);
    }

    private Optional<DeviceInfo> getDeviceFromCache(String deviceId) {
        return deviceCache.get(deviceId);
    }

    private Optional<DataSourceInfo> getDatasourceFromCache(String dataSourceId) {
        return dataSourceCache.get(dataSourceId);
    }

    /**
     * reportAsync and reportWhichAllowsSourceUser pass the source user name string as the key.
     */
    private Optional<UserInfo> getUserFromCache(String userName) {
        return sourceUserCache.get(userName);
    }

    /**
     * Order of checks: 404 if the event does not exist, an authorization failure if UPDATE is not
     * permitted on that event, then 400 if there is no context user. Returns the refreshed Event
     * on success, or a bare 404 Response if the state machine reports the event missing, hence the
     * Object return type.
     */
    @POST
    @Path(ACK_PATH)
    public Object ackEvent(@PathParam("event_id") String eventId,
                        EventAck ack) {

        final EventInfo event = SerenityPreconditions.checkIsPresent(
            eventPersistence.getEventById(eventId), SerenityPreconditions.NotFound);

        SerenityPreconditions.checkAuthorization(
            auth.isPermissible(ResourceTypeEnum.EVENT, event, eventId, CrudOperationEnum.UPDATE));
        UserInfo userInfo = auth.getContextUser().orElseThrow(BadRequestException::new);
        // A run-as user name takes precedence over the UPN derived from the context user.
        String ackUpn = auth.getRunAsUser().orElse(UserUtil.makeUpn(userInfo));
        Optional<String> ackClientId = auth.getAgentId();
        // Empty when there is no agent id, the agent is not a cached device, or that device has no
        // name.
        Optional<String> ackClientName = ackClientId
            .flatMap(id -> deviceCache.get(id))
            .flatMap(DeviceInfo::getName);

        if (eventStateMachine.ackEvent(eventId, ack, ackUpn, ackClientId, ackClientName)) {
            return getEvent(eventId);
        }
        // event not found
        return Response.status(404).build();
    }

    @POST
    @Path(SILENCE_PATH)
    public Object silenceEvent(@PathParam("event_id") String eventId,
                               EventSilence silence) {

        // Same check sequence as ackEvent, ending in eventStateMachine.silenceEvent instead.
        final EventInfo event = SerenityPreconditions.checkIsPresent(
            eventPersistence.getEventById(eventId), SerenityPreconditions.NotFound);

        SerenityPreconditions.checkAuthorization(
            auth.isPermissible(ResourceTypeEnum.EVENT, event, eventId, CrudOperationEnum.UPDATE));
        UserInfo userInfo = auth.getContextUser().orElseThrow(BadRequestException::new);
        String ackUpn = auth.getRunAsUser().orElse( UserUtil.makeUpn(userInfo));

        Optional<String> ackClientId = auth.getAgentId();
        // The nested map/orElse yields the same value as the flatMap chain in ackEvent: the device
        // name, or empty.
        Optional<String> ackClientName = ackClientId
            .flatMap(id -> deviceCache.get(id)
            .map(DeviceInfo::getName)
            .orElse(Optional.empty()));

        if (eventStateMachine.silenceEvent(eventId, silence, ackUpn, ackClientId, ackClientName)) {
            return getEvent(eventId);
        }
        // event not found
        return Response.status(404).build();
    }

    /**
     * Authorization is checked against the EVENT type as a whole, not per event; the targets come
     * from a query built from the request's filter parameters. Answers 204 No Content when the
     * bulk updater returns true, and 202 Accepted otherwise.
     */
    @POST
    @Path(ACK_ALL_PATH)
    public Response ackAllEvents(@Context UriInfo uri,
                          @QueryParam("_system_id") String systemId,
                          @QueryParam("notifies") Boolean notifies,
                          EventAck ack) {

        SerenityPreconditions.checkAuthorization(
            auth.isPermissible(ResourceTypeEnum.EVENT, CrudOperationEnum.UPDATE));

        UserInfo userInfo = auth.getContextUser().orElseThrow(BadRequestException::new);

        // Create the paging session for events with all the query parameters
        SerenityPagingHelper.Instance<Event, EventInfo> pagingSession =
            pagingSessionFactory.newInstance(uri, auth.getContextUser());

        // Add the base query to limit the events to only those acknowledgeable
        Query<EventInfo> query = pagingSession.getQuery();
        // Narrows the user-supplied filter to events still waiting for acknowledgement.
        query.addOperation(EventInfo.Field.ACK_STATE.isEqualTo(AckStateEnum.ACK_NEEDED));
        // Authorization restrictions, if any, are added as a further operation, so the bulk update
        // is built with the same restriction that getEvents applies.
        auth.getEventRestrictions().ifPresent(query::addOperation);

        // Boolean.TRUE.equals treats an absent notifies parameter (null) as false.
        if (Boolean.TRUE.equals(notifies)) {
            addNotifiesCondition(query, userInfo);
        }

        String ackUpn = auth.getRunAsUser().orElse(UserUtil.makeUpn(userInfo));

        Optional<String> ackClientId = auth.getAgentId();
        Optional<String> ackClientName = ackClientId
            .flatMap(id -> deviceCache.get(id))
            .flatMap(DeviceInfo::getName);

        boolean ret = eventBulkUpdater.ackAllEvents(ack, ackUpn, ackClientId, ackClientName, query);
               
        return ret ? Response.noContent().build() : Response.accepted().build();
    }
    
    /**
     * Lists events filtered and paged by the request URI, optionally limited to situations the
     * caller is notified for. It also attaches links for adding events and, with UPDATE
     * permission, for acking everything matching the same filter.
     */
    @GET
    @Produces("application/vnd.meldavik.resource+json")
    public Events getEvents(@Context UriInfo uri,
                            @QueryParam("notifies") Boolean notifies) {

        SerenityPagingHelper.Instance<Event, EventInfo> pagingSession =
            pagingSessionFactory.newInstance(uri, auth.getContextUser());

        Query<EventInfo> query = pagingSession.getQuery();
        if (Boolean.TRUE.equals(notifies)) {
            // Here a missing context user yields ServiceUnavailable, while ackAllEvents rejects
            // the same case earlier with BadRequest.
            UserInfo currentUser = SerenityPreconditions.checkIsPresent(
                auth.getContextUser(), SerenityPreconditions.ServiceUnavailable);
            addNotifiesCondition(query, currentUser);
        }

        auth.getEventRestrictions().ifPresent(query::addOperation);

        Events.Builder builder = Events.builder();

        List<EventInfo> events;

        // The read-only block is a Resource, closed when the try block ends, and it covers both
        // the query and the translation of the results.
        try (Resource rx = dataStore.beginReadOnlyBlock()) {
            events = eventPersistence.getEvents(pagingSession.getPageQuery());

            // With paging support the store returns one page, the session state and collection
            // header are updated from it, and each event is translated with translateNoAuthCheck.
            // Without it, the paging filter processes the full result in memory and translates
            // each event with translate.
            if (eventPersistence.supportsPaging()) {
                pagingSession.updateState(events);
                builder.collectionHeader(pagingSession.buildHeader());
                events.stream()
                        .map(eventTranslator::translateNoAuthCheck)
                        .forEach(builder::addEvents);

            } else {
                pagingSession.getFilter().process(events.stream(), eventTranslator::translate)
                        .forEach(builder::addEvents);
            }
        }

        URI addEventUri = UriBuilder.fromPath(PATH).path(ADD_EVENT_PATH).build(RequestContext.getVersion());
        // The ADD_CLIENT_EVENT_2 link is always present; the other two add-event relations depend
        // on CREATE permission for the client-push type and for any type ("*") respectively.
        builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_ADD_CLIENT_EVENT_2, addEventUri);
        
        if (auth.isPermissible(ResourceTypeEnum.EVENT, InternalSituationTypeEnum.SYSTEM_CLIENT_PUSH.getType(), 
            CrudOperationEnum.CREATE)) {
            builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_ADD_CLIENT_EVENT, addEventUri);
        }

        if (auth.isPermissible(ResourceTypeEnum.EVENT, "*", CrudOperationEnum.CREATE)) {
            builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_ADD_EVENT, addEventUri);
        }

        if (auth.isPermissible(ResourceTypeEnum.EVENT, CrudOperationEnum.UPDATE)) {
            UriBuilder ackAllEventsUriBuilder = UriBuilder.fromUri(PATH).path(ACK_ALL_PATH);
            // Copies the recognized filter parameters onto the ack-all link, so following it
            // acknowledges the same filtered set that was listed.
            pagingSession.getFilter().getRecognizedQueryParameters().forEach((paramName, paramValue) -> {
                ackAllEventsUriBuilder.queryParam(paramName, paramValue);
            });
            URI ackAllEventsUri = ackAllEventsUriBuilder.build(RequestContext.getVersion());
            builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_ACK, ackAllEventsUri);
        }
        return builder.build();
    }

    private void addNotifiesCondition(Query<EventInfo> query, UserInfo userInfo) {
        // Filter for all situations that this user 'notifies' and build our query with that list.
        ImmutableSet<Long> situationPKs = userSituationsCache.getSituationIdsForUser(userInfo.getId());
        // Presized to the number of situation ids returned for the user.
        List<SituationInfo> situations = new ArrayList<>(situationPKs.size());
        // We only need the ID of the situation to populate our events lookup.
        situationPKs.forEach((pk) ->
            situations.add(SituationInfo
                .builder()
                .situationId(pk)
                .type("unused")
                .build()));

        // The query then keeps only events whose situation is among the stubs built above.
        query.addOperation(EventInfo.Field.SITUATION.isIn(situations));
    }

    /**
     * translate returns an Optional, so an event that is missing or yields no translation both end
     * in NotFound.
     */
    @GET
    @Path("/{event_id}")
    @Produces("application/vnd.meldavik.resource+json")
    public Event getEvent(@PathParam("event_id") String eventId) {
        try (Resource rx = dataStore.beginReadOnlyBlock()) {
            Optional<Event> eventOpt = eventPersistence.getEventById(eventId)
                .flatMap(eventTranslator::translate);
            return SerenityPreconditions.checkIsPresent(eventOpt, SerenityPreconditions.NotFound);
        }
    }
    
    /**
     * Adds a new event to the event history.
     * @param newEvent The NewEvent object to process.
     * @return A response indicating if it was successful.
     */
    @POST
    @Path(ADD_EVENT_PATH)
    public Response newEvent(NewEvent newEvent) {
        // Order: 400 for a missing body, license check for the three listed product types, CREATE
        // authorization for the requested situation type, then situation resolution, which throws
        // BadRequest when none is found.
        SerenityPreconditions.checkNotNull(newEvent, SerenityPreconditions.BadRequest,
        "Must provide a NewEvent");
 
        SerenityPreconditions.checkLicense(LicensingGuard.check(ProductInformation.ProductType.VXPRO,
            ProductInformation.ProductType.VXCORE,
            ProductInformation.ProductType.VXS));

        SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.EVENT, newEvent.getSituationType(), 
        CrudOperationEnum.CREATE));

        SituationInfo situation = getSituation(newEvent.getSituationType(), Optional.of(newEvent.getSourceDeviceId()));
        // The template supplies a random UUID, ack state, severity and the local device as
        // generator; later builder calls override parts of it.
        EventInfo.Builder eventBuilder = buildEventTemplate(situation);

        // A client-supplied id replaces the template's random UUID.
        newEvent.getId().ifPresent(id -> eventBuilder.id(id));
        
        // With a run-as user only the name is recorded; otherwise both the context UserInfo and
        // its UPN are set, each null when there is no context user.
        if (auth.getRunAsUser().isPresent()) {
            eventBuilder.sourceUserName(auth.getRunAsUser().get());
        }
        else {
            eventBuilder.sourceUser(auth.getContextUser().orElse(null))
                .sourceUserName(auth.getContextUser()
                .map(UserUtil::makeUpn)
                .orElse(null));
        }

        if (newEvent.getProperties().isPresent()) {
            // The size is measured on the map's toString form, encoded in the platform default
            // charset, not on the JSON that was sent.
            long numberOfBytes = newEvent.getProperties().get().toString().getBytes().length;
            
            SerenityPreconditions.checkCondition(numberOfBytes < MAXIMUM_SIZE_OF_PROPERTIES_IN_BYTES,
            msg -> new WebApplicationException(msg, Response.Status.REQUEST_ENTITY_TOO_LARGE),
            "Properties for event exceeds 1 MB in size");
            
            Map<String, Object> properties = newEvent.getProperties().get(); //get properties once
            Set<String> eventProperties = properties.keySet(); //get keys of properties once
            
            // Make sure that all of the properties being passed in are valid for this situation
            // If the situation is a 3rd Party/external situation, check if the provided property is in the situations set of properties, or is "_data"
            if (situation.getType().startsWith("external/")) {
                // External situations that declare no properties accept any keys; otherwise every
                // key must be declared or be the _DATA key.
                if (!situation.getProperties().isEmpty()) {
                    SerenityPreconditions.checkValid(eventProperties.stream()
                        .allMatch(key -> situation.getProperties().contains(key) || EventPropertyKey._DATA.toString().equals(key)),
                        "properties");
                }
            }
            else {
                // Internal types must name an InternalSituationTypeEnum; each key is parsed to an
                // EventPropertyKey and must be in that type's property set or be _DATA.
                InternalSituationTypeEnum situationType = InternalSituationTypeEnum.fromString(situation.getType()).get();
        
                SerenityPreconditions.checkValid(eventProperties.stream()
                    .map(EventPropertyKey::fromString)
                    .allMatch(key -> situationType.getProperties().contains(key.orElse(null)) || EventPropertyKey._DATA.equals(key.orElse(null))),
                    "properties");
            }
        }

        // A positive autoAck sets the target time that many seconds ahead, e.g. 30 gives now plus
        // 30 s; zero or less leaves it null, and buildEventTemplate already marks zero as
        // AUTO_ACKED.
        Integer autoAck = situation.getAutoAck();     
        EventInfo event = eventBuilder
            .addEventProperties(newEvent.getProperties().orElseGet(ImmutableMap::of))
            .sourceClientId(auth.getAgentId().orElse(null))
            .sourceId(newEvent.getSourceDeviceId())
            .generatorId(newEvent.getGeneratorDeviceId().orElse(null))
            .sourceDevice(getDeviceFromCache(newEvent.getSourceDeviceId()).orElse(null))
            .generatorDevice(newEvent.getGeneratorDeviceId().flatMap(this::getDeviceFromCache).orElse(null))
            .eventTime(newEvent.getTime())
            .autoAckTargetTime(autoAck > 0 ? DateTime.now().plusSeconds(autoAck) : null)           
                .build();
        
        // Returns 201 with the event's self URI when the state machine reports it processed, and
        // 204 otherwise.
        if (eventStateMachine.process(Collections.singletonList(event), situation)) {
            return Response.created(getEventSelfUri(event.getId())).build();
        }
        return Response.noContent().build();
    }

    /**
     * An empty severity keeps the situation severity set by buildEventTemplate; the deprecation
     * warning suppressed here concerns the severity setter.
     */
    @SuppressWarnings("deprecation")
    private void overrideSeverityIfNeeded(Optional<Integer> severity, EventInfo.Builder eventBuilder) {
        severity.ifPresent(s -> eventBuilder.severity(s));
    }

    /**
     * Purges stored events first, then invalidates the six caches listed, so later lookups reload
     * from the data store.
     */
    @PristineCleaning
    public void purgeEventCache() {
        eventPersistence.purge();
        Stream.of(
            sourceUserCache,
            deviceCache,
            dataSourceCache,
            alarmCache,
            analyticsCache,
            situationCache)
            .forEach(DataCache::invalidateAll);
    }

    /**
     * Ack state: autoAck of exactly 0 always gives AUTO_ACKED; otherwise ACK_NEEDED needs both
     * isAckNeeded and isLog. For example, ackNeeded true, log false and autoAck 10 gives
     * NO_ACK_NEEDED. Both timestamps are the current UTC time, and generator defaults to
     * localDevice, so start() must have run.
     */
    private EventInfo.Builder buildEventTemplate(SituationInfo situation) {
        String eventId = UUID.randomUUID().toString();
        AckStateEnum ackNeeded;

        if (situation.isAckNeeded() && situation.isLog()) {
            ackNeeded = AckStateEnum.ACK_NEEDED;
        } else {
            ackNeeded = AckStateEnum.NO_ACK_NEEDED;
        }

        EventInfo.Builder builder = EventInfo.builder()
                .id(eventId)
                .situation(situation)
                .situationType(situation.getType())
                .ackState(situation.getAutoAck() == 0 ? AckStateEnum.AUTO_ACKED : ackNeeded)
                .ackTime(DateTime.now(DateTimeZone.UTC))
                .audibleNotify(situation.isAudibleNotify())
                .eventTime(DateTime.now(DateTimeZone.UTC))
                .severity(situation.getSeverity())
                .generatorDevice(localDevice)
                .generatorId(localDevice.getId());

        return builder;
    }

    /**
     * Non-external types are always resolved without a device. External types try (type, device)
     * first, then (type, empty), and throw BadRequest when neither is cached. Recursion is at most
     * one level, because the inner call has an empty device and cannot recurse again.
     */
    protected SituationInfo getSituation(String situationType, Optional<String> sourceDeviceOpt) {
        // If a source device was supplied, but the situation isn't external, fall through to cross device lookup.
        if (sourceDeviceOpt.isPresent() && !situationType.startsWith("external")) {
            return (getSituation(situationType, Optional.empty()));
        }

        Optional<SituationInfo> situationOpt = situationCache.get(Pair.of(situationType, sourceDeviceOpt));

        if (situationOpt.isPresent()) {
            return situationOpt.get();
        } else if (sourceDeviceOpt.isPresent()) {
            // Source device was supplied, but no non-sourced device found, fallthrough to cross-device lookup.
            return (getSituation(situationType, Optional.empty()));
        } else {
            throw new BadRequestException("Situation not found");
        }
    }

    public static URI getEventSelfUri(String eventId) {
        // Placeholders are filled in order: version, then event id.
        return UriBuilder.fromPath(PATH).path("/{event_id}").build(RequestContext.getVersion(),eventId);

    }

    /**
     * Returns at once; the event is built on a pool thread. The source user name is resolved to a
     * UserInfo inside the task, no client or generator id is passed, data store errors are not
     * rethrown, and severity is passed through.
     */
    void reportAsync(InternalSituationTypeEnum situation,
                     Optional<String> sourceDeviceOpt,
                     DateTime time,
                     Map<EventPropertyKey, Object> props,
                     Optional<String> sourceUserOpt,
                     Optional<Integer> severity) {

        asyncReportingThreadPool.execute((RunnableWithCatch) () ->
            reportInternal(situation, sourceDeviceOpt, time, Collections.singleton(props), sourceUserOpt,
                sourceUserOpt.flatMap(EventsHandler.this::getUserFromCache),
                Optional.empty(), Optional.empty(), false, severity));
    }

    /** {@inheritDoc} */
    @Override
    public void report(InternalSituationTypeEnum situation,
                       Optional<String> sourceDeviceOpt,
                       DateTime time,
                       Collection<Map<EventPropertyKey, Object>> props) {

        Optional<String> runAsUser = auth.getRunAsUser();

        reportInternal(situation, sourceDeviceOpt, time, props,
            runAsUser.isPresent() ? runAsUser : auth.getContextUser().map(UserUtil::makeUpn),
            runAsUser.isPresent() ? Optional.empty() : auth.getContextUser(),
            auth.getAgentId(), Optional.empty(), false, Optional.empty());
    }

    /**
     * Builds one event per property map for a single situation and passes the whole batch to the
     * state machine. Returns the built events when it reports them processed, and an empty list
     * otherwise. Only DataStoreException is caught and logged; it is rethrown when
     * throwDataStoreException is set, while the BadRequest from getSituation propagates.
     */
    private List<EventInfo> reportInternal(InternalSituationTypeEnum situation,
                                           Optional<String> sourceDeviceIdOpt,
                                           DateTime time,
                                           Collection<Map<EventPropertyKey, Object>> eventPropertiesList,
                                           Optional<String> sourceUserNameOpt,
                                           Optional<UserInfo> sourceUser,
                                           Optional<String> sourceClientIdOpt,
                                           Optional<String> generatorDeviceIdOpt,
                                           boolean throwDataStoreException, Optional<Integer> severity) throws DataStoreUnavailableException {
        // An empty batch returns before the situation lookup, so no BadRequest can arise for it.
        if (eventPropertiesList.isEmpty()) {
            LOG.debug("Multi-event version called with no events for {}", situation);
            return Collections.emptyList();
        }

        try {
            LOG.debug("Event reported {}", situation);

            EventInfo event;

            // Resolved once and shared by every event in the batch.
            SituationInfo serenitySituation = getSituation(situation.getType(), sourceDeviceIdOpt);

            // The properties are copied into an intermediate string-keyed map so that they can be
            // extended with human readable values before being handed to the event builder.

            List<EventInfo> eventsToProcess = new ArrayList<>(eventPropertiesList.size());
            
            for(Map<EventPropertyKey, Object> eventProperties : eventPropertiesList) {

                // Counted before the event is built, so events that later fail processing are
                // still included in the rate.
                eventCounter.increment(time);

                Map<String, Object> eventPropertiesCopy = new HashMap<>();

                // Stored under the keys' string forms, the same form the readable values below
                // use.
                eventProperties.forEach((k, v) -> eventPropertiesCopy.put(k.toString(), v));

                // add in "human" values if possible
                Sets.difference(situation.getProperties(), eventProperties.keySet()).forEach((key) -> {
                    if (humanReadablePropertyLookupMap.containsKey(key)) {
                        Pair<EventPropertyKey, Lookup> pair = humanReadablePropertyLookupMap.get(key);
                        EventPropertyKey idKey = pair.getLeft();
                        if (eventProperties.containsKey(idKey)) {
                            String id = eventProperties.get(idKey).toString();
                            pair.getRight().lookup(id).ifPresent((value) -> eventPropertiesCopy.put(key.toString(), value));
                        }

                    } else if (!IGNORE_MISSING_PROPERTY.contains(key)) {
                        // Declared properties with no lookup and not in the ignore set are logged
                        // at debug; LazyString defers building the stack excerpt of frames 6 to 12
                        // until the message is actually formatted.
                        LOG.debug("Unable to provide friendly property {} [{}]",
                            key, situation);
                        LOG.debug("From {}", LazyString.of(() ->
                            ThreadUtils.printStack(Thread.currentThread().getStackTrace(), 6, 12)));
                    }
                });

                Optional<DeviceInfo> sourceDev;
                String sourceDeviceId;

                // A given source id is kept even when the device is not cached (sourceDevice is
                // then null); without one, the local device is the source, which needs start() to
                // have set localDevice.
                if (sourceDeviceIdOpt.isPresent()) {
                    sourceDev = getDeviceFromCache(sourceDeviceIdOpt.get());
                    sourceDeviceId = sourceDeviceIdOpt.get();
                } else {
                    sourceDev = Optional.ofNullable(localDevice);
                    sourceDeviceId = sourceDev.get().getId();
                }

                EventInfo.Builder eventBuilder = buildEventTemplate(serenitySituation)
                        .addEventProperties(eventPropertiesCopy);

                // A resolved UserInfo wins, and its UPN replaces any name passed in.
                if (sourceUser.isPresent()) {
                    eventBuilder.sourceUserName(UserUtil.makeUpn(sourceUser.get())).sourceUser(sourceUser.get());
                } else {
                    eventBuilder.sourceUserName(sourceUserNameOpt.orElse(null));
                }

                DeviceInfo generatorDevice = null;

                // generator id if passed in is authoritative; otherwise, if it's coming from the local system, set it to that
                if (generatorDeviceIdOpt.isPresent()) {
                    generatorDevice = getDeviceFromCache(generatorDeviceIdOpt.get()).orElse(null);
                } else if (!sourceDeviceId.equals(this.localDeviceId)) {
                    // event is from a remote system if the source ID isn't us and we don't specify a generator ID
                    generatorDevice = getDeviceFromCache(localDeviceId).orElse(null);
                    // The parameter is reassigned, so later iterations take the first branch with
                    // the local id and end in the same result. When the source is local and no
                    // generator is given, both generator fields below are set to null, replacing
                    // the local device set by the template.
                    generatorDeviceIdOpt = Optional.of(localDeviceId);
                }

                overrideSeverityIfNeeded(severity, eventBuilder);

                // Same auto-ack rule as newEvent: positive seconds set a target time, otherwise it
                // stays null.
                Integer autoAck = serenitySituation.getAutoAck();
                event = eventBuilder
                        .sourceClientId(sourceClientIdOpt.orElse(null))
                        .sourceDevice(sourceDev.orElse(null))
                        .sourceId(sourceDeviceId)
                        .eventTime(time.withZone(DateTimeZone.UTC))
                        .generatorDevice(generatorDevice)
                        .generatorId(generatorDeviceIdOpt.orElse(null))
                        .autoAckTargetTime(autoAck > 0 ? DateTime.now().plusSeconds(autoAck) : null)
                        .build();

                LOG.trace("Adding event {}", event);
                eventsToProcess.add(event);
            }

            if (eventStateMachine.process(eventsToProcess, serenitySituation)) {
                return eventsToProcess;
            }
        } catch (DataStoreException ex) {
            LOG.warn("Unable to log event {}", situation, ex);
            if (throwDataStoreException) {
                throw ex;
            }
        }

        return Collections.emptyList();
    }

    /**
     * Reports one event and returns its id, or empty when nothing was processed. The source user
     * name is resolved to a UserInfo through the cache, and when one is found its UPN is recorded
     * in place of the name given.
     */
    public Optional<String> reportWhichAllowsSourceUser(InternalSituationTypeEnum situationType,
            Optional<String> srcDeviceId,
            DateTime time,
            Map<EventPropertyKey, Object> eventProperties,
            Optional<String> sourceUserName,
            Optional<String> sourceClientId,
            Optional<String> generatorDeviceId,
            boolean throwDataStoreException) {
            return CollectionUtils.firstFrom(reportInternal(situationType,
            srcDeviceId,
            time,
            Collections.singleton(eventProperties),
            sourceUserName,
            sourceUserName.flatMap(this::getUserFromCache),
            sourceClientId,
            generatorDeviceId,
            throwDataStoreException, Optional.empty()))
                    .map(EventInfo::getId);

    }

    @Override
    public long getEventsPerHour() {
        // Reads the counter fed by reportInternal.
        return eventCounter.getCount(TimeUnit.HOURS);
    }

    public static URI buildEventAckUri(String eventId) {
        // Fills version, then event id, giving the POST target of ackEvent.
        return UriBuilder.fromPath(PATH).path(ACK_PATH).build(RequestContext.getVersion(), eventId);
    }

    public static URI buildEventSilenceUri(String eventId) {
        // Fills version, then event id, giving the POST target of silenceEvent.
        return UriBuilder.fromPath(PATH).path(SILENCE_PATH).build(RequestContext.getVersion(), eventId);
    }

    /**
     * Polls every 50 ms until the pool's completed-task count reaches its total task count; tasks
     * submitted while waiting extend the wait.
     */
    @EnsureStableStateForTest
    public void awaitEventProcessing() throws Exception {
        while (asyncReportingThreadPool.getCompletedTaskCount() <
            asyncReportingThreadPool.getTaskCount()) {
            SleepUtil.sleepForMillis(50);
        }
    }

    /**
     * Resolves an id string to an optional display value for humanReadablePropertyLookupMap;
     * reportInternal stores the value as it is returned.
     */
    private interface Lookup {
        Optional<? extends Object> lookup(String id);
    }
}
