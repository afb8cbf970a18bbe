/*
 * Forwards acknowledge and silence actions on events that belong to remote sites, one at a time or
 * in bulk. Each action posts to the ack or silence link stored on the local EventInfo. On success
 * it refreshes the local copy when an Aggregation is bound, notifies subscribers if the event's
 * situation asks for it, and returns the local event through EventsHandler. A 404 from the remote
 * site makes the action fall back to EventsHandler's local version. ackAllEvents pages through
 * matching remote events and sends each one through the same ack path, sleeping between pages.
 */
package com.meldavik.vms.serenity.handler.aggregation;

import com.google.common.base.Stopwatch;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.meldavik.vms.aggregation.api.Aggregation;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.api.SerenityResponse;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.events.EventsHandler;
import com.meldavik.vms.serenity.types.EventAck;
import com.meldavik.vms.serenity.types.EventSilence;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.SleepUtil;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.api.event.SerenityEventNotifier;
import com.meldavik.vms.vxs.db.types.EventInfo;
import com.meldavik.vms.vxs.db.types.SituationInfo;
import com.meldavik.vms.vxs.db.types.SystemInfo;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Path(RemoteEventsHandler.PATH)
@Authorized(ResourceTypeEnum.EVENT)
@Produces("application/vnd.meldavik.resource+json")
public class RemoteEventsHandler implements RestSingleton {
    static final String PATH = "/system/{version}/remote_events/{event_id}";
    /**
     * Page size for ackAllEvents; the loop asks for another page only after reading a full page of
     * this size.
     */
    private static final int ACK_ALL_PAGE_SIZE = 555;
    private static final String ACK_PATH = "/ack";
    private static final String SILENCE_PATH = "/silence";
    private static final Logger LOG = LoggerFactory.getLogger(RemoteEventsHandler.class);
    private Authorization auth;
    private DataStore datastore;
    private RemoteClientProvider remoteClientProvider;
    private Aggregation aggregation;
    private Set<SerenityEventNotifier> subscribers;
    /**
     * Obtained through a Provider, so EventsHandler is fetched with get() at each use rather than
     * at construction.
     */
    private Provider<EventsHandler> eventsHandlerProvider;

    @Inject
    public RemoteEventsHandler(
        Authorization auth,
        DataStore datastore,
        RemoteClientProvider remoteClientProvider,
        Provider<EventsHandler> eventsHandlerProvider,
        Optional<Aggregation> aggregation,
        Set<SerenityEventNotifier> subscribers
    ) {
        this.auth = auth;
        this.datastore = datastore;
        this.remoteClientProvider = remoteClientProvider;
        this.eventsHandlerProvider = eventsHandlerProvider;
        // Aggregation is optional; null means no binding, which is why every sync call below is
        // guarded.
        this.aggregation = aggregation.orElse(null);
        this.subscribers = subscribers;
    }

    /**
     * Returns NotFound if the event or its system is missing. The system is read while the
     * read-only block is open so it can be used after the block closes.
     */
    private EventInfo getEventInfoWithEagerSystemInfo(String eventId) {
        try (Resource resource = datastore.beginReadOnlyBlock()) {
            EventInfo eventInfo =
                SerenityPreconditions.checkIsPresent(datastore.getById(EventInfo.class, eventId),
                    SerenityPreconditions.NotFound);

            SystemInfo systemInfo = SerenityPreconditions.checkIsPresent(eventInfo.getSystem(),
                SerenityPreconditions.NotFound);
            // Read system's name to fill system object
            systemInfo.getName();

            return eventInfo;
        }
    }

    @POST
    @Path(SILENCE_PATH)
    @Consumes("application/vnd.meldavik.resource+json")
    public Object silenceRemoteEvent(
        @PathParam("event_id") String eventId,
        EventSilence silence
    ) {
        SerenityPreconditions.checkNotNull(silence, SerenityPreconditions.BadRequest, "Must provide a silence");

        // Permission is checked on the event id before the event is loaded, so an unauthorized
        // caller fails before a NotFound for a missing event.
        SerenityPreconditions.checkAuthorization(
            auth.isPermissible(ResourceTypeEnum.EVENT, eventId, CrudOperationEnum.UPDATE));

        EventInfo eventInfo = getEventInfoWithEagerSystemInfo(eventId);

        String remoteSystemId = SystemIdProvider.getSystemId(eventInfo);

        String silenceLink = ProxyUtils.getLink(SerenityRelationEnum.MELDAVIK_REL_SILENCE, eventInfo);

        LOG.info("Silence Event {} on remote site {}", eventId, remoteSystemId);

        return remoteClientProvider.proxyRequest(remoteSystemId, client -> {
            try (SerenityResponse resp = client.requestUri(silenceLink).post(silence)) {
                if (ProxyUtils.isSuccessful(resp)) {
                    LOG.info("Successfully patched remote Event {}", eventId);

                    if (aggregation != null) {
                        aggregation.syncRemoteSiteResourceWithLocalDb(eventInfo);
                    }

                    notifyWithUpdatedEventIfNeeded(eventInfo);

                    // On success the response is the local event as EventsHandler returns it after
                    // the sync, not the remote response body.
                    return eventsHandlerProvider.get().getEvent(eventId);
                }
                // A 404 means the remote site no longer has the event, so the silence is applied
                // locally instead.
                if (resp.getResponseCode() == Response.Status.NOT_FOUND.getStatusCode()) {
                    // remote event probably deleted.  Treat as local event.
                    LOG.info("Remote event {} already deleted, treating as local event", eventId);
                    return eventsHandlerProvider.get().silenceEvent(eventId, silence);
                }

                return ProxyUtils.translateResponse(resp);
            }
        });
    }

    @POST
    @Path(ACK_PATH)
    @Consumes("application/vnd.meldavik.resource+json")
    public Object ackRemoteEvent(
        @PathParam("event_id") String eventId,
        EventAck ack
    ) {
        SerenityPreconditions.checkNotNull(ack, SerenityPreconditions.BadRequest, "Must provide an ack");

        SerenityPreconditions.checkAuthorization(
            auth.isPermissible(ResourceTypeEnum.EVENT, eventId, CrudOperationEnum.UPDATE));

        EventInfo eventInfo = getEventInfoWithEagerSystemInfo(eventId);

        // The single ack runs as the UPN taken from the current authorization; ackAllEvents passes
        // its own UPN instead.
        return ackEventInternal(eventId, ack, remoteClientProvider.getRunAsUpnFromAuth(), eventInfo);
    }

    /**
     * Shared by ackRemoteEvent and ackAllEvents. The proxied call runs as ackUpn, and success, 404
     * and other statuses are handled the same way as in silenceRemoteEvent.
     */
    private Object ackEventInternal(String eventId, EventAck ack, String ackUpn, EventInfo eventInfo) {
        String remoteSystemId = SystemIdProvider.getSystemId(eventInfo);

        String ackLink = ProxyUtils.getLink(SerenityRelationEnum.MELDAVIK_REL_ACK, eventInfo);

        LOG.info("Ack Event {} on remote site {}", eventId, remoteSystemId);

        return remoteClientProvider.proxyRequest(remoteSystemId, ackUpn, -1, client -> {
            try (SerenityResponse resp = client.requestUri(ackLink).post(ack)) {
                if (ProxyUtils.isSuccessful(resp)) {
                    LOG.info("Successfully patched remote Event {}", eventId);

                    if (aggregation != null) {
                        aggregation.syncRemoteSiteResourceWithLocalDb(eventInfo);
                    }

                    notifyWithUpdatedEventIfNeeded(eventInfo);

                    return eventsHandlerProvider.get().getEvent(eventId);
                }
                if (resp.getResponseCode() == Response.Status.NOT_FOUND.getStatusCode()) {
                    // remote event probably deleted.  Treat as local event.
                    LOG.info("Remote event {} already deleted, treating as local event", eventId);
                    return eventsHandlerProvider.get().ackEvent(eventId, ack);
                }

                return ProxyUtils.translateResponse(resp);
            }
        });
    }

    /**
     * Notifies only when the event has a situation whose isNotify is true. The event is read again
     * because the sync may have changed the stored row, and nothing is sent if that read finds no
     * event.
     */
    private void notifyWithUpdatedEventIfNeeded(EventInfo eventInfo) {
        boolean shouldNotify =
            eventInfo.getSituation().map(SituationInfo::isNotify).orElse(false);

        if (shouldNotify) {
            // need to read event again since event updated
            datastore.readOne(EventInfo.class, eventInfo.identity()).ifPresent(
                updated ->
                    subscribers.forEach(subscriber -> subscriber.notify(updated))
            );
        }
    }

    public static Optional<URI> createUriForAck(EventInfo event) {
        URI uri = null;
        if (ProxyUtils.resourceHasLinkRel(event, SerenityRelationEnum.MELDAVIK_REL_ACK)) {
            uri = UriBuilder.fromPath(PATH)
                .path(ACK_PATH)
                .build(RequestContext.getVersion(), event.getId());
        }
        return Optional.ofNullable(uri);
    }

    public static Optional<URI> createUriForSilence(EventInfo event) {
        URI uri = null;
        if (ProxyUtils.resourceHasLinkRel(event, SerenityRelationEnum.MELDAVIK_REL_SILENCE)) {
            uri = UriBuilder.fromPath(PATH)
                .path(SILENCE_PATH)
                .build(RequestContext.getVersion(), event.getId());
        }
        return Optional.ofNullable(uri);
    }

    public void ackAllEvents(EventAck ack, String ackUpn, Query<EventInfo> userQuery) {
        // Adds a condition that the event has a system, so only events tied to a site are read, at
        // most ACK_ALL_PAGE_SIZE per page.
        Query<EventInfo> query = Query.and(userQuery, EventInfo.Field.SYSTEM.exists())
            .limit(ACK_ALL_PAGE_SIZE);

        int count = 0;
        List<EventInfo> events;
        // Holds the ids of the previous page, to detect a read that returns exactly the same
        // events again.
        Set<String> previousIds = null;
        // The loop stops when a page has fewer than 555 events, when the same ids come back twice
        // in a row, or when the thread is interrupted. Thread.interrupted also clears the
        // interrupt flag.
        do {
            Stopwatch sw = Stopwatch.createStarted();
            events = datastore.readAll(EventInfo.class, query);
            Set<String> ids = events.stream().map(EventInfo::getId).collect(Collectors.toSet());
            // Acked events presumably drop out of the query, but events without an ack link or
            // with failed acks stay in it. For example, a full page of 555 such events is read
            // again unchanged, and the loop stops here instead of repeating it forever.
            if (ids.equals(previousIds)) {
                break;
            }
            previousIds = ids;
            // Running total across pages, used only in the debug logs.
            count += events.size();

            LOG.debug("AckAllRemote by {}: Read {} {}", ackUpn, count, sw);

            events.forEach(event -> {
                // Events without an ack relation are skipped, not acked; they may reappear on the
                // next page, which the repeated-ids check covers.
                if (ProxyUtils.resourceHasLinkRel(event, SerenityRelationEnum.MELDAVIK_REL_ACK)) {
                    ackEventInternal(event.getId(), ack, ackUpn, event);
                }
            });

            LOG.debug("AckAllRemote by {}: Acked {} {}", ackUpn, count, sw);
            // Throttle: sleep at least as long as the read/acks took, up to a max of 5 seconds.
            SleepUtil.sleepForMillis(Math.min(sw.elapsed(TimeUnit.MILLISECONDS), 5000L));
        } while (events.size() == ACK_ALL_PAGE_SIZE && !Thread.interrupted());
    }
}
