/*
 * Keeps an in-memory registry of event subscriptions, exposed as REST resources under the system
 * subscriptions path, and pushes matching events to each subscriber's endpoint. A POST to the
 * collection creates an entry, which builds a client for the endpoint and sets an expiry fifteen
 * minutes ahead. A POST on an entry's id renews that expiry, and a DELETE removes the entry. When
 * notify receives an event, each entry whose situation-type filter matches gets an EventSender
 * task on a thread pool; the task acts as the subscribing user, checks read permission, POSTs the
 * event and reports any failure. A scrubber drops expired entries every minute, and every compound
 * access to the shared map synchronizes on the map, so start must run before notify or scrubbing.
 */
package com.meldavik.vms.serenity.handler.events;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.api.SerenityClient;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;
import com.meldavik.vms.serenity.client.api.SerenityResponse;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.types.EventSubscription;
import com.meldavik.vms.serenity.types.EventSubscriptions;
import com.meldavik.vms.serenity.types.NewEvent;
import com.meldavik.vms.serenity.types.NewEventSubscription;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.threading.PeriodicExecutor;
import com.meldavik.vms.vxs.db.types.EventInfo;
import com.meldavik.vms.vxs.api.event.SerenityEventNotifier;

import java.net.URI;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Seconds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One singleton instance serves the REST calls and also receives events as a
 * SerenityEventNotifier, so both paths share the same subscription map.
 */
@Path(SubscriptionsHandler.PATH)
@Authorized(ResourceTypeEnum.EVENT_SUBSCRIPTION)
@SystemLink(SerenityRelationEnum.MELDAVIK_REL_EVENT_SUBS)
@Component
public class SubscriptionsHandler implements RestSingleton, SerenityEventNotifier {
    public static final Logger LOG = LoggerFactory.getLogger(SubscriptionsHandler.class);
    public static final String PATH = "/system/subscriptions";
    public static final String EVENT_NOTIFY_FAILURE_TOPIC = "com/meldavik/judi/FAILEDEVENTNOTIFY";
    /**
     * Accepts any 2xx status: 204 passes, while 199 and 300 fail.
     */
    private static final Range<Integer> acceptableStatusCodeRange = Range.closedOpen(200, 300);
    private static final String SUBSCRIPTION_ID_NAME = "subscription_id";
    private SerenityClientBuilder clientBuilder;
    /**
     * Keyed by the entry's random UUID string; although the map is concurrent, listing, pruning,
     * notifying and scrubbing all lock on it so their iterations and removals do not interleave
     * with adds.
     */
    private Map<String, EventSubscriptionEntry> subscriptionEntries = new ConcurrentHashMap<>();
    private PeriodicExecutor periodicExecutor;
    private ExecutorService eventSenderExecutor;
    private Authorization auth;
    /**
     * A Provider, so EventReporting is only resolved when a send actually fails, on the sender
     * thread.
     */
    private Provider<EventReporting> eventReporting;

    @Inject
    public void bindAuth(Authorization auth) {
        this.auth = auth;
    }

    @Inject
    public void bindEventReporting(Provider<EventReporting> eventReporting) {
        this.eventReporting = eventReporting;
    }

    @Inject
    public void bindClientBuilder(SerenityClientBuilder clientBuilder) {
        this.clientBuilder = clientBuilder;
    }

    @Activate
    protected void start() throws DataStoreException {
        // Entries live fifteen minutes unless refreshed, so with a one-minute tick an expired
        // entry can linger up to about a minute before the scrubber removes it.
        periodicExecutor = new SubscriptionScrubber(1, TimeUnit.MINUTES);
        periodicExecutor.startAsync();
        // Creates threads as needed for concurrent sends and reuses idle ones.
        eventSenderExecutor = Executors.newCachedThreadPool();
    }

    @Deactivate
    protected void stop() throws TimeoutException, InterruptedException {
        // Both executors are told to stop before either is awaited; awaitTerminated throws
        // TimeoutException after five seconds, while awaitTermination only returns false after one
        // second.
        periodicExecutor.stopAsync();
        eventSenderExecutor.shutdown();
        periodicExecutor.awaitTerminated(5, TimeUnit.SECONDS);
        eventSenderExecutor.awaitTermination(1, TimeUnit.SECONDS);
    }

    @GET
    @Produces("application/vnd.meldavik.resource+json")
    public EventSubscriptions getSubscriptions() {
        synchronized (subscriptionEntries) {
            ImmutableList.Builder<EventSubscription> builder = ImmutableList.builder();
            for (EventSubscriptionEntry eventSubscriptionEntry : subscriptionEntries.values()) {
                final EventSubscription eventSubscription = eventSubscriptionEntry.getEventSubscription();
                // Seconds.secondsBetween truncates, so an entry 0.6 seconds from expiry reports 0
                // and is pruned here instead of listed, even between scrubber ticks.
                if (eventSubscription.getExpires() > 0) {
                    builder.add(eventSubscription);
                } else {
                    // removeSubscriptionEntry locks the same monitor again, which is allowed
                    // because Java monitors are reentrant; removing from a ConcurrentHashMap
                    // during iteration does not throw.
                    removeSubscriptionEntry(eventSubscription.getId());
                }
            }

            // The add-subscription link points back at the collection path, where a POST creates a
            // new entry.
            return EventSubscriptions.builder()
                    .addSubscriptions(builder.build())
                    .addLinks(SerenityRelationEnum.MELDAVIK_REL_ADD_SUBSCRIPTION, URI.create(PATH))
                    .build();
        }
    }

    @POST
    @Consumes("application/vnd.meldavik.resource+json")
    public Response addSubscription(NewEventSubscription newEventSubscription) {
        // Uses the handler's own Preconditions, which maps a missing body to a bad-request error
        // rather than a plain null-pointer failure.
        Preconditions.checkNotNull(newEventSubscription, Preconditions.BadRequest, "Must provide a NewEventSubscription");

        // Missing situation types become an empty list, which notify treats as every type; missing
        // credentials become empty strings because the entry constructor rejects null. The
        // requesting user's context is captured so later sends run as that user.
        EventSubscriptionEntry newEntry = new EventSubscriptionEntry(
                newEventSubscription.getEndpoint(),
                newEventSubscription.getSituationTypes().orElseGet(ImmutableList::of),
                newEventSubscription.getUsername().orElse(""),
                newEventSubscription.getPassword().orElse(""),
                auth.getContextUser().get()
        );

        synchronized (subscriptionEntries) {
            subscriptionEntries.put(newEntry.id, newEntry);
        }

        // Answers 201 Created, with a Location made of the collection path plus the new id.
        return Response.created(URI.create(PATH + "/" + newEntry.id)).build();
    }

    @GET
    @Path("/{" + SUBSCRIPTION_ID_NAME + "}")
    @Produces("application/vnd.meldavik.resource+json")
    public EventSubscription getSubscription(@PathParam(SUBSCRIPTION_ID_NAME) String subscriptionId) {
        synchronized (subscriptionEntries) {
            EventSubscriptionEntry eventSubscriptionEntry = subscriptionEntries.get(subscriptionId);
            if (eventSubscriptionEntry == null) {
                throw new NotFoundException();
            }

            return eventSubscriptionEntry.getEventSubscription();
        }
    }

    @POST
    @Path("/{" + SUBSCRIPTION_ID_NAME + "}")
    public void refreshSubscription(@PathParam(SUBSCRIPTION_ID_NAME) String subscriptionId) {
        synchronized (subscriptionEntries) {
            EventSubscriptionEntry eventSubscriptionEntry = subscriptionEntries.get(subscriptionId);
            if (eventSubscriptionEntry == null) {
                throw new NotFoundException();
            }
            // Resets the expiry to now plus fifteen minutes rather than adding to it: refreshing
            // with three minutes left gives fifteen, not eighteen.
            eventSubscriptionEntry.refresh();
        }
    }

    @DELETE
    @Path("/{" + SUBSCRIPTION_ID_NAME + "}")
    public void deleteSubscription(@PathParam(SUBSCRIPTION_ID_NAME) String subscriptionId) {
        // An unknown id makes removeSubscriptionEntry return false, which becomes a 404.
        if (!removeSubscriptionEntry(subscriptionId)) {
            throw new NotFoundException();
        }
    }

    /**
     * Closing the client here ties its lifetime to map membership; a close failure is only logged,
     * and the entry still counts as removed.
     */
    protected boolean removeSubscriptionEntry(String subscriptionId) {
        synchronized (subscriptionEntries) {
            EventSubscriptionEntry entry = subscriptionEntries.remove(subscriptionId);
            if (entry == null) {
                return false;
            } else {
                try {
                    entry.client.close();
                } catch (Exception e) {
                    LOG.warn("Failed to client client", e);
                }
                return true;
            }
        }
    }

    @Override
    public void notify(EventInfo event) {
        // Only task submission happens under the lock; the HTTP sends run on pool threads, so a
        // slow endpoint does not hold up the map.
        synchronized (subscriptionEntries) {
            Collection<EventSubscriptionEntry> values = subscriptionEntries.values();
            for (EventSubscriptionEntry eventSubscriptionEntry : values) {
                // An empty filter accepts everything; with filter [A, B], an event of type C is
                // skipped.
                if (!eventSubscriptionEntry.situationTypes.isEmpty() && !eventSubscriptionEntry.situationTypes.contains(event.getSituationType())) {
                    LOG.debug("{} is not interested in {}", eventSubscriptionEntry.id, event.getSituationType());
                    continue;
                }
                eventSenderExecutor.submit(new EventSender(eventSubscriptionEntry, event));
            }
        }
    }

    /**
     * An absent generator id or source user name becomes null in the outgoing event.
     */
    protected NewEvent getNewEventFromEvent(EventInfo event) {

        return NewEvent.builder()
                .generatorDeviceId(event.getGeneratorId().orElse(null))
                .properties(event.getEventProperties())
                .situationType(event.getSituationType())
                .sourceDeviceId(event.getSourceId())
                .sourceUserName(event.getSourceUserName().orElse(null))
                .id(event.getId())
                .time(event.getEventTime())
                .build();
    }

    protected class EventSubscriptionEntry {
        private static final Duration RENEW_INTERVAL = Duration.standardMinutes(15);

        private URI endpoint;
        private String id;
        private ImmutableList<String> situationTypes;
        private DateTime expireTime;
        private SerenityClient client;
        /**
         * Opaque value captured from the subscribing request and handed to auth.runAs before each
         * send.
         */
        private Object runAsContext;

        public EventSubscriptionEntry(URI endpoint, ImmutableList<String> situationTypes, String username, String password, Object runAsContext) {
            this.runAsContext = runAsContext;
            this.endpoint = checkNotNull(endpoint);
            this.situationTypes = checkNotNull(situationTypes);

            checkNotNull(username);
            checkNotNull(password);

            id = UUID.randomUUID().toString();
            // The client is built once per entry with the subscriber's credentials and is reused
            // for every event sent to this endpoint.
            client = clientBuilder.target(endpoint).credentials(username, password, "LOCAL").build();
            // Sets the initial expiry, so a new entry starts with the full fifteen-minute
            // lifetime.
            refresh();
        }

        public EventSubscription getEventSubscription() {
            // Becomes negative once the expiry has passed, which is how getSubscriptions spots
            // stale entries.
            final Seconds secondsBetween = Seconds.secondsBetween(DateTime.now(), expireTime);
            // The self, delete and refresh links share one URI; the HTTP method (GET, DELETE or
            // POST) picks the action.
            return EventSubscription.builder()
                    .endpoint(endpoint)
                    .situationTypes(situationTypes)
                    .id(id)
                    .systemId(SystemIdProvider.getSystemId())
                    .expires(secondsBetween.getSeconds())
                    .addLinks(SerenityRelationEnum.SELF, UriBuilder.fromPath(PATH).path(id).build())
                    .addLinks(SerenityRelationEnum.MELDAVIK_REL_DELETE, UriBuilder.fromPath(PATH).path(id).build())
                    .addLinks(SerenityRelationEnum.MELDAVIK_REL_REFRESH, UriBuilder.fromPath(PATH).path(id).build())
                    .build();
        }

        public void refresh() {
            expireTime = DateTime.now().plus(RENEW_INTERVAL);
        }

        public boolean isExpired() {
            return expireTime.isBeforeNow();
        }
    }

    protected class SubscriptionScrubber extends PeriodicExecutor {

        public SubscriptionScrubber(long interval, TimeUnit timeUnit) {
            super(interval, timeUnit);
        }

        @Override
        protected void onInterval() {
            // The lock keeps scrubbing from interleaving with adds, listings or notifications.
            synchronized (subscriptionEntries) {
                Collection<EventSubscriptionEntry> values = subscriptionEntries.values();

                for (EventSubscriptionEntry eventSubscriptionEntry : values) {
                    if (eventSubscriptionEntry.isExpired()) {
                        LOG.info("Removed expired subcription for: {}", eventSubscriptionEntry.endpoint.toString());
                        removeSubscriptionEntry(eventSubscriptionEntry.id);
                    }
                }
            }
        }
    }

    protected class EventSender implements Runnable {
        private final EventSubscriptionEntry entry;
        private final EventInfo newEvent;
        private final String eventId;

        public EventSender(EventSubscriptionEntry entry, EventInfo newEvent) {
            this.entry = checkNotNull(entry);
            this.newEvent = checkNotNull(newEvent);
            // The event id is read once here and reused when reporting a failure.
            this.eventId = newEvent.getId();
        }

        @Override
        public void run() {
            // The Resource from runAs is closed when this block exits, including when sending
            // throws.
            try (Resource ignored = auth.runAs(entry.runAsContext)) {
                // The permission check runs as the subscriber, so each subscription only receives
                // events its user may read; a denied event is only debug-logged and is not
                // reported as a failure.
                if (auth.isPermissible(ResourceTypeEnum.EVENT, newEvent, newEvent.getId(), CrudOperationEnum.READ)) {
                    sendEvent(entry, getNewEventFromEvent(newEvent));
                } else {
                    LOG.debug("{} is not authorized to receive {}", entry.runAsContext, newEvent.getSituationType());
                }
            } catch (Exception e) {
                LOG.info("Failed to send event", e);
                sendFailedEventNotification();
            }
        }

        private void sendFailedEventNotification() {
            eventReporting.get().reportSubscriptionNotificationFailure(eventId, entry.getEventSubscription().getId());
        }

        protected void sendEvent(EventSubscriptionEntry eventSubscriptionEntry, NewEvent newEvent) {
            // The response is closed by try-with-resources whatever its status.
            try (SerenityResponse response = eventSubscriptionEntry.client.requestUri(eventSubscriptionEntry.endpoint).post(newEvent)) {
                // For example, a 404 falls outside the range, so it is logged and turned into an
                // exception for run to report.
                if (!acceptableStatusCodeRange.contains(response.getResponseCode())) {
                    LOG.warn("Failed to POST an event to {} ({})", eventSubscriptionEntry.endpoint.toString(), response.getResponseCode());
                    throw new RuntimeException("Response status: " + response.getResponseCode());
                }
            }
        }
    }
}
