/*
 * Keeps events in an in-memory Guava cache instead of a database, and is instantiated only when
 * configuration exists under this class's name. Events are keyed by id, inserted by addEvent and
 * read back through getEvents or getEventById, while updateEvent edits the stored object directly.
 * Situation and device name lookups consult no store, and paging is reported as unsupported.
 */
package com.meldavik.vms.serenity.handler.events;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.meldavik.vms.eventdistribution.EventPersistence;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.osgi.ConfigUtil;
import com.meldavik.vms.vxs.db.types.EventInfo;
import com.meldavik.vms.vxs.db.types.SituationInfo;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.ws.rs.PathParam;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Condition(target = ConfigUtil.class, method = "configExists", args = "com.meldavik.vms.serenity.handler.events.EventCacheImpl")
public class EventCacheImpl implements EventPersistence {

    private static final Logger LOG = LoggerFactory.getLogger(EventCacheImpl.class);
    private static final int EVENT_CACHE_SIZE = 1000;

    /**
     * Holds at most about 1000 events, and each entry expires one hour after it was written.
     * Size-based eviction removes entries as the limit is reached.
     */
    private Cache<String, EventInfo> eventCache = CacheBuilder.newBuilder()
            .maximumSize(EVENT_CACHE_SIZE)
            .expireAfterWrite(1, TimeUnit.HOURS)
            .build();


    @Override
    public List<EventInfo> getEvents(Operation<EventInfo> q) {
        ImmutableList.Builder<EventInfo> eventListBuilder = ImmutableList.builder();
        synchronized (eventCache) {
            eventCache.asMap().values().forEach(event -> {
               eventListBuilder.add(event);
                LOG.debug("Added event {}", event);
            });

        }

        return eventListBuilder.build();
    }

    @Override
    public Optional<EventInfo> getEventById(@PathParam("event_id") String eventId) {
        Optional<EventInfo> event;
        synchronized (eventCache) {
            event = Optional.ofNullable(eventCache.getIfPresent(eventId));
        }
        return event;
    }


    @Override
    public EventInfo addEvent(EventInfo event) {
        synchronized (eventCache) {
            String eventId = event.getId();
            // An event whose id is already present replaces the earlier entry and restarts its
            // one-hour expiry.
            eventCache.put(eventId, event);
            LOG.debug("Stored (eventId, event) ({}, {}) in the cache", eventId, event);
        }
        return event;
    }

    @Override
    public void purge() {
        eventCache.invalidateAll();
    }

    @Override
    public Optional<EventInfo> updateEvent(String id, Consumer<EventInfo> eventTransform) {
        // The cache holds references, so the transform and the new lastModified time change the
        // stored object itself, and later reads see them without another put. An unknown or
        // expired id returns empty and the transform is not called.
        Optional<EventInfo> eventById = getEventById(id);
        if (eventById.isPresent()) {
            eventTransform.accept(eventById.get());
            eventById.get().setLastModified(DateTime.now());
        }
        return eventById;
    }

    @Override
    public Optional<SituationInfo> getSituation(String situationType, Optional<String> ignored) {
        // Builds a SituationInfo holding only the given type; the device argument plays no part.
        return Optional.of(SituationInfo.builder().type(situationType).build());
    }

    @Override
    public Optional<String> getDeviceName(String deviceId) {
        return Optional.empty();
    }

    @Override
    public boolean supportsPaging() {
        return false;
    }
}
