/*
 * Persists events in the DataStore and is instantiated only when configuration exists under this
 * class's name. Event reads, inserts, updates and purges go straight to the store, while situation
 * and device name lookups pass through one-minute loading caches. The DataStore must be bound
 * before start, which creates a daily scrubber that deletes events older than 60 days; shutdown
 * stops it.
 */
package com.meldavik.vms.serenity.handler.events;

import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.inject.Inject;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.eventdistribution.EventPersistence;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.osgi.ConfigUtil;
import com.meldavik.vms.util.threading.PeriodicExecutor;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.EventInfo;
import com.meldavik.vms.vxs.db.types.SituationInfo;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Condition(target = ConfigUtil.class, method = "configExists", args = "com.meldavik.vms.serenity.handler.events.EventDatastoreImpl")
public class EventDatastoreImpl implements EventPersistence {

    private static final Logger LOG = LoggerFactory.getLogger(EventDatastoreImpl.class);

    private DataStore dataStore;

    /**
     * Keyed by situation type and source device id, with null standing for the global situation.
     * Values are wrapped in Optional so that misses are cached too, since a Guava loader cannot
     * return null.
     */
    private LoadingCache<Pair<String, String>, Optional<SituationInfo>> situationCache = CacheBuilder.newBuilder()
            .expireAfterWrite(1, TimeUnit.MINUTES)
            .build(CacheLoader.from(this::loadSituation));

    /**
     * Caches device names, including absent ones, for one minute after loading.
     */
    private LoadingCache<String, Optional<String>> deviceNameCache = CacheBuilder.newBuilder()
            .expireAfterWrite(1, TimeUnit.MINUTES)
            .build(CacheLoader.from(this::loadDeviceName));

    private EventScrubber scrubber;

    @Inject
    public void bindDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Activate
    public void start() {
        // The scrubber captures the store reference at this point, so bindDataStore must already
        // have run; otherwise onInterval fails its null check.
        scrubber = new EventScrubber(dataStore);
        scrubber.startAsync();
    }

    @Deactivate
    public void shutdown() {
        scrubber.stopAsync();
    }

    private Optional<SituationInfo> loadSituation(Pair<String, String> key) {
        return dataStore.readOne(SituationInfo.class,
            SituationsHandler.getQueryForSituation(key.getLeft(), key.getRight()));
    }

    private Optional<String> loadDeviceName(String deviceId) {
        return dataStore.getById(DeviceInfo.class, deviceId).flatMap(DeviceInfo::getName);
    }

    @Override
    public List<EventInfo> getEvents(Operation<EventInfo> q) throws DataStoreException {
        return dataStore.readAll(EventInfo.class, q);
    }

    @Override
    public Optional<EventInfo> getEventById(String eventId) throws DataStoreException {
        return dataStore.getById(EventInfo.class, eventId);
    }

    @Override
    public EventInfo addEvent(EventInfo event) throws DataStoreException {
        return dataStore.insert(event);
    }

    @Override
    public void purge() {
        LOG.trace("Purging");
        // Deletes every event that has an event id, then clears the situation cache; the device
        // name cache is left as it is.
        dataStore.removeAll(EventInfo.class, EventInfo.Field.EVENT_ID.exists());
        situationCache.invalidateAll();
    }

    @Override
    public Optional<EventInfo> updateEvent(String id, Consumer<EventInfo> eventTransform) {
        // The lookup, transform and timestamp happen inside one read-write transaction that is
        // committed before returning. An unknown id commits with nothing changed and returns
        // empty.
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            Optional<EventInfo> eventOpt = dataStore.getById(EventInfo.class, id);
            eventOpt.ifPresent(eventTransform);
            eventOpt.ifPresent(ev -> ev.setLastModified(DateTime.now()));
            tx.commit();
            return eventOpt;
        }
    }

    @Override
    public Optional<SituationInfo> getSituation(String situationType, Optional<String> sourceDeviceId) {
        //Only external situations are looked up per source device; for those, prefer the
        //device-specific situation and fall back to the global one.
        //Every other situation always uses the global one.
        if (sourceDeviceId.isPresent() && !situationType.startsWith("external")) {
            // For example, a type not starting with "external" and device d1 becomes a lookup of
            // that type with a null device.
            return getSituation(situationType, Optional.empty());
        }
        try {
            // For example, type "external-x" with device d1 first loads the key (external-x, d1);
            // if that is empty, the fallback below retries with (external-x, null). Loader
            // failures are rethrown unchecked.
            Optional<SituationInfo> situationOpt = situationCache.get(Pair.of(situationType, sourceDeviceId.orElse(null)));
            if (situationOpt.isPresent()) {
                return situationOpt;
            }
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
        // The fallback runs at most once, because the recursive call has no device id and ends
        // with empty on a miss.
        if (sourceDeviceId.isPresent()) {
            return getSituation(situationType, Optional.empty());
        }
        return Optional.empty();
    }

    @Override
    public Optional<String> getDeviceName(String deviceId) {
        try {
            // A failure while loading is reported as no name rather than thrown.
            return deviceNameCache.get(deviceId);
        } catch (ExecutionException e) {
            return Optional.empty();
        }
    }

    @Override
    public boolean supportsPaging() {
        return true;
    }

    private class EventScrubber extends PeriodicExecutor {

        private DataStore dataStore;

        public EventScrubber(DataStore dataStore) {
            // Runs onInterval once per day.
            super(1L, TimeUnit.DAYS);
            this.dataStore = dataStore;
        }

        @Override
        protected void onInterval() throws Exception {

            Preconditions.checkNotNull(dataStore, "Datastore is null");

            // Removes events whose TIME is earlier than exactly 60 days before this run. For
            // example, a run at noon deletes events from before noon 60 days earlier.
            DateTime mostRecentToKeep = DateTime.now().minusDays(60);
            int deleted = dataStore.removeAll(EventInfo.class, EventInfo.Field.TIME.lessThan(mostRecentToKeep));

            LOG.trace("Deleted {} events", deleted);
        }
    }

}
