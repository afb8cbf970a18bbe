/*
 * Central publish/subscribe hub. addEvent keeps the latest event per source in a bounded cache. It
 * also hands the event to each subscription whose topic equals the event's topic and whose
 * predicate accepts it, running each delivery as a task on a one-thread executor. register stores
 * an EventSubscription under a fresh random id and immediately replays the cached events of its
 * topic that pass its filter, so a late subscriber sees current state. The subscription map, the
 * cache and the executor are shared by all callers. start must run before stop, and a later start
 * after stop builds a new executor.
 */
package com.meldavik.vms.eventing;

import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ComparisonChain;
import com.meldavik.vms.eventing.api.Event;
import com.meldavik.vms.eventing.api.EventConsumer;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.debug.OutputTable;
import com.meldavik.vms.util.debug.SteppedTimeLogger;
import com.meldavik.vms.util.osgi.CommandHandlerUtil;
import com.meldavik.vms.util.threading.RunnableWithCatch;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class EventManagerImpl implements EventManager {

    private static final Logger LOG = LoggerFactory.getLogger(EventManagerImpl.class);
    /**
     * With a single callback thread, queued deliveries run one after another in submission order,
     * so a consumer never gets two addEvent deliveries at once.
     */
    private static final int NUMBER_OF_CALLBACK_THREADS = 1;
    private static final int MAX_CACHE_SIZE = 100_000;

    /**
     * Keyed by registration id; a concurrent map, so addEvent can iterate it while register or
     * unregister modify it.
     */
    private ConcurrentMap<String, EventSubscription> subscriptions = new ConcurrentHashMap<>();
    private ExecutorService callbackExecutor = Executors.newFixedThreadPool(NUMBER_OF_CALLBACK_THREADS);

    /**
     * Holds one entry per event source: the most recent event from that source together with its
     * topic. An event without a source is never cached, and beyond 100,000 sources Guava evicts
     * entries. Example: source "cam1" posting on topic A and then on topic B leaves only the B
     * pair.
     */
    private Cache<String, Pair<EventTopicEnum, Event>> eventSourceCache = CacheBuilder.newBuilder()
        .maximumSize(MAX_CACHE_SIZE)
        .build();

    private Resource cmds;

    @Activate
    protected void start() {
        LOG.info("Starting EventManager");
        // stop() shuts this pool down with shutdownNow, and a shut-down pool rejects new tasks, so
        // a reactivation needs a fresh pool. The first activation uses the pool from the field
        // initializer.
        if (callbackExecutor.isShutdown()) {
            callbackExecutor = Executors.newFixedThreadPool(NUMBER_OF_CALLBACK_THREADS);
        }
        // Exposes eventCache() as the "meldavik:eventCache" command; the handle is closed in stop().
        cmds = CommandHandlerUtil.registerHandler(this, "meldavik", new String[]{"eventCache"});
    }

    @Deactivate
    protected void stop() {
        LOG.info("Stopping EventManager");
        cmds.close();
        // shutdownNow interrupts a running callback and discards deliveries still queued, so
        // events added just before stop may never reach their consumers.
        callbackExecutor.shutdownNow();
    }

    public void eventCache() {
        OutputTable table = new OutputTable.Builder()
                .header("Event Cache Dump")
                .column("Topic")
                .column("Source")
                .column("Event")
                .build();

        // Sorted by topic, then by source string. getSource().get() cannot fail here because
        // addEvent only caches events whose source is present.
        eventSourceCache.asMap().values().stream()
                .sorted((p1, p2) -> ComparisonChain.start()
                            .compare(p1.getLeft(), p2.getLeft())
                            .compare(p1.getRight().getSource().get(), p2.getRight().getSource().get())
                            .result())
                .forEach(p -> table.addRow(p.getLeft(), p.getRight().getSource().get(), p.getRight()));

        table.print(System.out::println);
    }

    @Override
    public void addEvent(final EventTopicEnum topic, final Event event) {
        try (SteppedTimeLogger lg = new SteppedTimeLogger(LOG, 100, "Add Event to %s", topic)) {
            if (event.getSource().isPresent()) {
                eventSourceCache.put(event.getSource().get(), Pair.of(topic, event));
            }

            // Matching subscriptions are chosen on the caller's thread at call time, and each
            // delivery is queued separately. A subscription unregistered afterwards still receives
            // deliveries that were already queued.
            subscriptions.values()
                    .stream()
                    .filter(sub -> sub.getTopic().equals(topic))
                    .filter(sub -> sub.getPredicate().test(event))
                    .forEach(sub -> callbackExecutor.execute((RunnableWithCatch) () -> sendEvent(topic, event, sub.getCallback())));
        }
    }

    @Override
    public String register(EventTopicEnum topic, EventConsumer callback, Predicate<Event> filter) {
        // Rejects the manager itself as a subscriber by throwing IllegalArgumentException.
        Preconditions.checkArgument(callback != this);
        String registrationId = UUID.randomUUID().toString();
        LOG.debug("Creating new event subscription: {}", registrationId);

        // The EventSubscription constructor throws NullPointerException for a null topic, callback
        // or filter, before anything is stored.
        EventSubscription eventSubscription = EventSubscription.builder()
                                                    .topic(topic)
                                                    .callback(callback)
                                                    .predicate(filter)
                                                    .registrationId(registrationId)
                                                    .build();
        // Stored before the replay, so events added from now on also reach the subscriber through
        // addEvent. The replay then runs synchronously on the caller's thread via sendEvent, not
        // on the executor, so register returns only after the callback has handled every matching
        // cached event.
        subscriptions.put(registrationId, eventSubscription);
        //get currently cached events that will be matched by the new subscription
        //send these events to the new subscription/callback
        getCachedEvents(topic, filter).forEach(e -> sendEvent(topic, e, callback));
        return registrationId;
    }

    @Override
    public Stream<Event> getCachedEvents(EventTopicEnum topic, Predicate<Event> filter) {
        // Lazy stream over the cache's live map view. The topic is matched first, then the
        // caller's filter, and nothing is evaluated until the stream is consumed.
        return eventSourceCache.asMap()
                .values()
                .stream()
                .filter(p -> p.getLeft().equals(topic))
                .map(Pair::getRight)
                .filter(filter);
    }

    @Override
    public void unregister(String registrationId) {
        LOG.debug("Removing event subscription: {}", registrationId);
        // Removing an unknown id does nothing.
        subscriptions.remove(registrationId);
    }

    @Override
    public void clearEventCache() {
        eventSourceCache.invalidateAll();
    }

    public Optional<EventSubscription> getEventSubscription(String registrationId) {
        // Returns an empty Optional for an unknown or already unregistered id.
        return Optional.ofNullable(subscriptions.get(registrationId));
    }

    protected void sendEvent(final EventTopicEnum topic, Event event, EventConsumer consumer) {
        // Every delivery, whether queued by addEvent or replayed by register, passes through this
        // method, so a subclass can override it to intercept them.
        consumer.addEvent(topic, event);
    }
}
