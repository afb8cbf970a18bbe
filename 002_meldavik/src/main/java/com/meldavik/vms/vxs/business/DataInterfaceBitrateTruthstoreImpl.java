/*
 * Holds the latest reported bitrate for each data source and interface number in an in-memory
 * cache. It writes a bitrate to the DataInterfaceInfo rows only when no cache entry exists or the
 * new value leaves a tolerance window around the value last written. start registers processEvent
 * for INTERNAL_BITRATE events, and each event is compared with the cache and may call
 * updateBitrate. updateBitrate resolves the DataSourceInfo through a second cache before updating
 * the rows. getBitRate answers from the cache and otherwise reads the database and seeds the
 * cache.
 */
package com.meldavik.vms.vxs.business;

import static com.meldavik.vms.vxs.db.types.DataInterfaceInfo.Field.BITRATE;
import static com.meldavik.vms.vxs.db.types.DataInterfaceInfo.Field.NUMBER;
import static com.meldavik.vms.vxs.db.types.DataInterfaceInfo.Field.PARENT;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Range;
import com.meldavik.vms.business.api.BitrateEvent;
import com.meldavik.vms.business.api.DataInterfaceBitrateTruthstore;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.eventing.api.Event;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.util.debug.AutoScale;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.DataInterfaceInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Truthstore in the form of a cache.  Bitrates are only written to the DB
 * when they move outside a small variance window around the stored value.
 *
 */
@Component
public class DataInterfaceBitrateTruthstoreImpl implements DataInterfaceBitrateTruthstore {

    private static final Logger LOG = LoggerFactory.getLogger(DataInterfaceBitrateTruthstoreImpl.class);
    private EventManager eventManager;
    private DataStore dataStore;
    /**
     * This is the registration handle returned in start, which stop needs in order to unregister
     * the listener.
     */
    private String reg;

    // key: source ID, interface ID
    // value: bitrate to return, bitrate stored in DB
    private Cache<Pair<String, Integer>, Pair<Integer, Integer>> cachedBitrates = CacheBuilder.newBuilder()
            .expireAfterWrite(1, TimeUnit.HOURS)
            .maximumSize(10000)
            .build();
    
    
    // Key is data source ID.
    private Cache<String, DataSourceInfo> dataSourceCache = CacheBuilder.newBuilder()
            .maximumSize(200)
            .build();

    @Reference
    public void bindEventManager(EventManager eventManager) {
        this.eventManager = eventManager;
    }

    @Reference
    public void bindDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Activate
    public void start() {
        // The filter accepts every event on the topic; processEvent then ignores anything that is
        // not a BitrateEvent.
        reg = eventManager.register(EventTopicEnum.INTERNAL_BITRATE, this::processEvent, event -> true);
    }

    @Deactivate
    public void stop() {
        eventManager.unregister(reg);
    }

    private void processEvent(EventTopicEnum topic, Event event) {
        LOG.trace("Event {}", event);
        if (event instanceof BitrateEvent) {
            BitrateEvent bitrateEvent = (BitrateEvent) event;
            Pair<String, Integer> key = Pair.of(bitrateEvent.getDataSourceId(),
                    bitrateEvent.getDataInterfaceNumber());
            Pair<Integer, Integer> cachedEntry = cachedBitrates.getIfPresent(key);
            int valueInEvent = bitrateEvent.getBitrate();
            int valueInDb;
            // No entry, either because this is the first event or because the entry expired an
            // hour after its last put, always forces a DB write.
            if (cachedEntry == null) {
                updateBitrate(bitrateEvent.getDataSourceId(), bitrateEvent.getDataInterfaceNumber(), valueInEvent);
                valueInDb = valueInEvent;
            } else {
                valueInDb = cachedEntry.getRight();
                // The tolerance is 5% of the new value, capped at 50,000 and raised to at least 1.
                // For an event of 400,000 it is 20,000, so a stored 410,000 gives the open range
                // (390,000, 430,000), which contains 400,000, and no write happens. An event of
                // 2,000,000 gives 100,000, which is capped to 50,000. An event of 10 gives 0,
                // which is raised to 1, so only an exact match skips the write.
                int varianceAllowance = Math.max(Math.min((int) (0.05 * valueInEvent), 50_000), 1);
                Range<Integer> range = Range.open(
                        valueInDb - varianceAllowance,
                        valueInDb + varianceAllowance);
                if (!range.contains(valueInEvent)) {
                    updateBitrate(bitrateEvent.getDataSourceId(), bitrateEvent.getDataInterfaceNumber(), valueInEvent);
                    valueInDb = valueInEvent;
                }
            }
            // Left holds the latest event value, which getBitRate returns; right holds the value
            // last written. Putting on every event also restarts the one-hour expiry.
            cachedBitrates.put(key, Pair.of(valueInEvent, valueInDb));
        }
    }
    
    
    private DataSourceInfo getDataSource(String dataSourceId) {
        DataSourceInfo ds = dataSourceCache.getIfPresent(dataSourceId);
        if (ds != null) {
            return ds;
        }
        // Unknown IDs are not cached, so each of them goes to the data store again. Known sources
        // stay cached until the 200-entry limit pushes them out.
        ds = dataStore.getById(DataSourceInfo.class, dataSourceId).orElse(null);
        if (ds != null) {
            dataSourceCache.put(dataSourceId, ds);
        }
        return ds;
    }

    
    private void updateBitrate(String dataSourceId, Integer dataInterfaceNumber, Integer bitrate) {
        DataSourceInfo ds = getDataSource(dataSourceId);
        // processEvent still caches the event value here, so later events within tolerance do not
        // retry the write for this unknown source.
        if (ds == null) {
            LOG.warn("No such data source: {}", dataSourceId);
            return;
        }
        LOG.debug("Updating {}:{} to {}", dataSourceId, dataInterfaceNumber, AutoScale.bitrate(bitrate));
        // Sets BITRATE on the rows that have this interface number and whose parent is the
        // resolved source.
        dataStore.update(DataInterfaceInfo.class,
                Query.and(
                        NUMBER.isEqualTo(dataInterfaceNumber),
                        PARENT.isEqualTo(ds)),
                BITRATE.set(bitrate));
    }

    @Override
    public int getBitRate(String dataSourceId, int dataInterfaceNumber) {
        Pair<String, Integer> key = Pair.of(dataSourceId, dataInterfaceNumber);
        Pair<Integer, Integer> value = cachedBitrates.getIfPresent(key);
        if (value != null) {
            return value.getLeft();
        }
        int valueInDb = dataStore.readOne(DataInterfaceInfo.class,
                Query.and(
                        NUMBER.isEqualTo(dataInterfaceNumber),
                        PARENT.join(DataSourceInfo.Field.ID.isEqualTo(dataSourceId))))
                .map(DataInterfaceInfo::getBitRate)
                .orElse(1);  // Defaults to 1 when no interface is found
        // putIfAbsent keeps any entry that processEvent stored after the miss above, so this DB
        // read does not overwrite a newer event value. This call still returns the DB value.
        cachedBitrates.asMap().putIfAbsent(key, Pair.of(valueInDb, valueInDb));
        return valueInDb;
    }
}
